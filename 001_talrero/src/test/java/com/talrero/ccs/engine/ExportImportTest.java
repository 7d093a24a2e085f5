/*
 * Exercises export and import of whole environments through IConfigurationManager, plus conversion
 * of an older export to the current definitions, on one engine started in start. build creates an
 * environment and returns its ID, serialize turns those IDs into bytes, and importing feeds the
 * bytes to deserialize and finds the new environments by comparing the environment lists from
 * before and after. describe renders an environment, without its names, as text, so an original
 * and its import can be compared as strings. The static services are shared by every test, so each
 * test sees what earlier tests left in the database.
 */
package com.talrero.ccs.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationException;
import com.talrero.ccs.common.ConfigurationPassword;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.IConfigurationManager;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.ServerAssignment;
import com.talrero.sc.database.jdbcpools.ws.IJDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.ws.JDBCConnectionPoolConfigBean;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Export and import of environments, and conversion of an export from an older version, through
 * IConfigurationManager. The engine reads export/definitions (an Analytic Engine 10.11.0.0 with
 * a configuration agent endpoint, Mail Settings 9.7.0.0, Administrator Password Settings
 * 10.11.0.0) and their default data from export/configurations.
 */
public class ExportImportTest {

  /**
   * Set once in start and shared by every test and helper; they are only usable after start has
   * run.
   */
  static IConfigurationManager cm;
  static IJDBCConnectionPoolConfigurator pools;

  @BeforeAll
  public static void start() throws Exception {
    // Starts the engine on the export test resources; the two services are bound only after that.
    TestEngine.start("export");
    cm = TestEngine.bind(IConfigurationManager.class);
    pools = TestEngine.bind(IJDBCConnectionPoolConfigurator.class);
  }

  @Test
  public void twoExportedEnvironmentsImportWithServersConfigurationsEndpointsAssignmentsAndPool() throws Exception {
    // The pool is saved before build runs, because each alias made there names "Export Pool" by
    // its pool name.
    JDBCConnectionPoolConfigBean pool = pools.createPoolConfig();
    pool.setName("Export Pool");
    pool.setFileName("export-pool.xml");
    pool.setUrl("jdbc:mariadb://localhost/none");
    pool.setDriverClass("org.mariadb.jdbc.Driver");
    pool.setUserId("dbuser");
    pool.setPassword("db-secret");
    pools.savePoolConfig(pool);

    // Two environments are exported together, so the import has to keep their order as well as
    // their content.
    long[] originals = { build("Export A"), build("Export B") };
    // The second argument picks the form of the data: false here, and true for the form that the
    // last check says is written as CDATA.
    byte[] export = cm.serialize(originals, false);
    byte[] exportWithoutEncoding = cm.serialize(originals, true);

    // the pool comes back from the export, password included
    pools.deletePoolConfig("export-pool.xml");
    // Deleting the pool first means the password check can pass only if the import recreated the
    // pool from the export.
    List<Long> imported = importing(export);
    assertEquals("db-secret", pools.getPoolConfig("Export Pool").getPassword());
    assertEquals(2, imported.size());
    // Pairs originals with imports by position, which works because importing returns the new IDs
    // in ascending order.
    for (int i = 0; i < 2; i++)
      assertEquals(describe(originals[i]), describe(imported.get(i)));

    // data written as CDATA comes back the same
    assertEquals(describe(originals[1]), describe(importing(exportWithoutEncoding).get(1)));
  }

  @Test
  public void aFailedImportLeavesNothingBehind() throws Exception {
    // The repository root element only, without the XML declaration; the environment, physical
    // server and assignment are appended to it.
    String head = "<ccs-repository xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ccs-repository.xsd\">";
    // The assignment names logical server 9, which the document never defines, so deserialize
    // fails after the environment and the host have been read; the two null checks show that
    // neither was kept.
    byte[] broken = (head + "<ccs-environment id=\"1\" name=\"Half\"/><ccs-physical-server environment-id=\"1\" physical-server-id=\"2\""
        + " name=\"Half host\"/><ccs-server-assignment assignment-id=\"3\" physical-server-id=\"2\" logical-server-id=\"9\"/></ccs-repository>").getBytes("UTF-8");
    assertThrows(ConfigurationException.class, () -> cm.deserialize(broken));
    assertNull(cm.getEnvironmentByName("Half"));
    assertNull(cm.getPhysicalServerByName("Half host"));
  }

  /**
   * An export written by 10.5.0.0: Mail Settings 9.6.0.0 on an environment without physical
   * servers, shared by its Analytic Engine 10.5.0.0.
   */
  private static final String OLD_EXPORT = """
      <?xml version="1.0" encoding="UTF-8"?>
      <ccs-repository xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="ccs-repository.xsd" version="10.5.0.0">
        <ccs-environment id="1" name="Old"><description>old environment</description></ccs-environment>
        <ccs-configuration id="2" name="Old mail" type="Mail Settings" version="9.6.0.0" hidden="false" editor="/editors/mail" uri="">
          <description>old mail</description>
          <data>%s</data>
        </ccs-configuration>
        <ccs-env-cnf-assignment environment-id="1" configuration-id="2" reference="false"/>
        <ccs-logical-server id="3" name="Old AE" type="%s" template="" version="10.5.0.0">
          <description>engine 10.5.0.0</description>
        </ccs-logical-server>
        <ccs-env-ls-assignment environment-id="1" logical-server-id="3" reference="false"/>
        <ccs-ls-cnf-assignment logical-server-id="3" configuration-id="2" reference="true"/>
      </ccs-repository>
      """.trim();

  /**
   * Puts the mail properties, Base64 encoded, into the data placeholder and the given type into
   * the logical server placeholder; "Analytic Engine" has a definition and "Unknown Server" does
   * not.
   */
  private static byte[] oldExport(String serverType) throws Exception {
    String mail = "<properties>\n  <entry key=\"Host\">\n    <value>old.mail</value>\n  </entry>\n</properties>";
    return String.format(OLD_EXPORT, Base64.getEncoder().encodeToString(mail.getBytes("UTF-8")), serverType).getBytes("UTF-8");
  }

  @Test
  public void olderExportConvertsToTheLatestDefinitionsAndImports() throws Exception {
    byte[] old = oldExport("Analytic Engine");
    assertTrue(cm.ifExistLowerVersionConfigurations(old));

    byte[] converted = cm.convertConfigurationsToCurrentVersion(old);
    assertFalse(cm.ifExistLowerVersionConfigurations(converted));
    cm.deserialize(converted);

    Environment env = cm.getEnvironmentDetailByName("Old");
    // Mail Settings is the environment's only configuration, so index 0 is it.
    Configuration mailSettings = env.getConfigurations()[0];
    assertEquals("9.7.0.0", mailSettings.getVersion());
    // the Mail Settings migrator adds SocketTimeout from the default data
    assertTrue(new String(mailSettings.getData(), "UTF-8").matches("(?s).*old\\.mail.*SocketTimeout.*30000.*"));
    LogicalServer server = env.getLogicalServers()[0];
    assertEquals("10.11.0.0", server.getVersion());
    // The version text inside the description is raised along with the version itself.
    assertEquals("engine 10.11.0.0", server.getDescription());
    // an engine older than 10.11 gets Administrator Password Settings with the default data
    Configuration[] configurations = server.getConfigurations();
    assertEquals(2, configurations.length);
    // One of the two is the shared Mail Settings reference, so the one that is not a reference is
    // the added admin settings.
    Configuration admin = configurations[0].isReference() ? configurations[1] : configurations[0];
    assertEquals("Administrator Password Settings 10.11.0.0", admin.getType() + " " + admin.getVersion());
    assertTrue(new String(admin.getData(), "UTF-8").contains("<value>Administrator</value>"));
  }

  @Test
  public void conversionOfAServerTypeWithoutDefinitionFailsWithAConfigurationException() throws Exception {
    byte[] old = oldExport("Unknown Server");
    ConfigurationException e = assertThrows(ConfigurationException.class, () -> cm.convertConfigurationsToCurrentVersion(old));
    // The message must name the type that has no definition; it is also passed as the failure
    // text.
    assertTrue(e.getMessage().contains("Unknown Server"), e.getMessage());
  }

  /**
   * An environment with a configuration of its own, an Analytic Engine with a configuration and a
   * reference to the environment's, an alias on the pool, a physical server assigned (whose
   * inbound endpoint gets a password), an outbound endpoint to that inbound one, and an inbound
   * endpoint of no assignment.
   */
  private static long build(String name) throws Exception {
    // Creates everything in the order each step depends on: environment, its configuration, the
    // server, the server's own configuration, the shared reference, the host, the assignment, the
    // endpoints and then the alias.
    Environment env = cm.addEnvironment(new Environment(name, name + " environment"));
    Configuration mail = cm.addConfigurationToEnvironment(configuration("Mail Settings", "9.7.0.0", name + " mail", "smtp"), env);
    LogicalServer server = new LogicalServer(name + " AE", "engine", "Analytic Engine");
    server.setVersion("10.11.0.0");
    server = cm.addLogicalServerToEnvironment(server, env);
    cm.addConfigurationToLogicalServer(
        configuration("Administrator Password Settings", "10.11.0.0", name + " admin", "admin"), server);
    // Marked as a reference before it is assigned, so the server shares the environment's
    // configuration rather than owning a copy.
    mail.setReference(true);
    cm.assignConfigurationToLogicalServer(mail, server);

    PhysicalServer host = new PhysicalServer();
    host.setEnvironmentID(env.getID());
    host.setName(name + " host");
    host.setHost(name.replace(' ', '-').toLowerCase() + ".local");
    host.setAddress("10.0.0.1");
    host = cm.addPhysicalServer(host);
    // Assigning the host gives the server an endpoint; the first endpoint listed after that is
    // used as the inbound one and given credentials.
    cm.assignPhysicalServer(server.getID(), host.getID());

    LogicalServerEndpoint inbound = cm.getLogicalServerEndpoints(server.getID())[0];
    inbound.setUser("agent");
    inbound.setPassword(name + " agent secret");
    cm.updateLogicalServerEndpoint(inbound);
    // Direction 2 makes this the outbound endpoint; it points at the inbound one by ID, and
    // describe resolves that ID back to a name.
    LogicalServerEndpoint outbound = new LogicalServerEndpoint("Agent Link", inbound.getType(), 2);
    outbound.setLogicalServerID(server.getID());
    outbound.setEndpointReferenceID(inbound.getID());
    cm.addLogicalServerEndpoint(outbound);
    // Direction 1, with no assignment set, gives the inbound endpoint that has no assignment.
    LogicalServerEndpoint unassigned = new LogicalServerEndpoint("Listener", "jms", 1);
    unassigned.setLogicalServerID(server.getID());
    unassigned.setPort(9000L);
    cm.addLogicalServerEndpoint(unassigned);

    // The alias goes onto the detail view's server and is saved through updateEnvironment, which
    // stores the whole environment tree.
    Environment detail = cm.getEnvironmentDetailByID(env.getID());
    AliasConfiguration alias = new AliasConfiguration();
    alias.setName(name + " alias");
    alias.setPoolName("Export Pool");
    alias.setCCSType("Analytic Engine");
    alias.setCCSVersion("10.11.0.0");
    detail.getLogicalServers()[0].addAliasConfiguration(alias);
    cm.updateEnvironment(detail);
    return env.getID();
  }

  private static Configuration configuration(String type, String version, String name, String handle) {
    Configuration configuration = new Configuration(name, name + " settings", type);
    configuration.setVersion(version);
    configuration.setEditor("/editors/test");
    // Each configuration gets two passwords, under handle and handle.2, so the export must carry
    // more than one per configuration.
    configuration.setData(("<properties><entry key=\"Name\"><value><![CDATA[" + name + "]]></value></entry></properties>").getBytes());
    for (String h : new String[] { handle, handle + ".2" }) {
      ConfigurationPassword password = new ConfigurationPassword();
      password.setHandle(h);
      password.setPassword(name + " " + h + " secret");
      configuration.addConfigurationPassword(password);
    }
    return configuration;
  }

  /** Imports and returns the IDs of the new environments in the order of the export. */
  private static List<Long> importing(byte[] export) throws Exception {
    // IDs that exist before the import, so any other ID found afterwards is a new one.
    List<Long> before = new ArrayList<Long>();
    for (Environment env : cm.getEnvironments())
      before.add(env.getID());
    cm.deserialize(export);
    List<Long> ids = new ArrayList<Long>();
    for (Environment env : cm.getEnvironments())
      if (!before.contains(env.getID()))
        ids.add(env.getID());
    // A null comparator sorts by natural order, so the IDs ascend.
    ids.sort(null);
    return ids;
  }

  /** What an environment holds, apart from the names that an import may change. */
  private static String describe(long id) throws Exception {
    Environment env = cm.getEnvironmentDetailByID(id);
    // Begins with the description rather than the name, since an import may rename an environment
    // whose name is already taken.
    StringBuilder text = new StringBuilder(env.getDescription()).append('\n');
    for (Configuration c : env.getConfigurations())
      text.append(describe(c)).append('\n');
    for (LogicalServer server : env.getLogicalServers()) {
      text.append(server.getType()).append(' ').append(server.getVersion()).append(' ').append(server.getDescription()).append('\n');
      for (Configuration c : server.getConfigurations())
        text.append("  ").append(describe(c)).append('\n');
      // A TreeSet sorts the endpoint lines, so the order in which endpoints are listed does not
      // affect the comparison.
      TreeSet<String> endpoints = new TreeSet<String>();
      for (LogicalServerEndpoint e : cm.getLogicalServerEndpoints(server.getID()))
        // an absent protocol, path, container or user is exported as an empty attribute
        endpoints.add(e.getName() + " " + e.getType() + " " + e.getDirection() + " " + text(e.getProtocol()) + ":" + e.getPort()
            + text(e.getPath()) + " " + text(e.getContainer()) + " " + text(e.getUser()) + "/" + e.getPassword()
            + (e.getAssignmentID() > 0 ? " assigned" : "")
            + (e.getEndpointReferenceID() > 0 ? " to " + reference(server, e.getEndpointReferenceID()) : ""));
      text.append("  ").append(endpoints).append('\n');
      for (AliasConfiguration a : server.getAliasConfigurations())
        text.append("  alias ").append(a.getPoolName()).append(' ').append(a.getCCSType()).append('\n');
    }
    for (ServerAssignment a : cm.getServerAssignmentsForEnvironment(id)) {
      // Hosts and servers are fetched again by ID and compared by host, address and type, not by
      // ID.
      PhysicalServer host = cm.getPhysicalServerByID(a.getPhysicalServer().getID());
      text.append(host.getHost()).append(' ').append(host.getAddress()).append(" runs ")
          .append(cm.getLogicalServerByID(a.getLogicalServer().getID()).getType()).append('\n');
    }
    return text.toString();
  }

  private static String text(String value) {
    // null becomes an empty string, to match how an absent value comes back from an import.
    return Objects.toString(value, "");
  }

  private static String reference(LogicalServer server, long endpointID) throws Exception {
    LogicalServerEndpoint e = cm.getLogicalServerEndpoint(endpointID);
    // own when the referenced endpoint belongs to the same logical server.
    return (e.getLogicalServerID() == server.getID() ? "own " : "other ") + e.getName();
  }

  private static String describe(Configuration c) {
    // Sorted handle=password pairs, so the stored order of passwords does not matter.
    TreeSet<String> passwords = new TreeSet<String>();
    for (ConfigurationPassword p : c.getConfigurationPasswords())
      passwords.add(p.getHandle() + "=" + p.getPassword());
    return c.getType() + " " + c.getVersion() + " " + c.getDescription() + " " + c.isReference() + " "
        + (c.getData() == null ? null : new String(c.getData())) + " " + passwords;
  }
}
