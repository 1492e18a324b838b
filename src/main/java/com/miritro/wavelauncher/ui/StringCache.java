package com.miritro.wavelauncher.ui;

/**
 * Process-wide companion of DrawableCache for strings. Only its creation in the application's
 * onCreate is used so far.
 */
public class StringCache {
	
	private static StringCache sInstance;
	
	private StringCache() {
	}
	
	public static void init() {
		// Replaces any earlier instance; the class offers no getter for it.
		sInstance = new StringCache();
	}
}
