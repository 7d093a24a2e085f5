/*
 * Drives deploy, redeploy and deployToFile of environments built from the deploy definitions,
 * against receivers the test runs itself. Setup saves the password-protected DemoPool pool and
 * builds the "Deployed" environment on one host, then checks that it validates. It then starts a
 * service transport on a free port, where two receivers publish and record every file they get in
 * the shared received map, and an HTTP server that keeps the last /invoke/ request in invoked.
 * Tests retarget the demo server's Configuration Agent endpoint with agent(), which clears both
 * records. They then check what arrived, the assignment's deploy stamp and the Deployed state. All
 * tests work on the same environment, so some depend on the state that earlier deploys left
 * behind.
 */
package com.talrero.ccs.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.DeploymentResult;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.ccs.common.IConfigurationManager;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.ServerAssignment;
import com.talrero.ccs.common.definition.DefinitionType;
import com.talrero.ccs.engine.ws.bindings.fs.ConfigurationUpdate;
import com.talrero.ccs.engine.ws.bindings.fs.IRemoteConfiguration;
import com.talrero.ccs.engine.ws.bindings.fs.PasswordEntry;
import com.talrero.ccs.engine.ws.bindings.infradc.InfraDCRemoteConfiguration;
import com.talrero.optimize.common.PasswordManagerUtil;
import com.talrero.sc.database.jdbcpools.ws.IJDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.ws.JDBCConnectionPoolConfigBean;

import electric.registry.Registry;
import electric.server.http.HTTP;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deploy, redeploy and deploy to file of an environment built from the small definitions of
 * src/test/resources/deploy. The test publishes the receiving agents itself: an
 * IRemoteConfiguration and an InfraDCRemoteConfiguration over the service transport, and an
 * /invoke/ listener for the integration server client.
 */
public class DeployTest {

  static IConfigurationManager cm;
  /**
   * Both are set once in start. demo is the Demo Server of env.
   */
  static Environment env;
  static LogicalServer demo;
  /**
   * The handle the configurator assigned to the pool password. Deployed pool files are expected to
   * end with "handle=secret".
   */
  static String poolHandle;
  /**
   * A port that was free when setup probed it. The service transport listens on it for both
   * receivers.
   */
  static int agentPort;
  static HttpServer invoke;

  /** URI to "type bytes passwords" of each file an agent received. */
  static final Map<String, String> received = new LinkedHashMap<String, String>();
  /**
   * Holds only the most recent request, overwritten on each one, and is null after agent().
   */
  static String invoked;

  /**
   * Records each update under its URI as "TYPE data handle=value…". Password pairs are joined with
   * no separator, and a later file with the same URI replaces the earlier one.
   */
  public static class Target implements IRemoteConfiguration {
    public void update(ConfigurationUpdate[] updates) {
      for (ConfigurationUpdate update : updates) {
        String passwords = "";
        for (PasswordEntry entry : update.getPasswords())
          passwords += entry.getHandle() + "=" + entry.getValue();
        // The data is trimmed so the assertions can compare it with definition contents.
        received.put(update.getURI(), update.getType() + " " + new String(update.getBytes()).trim() + " " + passwords);
      }
    }
    public byte[] read(String URI) {
      // No test reads through this receiver, so read returns nothing.
      return null;
    }
  }

  /**
   * Records the same way as Target, but for the infradc binding's own classes.
   */
  public static class InfraTarget implements InfraDCRemoteConfiguration {
    public boolean update(com.talrero.ccs.engine.ws.bindings.infradc.ConfigurationUpdate[] updates) {
      for (com.talrero.ccs.engine.ws.bindings.infradc.ConfigurationUpdate update : updates) {
        String passwords = "";
        for (com.talrero.ccs.engine.ws.bindings.infradc.PasswordEntry entry : update.getPasswords())
          passwords += entry.getHandle() + "=" + entry.getValue();
        received.put(update.getURI(), update.getType() + " " + new String(update.getBytes()).trim() + " " + passwords);
      }
      // Returns true to report that the update succeeded.
      return true;
    }
    public byte[] read(String URI) {
      return null;
    }
  }

  @BeforeAll
  public static void start() throws Exception {
    TestEngine.start("deploy");
    cm = TestEngine.bind(IConfigurationManager.class);

    IJDBCConnectionPoolConfigurator pools = TestEngine.bind(IJDBCConnectionPoolConfigurator.class);
    JDBCConnectionPoolConfigBean pool = pools.createPoolConfig();
    pool.setName("DemoPool");
    pool.setFileName("DemoPool.xml");
    pool.setUrl("jdbc:mariadb://localhost/demo");
    pool.setDriverClass("org.mariadb.jdbc.Driver");
    pool.setUserId("dbuser");
    pool.setPassword("secret");
    pools.savePoolConfig(pool);
    // Read back after the save, because the handle is only available from the stored pool.
    poolHandle = pools.getPoolConfig("DemoPool").getPasswordHandle();

    env = cm.addEnvironment(new Environment("Deployed", "deployed"));
    // Every template server is mapped to this one host.
    PhysicalServer host = host(env, "box");
    for (LogicalServer server : cm.addLogicalServersFromTemplates(env, new DefinitionType[] { new DefinitionType("Demo Template", "1.0.0.0") }))
      cm.assignPhysicalServer(server.getID(), host.getID());
    for (LogicalServer server : cm.getEnvironmentDetailByID(env.getID()).getLogicalServers())
      if (server.getType().equals("Demo Server"))
        demo = server;
    // Confirms status 1 before any deploy, so a later deploy failure cannot come from a validation
    // problem.
    assertEquals(1, cm.validate(env.getID()).getStatus());

    // Port 0 lets the system choose a free port. The socket is closed at once so HTTP.startup can
    // bind that port.
    try (ServerSocket free = new ServerSocket(0)) {
      agentPort = free.getLocalPort();
    }
    // Each receiver's publish name below becomes part of its path, as in
    // /agent/IRemoteConfiguration.wsdl, which is the path agent() is given.
    HTTP.startup("http://localhost:" + agentPort + "/agent", new electric.util.Context());
    Registry.publish("IRemoteConfiguration", new Target(), IRemoteConfiguration.class);
    Registry.publish("InfraDCRemoteConfiguration", new InfraTarget(), InfraDCRemoteConfiguration.class);
    // Port 0 picks an ephemeral port, and a backlog of 0 means the system default.
    invoke = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Keeps the URI, the Authorization header and the body as UTF-8. Replies 200 with length -1,
    // meaning no response body, and closes the exchange.
    invoke.createContext("/invoke/", exchange -> {
      invoked = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
          + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    invoke.start();
  }

  static PhysicalServer host(Environment env, String name) throws Exception {
    PhysicalServer host = new PhysicalServer();
    host.setEnvironmentID(env.getID());
    host.setName(name);
    host.setHost("localhost");
    return cm.addPhysicalServer(host);
  }

  /** Points the demo server's Configuration Agent endpoint at an agent. */
  static void agent(String container, int port, String path) throws Exception {
    // Only the demo server's endpoints are searched, so only its Configuration Agent endpoint
    // changes.
    for (LogicalServerEndpoint endpoint : cm.getLogicalServerEndpoints(demo.getID()))
      if (endpoint.getName().equals("Configuration Agent")) {
        endpoint.setContainer(container);
        endpoint.setPort((long) port);
        endpoint.setPath(path);
        cm.updateLogicalServerEndpoint(endpoint);
      }
    // Clears both records so the next assertions see only what the following deploy sends.
    received.clear();
    invoked = null;
  }

  /**
   * Returns the demo assignment's deploy stamp. It is compared with System.currentTimeMillis taken
   * before a deploy, and it reads 0 after a failed deploy.
   */
  static long stamp() throws Exception {
    for (ServerAssignment assignment : cm.getServerAssignmentsForEnvironment(env.getID()))
      if (assignment.getLogicalServer().getID() == demo.getID())
        return assignment.getDeployed();
    throw new AssertionError("demo server not assigned");
  }

  /**
   * Returns whether the environment's Deployed state is active. Throws AssertionError if the
   * environment has no such state.
   */
  static boolean deployed() throws Exception {
    for (EnvironmentState state : cm.getEnvironmentStates(env.getID()))
      if (state.getName().equals("Deployed"))
        return state.isActive();
    throw new AssertionError("no Deployed state");
  }

  /** The demo server's own configuration, with its data. */
  static Configuration settings() throws Exception {
    // Reads the environment back so the configuration carries its stored data.
    for (Configuration configuration : cm.getEnvironmentDetailByID(env.getID()).getLogicalServer(demo.getID()).getConfigurations())
      if (configuration.getType().equals("Demo Settings"))
        return configuration;
    throw new AssertionError("no Demo Settings");
  }

  @Test
  public void deploySendsEachServersFilesThroughTheAgentItsEndpointNames() throws Exception {
    // Taken before the loop; no step of this test changes the demo data.
    byte[] demoData = settings().getData();
    for (String container : new String[] { "glue", "fs", "infradcws" }) {
      // glue and fs both go through the IRemoteConfiguration receiver, and infradcws goes through
      // the InfraDC one. All three must deliver the same set of files.
      String service = container.equals("infradcws") ? "InfraDCRemoteConfiguration" : "IRemoteConfiguration";
      agent(container, agentPort, "/agent/" + service + ".wsdl");
      long before = System.currentTimeMillis();
      DeploymentResult result = cm.redeploy(env.getID());
      assertEquals(1, result.getStatus(), result.getDetails().toString());
      assertTrue(result.getDetails().toString().contains("Deployed logical server \"Demo Server\" version \"1.0.0.0\" to host \"localhost\""));
      // The container name is the assertion message, so a failure shows which transport did not
      // stamp.
      assertTrue(stamp() >= before, container);
      assertTrue(received.get("./system/Identity.xml").contains("<Name>Demo Server</Name>"), container);
      // The peer's listening endpoint, resolved on the shared host, is written into the demo
      // server's registry.
      assertTrue(received.get("./system/EndpointRegistry.xml").contains("<Name>Peer Link</Name><Host>localhost</Host><Port>6000</Port>"));
      assertTrue(received.get("./Cluster/ClusterConfig.xml").contains("<Host>localhost</Host>"));
      assertTrue(received.get("./JDBC/aliases/DemoAlias.xml").contains("<connection-pool>DemoPool</connection-pool>"));
      // A redeploy sends the demo settings as an UPDATE whose bytes match the stored data.
      assertEquals("UPDATE " + new String(demoData, "UTF-8").trim(), received.get("./config/demo.xml").trim());
      assertTrue(received.get("./config/shared.xml").contains("<shared>"));
      // Checked with endsWith because the receiver appends password pairs after the data.
      assertTrue(received.get("./JDBC/pools/DemoPool.xml").endsWith(poolHandle + "=secret"), container);
    }
    assertTrue(deployed());

    // the integration server client posts the pipeline to /invoke/<folder>/<service>
    String base64 = Base64.getEncoder().encodeToString(demoData);
    // The last dot of the path splits folder from service, so ccs.agent.update is posted to
    // /invoke/ccs.agent/update. The header is Basic authorization of "Administrator:", which is
    // the agent user with an empty password.
    agent("IntegrationServer", invoke.getAddress().getPort(), "/invoke/ccs.agent.update");
    assertEquals(1, cm.redeploy(env.getID()).getStatus());
    assertTrue(invoked.startsWith("/invoke/ccs.agent/update Basic "
        + Base64.getEncoder().encodeToString("Administrator:".getBytes())), invoked);
    assertTrue(invoked.contains("./config/demo.xml") && invoked.contains(base64) && invoked.contains("secret"), invoked);
    // The infradc container ignores the configured path and posts to its fixed service on the same
    // host and port.
    agent("infradc", invoke.getAddress().getPort(), "/ignored");
    assertEquals(1, cm.redeploy(env.getID()).getStatus());
    assertTrue(invoked.startsWith("/invoke/wm.infrastructuredc.services.RemoteConfiguration/update "), invoked);
    assertTrue(invoked.contains("./config/demo.xml") && invoked.contains(base64), invoked);

    // With nothing listening on port 1, the noOp container still reports status 1 and stamps the
    // assignment.
    agent("noOp", 1, "/none");
    long before = System.currentTimeMillis();
    assertEquals(1, cm.redeploy(env.getID()).getStatus());
    assertTrue(stamp() >= before);
  }

  @Test
  public void deploySendsOnlyWhatChangedAndReportsAFailedTarget() throws Exception {
    agent("glue", agentPort, "/agent/IRemoteConfiguration.wsdl");
    // The redeploy sets a baseline in which every file has just been sent.
    assertEquals(1, cm.redeploy(env.getID()).getStatus());
    Configuration settings = settings();
    settings.setData("<demo><value>changed</value></demo>".getBytes("UTF-8"));
    cm.updateConfiguration(settings);
    // Drops the baseline's records so only the plain deploy's files remain.
    received.clear();
    assertEquals(1, cm.deploy(env.getID()).getStatus());
    assertEquals("UPDATE <demo><value>changed</value></demo>", received.get("./config/demo.xml").trim());
    // Unchanged files such as Identity.xml and the shared settings are not sent again by deploy.
    assertNull(received.get("./system/Identity.xml"));
    assertNull(received.get("./config/shared.xml"));

    // The port is released when the try block ends, so nothing listens there when the redeploy
    // connects.
    try (ServerSocket closed = new ServerSocket(0)) {
      agent("glue", closed.getLocalPort(), "/agent/IRemoteConfiguration.wsdl");
    }
    DeploymentResult result = cm.redeploy(env.getID());
    assertEquals(2, result.getStatus());
    assertTrue(result.getDetails().toString().contains("Error deploying logical server type \"Demo Server\" version \"1.0.0.0\" to host \"localhost\""));
    // A failed deploy resets the stamp to 0 and leaves the Deployed state inactive.
    assertEquals(0, stamp());
    assertFalse(deployed());
  }

  @Test
  public void deploySendsAClusteredEnginesCacheFileOnlyWhenItsClusterChanged() throws Exception {
    Environment cluster = cm.addEnvironment(new Environment("Cluster", "one clustered engine"));
    LogicalServer engine = cm.addLogicalServers(cluster, new DefinitionType[] { new DefinitionType("Analytic Engine v8.2.1.0", "8.2.1.0") })[0];
    cm.assignPhysicalServer(engine.getID(), host(cluster, "member").getID());
    // Every endpoint of the engine is moved to agentPort, where the receivers listen.
    for (LogicalServerEndpoint endpoint : cm.getLogicalServerEndpoints(engine.getID())) {
      endpoint.setPort((long) agentPort);
      cm.updateLogicalServerEndpoint(endpoint);
    }
    received.clear();
    assertEquals(1, cm.deploy(cluster.getID()).getStatus());
    // The first deploy of the new cluster sends its cache file.
    assertTrue(received.get("./Caching/webm-cache-config.xml").contains("<ehcache name=\"webm-local-cache-config\">"));
    received.clear();
    DeploymentResult result = cm.deploy(cluster.getID());
    assertEquals(1, result.getStatus(), result.getDetails().toString());
    // The second deploy sends the cluster file again but not the cache file, because the cluster
    // did not change.
    assertTrue(received.containsKey("./Cluster/ClusterConfig.xml"));
    assertFalse(received.containsKey("./Caching/webm-cache-config.xml"));
  }

  @Test
  public void deployToFileArchivesEveryServersFiles() throws Exception {
    // deployToFile returns a zip archive instead of contacting any agent.
    DeploymentResult result = cm.deployToFile(env.getID());
    assertEquals(1, result.getStatus());
    Map<String, byte[]> archive = entries(result.getArchive());
    long host = cm.getPhysicalServersForEnvironment(env.getID())[0].getID();
    // Entries are stored under "hostID/serverID/config/" and then the file's own relative path.
    String root = host + "/" + demo.getID() + "/config/";
    for (String name : new String[] { "system/Identity.xml", "system/EndpointRegistry.xml", "Cluster/ClusterConfig.xml",
        "JDBC/aliases/DemoAlias.xml", "JDBC/pools/DemoPool.xml", "config/demo.xml", "config/shared.xml" })
      assertTrue(archive.containsKey(root + name), root + name + " in " + archive.keySet());
    // the peer server is not configured, so it gets no folder
    assertEquals(10, archive.size(), archive.keySet().toString());
    // The pool password travels as a password-store pair rather than in a plain file, and
    // retrieving poolHandle from it gives back "secret".
    assertEquals("secret", PasswordManagerUtil.getPasswordManager(archive.get(root + "deployed-passman.ds"),
        archive.get(root + "deployed-passman.mpw")).retrievePassword(poolHandle).toString());
    String contents = new String(archive.get("contents.html"), "UTF-8");
    assertTrue(contents.contains("Demo Server") && contents.contains(host + "/" + demo.getID() + "/config"), contents);
    // Archiving also marks the environment as Deployed.
    assertTrue(deployed());
  }

  @Test
  public void deployToFileKeepsEachAnalyticEngineInItsOwnFolder() throws Exception {
    Environment ae = cm.addEnvironment(new Environment("Engines", "two engines and a server array"));
    // This configuration belongs to the environment, not to a server. Its activeURL value appears
    // in each engine's generated files below.
    Configuration tsa = new Configuration("Server array", "", "Terracotta Server Array Configuration");
    tsa.setVersion("1.0.0.0");
    tsa.setData("<properties><property><name>activeURL</name><value>tsa.example:9510</value></property></properties>".getBytes("UTF-8"));
    cm.addConfigurationToEnvironment(tsa, ae);
    DefinitionType engine = new DefinitionType("Analytic Engine v9.0.0.0", "9.0.0.0");
    PhysicalServer host = host(ae, "engines");
    // Passing the same DefinitionType twice creates two servers of that type.
    LogicalServer[] engines = cm.addLogicalServers(ae, new DefinitionType[] { engine, engine });
    for (LogicalServer server : engines)
      cm.assignPhysicalServer(server.getID(), host.getID());
    assertEquals(1, cm.validate(ae.getID()).getStatus());

    Map<String, byte[]> archive = entries(cm.deployToFile(ae.getID()).getArchive());
    for (LogicalServer server : engines) {
      String root = host.getID() + "/" + server.getID() + "/config/";
      // Each engine's own folder holds the cache files with the server array's URL.
      assertTrue(new String(archive.get(root + "Caching/sag.opt.clusterable.caches.xml"), "UTF-8").contains("url=\"tsa.example:9510\""),
          archive.keySet().toString());
      assertTrue(archive.containsKey(root + "Caching/sag.opt.notification.caches.xml"));
      assertTrue(new String(archive.get(root + "Cluster/TSAProperties.xml"), "UTF-8").contains("<value>tsa.example:9510</value>"));
    }
  }

  /**
   * Reads each entry, in archive order, into a map keyed by entry name. An entry name that appears
   * twice keeps its last content.
   */
  static Map<String, byte[]> entries(byte[] zip) throws Exception {
    Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
        entries.put(entry.getName(), in.readAllBytes());
    }
    return entries;
  }
}
