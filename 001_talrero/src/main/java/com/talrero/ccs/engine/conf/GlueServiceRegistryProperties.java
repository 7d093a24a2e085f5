/*
 * Eagerly created singleton for service registry settings: protocol, a port range, service path,
 * registry root and document base. The values come from an XML properties file under server.home.
 * When that file is missing or unreadable, all five are set to built-in values.
 */
package com.talrero.ccs.engine.conf;

import java.io.File;
import java.io.FileInputStream;

public class GlueServiceRegistryProperties extends BaseProperties {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 50L;
	private static GlueServiceRegistryProperties instance = new GlueServiceRegistryProperties();
	
	private GlueServiceRegistryProperties() {
		// The two-argument form returns "." when server.home is unset, which matches the null
		// checks in the sibling classes.
		String base = System.getProperty("server.home", ".");
		try {
			File file = new File(base + "/config/engine/GlueServiceRegistryProperties.xml");	
			FileInputStream fis = new FileInputStream(file);
			super.loadFromXML(fis);
		} catch (Exception e) {
			super.put("service.protocol", "https");
			// Stored as one string, so intValue on this key returns its default because
			// "16000-16025" is not an integer.
			super.put("service.port.range", "16000-16025");
			super.put("service.path", "/webservices");
			super.put("service.registry.root", "/");
			super.put("service.doc.base", "/data/engine/docbase");
		}

	}
	
	public static GlueServiceRegistryProperties instance() {
		synchronized (GlueServiceRegistryProperties.class) {
			if (null != instance) return instance;
			instance = new GlueServiceRegistryProperties();
			return instance;
		}
	}
}
