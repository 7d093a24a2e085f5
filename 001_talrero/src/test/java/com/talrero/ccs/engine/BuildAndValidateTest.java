/*
 * Exercises the engine end to end through its bound service interfaces over the deploy resources.
 * The one-time setup packs one definition into a jar under a temporary portal.home and then starts
 * the engine, so the packed definition is in place before the engine looks for it. The tests then
 * query the definition manager, build an environment from the demo template, and validate
 * environments. All tests share the static configuration manager. Each call to buildAndAssign
 * creates a separate environment under the name its caller passes. The validation test saves a
 * pool, which stays in the engine.
 */
package com.talrero.ccs.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.ccs.common.IConfigurationManager;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.ValidationResult;
import com.talrero.ccs.common.definition.DefinitionType;
import com.talrero.ccs.common.definition.IDefinitionManager;
import com.talrero.ccs.common.definition.LogicalServerDefinition;
import com.talrero.sc.database.jdbcpools.ws.IJDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.ws.JDBCConnectionPoolConfigBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Definitions, building environments from them and validating them, through the published
 * services, over the small definition files of src/test/resources/deploy (definitions/ and one
 * file of jar/ packed into a jar under portal.home).
 */
public class BuildAndValidateTest {

  /**
   * Set once in start and used by every test and helper.
   */
  static IConfigurationManager cm;

  @BeforeAll
  public static void start() throws Exception {
    // one definition comes packed in a jar under portal.home, as products deliver them
    File portal = Files.createTempDirectory("ccs-portal").toFile();
    // Creates ccs/definitions first, because FileOutputStream cannot open demo.jar in a folder
    // that does not exist yet.
    new File(portal, "ccs/definitions").mkdirs();
    // This is a JVM-wide property, set before TestEngine.start so the engine sees it from the
    // start.
    System.setProperty("portal.home", portal.getPath());
    // Closing the JarOutputStream writes the jar's central directory, so the try block must end
    // before the engine starts. If the resource is absent, getResourceAsStream gives null and
    // readAllBytes fails.
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(portal, "ccs/definitions/demo.jar")));
        InputStream in = BuildAndValidateTest.class.getResourceAsStream("/deploy/jar/demo-settings-1.10.xml")) {
      jar.putNextEntry(new JarEntry("demo/demo-settings-1.10.xml"));
      jar.write(in.readAllBytes());
    }
    // The engine starts only after the jar is complete on disk.
    TestEngine.start("deploy");
    cm = TestEngine.bind(IConfigurationManager.class);
  }

  static String names(DefinitionType[] types) {
    StringBuilder s = new StringBuilder();
    for (DefinitionType t : types)
      s.append(t.getType()).append(' ').append(t.getVersion()).append(';');
    return s.toString();
  }

  /** Builds the demo template into a new environment and maps its servers to one host. */
  static Environment buildAndAssign(String name) throws Exception {
    Environment env = cm.addEnvironment(new Environment(name, name));
    // Creates the servers the template requires. The template lists two logical server references,
    // so two servers come back: Demo Server and Peer Server.
    LogicalServer[] servers = cm.addLogicalServersFromTemplates(env, new DefinitionType[] { new DefinitionType("Demo Template", "1.0.0.0") });
    PhysicalServer host = new PhysicalServer();
    host.setEnvironmentID(env.getID());
    host.setName(name + " host");
    host.setHost("localhost");
    // Uses the returned server because it carries the ID the assignments below need.
    host = cm.addPhysicalServer(host);
    for (LogicalServer server : servers)
      cm.assignPhysicalServer(server.getID(), host.getID());
    // Reads the environment back so the result holds the servers, configurations and endpoints
    // created since addEnvironment.
    return cm.getEnvironmentDetailByID(env.getID());
  }

  /**
   * Returns the first server of the given type, or null if there is none. Callers dereference the
   * result at once, so a missing type shows up as a NullPointerException.
   */
  static LogicalServer server(Environment env, String type) {
    for (LogicalServer server : env.getLogicalServers())
      if (server.getType().equals(type))
        return server;
    return null;
  }

  @Test
  public void definitionQueriesReadTheDefinitionFolderAndJars() throws Exception {
    IDefinitionManager dm = TestEngine.bind(IDefinitionManager.class);
    // There are three types: Demo Settings 1.9 and 1.10, and Shared Settings. The latest list
    // below drops 1.9 and keeps two.
    assertEquals(3, dm.getConfigurationDefinitionTypes().length);
    // one entry per type, the highest version compared by number (1.10 after 1.9), sorted by type
    assertEquals("Demo Settings 1.10.0.0;Shared Settings 1.0.0.0;", names(dm.getLatestConfigurationDefinitionTypes()));
    // The version is part of each Analytic Engine type name, so the two engines are separate types
    // and both are listed.
    assertEquals("Analytic Engine v8.2.1.0 8.2.1.0;Analytic Engine v9.0.0.0 9.0.0.0;Demo Server 1.0.0.0;Peer Server 1.0.0.0;",
        names(dm.getLatestLogicalServerDefinitionTypes()));
    assertEquals("Demo Template 1.0.0.0;", names(dm.getLatestTemplateDefinitionTypes()));
    assertEquals("Demo Repository 1.0.0.0;", names(dm.getRepositoryDefinitionTypes()));

    LogicalServerDefinition demo = dm.getLogicalServerDefinition(new DefinitionType("Demo Server", "1.0.0.0"));
    assertEquals("glue", demo.getEndpointDefinitions()[0].getContainer());
    assertEquals("demo.agent", demo.getEndpointDefinitions()[0].getCredentials().getPasswordHandle());
    assertEquals("Peer Link", demo.getRequires()[0].getEndpointReferences()[0].getName());
    // The older 1.9 definition can still be fetched by its exact version, even though it is not
    // the latest.
    assertEquals("./config/demo.xml",
        dm.getConfigurationDefinition(new DefinitionType("Demo Settings", "1.9.0.0")).getConfigurationFile().getPath());
    assertEquals("DemoPool",
        dm.getRepositoryDefinition(new DefinitionType("Demo Repository", "1.0.0.0")).getDatabaseComponent().getConnectionPool());
    assertEquals(2, dm.getTemplateDefinition(new DefinitionType("Demo Template", "1.0.0.0")).getRequires()[0].getLogicalServerReferences().length);
    // An unknown version gives null, not an exception.
    assertNull(dm.getLogicalServerDefinition(new DefinitionType("Demo Server", "2.0.0.0")));
  }

  @Test
  public void templateBuildsServersConfigurationsAliasesAndEndpoints() throws Exception {
    Environment env = buildAndAssign("Built");
    // The environment itself holds only the shared configuration. The demo server holds its own
    // two configurations, checked below.
    assertEquals(1, env.getConfigurations().length);
    // The stored data is trimmed because the definition file may add whitespace around it.
    assertEquals("<shared><value>2</value></shared>", new String(env.getConfigurations()[0].getData()).trim());

    LogicalServer demo = server(env, "Demo Server");
    LogicalServer peer = server(env, "Peer Server");
    assertEquals("Demo Template", demo.getTemplate());
    // Stays null if no Demo Settings configuration exists, and the next assertion then fails with
    // a NullPointerException.
    Configuration settings = null;
    for (Configuration configuration : demo.getConfigurations())
      if (configuration.getType().equals("Demo Settings"))
        settings = configuration;
    assertEquals("/editors/demo", settings.getEditor());
    assertEquals("<demo><value>1</value></demo>", new String(settings.getData()).trim());
    assertEquals(2, demo.getConfigurations().length);
    // The alias comes from the repository definition: DemoPool is its pool, and the CCS type is
    // the repository's type name.
    assertEquals("DemoPool", demo.getAliasConfigurations()[0].getPoolName());
    assertEquals("Demo Repository", demo.getAliasConfigurations()[0].getCCSType());

    // mapped to a host, each server listens where its definition says; the demo server's
    // outbound link points at the peer's listening endpoint
    LogicalServerEndpoint agent = demo.getEndpoint("Configuration Agent");
    // Ports are longs. 5555 is the value the demo definition gives this endpoint.
    assertEquals(5555L, agent.getPort());
    assertEquals("glue", agent.getContainer());
    assertEquals("Administrator", agent.getUser());
    // The outbound link stores the ID of the peer's endpoint of the same name, which is how the
    // definition's requirement is resolved.
    assertEquals(peer.getEndpoint("Peer Link").getID(), demo.getEndpoint("Peer Link").getEndpointReferenceID());
    assertTrue(demo.getEndpoint("Peer Link").isOutbound());
  }

  @Test
  public void validateTellsValidFromInvalid() throws Exception {
    // This environment breaks three rules: no DemoPool pool exists, the server is unmapped, and no
    // peer supplies the Peer Link.
    Environment invalid = cm.addEnvironment(new Environment("Invalid", "a server alone, unmapped"));
    cm.addLogicalServers(invalid, new DefinitionType[] { new DefinitionType("Demo Server", "1.0.0.0") });
    ValidationResult result = cm.validate(invalid.getID());
    // Status 2 marks an environment with errors; the valid environment below gets 1.
    assertEquals(2, result.getStatus());
    String messages = result.getMessage().toString();
    assertTrue(messages.contains("The database pool \"DemoPool\" declared by repository alias \"DemoAlias\" does not exist"), messages);
    assertTrue(messages.contains("has not been mapped to a physical server"), messages);
    assertTrue(messages.contains("No outbound endpoint specified by \"Peer Link\""), messages);
    // A failed validation leaves the Validated state inactive.
    assertFalse(validated(invalid));

    // The pool is saved only now, so the invalid environment above still reported DemoPool
    // missing.
    IJDBCConnectionPoolConfigurator pools = TestEngine.bind(IJDBCConnectionPoolConfigurator.class);
    JDBCConnectionPoolConfigBean pool = pools.createPoolConfig();
    pool.setName("DemoPool");
    pool.setFileName("DemoPool.xml");
    pool.setUrl("jdbc:mariadb://localhost/demo");
    pool.setDriverClass("org.mariadb.jdbc.Driver");
    pools.savePoolConfig(pool);
    // A fresh template build brings the peer and a host mapping, which clears the other two
    // messages.
    Environment valid = buildAndAssign("Valid");
    result = cm.validate(valid.getID());
    // An empty message is the full proof that no rule complained.
    assertEquals("", result.getMessage().toString());
    assertEquals(1, result.getStatus());
    assertTrue(validated(valid));

    // the peer moved onto the agent's port of the same host clashes, the port written plainly
    LogicalServerEndpoint link = server(valid, "Peer Server").getEndpoint("Peer Link");
    // 5555 is already the demo server's agent port on the same host, so moving the peer's listener
    // there is the clash the next message reports.
    link.setPort(5555L);
    cm.updateLogicalServerEndpoint(link);
    messages = cm.validate(valid.getID()).getMessage().toString();
    assertTrue(messages.contains("The incoming endpoint port \"5555\" for logical server"), messages);
  }

  /**
   * Returns whether the environment's Validated state is active. Throws AssertionError if the
   * environment has no such state.
   */
  static boolean validated(Environment env) throws Exception {
    for (EnvironmentState state : cm.getEnvironmentStates(env.getID()))
      if (state.getName().equals("Validated"))
        return state.isActive();
    throw new AssertionError("no Validated state");
  }
}
