// Stand-in for outside code: the product's helpers for opening and moving password stores.
package com.talrero.optimize.common;

import com.talrero.sc.security.passman.PasswordAdministrator;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.security.passman.PasswordStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Opens password stores from a .ds/.mpw file pair, from the two parts as bytes, or new in memory.
 * Missing files give a new empty store. Failures are unchecked.
 */
public class PasswordManagerUtil {

	private static final Map<String, PasswordManager> cache = new HashMap<>();

	private PasswordManagerUtil() {
	}

	/**
	 * Opens the store in the files once and gives the same instance for the same name until it
	 * is destroyed.
	 */
	public static synchronized PasswordManager getPasswordManager(String cacheName, File ds, File mpw) {
		return cache.computeIfAbsent(cacheName, name -> PasswordStore.open(ds, mpw));
	}

	public static PasswordManager getPasswordManager(File ds, File mpw) {
		return PasswordStore.open(ds, mpw);
	}

	public static PasswordManager getPasswordManager(byte[] ds, byte[] mpw) {
		return PasswordStore.read(ds, mpw);
	}

	/**
	 * @return a new empty store in memory with a random master password
	 */
	public static PasswordManager getTemporaryPasswordManager() {
		return PasswordStore.create();
	}

	/**
	 * @return the store's .ds part, as it would be written to its file
	 */
	public static byte[] getPasswordManagerDS(PasswordManager pm) {
		return ((PasswordStore) pm).getDS();
	}

	/**
	 * @return the store's .mpw part, as it would be written to its file
	 */
	public static byte[] getPasswordManagerMPW(PasswordManager pm) {
		return ((PasswordStore) pm).getMPW();
	}

	/**
	 * Forgets the store's secrets and drops it from the cache; null is ignored.
	 */
	public static synchronized void destroyPasswordManager(PasswordManager pm) {
		if (pm == null)
			return;
		cache.values().remove(pm);
		((PasswordStore) pm).destroy();
	}

	public static PasswordAdministrator getPasswordAdministrator(byte[] ds, byte[] mpw) {
		return PasswordStore.read(ds, mpw);
	}

	public static void destroyPasswordAdministrator(PasswordAdministrator pa) {
		destroyPasswordManager(pa);
	}

	/**
	 * @return a new unique handle
	 */
	public static String makePassmanHandle() {
		return UUID.randomUUID().toString();
	}
}
