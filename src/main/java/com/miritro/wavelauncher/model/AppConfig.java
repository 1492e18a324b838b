/*
 * Wraps the app's default SharedPreferences in static getters and setters, keyed by the string
 * constants declared at the top. init must run before any accessor, because each accessor builds
 * the preferences from the static context it stores. Setters write their values and commit
 * synchronously. Getters pass their own default for when a key is absent. Some numbers are stored
 * as strings and parsed on read, while others are stored as ints or floats, so a key must be read
 * with the same type it was written with. Const holds fixed limits, file names and the
 * notification action values.
 */
package com.miritro.wavelauncher.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.miritro.wavelauncher.ui.WaveView;

@SuppressWarnings("deprecation")
public class AppConfig {
	
	// Preference keys
	public static final String DISPLAY_SELECTED_ITEM_LABEL = "displaySelectedItemLabel";
	public static final String VIBRATE_ON_GESTURE = "vibrateOnGesture";
	public static final String WAVE_SETTINGS = "waveSettings";
	public static final String ENABLE_ALPHA_EFFECTS = "enableAlphaEffects";
	public static final String ENABLE_ON_STARTUP = "enableOnStartup";
	public static final String AUTO_ADVANCE_ON_EDIT = "autoAdvanceOnEdit";
	public static final String DISABLE_IN_LANDSCAPE = "disableInLandscape";
	/**
	 * The stored key spelling differs from the constant's name. Changing the string would orphan
	 * values already saved under it.
	 */
	public static final String CLOSE_NOTIFICATION_BAR = "closeNoticiationBar";
	public static final String FIRST_LAUNCH = "firstLaunch";
	/**
	 * The key strings here and for the next constant and NUM_USER_APPS and INVISIBLE_ICON do not
	 * match the constant names. The strings are what is persisted.
	 */
	public static final String LOCATION_IN_PERCENT = "verticalLocation";
	public static final String SIZE_IN_PERCENT = "verticalSize";
	public static final String LONG_PRESS_TIME = "longPressTime";
	public static final String WIDGET_HOVER_TIME = "widgetHoverTime";
	public static final String GESTURE_AREA_THICKNESS_PORTRAIT = "gestureAreaThicknessPortrait";
	public static final String GESTURE_AREA_THICKNESS_LANDSCAPE = "gestureAreaThicknessLandscape";
	public static final String GESTURE_AREA_PRESET = "gestureAreaPreset";
	public static final String FOREGROUND_NOTIFICATION = "foregroundNotification";
	public static final String CATEGORY_PLUGIN_SETTINGS = "pluginSettings";
	public static final String NUM_USER_APPS = "numWaveItems";
	public static final String USER_APPS_INDICATOR = "indicatorUserApps";
	public static final String NUM_RECENT_APPS = "numRecentApps";
	public static final String RECENT_APPS_INDICATOR = "indicatorRecentApps";
	public static final String USE_SMART_RECENTS = "useSmartRecents";
	public static final String GESTURE_TYPE = "gestureType";
	public static final String WAVE_COLOR = "waveColor";
	public static final String LABEL_COLOR = "labelColor";
	public static final String LABEL_BACKGROUND_COLOR = "labelBackgroundColor";
	public static final String TELL_A_FRIEND = "tellAFriend";
	public static final String LONG_PRESS_ACTION = "longPressAction";
	public static final String LANGUAGE = "language";
	public static final String WAVE_ANIMATION = "waveAnimation";
	public static final String WAVE_MAX_ICON_SIZE = "waveMaxIconSize";
	public static final String RECENTS_MODE = "recentsMode";
	public static final String RECENTS_EXCLUDE_LIST = "recentsExcludeList";
	public static final String INVISIBLE_ICON = "invisibleNotification";
	public static final String NOTIFICATION_ACTION = "notificationAction";

	// Predefined constants
	private static final int[] WAVE_ANIMATION_VALUES = { 0, android.R.style.Animation_Dialog, android.R.style.Animation_InputMethod, android.R.style.Animation_Toast };

	// Local fields
	private static Context sContext;

	/**
	 * The application context is kept rather than the caller's, so the static field does not hold
	 * on to an activity.
	 */
	public static final void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static final void setGestureType(int gestureType) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putInt(GESTURE_TYPE, gestureType);
		// commit writes synchronously on the calling thread before returning. The other setters do
		// the same.
		editor.commit();
	}

	public static final int getGestureType() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Stored with putInt, so reading this key with getString instead would throw
		// ClassCastException.
		return globalSettings.getInt(GESTURE_TYPE, 0);
	}

	public static final void setIsFirstLaunch(boolean isFirstLaunch) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putBoolean(FIRST_LAUNCH, isFirstLaunch);
		editor.commit();
	}

	public static final boolean getIsFirstLaunch() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Defaults to true, so it reads true until setIsFirstLaunch(false) has been committed.
		return globalSettings.getBoolean(FIRST_LAUNCH, true);
	}

	public static final boolean getDisplaySelectedItemLabel() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(DISPLAY_SELECTED_ITEM_LABEL, true);
	}

	public static final boolean getEnableAlphaEffects() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(ENABLE_ALPHA_EFFECTS, false);
	}

	public static final void setVibrateOnGesture(boolean vibrate) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putBoolean(VIBRATE_ON_GESTURE, vibrate);
		editor.commit();
	}

	public static final boolean getVibrateOnGesture() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(VIBRATE_ON_GESTURE, true);
	}

	public static final boolean getEnableOnStartup() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(ENABLE_ON_STARTUP, true);
	}

	public static final boolean getAutoAdvanceOnEdit() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(AUTO_ADVANCE_ON_EDIT, true);
	}

	public static final boolean getDisableInLandscape() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(DISABLE_IN_LANDSCAPE, false);
	}

	public static final boolean getCloseNotificationBar() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(CLOSE_NOTIFICATION_BAR, true);
	}

	public static final float getSizeInPercent() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Both percentages default to 0.0f when setSizeAndLocation has never run.
		return globalSettings.getFloat(SIZE_IN_PERCENT, 0.0f);
	}

	public static final float getLocationInPercent() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getFloat(LOCATION_IN_PERCENT, 0.0f);
	}

	public static final void setSizeAndLocation(float sizePercent, float location) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		// Size and location go into one editor and one commit, so they are saved together.
		editor.putFloat(SIZE_IN_PERCENT, sizePercent);
		editor.putFloat(LOCATION_IN_PERCENT, location);
		editor.commit();
	}

	public static final int getLongPressTime() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Stored as a string and parsed here. A default of "1500" gives 1500. Non-numeric stored
		// text makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(globalSettings.getString(LONG_PRESS_TIME, "1500"));
	}

	public static final int getWidgetHoverTime() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return Integer.valueOf(globalSettings.getString(WIDGET_HOVER_TIME, "500"));
	}

	public static final int getGestureAreaPreset() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Default "0" gives preset 0. resetGestureAreaPreset writes the same string form back.
		return Integer.valueOf(globalSettings.getString(GESTURE_AREA_PRESET, "0"));
	}

	public static final void resetGestureAreaPreset() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		// Must be a string, because getGestureAreaPreset reads the key with getString.
		editor.putString(GESTURE_AREA_PRESET, "0");
		editor.commit();
	}

	public static final int getNumUserApps() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// The int default is turned into a string so it can be parsed like a stored value. Unset,
		// this returns Const.DEFAULT_WAVE_ITEMS, which is 5.
		return Integer.valueOf(globalSettings.getString(NUM_USER_APPS, String.valueOf(Const.DEFAULT_WAVE_ITEMS)));
	}

	public static final int getNumRecentApps() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return Integer.valueOf(globalSettings.getString(NUM_RECENT_APPS, "0"));
	}
	
	public static final void setNumRecentApps(int numRecentApps) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		// Written as a string to match getNumRecentApps, which parses the key with getString.
		editor.putString(NUM_RECENT_APPS, String.valueOf(numRecentApps));
		editor.commit();
	}

	public static final float getGestureAreaThicknessPortrait() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// The stored number is divided by 1000. For example, the default "30" returns 0.03f.
		return Float.valueOf(globalSettings.getString(GESTURE_AREA_THICKNESS_PORTRAIT, "30")) / 1000.0f;
	}

	public static final float getGestureAreaThicknessLandscape() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Same scaling as portrait with a larger default: "50" returns 0.05f.
		return Float.valueOf(globalSettings.getString(GESTURE_AREA_THICKNESS_LANDSCAPE, "50")) / 1000.0f;
	}

	public static final boolean getForegroundNotification() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(FOREGROUND_NOTIFICATION, true);
	}

	public static final int getUserAppsIndicator() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Parsed like the other string-held numbers, with 0 when unset. The recent apps indicator
		// below works the same way.
		return Integer.valueOf(globalSettings.getString(USER_APPS_INDICATOR, "0"));
	}

	public static final int getRecentAppsIndicator() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return Integer.valueOf(globalSettings.getString(RECENT_APPS_INDICATOR, "0"));
	}

	public static final boolean getUseSmartRecents() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(USE_SMART_RECENTS, true);
	}

	public static final void setWaveColor(int color) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putInt(WAVE_COLOR, color);
		editor.commit();
	}

	public static final int getWaveColor() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Default translucent grey, the color WaveView starts with.
		return globalSettings.getInt(WAVE_COLOR, WaveView.DEFAULT_COLOR);
	}

	public static final void setLabelColor(int color) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putInt(LABEL_COLOR, color);
		editor.commit();
	}

	public static final int getLabelColor() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Unset, the label color is opaque white.
		return globalSettings.getInt(LABEL_COLOR, Color.WHITE);
	}

	public static final void setLabelBackgroundColor(int color) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putInt(LABEL_BACKGROUND_COLOR, color);
		editor.commit();
	}

	public static final int getLabelBackgroundColor() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getInt(LABEL_BACKGROUND_COLOR, WaveView.DEFAULT_LABEL_BACKGROUND_COLOR);
	}
	
	public static final String getLongPressAction() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Returns the raw stored string. "move" is used when nothing is set.
		return globalSettings.getString(LONG_PRESS_ACTION, "move");
	}

	public static final String getLanguage() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Unset, this returns Const.DEFAULT_LANGUAGE, the string "default".
		return globalSettings.getString(LANGUAGE, Const.DEFAULT_LANGUAGE);
	}
	
	public static final int getWaveAnimation() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// The stored string is an index into WAVE_ANIMATION_VALUES, so it must be 0 to 3. The
		// default "1" maps to android.R.style.Animation_Dialog, and "0" maps to 0.
		String anim_key = globalSettings.getString(WAVE_ANIMATION, "1");
		return WAVE_ANIMATION_VALUES[Integer.valueOf(anim_key)];
	}

	public static final void setWaveMaxIconSize(float size) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putFloat(WAVE_MAX_ICON_SIZE, size);
		editor.commit();
	}

	public static final float getWaveMaxIconSize() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Defaults to 1.0f until setWaveMaxIconSize stores a value.
		return globalSettings.getFloat(WAVE_MAX_ICON_SIZE, 1.0f);
	}
	
	public static final boolean getRecentsMode() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(RECENTS_MODE, false);
	}
	
	public static final void setRecentsMode(boolean recentMode) {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		SharedPreferences.Editor editor = globalSettings.edit();
		editor.putBoolean(RECENTS_MODE, recentMode);
		editor.commit();
	}
	
	public static final boolean getInvisibleIcon() {
		SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
		return globalSettings.getBoolean(INVISIBLE_ICON, false);
	}
	
	
	public static final String getNotificationAction() {
	    SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(sContext);
        // Unset, this returns the APP value from Const.NotificationAction.
        return globalSettings.getString(NOTIFICATION_ACTION, Const.NotificationAction.APP);
	}

	/**
	 * Fixed values used as defaults and limits. DEFAULT_WAVE_ITEMS supplies getNumUserApps'
	 * default and DEFAULT_LANGUAGE supplies getLanguage's.
	 */
	public static final class Const {

		public static final String RECENTS_EXCLUDE_LIST_FILENAME = "RecentsExcludeList";
		public static final String APP_DRAWER_EXCLUDE_LIST_FILENAME = "AppDrawerExcludeList";
		public static final String DEFAULT_LANGUAGE = "default";

		public static final int DEFAULT_WAVE_ITEMS = 5;
		public static final int MAX_WAVE_ITEMS = 12;
		
		public static final int MAX_FOLDER_ITEMS = 10;

		/**
		 * The string values that getNotificationAction can return by default or compare against.
		 * APP is the default.
		 */
		public static final class NotificationAction {
		    public static final String APP = "app";
		    public static final String APP_DRAWER = "appDrawer";
		    public static final String TOGGLE_LAUNCHER = "toggleLauncher";
		    public static final String TOGGLE_RECENTS = "toggleRecents";
		}
	}

}
