/*
 * Writes an agent factory properties file into a fresh temporary server.home, mapping glue and
 * noOp to their agent classes with forceNoOp set to true. It then checks that the factory hands
 * out the no-op agent.
 */
package com.talrero.ccs.engine.ws;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * With forceNoOp set, every container key gets the no-op agent. Runs in a JVM of its own.
 */
public class ForceNoOpTest {

  @Test
  public void forceNoOpReplacesEveryAgent() throws Exception {
    File home = Files.createTempDirectory("ccs-home").toFile();
    System.setProperty("server.home", home.getPath());
    new File(home, "config/engine").mkdirs();
    Properties p = new Properties();
    p.setProperty("glue", GlueRemoteAgent.class.getName());
    p.setProperty("noOp", NoOpRemoteAgent.class.getName());
    p.setProperty("forceNoOp", "true");
    try (FileOutputStream out = new FileOutputStream(new File(home, "config/engine/RemoteAgentFactoryProperties.xml"))) {
      p.storeToXML(out, null);
    }
    assertTrue(RemoteAgentFactory.instance().getAgent("glue") instanceof NoOpRemoteAgent);
    // A null key gets the no-op agent too.
    assertTrue(RemoteAgentFactory.instance().getAgent(null) instanceof NoOpRemoteAgent);
  }
}
