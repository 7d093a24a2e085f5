/*
 * Exercises published services on an engine started with the editor resources: reading and
 * updating a configuration by URI, and saving, listing, testing, validating and deleting JDBC
 * pools and aliases. It also checks the messages each service gives when it refuses bad input.
 * Pools are saved against a live database server whose host and port come from the ccs.test.db
 * system property, defaulting to localhost:3306. testConnection needs that server running. All
 * tests share one engine and the listings assert exact counts, so the pools and aliases a test
 * saves are deleted before it ends.
 */
package com.talrero.ccs.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.ccs.common.AliasConfiguration;
import com.talrero.ccs.common.Configuration;
import com.talrero.ccs.common.ConfigurationPassword;
import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.IConfigurationManager;
import com.talrero.ccs.common.LogicalServer;
import com.talrero.ccs.engine.ws.bindings.fs.ConfigurationUpdate;
import com.talrero.ccs.engine.ws.bindings.fs.IRemoteConfiguration;
import com.talrero.ccs.engine.ws.bindings.fs.PasswordEntry;
import com.talrero.ccs.engine.ws.bindings.fs.RemoteConfigurationException;
import com.talrero.ccs.engine.ws.bindings.fs.updateType;
import com.talrero.sc.database.jdbcpools.alias.AliasConfigException;
import com.talrero.sc.database.jdbcpools.ws.IJDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.ws.IJDBCFunctionalAliasConfigurator;
import com.talrero.sc.database.jdbcpools.ws.JDBCConnectionPoolConfigBean;
import com.talrero.sc.database.jdbcpools.ws.JDBCFunctionalAliasConfigBean;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Remote configuration editing, the JDBC pool configurator and the JDBC alias configurator,
 * each through its published service on the running engine.
 */
public class EditorPoolAliasTest {

  private static final String DRIVER = "org.mariadb.jdbc.Driver";
  /**
   * The base URL has no database name; savePool and the connection test append one.
   */
  private static final String SERVER = "jdbc:mariadb://" + System.getProperty("ccs.test.db", "localhost:3306") + "/";

  @BeforeAll
  public static void start() throws Exception {
    TestEngine.start("editor");
  }

  @Test
  public void configurationIsReadAndUpdatedByUri() throws Exception {
    IConfigurationManager cm = TestEngine.bind(IConfigurationManager.class);
    Configuration c = new Configuration("Edited File", "edited by URI", "EditorType");
    c.setData("a=1".getBytes());
    c.addConfigurationPassword(password("keep", "k1"));
    c.addConfigurationPassword(password("drop", "d1"));
    c = cm.addConfiguration(c);
    Environment env = cm.addEnvironment(new Environment("EditorEnv", "holds the edited file"));
    // Assigning the configuration to an environment lets its passwords be read back through the
    // environment detail below.
    cm.assignConfigurationToEnvironment(c, env);
    // The URI ends with the configuration type and the name with its space dropped: "Edited File"
    // becomes EditedFile.
    String uri = "http://talrero.com/configuration/EditorType/EditedFile";

    IRemoteConfiguration editor = TestEngine.bind(IRemoteConfiguration.class);
    assertEquals("a=1", new String(editor.read(uri)));

    // "keep" is resent without a value, "drop" is left out, "new" is added.
    editor.update(new ConfigurationUpdate[] { update(uri, updateType.UPDATE, "a=2",
        new PasswordEntry("keep", ""), new PasswordEntry("new", "n1")) });
    assertEquals("a=2", new String(editor.read(uri)));
    Map<String, String> passwords = new TreeMap<>();
    for (ConfigurationPassword p : cm.getEnvironmentDetailByID(env.getID()).getConfigurations()[0].getConfigurationPasswords())
      passwords.put(p.getHandle(), p.getPassword());
    // "keep" kept its stored value k1 because an empty value leaves it unchanged. "drop" was
    // removed because it was not resent, and "new" was added with n1.
    assertEquals(Map.of("keep", "k1", "new", "n1"), passwords);

    // A wrong type or an unknown URI anywhere in the array refuses the whole array.
    assertThrows(RemoteConfigurationException.class, () -> editor.read(uri + "Missing"));
    assertThrows(RemoteConfigurationException.class, () -> editor.update(new ConfigurationUpdate[] {
        update(uri, updateType.UPDATE, "a=3"), update(uri + "Missing", updateType.UPDATE, "a=3") }));
    // CREATE is refused for a URI that already exists.
    assertThrows(RemoteConfigurationException.class,
        () -> editor.update(new ConfigurationUpdate[] { update(uri, updateType.CREATE, "a=3") }));
    // Neither refused update changed the data, not even the valid first element of the mixed
    // array.
    assertEquals("a=2", new String(editor.read(uri)));
  }

  @Test
  public void poolIsSavedListedTestedAndDeleted() throws Exception {
    IJDBCConnectionPoolConfigurator pools = TestEngine.bind(IJDBCConnectionPoolConfigurator.class);
    assertTrue(java.util.Arrays.asList(pools.getSupportedDrivers()).contains(DRIVER));
    // The URL format uses placeholders for host, port and database.
    assertEquals("jdbc:mariadb://<host>:<port>/<database>", pools.getConnectUrlFormat(DRIVER));

    // The second save replaces the first, so the listing below still holds one pool.
    JDBCConnectionPoolConfigBean bean = savePool(pools, "orders", "information_schema");
    bean.description = "saved again";
    pools.savePoolConfig(bean);

    JDBCConnectionPoolConfigBean[] listed = pools.getPoolConfigs();
    assertEquals(1, listed.length);
    // The listing stores the file name with the ./JDBC/pools/ prefix, while loadPoolConfig accepts
    // the short "orders.xml".
    assertEquals("./JDBC/pools/orders.xml", listed[0].fileName);
    assertEquals("saved again", pools.loadPoolConfig("orders.xml").description);
    // savePool sets no minimum, so 8 is the value the configurator supplies.
    assertEquals(8, pools.getPoolConfig("orders").minConnections);
    assertFalse(pools.hasAssociatedAlias("orders"));

    bean.userId = "root";
    bean.password = "";
    // root with an empty password connects to information_schema on the test server. A database
    // that does not exist makes testConnection throw.
    assertTrue(pools.testConnection(bean));
    bean.url = SERVER + "no_such_database_here";
    assertThrows(RuntimeException.class, () -> pools.testConnection(bean));

    // Deleted by file name; the lookup by pool name then returns null.
    pools.deletePoolConfig("orders.xml");
    assertEquals(0, pools.getPoolConfigs().length);
    assertNull(pools.getPoolConfig("orders"));
  }

  @Test
  public void poolValidationRefusesEachBrokenRule() throws Exception {
    IJDBCConnectionPoolConfigurator pools = TestEngine.bind(IJDBCConnectionPoolConfigurator.class);
    // Each row gives name, URL, driver, minimum, maximum, user, password and the expected message.
    // For example, minimum 9 over maximum 8 is refused as "Maximum pool size". A user without a
    // password, and a password without a user, are each refused.
    String[][] broken = { { null, "u", DRIVER, "8", "60", null, null, "Connection pool name" },
        { "p", "", DRIVER, "8", "60", null, null, "Database URL" },
        { "p", "u", null, "8", "60", null, null, "JDBC driver class" },
        { "p", "u", DRIVER, "9", "8", null, null, "Maximum pool size" },
        { "p", "u", DRIVER, "8", "60", "root", null, "Password cannot" },
        { "p", "u", DRIVER, "8", "60", null, "secret", "Database user ID" } };
    for (String[] b : broken) {
      JDBCConnectionPoolConfigBean bean = pools.createPoolConfig();
      bean.name = b[0];
      bean.fileName = "broken.xml";
      bean.url = b[1];
      bean.driverClass = b[2];
      bean.minConnections = Integer.parseInt(b[3]);
      bean.maxConnections = Integer.parseInt(b[4]);
      bean.userId = b[5];
      bean.password = b[6];
      RuntimeException e = assertThrows(RuntimeException.class, () -> pools.savePoolConfig(bean));
      assertTrue(e.getMessage().contains(b[7]), e.getMessage());
    }
    // No row saved anything, so loading broken.xml gives null.
    assertNull(pools.loadPoolConfig("broken.xml"));
  }

  @Test
  public void aliasIsSavedListedAndDeleted() throws Exception {
    IJDBCFunctionalAliasConfigurator aliases = TestEngine.bind(IJDBCFunctionalAliasConfigurator.class);
    JDBCFunctionalAliasConfigBean bean = aliases.createAliasConfig();
    bean.setName("ledger-ro");
    // The file name is given with its folder, and the listing and lookup use that same full form.
    bean.setFileName("./JDBC/functional/reports.xml");
    bean.setPoolName("reporting");
    bean.setIsReadOnly(true);
    aliases.saveAliasConfig(bean);
    bean.setDescription("saved again");
    aliases.saveAliasConfig(bean);

    JDBCFunctionalAliasConfigBean[] listed = aliases.getAliasConfigs();
    assertEquals(1, listed.length);
    assertEquals("./JDBC/functional/reports.xml", listed[0].getFileName());
    JDBCFunctionalAliasConfigBean loaded = aliases.loadAliasConfig("./JDBC/functional/reports.xml");
    assertEquals("saved again", loaded.getDescription());
    assertEquals("ledger-ro", loaded.getName());
    assertTrue(loaded.getIsReadOnly());
    // The alias names the pool "reporting", which was never saved as a pool, yet
    // hasAssociatedAlias still reports an alias for it.
    assertTrue(TestEngine.bind(IJDBCConnectionPoolConfigurator.class).hasAssociatedAlias("reporting"));

    // An alias of a logical server is listed for its environment as "alias - server".
    Environment env = new Environment("AliasEnv", "aliases");
    LogicalServer server = new LogicalServer("AliasServer", "server", "AliasType");
    AliasConfiguration serverAlias = new AliasConfiguration();
    serverAlias.setName("billing");
    serverAlias.setPoolName("reporting");
    server.addAliasConfiguration(serverAlias);
    env.addLogicalServer(server);
    env = TestEngine.bind(IConfigurationManager.class).addEnvironment(env);
    JDBCFunctionalAliasConfigBean[] forEnv = aliases.getFilteredAliasConfigs(String.valueOf(env.getID()));
    assertEquals(1, forEnv.length);
    assertEquals("billing - AliasServer", forEnv[0].getName());
    // saved back, the listing's " - server" suffix is stripped again
    aliases.saveAliasConfig(forEnv[0]);
    assertEquals("billing", aliases.loadAliasConfig(forEnv[0].getFileName()).getName());

    // Aliases can be deleted by bean or by file name; this removes both, leaving the listing
    // empty.
    aliases.deleteAliasConfig(loaded);
    aliases.deleteAliasConfig(forEnv[0].getFileName());
    assertEquals(0, aliases.getAliasConfigs().length);
    // a file name with no stored alias is refused with the configurator's own exception
    assertThrows(AliasConfigException.class, () -> aliases.loadAliasConfig("./JDBC/functional/reports.xml"));
    assertThrows(AliasConfigException.class, () -> aliases.deleteAliasConfig("./JDBC/functional/reports.xml"));
  }

  @Test
  public void aliasValidationRefusesEachBrokenRule() throws Exception {
    IJDBCFunctionalAliasConfigurator aliases = TestEngine.bind(IJDBCFunctionalAliasConfigurator.class);
    IJDBCConnectionPoolConfigurator pools = TestEngine.bind(IJDBCConnectionPoolConfigurator.class);
    savePool(pools, "ledger", "ledger");
    // Each row gives alias name, pool name and the expected message. The pool must exist, which is
    // why ledger is saved first and deleted at the end.
    String[][] broken = { { "", "ledger", "Alias name" }, { "a", null, "Connection pool name" },
        { "a", "unknown", "The database pool \"unknown\" does not exist" } };
    for (String[] b : broken) {
      JDBCFunctionalAliasConfigBean bean = aliases.createAliasConfig();
      bean.setName(b[0]);
      bean.setPoolName(b[1]);
      // Any exception type is accepted; only the message is checked.
      Exception e = assertThrows(Exception.class, () -> aliases.validate(bean));
      assertTrue(e.getMessage().contains(b[2]), e.getMessage());
    }
    JDBCFunctionalAliasConfigBean good = aliases.createAliasConfig();
    good.setName("a");
    good.setPoolName("ledger");
    aliases.validate(good);
    pools.deletePoolConfig("ledger.xml");
  }

  /** Saves a pool named {@code name}, stored as {@code <name>.xml}, on a database of the test server. */
  private static JDBCConnectionPoolConfigBean savePool(IJDBCConnectionPoolConfigurator pools, String name, String database)
      throws Exception {
    JDBCConnectionPoolConfigBean bean = pools.createPoolConfig();
    bean.name = name;
    // No user or password is set, which meets the rule that the two go together.
    bean.fileName = name + ".xml";
    bean.driverClass = DRIVER;
    bean.url = SERVER + database;
    pools.savePoolConfig(bean);
    return bean;
  }

  /**
   * Builds a stored password pair for a configuration.
   */
  private static ConfigurationPassword password(String handle, String value) {
    ConfigurationPassword p = new ConfigurationPassword();
    p.setHandle(handle);
    p.setPassword(value);
    return p;
  }

  /**
   * passwords is a varargs parameter, so a call with no entries passes an empty array, not null.
   */
  private static ConfigurationUpdate update(String uri, updateType type, String data, PasswordEntry... passwords) {
    ConfigurationUpdate u = new ConfigurationUpdate();
    u.setURI(uri);
    u.setType(type);
    u.setBytes(data.getBytes());
    u.setPasswords(passwords);
    return u;
  }
}
