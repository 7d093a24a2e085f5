/*
 * Registers a recording IRemoteConfiguration with the registry while the first port of its
 * two-port range is held open, so the service lands on the second port. The glue agent then sends
 * one update to it, and a failing read is expected back as the agent's exception. Last, the
 * factory's agent keys are checked against their classes, and an unknown key must fail. The
 * properties file is written before register is called.
 */
package com.talrero.ccs.engine.ws;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.ccs.engine.ws.bindings.fs.ConfigurationUpdate;
import com.talrero.ccs.engine.ws.bindings.fs.IRemoteConfiguration;
import com.talrero.ccs.engine.ws.bindings.fs.RemoteConfigurationException;
import com.talrero.mws.engine.ServiceLocator;
import com.talrero.sc.WmSecureString;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The service registry and the glue agent without a database: the registry takes the next port of
 * its range when one is taken, records each service's URL, and a deploy update sent by the glue
 * agent arrives whole. Runs in a JVM of its own (the engine's properties are read once).
 */
public class GlueServiceRegistryTest {

  /** Records what the agent delivers. */
  public static class Target implements IRemoteConfiguration {
    /**
     * Keeps each delivered update in arrival order, across calls.
     */
    final List<ConfigurationUpdate> received = new ArrayList<ConfigurationUpdate>();
    public void update(ConfigurationUpdate[] updates) throws RemoteConfigurationException {
      for (ConfigurationUpdate update : updates) received.add(update);
    }
    /**
     * Fails for every URI with the message the test later compares: "unknown " followed by the
     * URI.
     */
    public byte[] read(String URI) throws RemoteConfigurationException {
      throw new RemoteConfigurationException("unknown " + URI);
    }
  }

  @Test
  public void registryTakesTheNextFreePortAndAgentsDeliverThere() throws Exception {
    File home = Files.createTempDirectory("ccs-home").toFile();
    System.setProperty("server.home", home.getPath());
    new File(home, "config/engine").mkdirs();
    InetAddress local = InetAddress.getByName("localhost");
    // Port 0 lets the system pick a free port; keeping the socket open holds that port taken for
    // the whole test.
    try (ServerSocket taken = new ServerSocket(0, 1, local)) {
      int port = taken.getLocalPort();
      Properties p = new Properties();
      p.setProperty("service.protocol", "http");
      p.setProperty("service.address", "localhost");
      // For a taken port P the range is P-P+1, e.g. 50000-50001, so the expected URL carries P+1.
      p.setProperty("service.port.range", port + "-" + (port + 1));
      p.setProperty("service.path", "/webservices");
      p.setProperty("service.registry.root", "/");
      p.setProperty("service.doc.base", "/data/engine/docbase");
      try (FileOutputStream out = new FileOutputStream(new File(home, "config/engine/GlueServiceRegistryProperties.xml"))) {
        p.storeToXML(out, null);
      }

      Target target = new Target();
      new GlueServiceRegistry().register(IRemoteConfiguration.class, target);
      String url = ServiceLocator.instance().locate("IRemoteConfiguration");
      // The host in the URL is the numeric address of localhost, not the name set in
      // service.address.
      assertEquals("http://" + local.getHostAddress() + ":" + (port + 1) + "/webservices/IRemoteConfiguration", url);
      assertTrue(new String(Files.readAllBytes(new File(home, "config/engine/ServiceRegistry.xml").toPath()), "UTF-8").contains(url));

      RemoteUpdate update = new RemoteUpdate();
      update.setType(RemoteUpdate.Type.UPDATE);
      update.setURI("./config/demo.xml");
      update.setBytes("<demo/>".getBytes("UTF-8"));
      update.addPasswordEntry("demo.handle", new WmSecureString("s3cret"));
      RemoteAgent agent = RemoteAgentFactory.instance().getAgent("glue");
      // The agent is given the WSDL address, which is the service URL plus .wsdl.
      agent.update(url + ".wsdl", new RemoteUpdate[] { update }, new RemoteContext());

      assertEquals(1, target.received.size());
      ConfigurationUpdate arrived = target.received.get(0);
      assertEquals("./config/demo.xml", arrived.getURI());
      assertEquals("<demo/>", new String(arrived.getBytes(), "UTF-8"));
      // Compared as strings, since the arrived type is a different type from RemoteUpdate.Type.
      assertEquals("UPDATE", arrived.getType().toString());
      assertEquals("demo.handle", arrived.getPasswords()[0].getHandle());
      // The secure string arrives on the other side as its plain value.
      assertEquals("s3cret", arrived.getPasswords()[0].getValue());

      // a failure at the target comes back to the caller as the agent's exception
      RemoteAgentException failure = assertThrows(RemoteAgentException.class,
          () -> agent.read(url, "./missing.xml", new RemoteContext()));
      assertEquals("unknown ./missing.xml", failure.getMessage());

      assertTrue(RemoteAgentFactory.instance().getAgent("noOp") instanceof NoOpRemoteAgent);
      assertTrue(RemoteAgentFactory.instance().getAgent("fs") instanceof FabricServerRemoteAgent);
      assertTrue(RemoteAgentFactory.instance().getAgent("IntegrationServer") instanceof IntegrationServerRemoteAgent);
      // A key with no agent mapped must throw rather than return null.
      assertThrows(RuntimeException.class, () -> RemoteAgentFactory.instance().getAgent("unknown"));
    }
  }
}
