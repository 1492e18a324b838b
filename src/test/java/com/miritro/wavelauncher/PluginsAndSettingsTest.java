/*
 * Robolectric tests that drive the plugins screen, the settings screen and the app drawer settings
 * as a user would. The tap helper finds a preference's row in the list adapter and clicks it. The
 * change helper also picks an entry from the dialog that a list preference opens. The idle helper
 * runs the main-looper work each step posts. nextCommand takes the service starts the app queued,
 * oldest first, so each test must consume the commands in the order they were sent. The checks
 * read AppConfig, AppDrawerConfig and the AppModel singleton.
 */
package com.miritro.wavelauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritro.wavelauncher.activities.AppManagerExcludeListActivity;
import com.miritro.wavelauncher.activities.AppManagerSettingsActivity;
import com.miritro.wavelauncher.activities.EditColorsActivity;
import com.miritro.wavelauncher.activities.PluginsActivity;
import com.miritro.wavelauncher.activities.PluginsHelpActivity;
import com.miritro.wavelauncher.activities.RecentsExcludeListActivity;
import com.miritro.wavelauncher.activities.SettingsActivity;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppDrawerConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.PluginsConst;
import com.miritro.wavelauncher.ui.ColorChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The plugins screen, the settings and the app drawer settings (J19, J20, J23).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsAndSettingsTest {

	/**
	 * The application whose shadow records started services, started activities and broadcasts.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	private static void idle() {
		// Clicks, dialogs and broadcasts post their work to the main looper, so they take effect
		// only after it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a preference's row in the screen's list, as the user does. */
	private static void tap(PreferenceActivity activity, Preference preference) {
		// Rows are matched by identity; the index is the adapter position, which performItemClick
		// then uses as both position and id.
		final ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				activity.getListView().performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reached only when the preference is not shown in the list.
		fail("no row for " + preference.getKey());
	}

	/** Changes a preference as the user does: a tap toggles a check box; a list's dialog entry is picked. */
	private static void change(PreferenceActivity activity, String key, String value) {
		final Preference preference = activity.findPreference(key);
		tap(activity, preference);
		// A list preference's tap opens a dialog, and the entry at the value's index is clicked.
		// Check boxes are toggled by the tap alone, so their value is null.
		if (preference instanceof ListPreference) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog())
					.clickOnItem(((ListPreference) preference).findIndexOfValue(value));
			idle();
		}
	}

	/** The command of the next service start the app asked for. */
	private int nextCommand() {
		// Takes the next queued start, asserts that it targets WaveLauncherService, and gives -1
		// when the intent carries no command extra.
		final Intent intent = shadowOf(mApp).getNextStartedService();
		assertEquals(WaveLauncherService.class.getName(), intent.getComponent().getClassName());
		return intent.getIntExtra(WaveLauncherService.EXTRA_COMMAND, -1);
	}

	/** Plays an installed plugin: it answers every QUERY broadcast with its QUERY_RESPONSE. */
	private void playPlugin(final String id, final String name) {
		// A receiver on the application answers each ACTION_QUERY with this id and name, as an
		// installed plugin would, so the plugins screen lists it.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.sendBroadcast(new Intent(PluginsConst.Broadcast.ACTION_QUERY_RESPONSE)
						.putExtra("id", id).putExtra("name", name));
			}
		}, new IntentFilter(PluginsConst.Broadcast.ACTION_QUERY));
	}

	// J19: the featured plugin links to the store until its receiver is installed; plugins answering
	// the query are listed once; "What are plugins" opens the plugins help.
	@Test
	public void pluginsScreenListsFeaturedAndRemotePlugins() throws Exception {
		// The receiver is registered before the screen is built, so it is there when the screen
		// sends its query.
		playPlugin("torch", "Torch");
		final ActivityController<PluginsActivity> controller = Robolectric.buildActivity(PluginsActivity.class,
				new Intent(mApp, PluginsActivity.class)).setup();
		final PluginsActivity plugins = controller.get();
		idle();
		final PreferenceCategory installed = (PreferenceCategory) plugins.findPreference("plugins_installed");
		// Exactly one installed entry, keyed by the plugin's id and titled by its name.
		assertEquals(1, installed.getPreferenceCount());
		assertEquals("Torch", installed.getPreference(0).getTitle());
		assertEquals("torch", installed.getPreference(0).getKey());

		final Preference featured = plugins.findPreference(PluginsConst.FeaturedPlugins.CONTAPPS_KEY);
		// Before its package is installed, the featured plugin offers the download, and tapping it
		// opens the market link for its package.
		assertEquals(mApp.getString(R.string.plugin_get_it_now), featured.getSummary());
		tap(plugins, featured);
		assertEquals("market://details?id=com.contapps.android",
				shadowOf(plugins).getNextStartedActivity().getDataString());

		// The featured plugin gets installed with its query receiver; back on the screen it shows
		// as installed, and the answering plugin is still listed once.
		final PackageManager pm = mApp.getPackageManager();
		// Installs a package under the featured plugin's name and gives it a receiver filtered for
		// ACTION_QUERY in the shadow package manager.
		final PackageInfo contapps = new PackageInfo();
		contapps.packageName = PluginsConst.FeaturedPlugins.CONTAPPS_PACKAGE;
		contapps.applicationInfo = new ApplicationInfo();
		contapps.applicationInfo.packageName = contapps.packageName;
		shadowOf(pm).installPackage(contapps);
		final ComponentName receiver = new ComponentName(contapps.packageName, contapps.packageName + ".WavePlugin");
		shadowOf(pm).addReceiverIfNotPresent(receiver);
		shadowOf(pm).addIntentFilterForReceiver(receiver, new IntentFilter(PluginsConst.Broadcast.ACTION_QUERY));
		// Pausing and resuming makes the screen look for the package again.
		controller.pause().resume();
		// Polls for up to 10 seconds, sleeping 5 ms and idling on each round, because the summary
		// does not change within a single idle.
		final long end = System.currentTimeMillis() + 10000;
		while (!mApp.getString(R.string.plugin_installed).equals(featured.getSummary())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			idle();
		}
		// The count stays at 1, so finding the featured package adds no second entry. Tapping the
		// featured plugin now starts nothing.
		assertEquals(1, installed.getPreferenceCount());
		tap(plugins, featured);
		assertNull(shadowOf(plugins).getNextStartedActivity());

		tap(plugins, plugins.findPreference("whatArePlugins"));
		final Intent help = shadowOf(plugins).getNextStartedActivity();
		assertEquals(PluginsHelpActivity.class.getName(), help.getComponent().getClassName());
		// Builds the help screen from the intent the tap started, so the intent itself must be
		// able to open it.
		final PluginsHelpActivity helpScreen = Robolectric.buildActivity(PluginsHelpActivity.class, help).setup().get();
		assertEquals(mApp.getString(R.string.plugins_intro_summary),
				((TextView) helpScreen.findViewById(R.id.text)).getText().toString());
	}

	/**
	 * Opening the settings must queue command 16 first; taking it here leaves only the commands
	 * caused by later changes.
	 */
	private SettingsActivity openSettings() {
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(mApp, SettingsActivity.class)).setup().get();
		idle();
		assertEquals(16, nextCommand());
		return settings;
	}

	// J20: every change on the settings screen sends its service command or updates the model, and
	// the wave content title follows the item counts.
	@Test
	public void settingsChangesSendCommandsAndUpdateModel() {
		final SettingsActivity settings = openSettings();
		// Each row holds a key, the value to pick (null for a check box) and the command expected
		// afterwards.
		final Object[][] changes = {
			{ "vibrateOnGesture", null, 3 }, { "disableInLandscape", null, 4 }, { "closeNoticiationBar", null, 5 },
			{ "longPressTime", "1000", 7 }, { "longPressAction", "none", 13 }, { "displaySelectedItemLabel", null, 10 },
			{ "gestureAreaPreset", "6", 8 }, { "gestureAreaThicknessLandscape", "80", 8 },
			{ "gestureAreaThicknessPortrait", "20", 8 }, { "foregroundNotification", null, 9 },
			{ "invisibleNotification", null, 9 }, { "notificationAction", "appDrawer", 9 },
			{ "enableAlphaEffects", null, 11 }, { "waveAnimation", "3", 14 }, { "recentsMode", null, 1 },
		};
		for (Object[] change : changes) {
			change(settings, (String) change[0], (String) change[1]);
			// The key is the assertion message, so a failure names the preference that broke.
			assertEquals(change[0].toString(), change[2], nextCommand());
		}
		// The stored config follows the changes. Preset "6" gives gesture type 1 and size 0.5. The
		// single toggle leaves vibration off, so it started on.
		assertEquals(1, AppConfig.getGestureType());
		assertEquals(0.5f, AppConfig.getSizeInPercent(), 0.001f);
		assertFalse(AppConfig.getVibrateOnGesture());
		assertEquals(1000, AppConfig.getLongPressTime());
		assertEquals("appDrawer", AppConfig.getNotificationAction());

		// Builds the expected title format from the resources, with %d for the user count and the
		// recent count.
		final String title = mApp.getString(R.string.wave_content) + " (%d " + mApp.getString(R.string.user_apps)
				+ ", %d " + mApp.getString(R.string.recent_apps) + ")";
		final Preference waveContent = settings.findPreference("waveContent");
		// At first: 5 user items and 0 recents.
		assertEquals(String.format(title, 5, 0), waveContent.getTitle());
		change(settings, "numRecentApps", "6");
		assertEquals(6, AppModel.getInstance().getNumRecentApps());
		assertEquals(String.format(title, 5, 6), waveContent.getTitle());
		// Changing the recents count updates the model and the title but starts no service.
		assertNull(shadowOf(mApp).getNextStartedService());
		// More user items leave room for fewer recents: the recents count is cut to fit.
		change(settings, "numWaveItems", "9");
		assertEquals(1, nextCommand());
		assertEquals(9, AppModel.getInstance().getNumUserApps());
		assertEquals(3, AppModel.getInstance().getNumRecentApps());
		assertEquals(4, ((ListPreference) settings.findPreference("numRecentApps")).getEntries().length);
		assertEquals(String.format(title, 9, 3), waveContent.getTitle());
		change(settings, "widgetHoverTime", "1500");
		// The hover time goes straight into the model.
		assertEquals(1500, AppModel.getInstance().getWidgetHoverTime());
	}

	// J20: wave colours, recents exclude list, tell a friend, the plugin settings entries (the drawer
	// settings among them) and the long press actions offered by plugin activities.
	@Test
	public void settingsOpenScreensAndListPluginSettings() {
		final SettingsActivity settings = openSettings();
		tap(settings, settings.findPreference("waveColor"));
		assertEquals(EditColorsActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tap(settings, settings.findPreference("recentsExcludeList"));
		assertEquals(RecentsExcludeListActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tap(settings, settings.findPreference("tellAFriend"));
		final Intent share = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// "Tell a friend" starts a chooser that wraps an intent carrying the share text.
		assertEquals(mApp.getString(R.string.share_text),
				share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

		assertEquals(AppManagerSettingsActivity.class.getName(), openDrawerSettings(settings).getComponent().getClassName());
		// Besides none and move, the long press list offers an "action:" value for each plugin
		// activity.
		final CharSequence[] actions = ((ListPreference) settings.findPreference("longPressAction")).getEntryValues();
		assertTrue(Arrays.asList(actions).containsAll(Arrays.asList("none", "move",
				"action:com.miritro.wavelauncher/.activities.AppManagerActivity",
				"action:com.miritro.wavelauncher/.activities.SimpleAppSwitcherActivity")));

		// The RESTART_ACTIVITY broadcast makes the settings screen finish and start itself again.
		mApp.sendBroadcast(new Intent(SettingsActivity.RESTART_ACTIVITY));
		idle();
		assertTrue(settings.isFinishing());
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps the app drawer entry under the plugin settings; returns the intent it started. */
	private static Intent openDrawerSettings(SettingsActivity settings) {
		final PreferenceCategory plugins = (PreferenceCategory) settings.findPreference("pluginSettings");
		// Exactly one plugin settings entry, titled with the app drawer string.
		assertEquals(1, plugins.getPreferenceCount());
		assertEquals(settings.getString(R.string.app_drawer), plugins.getPreference(0).getTitle());
		tap(settings, plugins.getPreference(0));
		return shadowOf(settings).getNextStartedActivity();
	}

	// J23: the drawer settings, opened from the settings' plugin entry: colour presets, a custom
	// colour, sort type and direction, and the exclude list.
	@Test
	public void drawerSettingsStoreColourAndSorting() {
		// openSettings consumes command 16 first, then the drawer screen is built from the intent
		// its entry started.
		final Intent open = openDrawerSettings(openSettings());
		final AppManagerSettingsActivity drawer = Robolectric.buildActivity(AppManagerSettingsActivity.class, open)
				.setup().get();
		idle();
		// Starting colour 0x7F000000. Preset 1 sets 0xFF000000 and preset 2 sets 0, and after
		// preset 2 the list's value is null.
		assertEquals(0x7F000000, AppDrawerConfig.getBackgroundColor());
		change(drawer, "colorPresets", "1");
		assertEquals(0xFF000000, AppDrawerConfig.getBackgroundColor());
		change(drawer, "colorPresets", "2");
		assertEquals(0, AppDrawerConfig.getBackgroundColor());
		assertNull(((ListPreference) drawer.findPreference("colorPresets")).getValue());

		tap(drawer, drawer.findPreference("customColor"));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final ColorChooser chooser = (ColorChooser) dialog.findViewById(R.id.color_chooser);
		final SeekBar alpha = (SeekBar) chooser.findViewById(R.id.alpha);
		// The alpha seek bar gets focus and one D-pad right press moves it, giving a non-zero
		// colour that the swatch's background shows.
		alpha.requestFocus();
		alpha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		final int chosen = chooser.getColor();
		assertTrue(chosen != 0);
		assertEquals(chosen, ((ColorDrawable) dialog.findViewById(R.id.color).getBackground()).getColor());
		// Only the positive button stores the chosen colour in AppDrawerConfig.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(chosen, AppDrawerConfig.getBackgroundColor());

		change(drawer, "sortType", "lastModified");
		assertEquals(AppDrawerConfig.SortType.LAST_MODIFIED, AppDrawerConfig.getSortType());
		// The toggle turns ascending sorting off, so it started on.
		change(drawer, "sortAscending", null);
		assertFalse(AppDrawerConfig.getSortAscending());
		tap(drawer, drawer.findPreference("excludeList"));
		assertEquals(AppManagerExcludeListActivity.class.getName(),
				shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
	}
}
