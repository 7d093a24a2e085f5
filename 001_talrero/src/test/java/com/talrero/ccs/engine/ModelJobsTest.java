/*
 * Calls every model job of IConfigurationManager, and the endpoint listing of IEndpointSelector,
 * on an engine started on the model resources with a fresh database. Each test creates its own
 * environments, servers, configurations and hosts under names no other test uses, because all
 * tests share cm and one database; lists over all objects are therefore checked with containsAll
 * or >=. The helpers server, withAlias, conf, endpoint and host build unsaved objects for the
 * service to store. names, status and byName read results back. start stores the password for the
 * handle demo.agent, and serverAssignmentsAndSelector later sees it on the assigned agent
 * endpoint.
 */
package com.talrero.ccs.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationException;
import com.talrero.ccs.common.ConfigurationPassword;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.ccs.common.EnvironmentStatus;
import com.talrero.ccs.common.IConfigurationManager;
import com.talrero.ccs.common.IEndpointSelector;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.common.LogicalServerEndpoint;
import com.talrero.ccs.common.PhysicalServer;
import com.talrero.ccs.common.SelectorEndpoint;
import com.talrero.ccs.common.ServerAssignment;
import com.talrero.optimize.common.PasswordManagerUtil;
import com.talrero.sc.WmSecureString;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The model jobs of IConfigurationManager and IEndpointSelector, called through the published
 * services on a fresh database. The definition "Demo Server" (test resources model/definitions)
 * has an agent endpoint whose credentials name the handle demo.agent, and a web endpoint.
 */
public class ModelJobsTest {

  static IConfigurationManager cm;

  @BeforeAll
  public static void start() throws Exception {
    TestEngine.start("model");
    // The engine replaces the security files at start, so the handle goes into its opened store.
    File security = new File(TestEngine.home, "data/engine/security");
    // Stores "agent-pw" under the handle that the Demo Server agent endpoint names; assignments
    // later read it back as that endpoint's password.
    PasswordManagerUtil.getPasswordManager("services", new File(security, "services_passman.ds"),
        new File(security, "services_passman.mpw")).storePassword("demo.agent", new WmSecureString("agent-pw"));
    cm = TestEngine.bind(IConfigurationManager.class);
  }

  @Test
  public void environmentsAndStates() throws Exception {
    // echo returns its argument, a first check that the bound service answers at all.
    assertEquals("ping", cm.echo("ping"));
    Environment dev = cm.addEnvironment(new Environment("Dev", "development"));
    Environment qa = cm.addEnvironment(new Environment("QA", "quality"));
    // A second environment named "Dev" is rejected; so is an update of an environment that was
    // never saved.
    assertThrows(ConfigurationException.class, () -> cm.addEnvironment(new Environment("Dev", "again")));
    assertThrows(ConfigurationException.class, () -> cm.updateEnvironment(new Environment("Never", "saved")));

    dev.setDescription("dev 2");
    cm.updateEnvironment(dev);
    assertEquals("dev 2", cm.getEnvironmentByID(dev.getID()).getDescription());
    assertEquals(qa.getID(), cm.getEnvironmentByName("QA").getID());
    cm.addConfigurationToEnvironment(conf("Dev Settings", "Settings", "<dev/>", "pw"), dev);
    cm.addLogicalServerToEnvironment(server("Dev Server"), dev);
    // Lookup by name and lookup by ID must both return the full detail: configuration data, its
    // password and the logical servers.
    for (Environment detail : new Environment[] { cm.getEnvironmentDetailByName("Dev"), cm.getEnvironmentDetailByID(dev.getID()) }) {
      assertEquals("<dev/>", new String(detail.getConfigurations()[0].getData(), UTF_8));
      assertEquals("pw", detail.getConfigurations()[0].getConfigurationPasswords()[0].getPassword());
      assertEquals("Dev Server", detail.getLogicalServers()[0].getName());
    }

    Environment copy = cm.copyEnvironment(dev.getID());
    // A copy is named with its own new ID; for a copy with ID 7 the name would be "Dev (ID:7)".
    assertEquals("Dev (ID:" + copy.getID() + ")", copy.getName());
    Environment copied = cm.getEnvironmentDetailByID(copy.getID());
    assertEquals("<dev/>", new String(copied.getConfigurations()[0].getData(), UTF_8));
    assertEquals(1, copied.getLogicalServers().length);
    // containsAll, not equality, because other tests add environments to the same database.
    assertTrue(names(cm.getEnvironments()).containsAll(Arrays.asList("Dev", "QA", copy.getName())));

    cm.deleteEnvironment(qa.getID());
    assertNull(cm.getEnvironmentByID(qa.getID()));
    assertFalse(names(cm.getEnvironments()).contains("QA"));

    // The third argument is the active flag. With Validated active and Deployed inactive the
    // status reads installed; once Validated is made inactive, neither state is active and it no
    // longer does.
    EnvironmentState state = cm.addEnvironmentState(new EnvironmentState(dev.getID(), "Validated", true));
    cm.addEnvironmentState(new EnvironmentState(dev.getID(), "Deployed", false));
    assertEquals(2, cm.getEnvironmentStates(dev.getID()).length);
    assertTrue(status(dev).isInstalled());
    state.setActive(false);
    cm.updateEnvironmentState(state);
    assertFalse(status(dev).isInstalled());
    cm.deleteEnvironmentState(state.getID());
    // After Validated is deleted, Deployed is the only state left.
    assertEquals("Deployed", cm.getEnvironmentStates(dev.getID())[0].getName());
    assertEquals(1, cm.getEnvironmentStates(dev.getID()).length);
  }

  @Test
  public void logicalServers() throws Exception {
    Environment env = cm.addEnvironment(new Environment("Servers", ""));
    // A is stored without an environment and B through one; adding B to env also records env's ID
    // on B's alias.
    LogicalServer a = cm.addLogicalServer(withAlias(server("Server A")));
    LogicalServer b = cm.addLogicalServerToEnvironment(withAlias(server("Server B")), env);
    // A logical server name may exist only once.
    assertThrows(ConfigurationException.class, () -> cm.addLogicalServer(server("Server A")));
    assertEquals(env.getID(), cm.getLogicalServerDetailByID(b.getID()).getAliasConfigurations()[0].getEnvironmentId());

    LogicalServer copy = cm.copyLogicalServer(a.getID());
    assertEquals("Server A (ID:" + copy.getID() + ")", copy.getName());
    // The copy keeps A's alias, which withAlias named "jdbc-a".
    assertEquals("jdbc-a", cm.getLogicalServerDetailByName(copy.getName()).getAliasConfigurations()[0].getName());
    // Copies A into env and returns the environment, which now holds B and the copy, two servers
    // in all.
    Environment withCopy = cm.copyAndAssignLogicalServer(a.getID(), env.getID());
    assertEquals(2, cm.getEnvironmentDetailByID(env.getID()).getLogicalServers().length);
    assertEquals(2, withCopy.getLogicalServers().length);

    a.setDescription("changed");
    cm.updateLogicalServer(a);
    assertEquals("changed", cm.getLogicalServerByID(a.getID()).getDescription());
    assertEquals(a.getID(), cm.getLogicalServerByName("Server A").getID());
    assertEquals("Demo Server", cm.getLogicalServerDetailByID(a.getID()).getType());

    // Assigning adds the existing server to the environment's list and unassigning removes it,
    // without creating a copy.
    cm.assignLogicalServer(a, env);
    assertTrue(names(cm.getEnvironmentDetailByID(env.getID()).getLogicalServers()).contains("Server A"));
    cm.unassignLogicalServer(a, env);
    assertFalse(names(cm.getEnvironmentDetailByID(env.getID()).getLogicalServers()).contains("Server A"));

    cm.deleteLogicalServer(copy.getID());
    assertNull(cm.getLogicalServerByID(copy.getID()));
    assertTrue(names(cm.getLogicalServers()).containsAll(Arrays.asList("Server A", "Server B")));
  }

  @Test
  public void endpoints() throws Exception {
    LogicalServer server = cm.addLogicalServer(server("Endpoint Server"));
    // The endpoint helper sets port 5555, http and user admin; Web gets no password.
    LogicalServerEndpoint agent = cm.addLogicalServerEndpoint(endpoint(server, "Agent", "secret"));
    LogicalServerEndpoint web = cm.addLogicalServerEndpoint(endpoint(server, "Web", null));

    LogicalServerEndpoint back = cm.getLogicalServerEndpoint(agent.getID());
    assertEquals("secret", back.getPassword());
    assertEquals(5555L, back.getPort());
    // Reads the stored column directly through JDBC: the service returns "secret" while the row
    // holds a different value.
    try (Connection c = TestEngine.dataSource.getConnection();
        ResultSet r = c.createStatement().executeQuery("select PASSWORD from CCS_LOGICAL_SERVER_ENDPOINT where ENDPOINT_ID = " + agent.getID())) {
      r.next();
      assertNotEquals("secret", r.getString(1));
    }

    back.setPort(6666L);
    back.setPassword("secret 2");
    cm.updateLogicalServerEndpoint(back);
    assertEquals(6666L, cm.getLogicalServerEndpoint(agent.getID()).getPort());
    assertEquals("secret 2", cm.getLogicalServerEndpoint(agent.getID()).getPassword());

    LogicalServerEndpoint[] both = cm.getLogicalServerEndpoints(server.getID());
    // Sets each path from its endpoint's name, so the two expected paths are "/Agent" and "/Web";
    // they are sorted before comparing because the list order is not fixed.
    for (LogicalServerEndpoint e : both)
      e.setPath("/" + e.getName());
    cm.updateLogicalServerEndpoints(both);
    assertEquals(Arrays.asList("/Agent", "/Web"), Stream.of(cm.getLogicalServerEndpoints(server.getID()))
        .map(LogicalServerEndpoint::getPath).sorted().collect(Collectors.toList()));

    cm.deleteLogicalServerEndpoint(web.getID());
    // Only Agent is left after Web is deleted.
    assertEquals(1, cm.getLogicalServerEndpoints(server.getID()).length);
  }

  @Test
  public void configurations() throws Exception {
    Environment env = cm.addEnvironment(new Environment("Configs", ""));
    LogicalServer ls = cm.addLogicalServerToEnvironment(server("Config Server"), env);
    // Stored with no owner; a second configuration named "Plain" is rejected.
    Configuration plain = cm.addConfiguration(conf("Plain", "Plain Settings", "<plain/>", "p1"));
    assertThrows(ConfigurationException.class, () -> cm.addConfiguration(conf("Plain", "Plain Settings", "<x/>", "x")));
    Configuration shared = cm.addConfigurationToEnvironment(conf("Shared", "Shared Settings", "<shared/>", "s1"), env);
    // Own has the same type as Shared, which convertInstanceToReference later depends on.
    Configuration own = cm.addConfigurationToLogicalServer(conf("Own", "Shared Settings", "<own/>", "o1"), ls);
    assertEquals(plain.getID(), cm.getConfigurationByName("Plain").getID());
    // the added object, saved again as it came back, keeps its stored URI
    cm.updateConfiguration(plain);
    // The stored URI joins the type, with its space removed, to the name.
    assertEquals("http://talrero.com/configuration/PlainSettings/Plain", cm.getConfigurationByID(plain.getID()).getURI());
    assertEquals("Shared", cm.getConfigurationByID(shared.getID()).getName());
    assertTrue(names(cm.getConfigurations()).containsAll(Arrays.asList("Plain", "Shared", "Own")));

    // Shared is the environment's only configuration at this point, so index 0 is it.
    Configuration stored = cm.getEnvironmentDetailByID(env.getID()).getConfigurations()[0];
    stored.setData("<shared2/>".getBytes(UTF_8));
    stored.getConfigurationPasswords()[0].setPassword("s2");
    cm.updateConfiguration(stored);
    // Read back from the service, so the checks see the stored data and password rather than the
    // edited object.
    stored = cm.getEnvironmentDetailByID(env.getID()).getConfigurations()[0];
    assertEquals("<shared2/>", new String(stored.getData(), UTF_8));
    assertEquals("s2", stored.getConfigurationPasswords()[0].getPassword());

    // copies keep data and passwords
    Configuration copy = cm.copyConfiguration(plain.getID());
    // The copy's name carries its own new ID, like the environment and server copies.
    assertEquals("Plain (ID:" + copy.getID() + ")", copy.getName());
    cm.assignConfigurationToEnvironment(copy, env);
    Configuration copied = byName(cm.getEnvironmentDetailByID(env.getID()).getConfigurations(), copy.getName());
    assertEquals("<plain/>", new String(copied.getData(), UTF_8));
    assertEquals("p1", copied.getConfigurationPasswords()[0].getPassword());
    cm.unassignConfigurationFromEnvironment(copy, env);
    // With the copy unassigned, only Shared is left on env.
    assertEquals(1, cm.getEnvironmentDetailByID(env.getID()).getConfigurations().length);
    cm.copyConfigurationAndAssignToEnvironment(plain.getID(), env.getID());
    Configuration[] envConfs = cm.getEnvironmentDetailByID(env.getID()).getConfigurations();
    // Shared plus the new copy of Plain; each holds data and one password.
    assertEquals(2, envConfs.length);
    assertTrue(Stream.of(envConfs).allMatch(c -> c.getData() != null && c.getConfigurationPasswords().length == 1));
    cm.copyConfigurationAndAssignToServer(plain.getID(), ls.getID());
    Configuration[] lsConfs = cm.getLogicalServerDetailByID(ls.getID()).getConfigurations();
    // Own plus the new copy of Plain.
    assertEquals(2, lsConfs.length);
    assertTrue(Stream.of(lsConfs).allMatch(c -> c.getData() != null && c.getConfigurationPasswords().length == 1));

    // Assigning Plain itself makes three; unassigning it brings the count back to two.
    cm.assignConfigurationToLogicalServer(plain, ls);
    assertEquals(3, cm.getLogicalServerDetailByID(ls.getID()).getConfigurations().length);
    cm.unassignConfigurationFromLogicalServer(plain, ls);
    assertEquals(2, cm.getLogicalServerDetailByID(ls.getID()).getConfigurations().length);

    // the implementation takes (environment, logical server, configuration)
    Configuration reference = cm.convertInstanceToReference(env.getID(), ls.getID(), own.getID());
    // Own is replaced by env's configuration of the same type, Shared: the result carries Shared's
    // ID and Own is deleted.
    assertEquals(shared.getID(), reference.getID());
    assertNull(cm.getConfigurationByID(own.getID()));
    // Turns the reference back into a new instance, named with its own ID and holding Shared's
    // current data "<shared2/>"; Shared itself is kept.
    Configuration instance = cm.convertReferenceToInstance(env.getID(), ls.getID(), shared.getID());
    assertEquals("Shared (ID:" + instance.getID() + ")", instance.getName());
    Configuration converted = byName(cm.getLogicalServerDetailByID(ls.getID()).getConfigurations(), instance.getName());
    assertEquals("<shared2/>", new String(converted.getData(), UTF_8));
    assertNotNull(cm.getConfigurationByID(shared.getID()));
    Configuration lonely = cm.addConfigurationToLogicalServer(conf("Lonely", "Lonely Settings", "<l/>", "l1"), ls);
    // No configuration of env has type Lonely Settings, so there is nothing to refer to and the
    // conversion throws.
    assertThrows(ConfigurationException.class, () -> cm.convertInstanceToReference(env.getID(), ls.getID(), lonely.getID()));

    cm.deleteConfiguration(copy.getID());
    assertNull(cm.getConfigurationByID(copy.getID()));
  }

  @Test
  public void physicalServers() throws Exception {
    Environment env = cm.addEnvironment(new Environment("Hosts", ""));
    PhysicalServer one = cm.addPhysicalServer(host(env, "Host 1"));
    PhysicalServer two = cm.addPhysicalServer(host(env, "Host 2"));
    // An unsaved Environment carries no stored ID, so a host placed in it is rejected.
    assertThrows(ConfigurationException.class, () -> cm.addPhysicalServer(host(new Environment(), "Nowhere")));

    one.setHost("changed.example");
    cm.updatePhysicalServer(one);
    assertEquals("changed.example", cm.getPhysicalServerByID(one.getID()).getHost());
    assertEquals(two.getID(), cm.getPhysicalServerByName("Host 2").getID());
    assertTrue(names(cm.getPhysicalServers()).containsAll(Arrays.asList("Host 1", "Host 2")));
    // List equality, so the environment's hosts must also come back in this order.
    assertEquals(Arrays.asList("Host 1", "Host 2"), names(cm.getPhysicalServersForEnvironment(env.getID())));
    cm.deletePhysicalServer(two.getID());
    assertNull(cm.getPhysicalServerByID(two.getID()));
    assertEquals(Arrays.asList("Host 1"), names(cm.getPhysicalServersForEnvironment(env.getID())));
  }

  @Test
  public void serverAssignmentsAndSelector() throws Exception {
    Environment env = cm.addEnvironment(new Environment("Assign", ""));
    LogicalServer a = cm.addLogicalServerToEnvironment(server("Assign A"), env);
    LogicalServer b = cm.addLogicalServerToEnvironment(server("Assign B"), env);
    PhysicalServer one = cm.addPhysicalServer(host(env, "Assign 1"));
    PhysicalServer two = cm.addPhysicalServer(host(env, "Assign 2"));

    // Assigning a host links the "Configuration Agent" endpoint to the assignment and fills in
    // user Administrator and the password stored in start.
    cm.assignPhysicalServer(a.getID(), one.getID());
    ServerAssignment[] forA = cm.getServerAssignmentsForLogicalServer(a.getID());
    assertEquals(1, forA.length);
    assertEquals(one.getID(), forA[0].getPhysicalServer().getID());
    LogicalServerEndpoint agent = cm.getLogicalServerDetailByID(a.getID()).getEndpoint("Configuration Agent");
    assertEquals(forA[0].getID(), agent.getAssignmentID());
    assertEquals("Administrator", agent.getUser());
    assertEquals("agent-pw", agent.getPassword());

    // B is assigned to both hosts: two assignments for B and three for the environment.
    cm.assignPhysicalServers(b.getID(), new long[] { one.getID(), two.getID() });
    assertEquals(2, cm.getServerAssignmentsForLogicalServer(b.getID()).length);
    assertEquals(3, cm.getServerAssignmentsForEnvironment(env.getID()).length);
    // At least three, since other tests add assignments of their own.
    assertTrue(cm.getServerAssignments().length >= 3);
    ServerAssignment[] pairs = cm.getLogicalServersAndAssignments(env.getID());
    assertEquals(3, pairs.length);
    for (ServerAssignment pair : pairs)
      assertTrue(Stream.of(cm.getServerAssignmentsForLogicalServer(pair.getLogicalServer().getID())).anyMatch(s -> s.getID() == pair.getID()));

    SelectorEndpoint[] selected = Stream.of(TestEngine.bind(IEndpointSelector.class).getSelectorEndpoints())
        .filter(s -> s.getEnvironmentName().equals("Assign")).toArray(SelectorEndpoint[]::new);
    // Six entries, which agrees with three assignments each carrying the definition's two
    // endpoints.
    assertEquals(6, selected.length);
    SelectorEndpoint selectedAgent = Stream.of(selected).filter(s -> s.getLogicalServerName().equals("Assign A") && s.getType().equals("config-agent")).findFirst().get();
    assertEquals("agent-pw", selectedAgent.getPassword());
    // host turns "Assign 1" into "assign-1.example" by lowercasing and replacing the space with a
    // dash.
    assertEquals("assign-1.example", selectedAgent.getHost());
    assertEquals(5555, selectedAgent.getPort());

    // every assignment of the environment and its inbound endpoints give way to the first host
    cm.assignDefaultPhysicalServerForAll(env.getID());
    ServerAssignment[] all = cm.getServerAssignmentsForEnvironment(env.getID());
    // One assignment per logical server, A and B, both now on host one.
    assertEquals(2, all.length);
    assertTrue(Stream.of(all).allMatch(s -> s.getPhysicalServer().getID() == one.getID()));
    for (LogicalServer server : new LogicalServer[] { a, b }) {
      LogicalServerEndpoint[] inbound = cm.getLogicalServerEndpoints(server.getID());
      assertEquals(2, inbound.length, server.getName());
      // Each of the two inbound endpoints of each server points at one of those remaining
      // assignments.
      assertTrue(Stream.of(inbound).allMatch(e -> Stream.of(all).anyMatch(s -> s.getID() == e.getAssignmentID())));
    }

    // Assigns B to both hosts again, so that removing one host and then all hosts can be counted:
    // 2, then 1, then 0.
    cm.assignPhysicalServers(b.getID(), new long[] { one.getID(), two.getID() });
    assertEquals(2, cm.getServerAssignmentsForLogicalServer(b.getID()).length);
    cm.unassignPhysicalServer(b.getID(), two.getID());
    assertEquals(1, cm.getServerAssignmentsForLogicalServer(b.getID()).length);
    cm.unassignAllPhysicalServers(b.getID());
    assertEquals(0, cm.getServerAssignmentsForLogicalServer(b.getID()).length);
    // No physical server has this ID.
    assertThrows(ConfigurationException.class, () -> cm.assignPhysicalServer(a.getID(), 999999));
    LogicalServer undefined = cm.addLogicalServerToEnvironment(new LogicalServer("Undefined", "", "No Such Type"), env);
    // A server whose type has no definition cannot be assigned, and an environment with no hosts
    // has no default host to assign.
    assertThrows(ConfigurationException.class, () -> cm.assignPhysicalServer(undefined.getID(), one.getID()));
    Environment empty = cm.addEnvironment(new Environment("No Hosts", ""));
    assertThrows(ConfigurationException.class, () -> cm.assignDefaultPhysicalServerForAll(empty.getID()));
  }

  private static LogicalServer server(String name) {
    // Type "Demo Server" ties the server to the test definition; the description is the name in
    // lower case.
    LogicalServer server = new LogicalServer(name, name.toLowerCase(), "Demo Server");
    server.setVersion("1.0.0.0");
    return server;
  }

  private static LogicalServer withAlias(LogicalServer server) {
    AliasConfiguration alias = new AliasConfiguration();
    // Uses the last character of the name, lowercased: "Server A" gives "jdbc-a".
    alias.setName("jdbc-" + server.getName().substring(server.getName().length() - 1).toLowerCase());
    alias.setPoolName("pool");
    alias.setCCSType("Demo Repository");
    server.addAliasConfiguration(alias);
    return server;
  }

  private static Configuration conf(String name, String type, String data, String password) {
    Configuration configuration = new Configuration(name, name.toLowerCase(), type);
    configuration.setVersion("1.0.0.0");
    configuration.setData(data.getBytes(UTF_8));
    ConfigurationPassword entry = new ConfigurationPassword();
    // The handle is the name plus ".pw", so "Plain" gets "Plain.pw".
    entry.setHandle(name + ".pw");
    entry.setPassword(password);
    configuration.addConfigurationPassword(entry);
    return configuration;
  }

  private static LogicalServerEndpoint endpoint(LogicalServer server, String name, String password) {
    // The type is the lowercased name, so "Agent" gets type "agent".
    LogicalServerEndpoint endpoint = new LogicalServerEndpoint(name, name.toLowerCase(), 1);
    endpoint.setLogicalServerID(server.getID());
    endpoint.setPort(5555L);
    endpoint.setProtocol("http");
    endpoint.setUser("admin");
    endpoint.setPassword(password);
    return endpoint;
  }

  private static PhysicalServer host(Environment env, String name) {
    PhysicalServer server = new PhysicalServer();
    server.setEnvironmentID(env.getID());
    server.setName(name);
    // "Host 1" becomes "host-1.example".
    server.setHost(name.toLowerCase().replace(' ', '-') + ".example");
    return server;
  }

  private static EnvironmentStatus status(Environment env) throws Exception {
    // get() throws when getEnvironmentStatus lists no entry for this environment.
    return Stream.of(cm.getEnvironmentStatus()).filter(s -> s.getID() == env.getID()).findFirst().get();
  }

  private static Configuration byName(Configuration[] configurations, String name) {
    // get() throws when no configuration has that name.
    return Stream.of(configurations).filter(c -> c.getName().equals(name)).findFirst().get();
  }

  private static java.util.List<String> names(Object[] items) {
    // Calls each element's public getName through reflection, so one helper serves environments,
    // servers, configurations and hosts; a failing call is rethrown unchecked.
    return Stream.of(items).map(i -> {
      try {
        return (String) i.getClass().getMethod("getName").invoke(i);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).collect(Collectors.toList());
  }
}
