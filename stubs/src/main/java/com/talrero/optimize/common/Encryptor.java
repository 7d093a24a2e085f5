// Stand-in for outside code: encrypts the passwords that the engine keeps in its database.
package com.talrero.optimize.common;

import com.talrero.optimize.util.RuntimeExceptionAdapter;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible AES/GCM encryption to Base64 text. The key is derived with PBKDF2 from the secret
 * stored under passman.handle in the password store <server.home><passman.repository>.ds/.mpw,
 * with encryption.salt and encryption.iteration.count, all read from
 * <server.home>/config/engine/ModelRepositoryProperties.xml (defaults when it cannot be read).
 */
public class Encryptor {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec key;

	public Encryptor() {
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
		try {
			PBEKeySpec spec = new PBEKeySpec(secret.toString().toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
					iterations, 128);
			key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	/**
	 * @return the Base64 of a 12-byte IV and the cipher text; null stays null
	 */
	public WmSecureString encrypt(WmSecureString clear) {
		if (clear == null || clear.toString() == null)
			return clear;
		try {
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(clear.toString().getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			return new WmSecureString(Base64.getEncoder().encodeToString(out));
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	/**
	 * @return the clear text of what encrypt gave; null stays null
	 */
	public WmSecureString decrypt(WmSecureString cipherText) {
		if (cipherText == null || cipherText.toString() == null)
			return cipherText;
		try {
			byte[] in = Base64.getDecoder().decode(cipherText.toString());
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
			return new WmSecureString(new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}
}
