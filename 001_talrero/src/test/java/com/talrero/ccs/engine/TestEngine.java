package com.talrero.ccs.engine;

import com.talrero.ccs.engine.ws.GlueInitializationServlet;
import com.talrero.mws.engine.ServiceLocator;

import electric.registry.Registry;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbPoolDataSource;

/**
 * Starts the engine the program's way for a test class: server.home in a temporary folder, a fresh
 * MariaDB database made from the shipped schema and bound where the shipped settings look for it,
 * then GlueInitializationServlet.init. The engine reads its settings once per JVM, so each test
 * class runs in a JVM of its own. The server is set by -Dccs.test.db (default localhost:3306,
 * user root).
 */
public class TestEngine {

  public static File home;
  public static DataSource dataSource;

  /**
   * Starts the engine. The folders definitions/ and configurations/ under the given test resource
   * folder, if any, become the engine's definition and default data folders.
   */
  public static synchronized void start(String data) throws Exception {
    // Later calls return here without starting again, even when they pass different data. It is
    // synchronized so that two callers cannot both start.
    if (home != null)
      return;
    home = Files.createTempDirectory("ccs-home").toFile();
    // This must be set before the servlet's init, because the engine reads server.home once per
    // JVM.
    System.setProperty("server.home", home.getPath());
    if (data != null) {
      copy(data + "/definitions", "data/engine/definitions");
      copy(data + "/configurations", "data/engine/configurations");
    }
    String server = "jdbc:mariadb://" + System.getProperty("ccs.test.db", "localhost:3306");
    // The timestamp keeps each run's database apart; two starts in the same millisecond would pick
    // the same name.
    String database = "ccs_test_" + System.currentTimeMillis();
    try (Connection c = DriverManager.getConnection(server + "/?user=root"); Statement s = c.createStatement()) {
      s.execute("CREATE DATABASE " + database);
      s.execute("USE " + database);
      try (InputStream in = TestEngine.class.getResourceAsStream("/com/talrero/ccs/engine/model/schema/ccs-mariadb.sql")) {
        // Only whole lines starting with "--" are stripped, because "(?m)" makes ^ and $ match at
        // each line. A semicolon inside a statement would split it in two.
        for (String sql : new String(in.readAllBytes(), "UTF-8").replaceAll("(?m)^--.*$", "").split(";"))
          if (sql.trim().length() > 0)
            s.execute(sql);
      }
    }
    // Drops the database when the JVM exits. Errors are ignored, and a JVM stopped without running
    // its hooks leaves the database behind.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try (Connection c = DriverManager.getConnection(server + "/?user=root"); Statement s = c.createStatement()) {
        s.execute("DROP DATABASE " + database);
      } catch (Exception e) {
      }
    }));
    dataSource = new MariaDbPoolDataSource(server + "/" + database + "?user=root");
    // This must be set before init, so that every JNDI lookup the engine makes returns the test
    // data source.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
    new GlueInitializationServlet().init(null);
  }

  /** Binds a client to a service that the running engine published, by its URL in ServiceRegistry.xml. */
  @SuppressWarnings("unchecked")
  public static <T> T bind(Class<T> service) throws Exception {
    // Looks the service up by its simple name, so the keys in ServiceRegistry.xml must be the
    // interfaces' simple names.
    return (T) Registry.bind(ServiceLocator.instance().locate(service.getSimpleName()), service, null);
  }

  private static void copy(String resource, String target) throws Exception {
    URL url = TestEngine.class.getResource("/" + resource);
    // A resource folder that is not there is skipped without an error.
    if (url == null)
      return;
    // This needs the resources as plain files. A resource inside a jar has no default file system,
    // so it cannot be walked this way.
    Path source = Paths.get(url.toURI());
    try (Stream<Path> files = Files.walk(source)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        // Files.walk gives each folder before its contents, so folders are created before their
        // files are copied. The root itself resolves to target.
        Path to = home.toPath().resolve(target).resolve(source.relativize(file).toString());
        if (Files.isDirectory(file))
          Files.createDirectories(to);
        else
          Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** The naming service of the test: every name looks up the test database. */
  public static class Naming implements InitialContextFactory {
    public Context getInitialContext(Hashtable<?, ?> environment) {
      // Every lookup returns dataSource, whatever the name. Every other Context method returns
      // null.
      return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
          (proxy, method, args) -> method.getName().equals("lookup") ? dataSource : null);
    }
  }
}
