package com.miritro.wavelauncher.ui;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Process-wide cache of app icon bitmaps, keyed by a component string. It is read and filled from
 * background threads, so every access is synchronized. init must run before getInstance, which
 * otherwise returns null.
 */
public class DrawableCache {
	
	private static DrawableCache sInstance;
	// HashMap accepts a null key, so get(null) gives null instead of throwing.
	private HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
	
	private DrawableCache() {
	}
	
	public static void init() {
		// Replaces the instance, so a second call drops every cached bitmap.
		sInstance = new DrawableCache();
	}
	
	public static DrawableCache getInstance() {
		return sInstance;
	}
	
	/**
	 * Returns the bitmap stored for the key, or null if there is none.
	 */
	public synchronized Bitmap get(String key) {
		return mBitmaps.get(key);
	}
	
	/**
	 * Stores the bitmap for the key, replacing any earlier one.
	 */
	public synchronized void put(String key, Bitmap bitmap) {
		// Nothing is ever removed; every bitmap stays referenced until the instance is replaced. A
		// null bitmap reads back like a missing key.
		mBitmaps.put(key, bitmap);
	}
}
