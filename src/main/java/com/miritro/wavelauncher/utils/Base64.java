package com.miritro.wavelauncher.utils;

/**
 * Base64 used to store icons in the wave file. It hands on to the platform's android.util.Base64,
 * so the flags are the platform's (0 = DEFAULT: lines of 76 characters, '=' padding).
 */
public class Base64 {
	
	/**
	 * Only static methods; the class has no instances.
	 */
	private Base64() {
	}
	
	/**
	 * Encodes the bytes to a Base64 string.
	 */
	public static String encodeToString(byte[] input, int flags) {
		// The flags go to the platform unchanged; NO_WRAP would give a single line.
		return android.util.Base64.encodeToString(input, flags);
	}
	
	/**
	 * Decodes a Base64 string; throws IllegalArgumentException on bad input.
	 */
	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
