/*
 * Eagerly created singleton naming the service registry implementation class under
 * service.registry.impl. It is loaded from an XML properties file under server.home or the working
 * directory, with one built-in class name used when loading fails.
 */
package com.talrero.ccs.engine.conf;

import java.io.File;
import java.io.FileInputStream;

public class ServiceRegistryFactoryProperties extends BaseProperties {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 50L;
	/**
	 * Built when the class initialises, so the file is read once per class loader, before the
	 * first instance() call returns.
	 */
	private static ServiceRegistryFactoryProperties instance = new ServiceRegistryFactoryProperties();
	
	private ServiceRegistryFactoryProperties() {
		String base = System.getProperty("server.home");
    	if (base == null) base = ".";
		try {
			File file = new File(base + "/config/engine/ServiceRegistryFactoryProperties.xml");	
			FileInputStream fis = new FileInputStream(file);
			super.loadFromXML(fis);
		} catch (Exception e) {
			super.put("service.registry.impl", "com.talrero.ccs.engine.ws.GlueServiceRegistry");
		}
	}
	
	public static ServiceRegistryFactoryProperties instance() {
		synchronized (ServiceRegistryFactoryProperties.class) {
			if (null != instance) return instance;
			instance = new ServiceRegistryFactoryProperties();
			return instance;
		}
	}
}
