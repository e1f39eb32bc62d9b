/*
 * Static helpers: one turns hex text into bytes, and one is a null guard that throws
 * IllegalStateException naming the object.
 */
package com.cisco.android.reference.playback;

/**
 * Small helpers of the playback classes.
 */
public class Tools {

	/**
	 * @param hex two hex digits per byte
	 * @return the bytes
	 */
	public static byte[] toByte(String hex) {
		// Two characters make one byte; for example, "0aff" gives two bytes, 10 and -1. An odd
		// last character is ignored, and a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Guards a call on an object that must have been created first.
	 *
	 * @throws IllegalStateException when the object is null
	 */
	public static void DEFENSE(String name, Object value) {
		if (value == null) {
			throw new IllegalStateException(name + " not initialised");
		}
	}
}
