// Stand-in for outside code: seals strings so that they are kept only encrypted in memory.
package com.talrero.optimize.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals and unseals strings with AES. The key is built into this class, so what one process of
 * this build seals another one can unseal. Null in gives null out.
 */
public class SealedObjectUtility {

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"ccs-sealed-object-key-0000000000".getBytes(StandardCharsets.US_ASCII), "AES");
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private SealedObjectUtility() {
	}

	public static SealedObject seal(String clear) {
		if (clear == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			return new SealedObject(clear, cipher);
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	public static String unsealString(SealedObject sealed) {
		if (sealed == null)
			return null;
		try {
			return (String) sealed.getObject(KEY);
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	public static byte[] sealToBytes(String clear) {
		if (clear == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(seal(clear));
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}

	public static String unsealStringBytes(byte[] sealed) {
		if (sealed == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(sealed));
			return unsealString((SealedObject) in.readObject());
		} catch (Exception e) {
			throw new RuntimeExceptionAdapter(e);
		}
	}
}
