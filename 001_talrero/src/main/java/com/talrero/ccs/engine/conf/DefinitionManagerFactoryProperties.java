/*
 * Lazily created singleton naming the definition manager implementation class. It is read with
 * loadFromXML from the config/engine directory under server.home or the working directory. On any
 * failure, definition.manager.impl is set to the built-in DefinitionManagerImpl class name.
 */
package com.talrero.ccs.engine.conf;

import java.io.File;
import java.io.FileInputStream;

public class DefinitionManagerFactoryProperties extends BaseProperties {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 50L;
	/**
	 * Stays null until the first instance() call, which builds it while holding the class lock.
	 */
	private static DefinitionManagerFactoryProperties instance;
	
	private DefinitionManagerFactoryProperties() {
		String base = System.getProperty("server.home");
    	if (base == null) base = ".";
		try {
			File file = new File(base + "/config/engine/DefinitionManagerFactoryProperties.properties");	
			FileInputStream fis = new FileInputStream(file);
			// Uses loadFromXML, so the file's content must be in the XML properties format.
			super.loadFromXML(fis);
		} catch (Exception e) {
			super.put("definition.manager.impl", "com.talrero.ccs.engine.definition.DefinitionManagerImpl");
		}
	}
	
	public static DefinitionManagerFactoryProperties instance() {
		synchronized (DefinitionManagerFactoryProperties.class) {
			if (null != instance) return instance;
			instance = new DefinitionManagerFactoryProperties();
			return instance;
		}
	}
}
