/*
 * Encrypts and decrypts text with AES in CBC mode, keyed by the first 16 bytes of the SHA-256 hash
 * of a seed string. encrypt draws a fresh random 16-byte IV on each call and puts it in front of
 * the cipher text before Base64 encoding. decrypt splits that layout apart again, so the two
 * methods work only as a pair with the same seed.
 */
package com.cisco.android.reference.helper;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the saved password: AES keyed by a hash of the seed string, with a
 * random IV stored in front of the cipher text, as Base64 text.
 */
public class Encryption {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public String encrypt(String seed, String cleartext) throws Exception {
		// A new IV on each call means encrypting the same text twice gives different output.
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));
		// copyOf pads with zeros to the full length, and the arraycopy then fills the bytes after
		// the IV. For example, 5 bytes of UTF-8 pad to one 16-byte block, so the output is 32
		// bytes.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * @throws Exception when the text is null, or was not encrypted with this seed
	 */
	public String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		// PKCS5 output is at least one full block, so data no longer than the IV can hold no
		// cipher text.
		if (data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Not an encrypted text");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	private static SecretKeySpec key(String seed) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		// Only the first 16 of the 32 hash bytes are used, so the key is AES-128.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
