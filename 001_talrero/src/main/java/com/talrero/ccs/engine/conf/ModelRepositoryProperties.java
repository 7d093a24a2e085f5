/*
 * Eagerly created singleton for model repository settings. After a successful XML load, the
 * passman and encryption keys are filled in only where the file left them out, so values from the
 * file win. On any failure a full fallback set is used, including the jndi entries. After a
 * successful load, the jndi keys get no defaults.
 */
package com.talrero.ccs.engine.conf;

import java.io.File;
import java.io.FileInputStream;

public class ModelRepositoryProperties extends BaseProperties {
	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 50L;
	/**
	 * Default salt, used as this exact text whenever the file supplies none.
	 */
	private static final String salt = "TW9kZWxSZXBvc2l0b3J5U2FsdA==";
	private static ModelRepositoryProperties instance = new ModelRepositoryProperties();
	
	private ModelRepositoryProperties() {
		String base = System.getProperty("server.home", ".");
		try {
			File file = new File(base + "/config/engine/ModelRepositoryProperties.xml");	
			FileInputStream fis = new FileInputStream(file);
			super.loadFromXML(fis);
			// getProperty with a default returns either the loaded value or the fallback, and put
			// stores the result, so later one-argument getProperty calls never see null for these
			// keys.
			super.put("passman.repository", super.getProperty("passman.repository", "/data/engine/security/model"));
			super.put("passman.handle", super.getProperty("passman.handle", "encryptionMaster"));
			super.put("encryption.salt", super.getProperty("encryption.salt", salt));
			// Kept as the string "3"; intValue("encryption.iteration.count", n) turns it into 3.
			super.put("encryption.iteration.count", super.getProperty("encryption.iteration.count", "3"));
		} catch (Exception e) {
			super.put("jndi.datasource", "java:webmethods/jdbc/default");
			// Set to an empty string rather than left absent, so getProperty returns "" instead of
			// null.
			super.put("jndi.lookup.params", "");
			super.put("passman.repository", "/data/engine/security/model");
			super.put("passman.handle", "encryptionMaster");
			super.put("encryption.salt", salt);
			super.put("encryption.iteration.count", "3");
		}

	}
	
	public static ModelRepositoryProperties instance() {
		synchronized (ModelRepositoryProperties.class) {
			if (null != instance) return instance;
			instance = new ModelRepositoryProperties();
			return instance;
		}
	}
}
