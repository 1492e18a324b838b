/*
 * Keeps the app drawer's sort order, sort direction and background color as static accessors over
 * the default SharedPreferences. init must run first, because each accessor reads the stored
 * context. Setters commit synchronously. Getters fall back to alphabetical, ascending and a
 * half-transparent black.
 */
package com.miritro.wavelauncher.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppDrawerConfig {
	
	public static final String SORT_TYPE = "sortType";
	public static final String SORT_ASCENDING = "sortAscending";
	public static final String EXCLUDE_LIST = "excludeList";
	public static final String BACKGROUND_COLOR = "backgroundColor";
	public static final String BACKGROUND_COLOR_PRESETS = "colorPresets";
	/**
	 * ARGB value with alpha 0x7F, which is 127 of 255, over black.
	 */
	public static final int DEFAULT_BACKGROUND_COLOR = 0x7F000000;
	
	private static Context sContext = null;
	
	public static void init(Context context) {
		// The context is kept as passed. It is not converted to the application context.
		sContext = context;
	}
	
	public static boolean getSortAscending() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(SORT_ASCENDING, true);
	}
	
	public static void setSortAscending(boolean ascending) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putBoolean(SORT_ASCENDING, ascending);
		editor.commit();
	}
	
	public static String getSortType() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Unset, this returns SortType.ALPHABETICALLY. setSortType stores any string without
		// checking it against SortType.
		return globalSettings.getString(SORT_TYPE, SortType.ALPHABETICALLY);
	}
	
	public static void setSortType(String type) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putString(SORT_TYPE, type);
		editor.commit();
	}
	
	public static int getBackgroundColor() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// The key holds an int, so it must be written with setBackgroundColor or putInt.
		return globalSettings.getInt(AppDrawerConfig.BACKGROUND_COLOR, AppDrawerConfig.DEFAULT_BACKGROUND_COLOR);
	}
	
	public static void setBackgroundColor(int color) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putInt(BACKGROUND_COLOR, color);
		editor.commit();
	}
	
	/**
	 * The string values stored under SORT_TYPE.
	 */
	public static class SortType {
		public static final String ALPHABETICALLY = "alphabetically";
		public static final String LAST_MODIFIED = "lastModified";
	}
}
