/*
 * Builds the launcher's settings screen from an XML preference resource and handles its
 * preferences. Each change goes to the shared AppModel or AppConfig state, to a refresh command
 * for WaveLauncherService, or to both. onCreate registers this activity as change listener for
 * each key and extends the long-press action list with discovered widget activities. It also adds
 * plugin settings entries and sizes the recent-apps choices. While resumed, the activity tells the
 * service to draw the gesture area in its edit color and listens for a restart broadcast; onPause
 * undoes both. Changing the number of user apps narrows the recent-apps choices so the two counts
 * together never exceed MAX_WAVE_ITEMS.
 */
package com.miritro.wavelauncher.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.Window;

import com.miritro.wavelauncher.Main;
import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherApplication;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.PluginsConst;
import com.miritro.wavelauncher.model.RecentAppWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.ui.preferences.IconPreference;

import java.util.List;
import java.util.Locale;

/**
 * Settings screen.
 */
public class SettingsActivity extends PreferenceActivity implements
        OnPreferenceChangeListener, OnPreferenceClickListener {
    private static final String TAG = "WaveLauncher.SettingsActivity";
    /**
     * Intent action that plugin activities answer to; each match becomes an entry under the plugin
     * settings category.
     */
    private static final String PLUGIN_SETTINGS_ACTION = "com.miritro.wavelauncher.plugin.SETTINGS";
    /**
     * Broadcast action that makes this screen relaunch itself, but only while it is resumed,
     * because the receiver exists only between onResume and onPause.
     */
    public static final String RESTART_ACTIVITY = "com.miritro.wavelauncher.RESTART";

    /**
     * Kept as fields because their entry lists are rewritten after the XML is loaded.
     */
    private ListPreference mLongPressAction;
    private ListPreference mNumRecentApps;
    private PreferenceCategory mWaveContent;
    private RestartActivityReceiver mRestartActivityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Custom title must be requested before super.onCreate, since the preference list's
        // content view is set there and window features cannot be requested afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

        // Transparent cache hint stops the list from filling with a solid color while scrolling
        // over the window background.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        // Must precede every findPreference call below; a key missing from this resource gives
        // null and a NullPointerException in registerPreference.
        addPreferencesFromResource(R.xml.settings);

        // listen for changes
        registerPreference("vibrateOnGesture");
        registerPreference("disableInLandscape");
        registerPreference("closeNoticiationBar");
        registerPreference("foregroundNotification");

        registerPreference("displaySelectedItemLabel");
        registerPreference("enableAlphaEffects");
        registerPreference("useSmartRecents");
        registerPreference("recentsMode");
        registerPreference("longPressTime");
        registerPreference("gestureAreaPreset");
        registerPreference("numWaveItems");
        registerPreference("gestureAreaThicknessLandscape");
        registerPreference("gestureAreaThicknessPortrait");
        registerPreference("indicatorUserApps");
        registerPreference("indicatorRecentApps");
        registerPreference("language");
        registerPreference("waveAnimation");
        registerPreference("recentsExcludeList");
        registerPreference("invisibleNotification");
        registerPreference("notificationAction");
        registerPreference("widgetHoverTime");

        // The generic return type lets these assignments pick ListPreference without an explicit
        // cast.
        mLongPressAction = registerPreference("longPressAction");
        mNumRecentApps = registerPreference("numRecentApps");
        mWaveContent = (PreferenceCategory) findPreference("waveContent");

        // These items open other screens or share the app instead of storing a value, so they take
        // click listeners.
        findPreference("waveColor").setOnPreferenceClickListener(this);
        findPreference("recentsExcludeList").setOnPreferenceClickListener(this);
        findPreference("tellAFriend").setOnPreferenceClickListener(this);

        // Needs mNumRecentApps and mWaveContent already assigned, because it fills the first and
        // retitles the second.
        updateNumRecentAppsPreference(AppConfig.getNumUserApps());
        initLongPressActions();

        // plugins
        initPlugins();
    }

    /**
     * Queries activities that handle PLUGIN_SETTINGS_ACTION with the default category and adds an
     * IconPreference for each one. Each entry's intent targets that exact component, so tapping it
     * launches the plugin's own settings. A plugin whose icon or label fails to load is logged and
     * skipped, and the rest are still added.
     */
    private void initPlugins() {
        final PackageManager pm = getPackageManager();
        final PreferenceCategory cat = (PreferenceCategory) findPreference("pluginSettings");
        final Intent pluginIntent = new Intent(PLUGIN_SETTINGS_ACTION);
        final List<ResolveInfo> plugins = pm.queryIntentActivities(pluginIntent, PackageManager.MATCH_DEFAULT_ONLY);
        IconPreference iconPreference;
        ComponentName cn;

        for (ResolveInfo plugin : plugins) {
            try {
                iconPreference = new IconPreference(this);
                cn = new ComponentName(plugin.activityInfo.packageName, plugin.activityInfo.name);
                iconPreference.setIcon(pm.getActivityIcon(cn));
                iconPreference.setTitle(plugin.loadLabel(pm));
                iconPreference.setIntent(new Intent().setComponent(cn));
                cat.addPreference(iconPreference);
            } catch (Exception e) {
                Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Appends widget actions found on the device after the built-in choices from XML. For example,
     * with 3 built-in entries and 2 widget activities, the new arrays have length 5, and the
     * widgets sit at indices 3 and 4. Any failure restores the original arrays, so the list always
     * shows at least the built-in choices.
     */
    private void initLongPressActions() {
        final CharSequence[] entries = mLongPressAction.getEntries();
        final CharSequence[] values = mLongPressAction.getEntryValues();

        try { // add any Widgets and Actions found
            final List<ResolveInfo> actions = getPackageManager().queryIntentActivities(
                    new Intent(PluginsConst.PLUGIN_WIDGET).addCategory(Intent.CATEGORY_DEFAULT), 0);

            // update entries
            CharSequence[] newEntries = new CharSequence[entries.length + actions.size()];
            CharSequence[] newValues = new CharSequence[entries.length + actions.size()];

            final int len1 = entries.length;
            final int len2 = actions.size();

            for (int i = 0; i < len1; i++) {
                newEntries[i] = entries[i];
                newValues[i] = values[i];
            }

            ResolveInfo res;
            for (int i = 0; i < len2; i++) {
                res = actions.get(i);
                newEntries[len1 + i] = actions.get(i).loadLabel(getPackageManager());
                // The stored value is the LongPressAction.ACTION prefix followed by the component
                // in short "package/.Class" form, so the service can tell widget choices from
                // built-in ones.
                newValues[len1 + i] = WaveLauncherService.LongPressAction.ACTION
                        + new ComponentName(res.activityInfo.packageName, res.activityInfo.name).flattenToShortString();
            }

            mLongPressAction.setEntries(newEntries);
            mLongPressAction.setEntryValues(newValues);
        } catch (Exception e) { // show default entries in case of error
            // The original arrays are set again because the failure may have come before or after
            // the first setEntries call.
            mLongPressAction.setEntries(entries);
            mLongPressAction.setEntryValues(values);

            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

    /**
     * Offers recent-app counts from 0 up to whatever room is left after the user apps. For
     * example, with a limit of 10 and 6 user apps, the choices are "0" to "4", and a stored value
     * of 7 is lowered to 4. When numWaveItems equals the limit, only "0" is offered. Entries and
     * values are the same strings, so the chosen value parses straight back to the count.
     */
    private void updateNumRecentAppsPreference(final int numWaveItems) {
        // [0 .. maxRecentApps]
        final int maxRecentApps = AppConfig.Const.MAX_WAVE_ITEMS - numWaveItems;
        CharSequence[] entries = new CharSequence[maxRecentApps + 1];

        for (int i = 0; i <= maxRecentApps; i++) {
            entries[i] = String.valueOf(i);
        }

        mNumRecentApps.setEntries(entries);
        mNumRecentApps.setEntryValues(entries);

        // update value
        int numRecentApps = AppConfig.getNumRecentApps();
        // The lowered count is written to both AppConfig and AppModel so that the stored setting
        // and the live model agree.
        if (numRecentApps > maxRecentApps) {
            AppConfig.setNumRecentApps(maxRecentApps);
            AppModel.getInstance().setNumRecentApps(maxRecentApps);
            numRecentApps = maxRecentApps;
        }
        mNumRecentApps.setValue(String.valueOf(numRecentApps));

        updateWaveContentTitle(numWaveItems, numRecentApps);
    }

    /**
     * Produces a heading such as "<wave_content> (6 <user_apps>, 4 <recent_apps>)" from string
     * resources, so the category shows the current split at a glance.
     */
    private void updateWaveContentTitle(final int numWaveItems, final int numRecentApps) {
        final StringBuilder title = new StringBuilder(getString(R.string.wave_content)).append(" (");
        title.append(numWaveItems).append(' ').append(getString(R.string.user_apps));
        title.append(", ");
        title.append(numRecentApps).append(' ').append(getString(R.string.recent_apps));
        title.append(')');
        mWaveContent.setTitle(title.toString());
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T registerPreference(final CharSequence key) {
        T preference = (T) findPreference(key);
        preference.setOnPreferenceChangeListener(this);
        return preference;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Returns the gesture area to its normal color once settings are no longer in front.
        WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_SET_GESTURE_AREA_COLOR_NORMAL);

        try {
            // Throws if registration failed in onResume; that is caught and logged so that pausing
            // always completes.
            unregisterReceiver(mRestartActivityReceiver);
        } catch (final Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the gesture area in its edit color while the user is adjusting it.
        WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_SET_GESTURE_AREA_COLOR_EDIT);

        try {
            final IntentFilter intentFilter = new IntentFilter(RESTART_ACTIVITY);
            // A new receiver is created on every resume, so onPause always unregisters the
            // instance made by the latest resume.
            mRestartActivityReceiver = new RestartActivityReceiver();
            registerReceiver(mRestartActivityReceiver, intentFilter);
        } catch (final Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Runs before the preference stores newValue. Returning true at the end lets every change
        // be saved.
        final String key = preference.getKey();

        Log.d(TAG, "onPreferenceChange: " + key);

        // Handled outside the else-if chain, so this key never blocks the branches below. None of
        // them match it anyway.
        if ("useSmartRecents".equals(key)) {
            AppModel.getInstance().setUseSmartRecents((Boolean) newValue);
        }

        if ("vibrateOnGesture".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_VIBRATE_ON_GESTURE);
        } else if ("disableInLandscape".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_DISABLE_IN_LANDSCAPE);
        } else if ("closeNoticiationBar".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_CLOSE_NOTIFICATION_BAR);
        } else if ("longPressTime".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_LONG_PRESS_TIME);
        } else if ("longPressAction".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_LONG_PRESS_ACTION);
        } else if ("displaySelectedItemLabel".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_DISPLAY_SELECTED_ITEM_LABEL);
        } else if ("gestureAreaPreset".equals(key)) {
            // The preset is written to AppConfig before the service is told to re-read size and
            // location.
            updateSizeAndLocation(Integer.valueOf((String) newValue));
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
        } else if ("gestureAreaThicknessLandscape".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
        } else if ("gestureAreaThicknessPortrait".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
        } else if ("foregroundNotification".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
        } else if ("invisibleNotification".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
        } else if ("notificationAction".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
        } else if ("enableAlphaEffects".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_ENABLE_ALPHA_EFFECTS);
        } else if ("waveAnimation".equals(key)) {
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_WAVE_ANIMATION);
        } else if ("numWaveItems".equals(key)) {
            // ListPreference values are strings, so numeric keys are parsed with Integer.valueOf
            // here and below.
            final int numWaveItems = Integer.valueOf((String) newValue);
            AppModel model = AppModel.getInstance();
            model.setNumUserApps(numWaveItems);
            // Saves the new user-app count and notifies observers before the recent-apps range is
            // recomputed from it.
            model.saveAndNotify();
            // May lower the recent-apps count as well, keeping the total within MAX_WAVE_ITEMS.
            updateNumRecentAppsPreference(numWaveItems);

            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_WAVE_ITEMS);
        } else if ("numRecentApps".equals(key)) {
            final int numRecentApps = Integer.valueOf((String) newValue);
            AppModel.getInstance().setNumRecentApps(numRecentApps);
            // Only the title changes here; the recent-apps range depends on the user-app count,
            // which is unchanged.
            updateWaveContentTitle(AppConfig.getNumUserApps(), numRecentApps);
        } else if ("recentsMode".equals(key)) {
            AppModel.getInstance().setRecentsMode((Boolean) newValue);
            WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_WAVE_ITEMS);
        } else if ("indicatorUserApps".equals(key)) {
            WaveItem.setOverlayLed(Integer.valueOf((String) newValue));
        } else if ("indicatorRecentApps".equals(key)) {
            RecentAppWaveItem.setOverlayLed(Integer.valueOf((String) newValue));
        } else if ("language".equals(key)) {
            setLanguage((String) newValue);
        } else if ("widgetHoverTime".equals(key)) {
            AppModel.getInstance().setWidgetHoverTime(Integer.valueOf((String) newValue));
        }

        return true;
    }

    /**
     * The DEFAULT_LANGUAGE value selects the device's default locale; any other code becomes a new
     * Locale. The app's resource configuration is updated, Main.sLanguageChanged is set, and this
     * screen is relaunched so its strings reload in the new language. Any exception is ignored,
     * leaving the current screen as it is.
     */
    private void setLanguage(final String languageCode) {
        try {
            final Resources res = getResources();
            final Configuration c = res.getConfiguration();
            c.locale = AppConfig.Const.DEFAULT_LANGUAGE.equals(languageCode) ? Locale.getDefault() : new Locale(languageCode);
            res.updateConfiguration(c, res.getDisplayMetrics());

            Main.sLanguageChanged = true;

            // refresh this activity
            finish();
            startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Set the gesture area size and location
     * 
     * @param sizeAndLocation the selected gesture area preset
     */
    private void updateSizeAndLocation(final int sizeAndLocation) {
        // Each preset passes a location code to setGestureType, then landscape and portrait widths
        // as fractions. For example, preset 3 gives location 0 with widths 0.2 and 0.1. A value
        // outside 1 to 10 matches no case and leaves the stored configuration unchanged.
        switch (sizeAndLocation) {
            case 1:
                setGestureSizeAndLocation(0, 1.0f, 0.5f);
                break;
            case 2:
                setGestureSizeAndLocation(0, 0.5f, 0.5f);
                break;
            case 3:
                setGestureSizeAndLocation(0, 0.2f, 0.1f);
                break;
            case 4:
                setGestureSizeAndLocation(0, 0.2f, 0.9f);
                break;
            case 5:
                setGestureSizeAndLocation(1, 1.0f, 0.5f);
                break;
            case 6:
                setGestureSizeAndLocation(1, 0.5f, 0.5f);
                break;
            case 7:
                setGestureSizeAndLocation(1, 0.2f, 0.5f);
                break;
            case 8:
                setGestureSizeAndLocation(2, 1.0f, 0.5f);
                break;
            case 9:
                setGestureSizeAndLocation(2, 0.5f, 0.5f);
                break;
            case 10:
                setGestureSizeAndLocation(2, 0.2f, 0.5f);
                break;
        }
    }

    /**
     * Writes both parts of the preset to AppConfig; the caller then sends
     * COMMAND_REFRESH_SIZE_AND_LOCATION so the service applies them.
     */
    private void setGestureSizeAndLocation(final int location, final float widthLandscape, final float widthPortrait) {
        AppConfig.setGestureType(location);
        AppConfig.setSizeAndLocation(widthLandscape, widthPortrait);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();

        Log.d(TAG, "onPreferenceClick: " + key);

        if ("waveColor".equals(key)) {
            startActivity(new Intent(this, EditColorsActivity.class));
            // Fade for the new screen while this one holds still.
            overridePendingTransition(R.anim.fade, R.anim.hold);
        } else if ("recentsExcludeList".equals(key)) {
            startActivity(new Intent(this, RecentsExcludeListActivity.class));
            overridePendingTransition(R.anim.fade, R.anim.hold);
        } else if ("tellAFriend".equals(key)) {
            WaveLauncherApplication.shareWaveLauncher(this);
        }

        return true;
    }

    /**
     * Relaunches this screen with its original intent and no animation.
     * overridePendingTransition(0, 0) is called both before and after finish so that neither the
     * closing nor the opening transition plays.
     */
    protected void restart() {
        final Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Restarts this activity when a restart broadcast is received
     */
    private class RestartActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Checks the action again even though the filter holds only RESTART_ACTIVITY, and
            // ignores null intents.
            if (intent != null) {
                final String action = intent.getAction();

                if (RESTART_ACTIVITY.equals(action)) {
                    restart();
                }
            }
        }
    }
}
