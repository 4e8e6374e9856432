/*
 * Encrypts and decrypts text in both directions through a fresh cipher built by cipher() for each
 * call. Encryption turns the UTF-8 bytes into Base64 text, and decryption reverses both steps. Any
 * exception is printed and becomes a null result, so callers must check for null.
 */
package com.syrivik.WhatsappLock.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES under an 8-byte text key; the cipher text travels as a Base64 string.
 */
public class DESUtils {

	public static String encryptDES(String text, String key) {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			// Null also comes back when the key is shorter than 8 UTF-8 bytes, because DESKeySpec
			// rejects it.
			return null;
		}
	}

	/**
	 * @return the plain text, or null when the data was not encrypted under this key
	 */
	public static String decryptDES(String data, String key) {
		try {
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(
					Base64.decode(data, Base64.DEFAULT));
			return new String(decrypted, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// Malformed Base64, a padding that fails its check or a bad key all end here as null.
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher;
	}
}
