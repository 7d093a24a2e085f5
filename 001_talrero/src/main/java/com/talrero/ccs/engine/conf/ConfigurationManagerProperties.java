/*
 * Singleton holding the configuration manager settings, read from an XML properties file under
 * server.home, or under the working directory when that system property is unset. If the file
 * cannot be opened or parsed, the three cm.passman entries get built-in values instead.
 */
package com.talrero.ccs.engine.conf;

import java.io.File;
import java.io.FileInputStream;

public class ConfigurationManagerProperties extends BaseProperties {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 50L;
	/**
	 * Built when the class initialises, so instance() normally returns this object without
	 * building another.
	 */
	private static ConfigurationManagerProperties instance = new ConfigurationManagerProperties();
	
	private ConfigurationManagerProperties() {
		String base = System.getProperty("server.home");
    	if (base == null) base = ".";
		try {
			File file = new File(base + "/config/engine/ConfigurationManagerProperties.xml");	
			// try-with-resources closes the stream even when loadFromXML throws.
			try (FileInputStream fis = new FileInputStream(file)) {
				super.loadFromXML(fis);
			}
		} catch (Exception e) {
			super.setProperty("cm.passman.cache.name", "services");
			super.setProperty("cm.passman.ds", "/data/engine/security/services_passman.ds");
			super.setProperty("cm.passman.mpw", "/data/engine/security/services_passman.mpw");
		}
	}
	
	public static ConfigurationManagerProperties instance() {
		synchronized (ConfigurationManagerProperties.class) {
			if (null != instance) return instance;
			instance = new ConfigurationManagerProperties();
			return instance;
		}
	}
}
