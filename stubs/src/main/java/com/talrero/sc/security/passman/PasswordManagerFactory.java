// Stand-in for outside code: opens the product's password store files for administration.
package com.talrero.sc.security.passman;

import java.io.File;
import java.util.Properties;

/**
 * Opens administrators on a .ds/.mpw file pair named in the configuration properties.
 */
public class PasswordManagerFactory {

	public static final String DS_FILE = "com.talrero.sc.security.passman.ds.field.fileName";
	public static final String MPW_FILE = "com.talrero.sc.security.passman.mpw.field.fileName";

	private PasswordManagerFactory() {
	}

	/**
	 * Opens the store in the files that the properties name. When the files are not there yet,
	 * a new empty store is written to them at once. The name only labels the administrator; each
	 * call opens its own.
	 */
	public static PasswordAdministrator createPasswordAdministrator(String name, Properties config) {
		File ds = new File(config.getProperty(DS_FILE));
		File mpw = new File(config.getProperty(MPW_FILE));
		boolean exists = ds.exists() && mpw.exists();
		PasswordStore store = PasswordStore.open(ds, mpw);
		if (!exists)
			store.save();
		return store;
	}

	/**
	 * Releases the administrator and wipes its secrets from memory; its changes are already on
	 * disk.
	 */
	public static void removePasswordAdministrator(PasswordAdministrator pa) {
		if (pa != null)
			((PasswordStore) pa).destroy();
	}
}
