// Stand-in for outside code: the product's password store, as its administrators edit it.
package com.talrero.sc.security.passman;

import com.talrero.sc.WmSecureString;

/**
 * A password store that can also be listed, pruned and given a new master password.
 */
public interface PasswordAdministrator extends PasswordManager {

	String[] listHandles();

	void removePassword(String handle);

	/**
	 * Re-encrypts every secret under the new master password.
	 * 
	 * @throws IllegalArgumentException
	 *             when the old master password is wrong; nothing is changed then
	 */
	void updateMasterPassword(WmSecureString oldMaster, WmSecureString newMaster);
}
