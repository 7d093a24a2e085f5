/*
 * Starts the engine once for the class on an empty database, then checks what it published. The
 * registry file written under the temporary server.home must list exactly six services, and a
 * client bound from each registered URL must answer one call. Every call expects the empty state
 * of a fresh start, except the driver list, which must not be empty.
 */
package com.talrero.ccs.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.ccs.common.IConfigurationManager;
import com.talrero.ccs.common.IEndpointSelector;
import com.talrero.ccs.common.definition.IDefinitionManager;
import com.talrero.ccs.engine.ws.bindings.fs.IRemoteConfiguration;
import com.talrero.ccs.engine.ws.bindings.fs.RemoteConfigurationException;
import com.talrero.sc.database.jdbcpools.ws.IJDBCConnectionPoolConfigurator;
import com.talrero.sc.database.jdbcpools.ws.IJDBCFunctionalAliasConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start: the servlet starts the engine on a fresh database with no definitions, the six
 * services are listed in ServiceRegistry.xml and each answers through the service transport.
 */
public class StartTest {

  /**
   * Runs before any test. A second start in the same JVM returns at once because home is already
   * set.
   */
  @BeforeAll
  public static void start() throws Exception {
    // With null, no definitions or configurations are copied into the home.
    TestEngine.start(null);
  }

  @Test
  public void engineStartsAndPublishesItsSixServices() throws Exception {
    Properties registry = new Properties();
    try (FileInputStream in = new FileInputStream(new File(TestEngine.home, "config/engine/ServiceRegistry.xml"))) {
      registry.loadFromXML(in);
    }
    assertEquals(6, registry.size());
    // The pattern accepts any host, but only ports 16000 to 16099 under /webservices.
    assertTrue(registry.getProperty("IConfigurationManager").matches("http://.*:160\\d\\d/webservices/IConfigurationManager"));

    assertEquals("ping", TestEngine.bind(IConfigurationManager.class).echo("ping"));
    assertEquals(0, TestEngine.bind(IDefinitionManager.class).getConfigurationDefinitions().length);
    assertEquals(0, TestEngine.bind(IEndpointSelector.class).getSelectorEndpoints().length);
    // A URI the engine holds nothing for must raise the checked exception.
    assertThrows(RemoteConfigurationException.class,
        () -> TestEngine.bind(IRemoteConfiguration.class).read("http://talrero.com/configuration/none/none"));
    assertTrue(TestEngine.bind(IJDBCConnectionPoolConfigurator.class).getSupportedDrivers().length > 0);
    assertEquals(0, TestEngine.bind(IJDBCFunctionalAliasConfigurator.class).getAliasConfigs().length);
  }
}
