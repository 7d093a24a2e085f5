/*
 * Eagerly created singleton mapping agent type keys to fully qualified remote agent class names,
 * read from an XML properties file under server.home. When loading fails, six built-in
 * key-to-class entries are registered, plus a forceNoOp flag.
 */
package com.talrero.ccs.engine.conf;

import java.io.File;
import java.io.FileInputStream;

public class RemoteAgentFactoryProperties extends BaseProperties {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 50L;
	private static RemoteAgentFactoryProperties instance = new RemoteAgentFactoryProperties();
	
	private RemoteAgentFactoryProperties() {
		String base = System.getProperty("server.home");
    	if (base == null) base = ".";
		try {
			File file = new File(base + "/config/engine/RemoteAgentFactoryProperties.xml");	
			FileInputStream fis = new FileInputStream(file);
			super.loadFromXML(fis);
		} catch (Exception e) {
			super.put("IntegrationServer", "com.talrero.ccs.engine.ws.IntegrationServerRemoteAgent");
			super.put("infradc", "com.talrero.ccs.engine.ws.InfraDCRemoteAgent");
			super.put("infradcws", "com.talrero.ccs.engine.ws.InfraDCWSRemoteAgent");
			super.put("glue", "com.talrero.ccs.engine.ws.GlueRemoteAgent");
			super.put("fs", "com.talrero.ccs.engine.ws.FabricServerRemoteAgent");			
			super.put("noOp", "com.talrero.ccs.engine.ws.NoOpRemoteAgent");
			// This stores a Boolean object, not a string, so getProperty("forceNoOp") returns null
			// and booleanValue returns the caller's default, while get("forceNoOp") returns
			// Boolean.FALSE.
			super.put("forceNoOp", false);
		}
	}
	
	public static RemoteAgentFactoryProperties instance() {
		synchronized (RemoteAgentFactoryProperties.class) {
			if (null != instance) return instance;
			instance = new RemoteAgentFactoryProperties();
			return instance;
		}
	}
}
