// Stand-in for outside code: the one implementation behind the product's password store.
package com.talrero.sc.security.passman;

import com.talrero.optimize.util.RuntimeExceptionAdapter;
import com.talrero.sc.WmSecureString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password store in two parts, kept as two files or as two byte arrays of the same format:
 * <ul>
 * <li>the .mpw part, a properties text holding the master password sealed with a key built into
 * this class (so a server opens its store unattended) and the salt of the data key;</li>
 * <li>the .ds part, a properties text holding each handle's secret, AES/GCM-encrypted under a
 * key derived from the master password with PBKDF2, in Base64 (an empty value stands for a null
 * secret).</li>
 * </ul>
 * A store opened on files writes every change to them at once. A new store on files starts with
 * the master password INITIAL_MASTER_PASSWORD, which its administrator changes; a new store in
 * memory gets a random one.
 */
public class PasswordStore implements PasswordAdministrator {

	private static final SecretKeySpec BUILT_IN_KEY = new SecretKeySpec(
			"ccs-password-store-key-000000000".getBytes(StandardCharsets.US_ASCII), "AES");
	public static final String INITIAL_MASTER_PASSWORD = "changeit";
	private static final int ITERATIONS = 10000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final File dsFile;
	private final File mpwFile;
	private final Map<String, String> entries = new TreeMap<>();
	private String masterPassword;
	private byte[] salt;
	private SecretKey dataKey;

	private PasswordStore(File dsFile, File mpwFile) {
		this.dsFile = dsFile;
		this.mpwFile = mpwFile;
	}

	/**
	 * Opens the store in the two files; when either is missing, the store is new and empty and
	 * is written to them on its first change.
	 */
	public static PasswordStore open(File ds, File mpw) {
		PasswordStore store = new PasswordStore(ds, mpw);
		try {
			if (ds.exists() && mpw.exists())
				store.load(Files.readAllBytes(ds.toPath()), Files.readAllBytes(mpw.toPath()));
			else
				store.setMaster(INITIAL_MASTER_PASSWORD);
		} catch (IOException e) {
			throw new RuntimeExceptionAdapter(e);
		}
		return store;
	}

	/**
	 * Reads a store from the two parts as getDS and getMPW give them; it is kept in memory only.
	 */
	public static PasswordStore read(byte[] ds, byte[] mpw) {
		PasswordStore store = new PasswordStore(null, null);
		store.load(ds, mpw);
		return store;
	}

	/**
	 * @return a new empty store in memory with a random master password
	 */
	public static PasswordStore create() {
		PasswordStore store = new PasswordStore(null, null);
		store.setMaster(randomMasterPassword());
		return store;
	}

	@Override
	public synchronized WmSecureString retrievePassword(String handle) {
		String value = entries.get(handle);
		if (value == null)
			return null;
		if (value.isEmpty())
			return new WmSecureString(null);
		return new WmSecureString(new String(crypt(Cipher.DECRYPT_MODE, dataKey, Base64.getDecoder().decode(value)),
				StandardCharsets.UTF_8));
	}

	@Override
	public synchronized void storePassword(String handle, WmSecureString password) {
		entries.put(handle, encrypt(password.toString()));
		save();
	}

	@Override
	public synchronized String[] listHandles() {
		return entries.keySet().toArray(new String[0]);
	}

	@Override
	public synchronized void removePassword(String handle) {
		entries.remove(handle);
		save();
	}

	@Override
	public synchronized void updateMasterPassword(WmSecureString oldMaster, WmSecureString newMaster) {
		if (oldMaster == null || !masterPassword.equals(oldMaster.toString()))
			throw new IllegalArgumentException("The old master password is not correct; the master password was not changed");
		Map<String, String> clear = new TreeMap<>();
		for (String handle : entries.keySet())
			clear.put(handle, retrievePassword(handle).toString());
		setMaster(newMaster.toString());
		for (Map.Entry<String, String> entry : clear.entrySet())
			entries.put(entry.getKey(), encrypt(entry.getValue()));
		save();
	}

	/**
	 * @return the .ds part
	 */
	public synchronized byte[] getDS() {
		Properties properties = new Properties();
		properties.putAll(entries);
		return toBytes(properties);
	}

	/**
	 * @return the .mpw part
	 */
	public synchronized byte[] getMPW() {
		Properties properties = new Properties();
		properties.setProperty("master", Base64.getEncoder().encodeToString(
				crypt(Cipher.ENCRYPT_MODE, BUILT_IN_KEY, masterPassword.getBytes(StandardCharsets.UTF_8))));
		properties.setProperty("salt", Base64.getEncoder().encodeToString(salt));
		return toBytes(properties);
	}

	/**
	 * Writes both files, when the store has them.
	 */
	public synchronized void save() {
		if (dsFile == null)
			return;
		try {
			Files.write(dsFile.toPath(), getDS());
			Files.write(mpwFile.toPath(), getMPW());
		} catch (IOException e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	/**
	 * Forgets the secrets and the keys.
	 */
	public synchronized void destroy() {
		entries.clear();
		masterPassword = null;
		dataKey = null;
	}

	private void load(byte[] ds, byte[] mpw) {
		Properties master = fromBytes(mpw);
		masterPassword = new String(crypt(Cipher.DECRYPT_MODE, BUILT_IN_KEY,
				Base64.getDecoder().decode(master.getProperty("master"))), StandardCharsets.UTF_8);
		salt = Base64.getDecoder().decode(master.getProperty("salt"));
		dataKey = deriveKey(masterPassword, salt, ITERATIONS, 256);
		for (Map.Entry<Object, Object> entry : fromBytes(ds).entrySet())
			entries.put((String) entry.getKey(), (String) entry.getValue());
	}

	private void setMaster(String password) {
		masterPassword = password;
		salt = new byte[16];
		RANDOM.nextBytes(salt);
		dataKey = deriveKey(password, salt, ITERATIONS, 256);
	}

	private String encrypt(String clear) {
		if (clear == null)
			return "";
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, dataKey, clear.getBytes(StandardCharsets.UTF_8)));
	}

	private static String randomMasterPassword() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @return an AES key of the given size, derived from the password with PBKDF2
	 */
	public static SecretKey deriveKey(String password, byte[] salt, int iterations, int bits) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	/**
	 * AES/GCM; the encrypted form is the 12-byte IV followed by the cipher text.
	 */
	public static byte[] crypt(int mode, SecretKey key, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			if (mode == Cipher.ENCRYPT_MODE) {
				byte[] iv = new byte[12];
				RANDOM.nextBytes(iv);
				cipher.init(mode, key, new GCMParameterSpec(128, iv));
				byte[] sealed = cipher.doFinal(input);
				byte[] out = new byte[iv.length + sealed.length];
				System.arraycopy(iv, 0, out, 0, iv.length);
				System.arraycopy(sealed, 0, out, iv.length, sealed.length);
				return out;
			}
			cipher.init(mode, key, new GCMParameterSpec(128, input, 0, 12));
			return cipher.doFinal(input, 12, input.length - 12);
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	private static byte[] toBytes(Properties properties) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			properties.store(out, null);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	private static Properties fromBytes(byte[] bytes) {
		try {
			Properties properties = new Properties();
			properties.load(new ByteArrayInputStream(bytes));
			return properties;
		} catch (IOException e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}
}
