// Stand-in for outside code: encrypts the passwords that the engine keeps in its database.
package com.talrero.optimize.common;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.security.passman.PasswordStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Reversible AES/GCM encryption to Base64 text. The key is derived with PBKDF2 from the secret
 * stored under passman.handle in the password store <server.home><passman.repository>.ds/.mpw,
 * with encryption.salt and encryption.iteration.count, all read from
 * <server.home>/config/engine/ModelRepositoryProperties.xml (defaults when it cannot be read).
 */
public class Encryptor {

	/** Derived on first use and kept, as the engine reads its model repository settings once. */
	private static SecretKey sharedKey;

	private final SecretKey key;

	public Encryptor() {
		key = sharedKey();
	}

	private static synchronized SecretKey sharedKey() {
		if (sharedKey != null)
			return sharedKey;
		String home = System.getProperty("server.home", ".");
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(home + "/config/engine/ModelRepositoryProperties.xml")) {
			properties.loadFromXML(in);
		} catch (Exception e) {
			// as the engine does, the defaults stand in for a file that cannot be read
		}
		String repository = home + properties.getProperty("passman.repository", "/data/engine/security/model");
		String handle = properties.getProperty("passman.handle", "encryptionMaster");
		String salt = properties.getProperty("encryption.salt", "TW9kZWxSZXBvc2l0b3J5U2FsdA==");
		int iterations = Integer.parseInt(properties.getProperty("encryption.iteration.count", "3"));

		PasswordManager pm = PasswordManagerUtil.getPasswordManager(
				new File(repository + ".ds"), new File(repository + ".mpw"));
		WmSecureString secret;
		try {
			secret = pm.retrievePassword(handle);
		} finally {
			PasswordManagerUtil.destroyPasswordManager(pm);
		}
		if (secret == null || secret.toString() == null)
			throw new IllegalStateException("The password store \"" + repository + "\" has no entry \"" + handle
					+ "\", so database passwords cannot be encrypted or decrypted");
		sharedKey = PasswordStore.deriveKey(secret.toString(), salt.getBytes(StandardCharsets.UTF_8), iterations, 128);
		return sharedKey;
	}

	/**
	 * @return the Base64 of a 12-byte IV and the cipher text; null stays null
	 */
	public WmSecureString encrypt(WmSecureString clear) {
		if (clear == null || clear.toString() == null)
			return clear;
		byte[] sealed = PasswordStore.crypt(Cipher.ENCRYPT_MODE, key, clear.toString().getBytes(StandardCharsets.UTF_8));
		return new WmSecureString(Base64.getEncoder().encodeToString(sealed));
	}

	/**
	 * @return the clear text of what encrypt gave; null stays null
	 */
	public WmSecureString decrypt(WmSecureString cipherText) {
		if (cipherText == null || cipherText.toString() == null)
			return cipherText;
		byte[] in = Base64.getDecoder().decode(cipherText.toString());
		return new WmSecureString(new String(PasswordStore.crypt(Cipher.DECRYPT_MODE, key, in), StandardCharsets.UTF_8));
	}
}
