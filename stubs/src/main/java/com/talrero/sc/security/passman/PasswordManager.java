// Stand-in for outside code: the product's password store, as its users read and write it.
package com.talrero.sc.security.passman;

import com.talrero.sc.WmSecureString;

/**
 * A store of secrets, each under a handle.
 */
public interface PasswordManager {

	/**
	 * @return the secret stored under the handle, or null when there is none
	 */
	WmSecureString retrievePassword(String handle);

	/**
	 * Adds the secret, or replaces the one already stored under the handle.
	 */
	void storePassword(String handle, WmSecureString password);
}
