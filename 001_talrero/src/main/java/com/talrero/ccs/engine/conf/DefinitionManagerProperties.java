/*
 * Lazily created singleton for definition manager settings, loaded with loadFromXML from a file
 * under server.home/config/engine. When loading fails, definition.directory comes from the JVM
 * system property of the same name if that is set, and otherwise from a fixed data path.
 */
package com.talrero.ccs.engine.conf;

import java.io.File;
import java.io.FileInputStream;

public class DefinitionManagerProperties extends BaseProperties {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 50L;
	private static DefinitionManagerProperties instance;
	
	private DefinitionManagerProperties() {
		String base = System.getProperty("server.home");
    	if (base == null) base = ".";
		try {
			File file = new File(base + "/config/engine/DefinitionManagerProperties.properties");	
			FileInputStream fis = new FileInputStream(file);
			super.loadFromXML(fis);
		} catch (Exception e) {
			try {
				// The system property is read only when the file fails to load, so a value from a
				// loaded file always wins.
				String docbase = System.getProperty("definition.directory");
				if (docbase != null)
					super.put("definition.directory", docbase);
				else
					super.put("definition.directory", "/data/engine/definitions");
			} catch (Exception ex) {
				super.put("definition.directory", "/data/engine/definitions");				
			}
		}
	}
	
	public static DefinitionManagerProperties instance() {
		synchronized (DefinitionManagerProperties.class) {
			if (null != instance) return instance;
			instance = new DefinitionManagerProperties();
			return instance;
		}
	}
}
