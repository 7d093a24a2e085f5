/*
 * Lazily created singleton that builds and caches one definition manager. It instantiates, by
 * reflection, the class named in definition.manager.impl from DefinitionManagerFactoryProperties.
 * The first getDefinitionManager call loads that class through this factory's class loader and
 * runs its no-argument constructor; later calls return the cached object.
 */
package com.talrero.ccs.engine.definition;

import com.talrero.ccs.common.definition.IDefinitionManager;
import com.talrero.ccs.engine.conf.DefinitionManagerFactoryProperties;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;
import com.talrero.optimize.util.RuntimeExceptionAdapter;

public class DefinitionManagerFactory {
	private static DefinitionManagerFactoryProperties properties = DefinitionManagerFactoryProperties.instance();
	private static DefinitionManagerFactory instance;
	/**
	 * Static, so every caller shares the one cached manager.
	 */
	private static IDefinitionManager manager;
	
	private DefinitionManagerFactory() {
	}
	
	public synchronized static DefinitionManagerFactory instance() {
		if (null != instance) return instance;
		instance = new DefinitionManagerFactory();
		return instance;
	}
	
	/**
	 * Synchronized on the single factory instance, so concurrent first calls create only one
	 * manager.
	 */
	public synchronized IDefinitionManager getDefinitionManager() {
		if (null != manager) return manager;
		String clazz = properties.getProperty("definition.manager.impl");
		LoggingUtil.log(getClass(), Level.DEBUG, "factory is loading " + clazz);
		try {
			manager = (IDefinitionManager) getClass().getClassLoader().loadClass(clazz).newInstance();
		} catch (Exception e) {
			// Any failure to load, instantiate or cast is rethrown unchecked, and manager stays
			// null, so the next call tries again.
			throw new RuntimeExceptionAdapter(e);
		}
		return manager;
	}
}
