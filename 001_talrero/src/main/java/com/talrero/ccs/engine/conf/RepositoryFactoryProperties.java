/*
 * Eagerly created singleton naming the model repository implementation class under
 * model.repository.impl. It is loaded from an XML properties file under server.home or the working
 * directory, and its only fallback entry is the JDBC implementation class name.
 */
package com.talrero.ccs.engine.conf;

import java.io.File;
import java.io.FileInputStream;

public class RepositoryFactoryProperties extends BaseProperties {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 50L;
	private static RepositoryFactoryProperties instance = new RepositoryFactoryProperties();
	
	private RepositoryFactoryProperties() {
		String base = System.getProperty("server.home");
    	if (base == null) base = ".";
		try {
			File file = new File(base + "/config/engine/RepositoryFactoryProperties.xml");	
			FileInputStream fis = new FileInputStream(file);
			super.loadFromXML(fis);
		} catch (Exception e) {
			// Only this key is set on failure, so any other key read from this object returns
			// null.
			super.put("model.repository.impl", "com.talrero.ccs.engine.model.ModelRepositoryJdbcImpl");
		}
	}
	
	public static RepositoryFactoryProperties instance() {
		synchronized (RepositoryFactoryProperties.class) {
			if (null != instance) return instance;
			instance = new RepositoryFactoryProperties();
			return instance;
		}
	}
}
