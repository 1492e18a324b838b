/*
 * Robolectric tests that start the app's screens as the launcher, the splash and Main would, then
 * follow each activity or service start they cause. Every screen is built by start, which runs the
 * full create-to-resume sequence and drains the paused main looper. Started intents pile up in the
 * shadow application's queue, and next or nextClass take them off one at a time. A test therefore
 * clears that queue before checking a click, so leftovers from Main's first launch are not read by
 * mistake. Taps are simulated by searching the view tree for matching text, and menus are driven
 * through Main's own callbacks.
 */
package com.miritro.wavelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritro.wavelauncher.TestSupport.field;

import com.miritro.wavelauncher.activities.CalibrateActivity;
import com.miritro.wavelauncher.activities.EditColorsActivity;
import com.miritro.wavelauncher.activities.EditWaveActivity;
import com.miritro.wavelauncher.activities.HelpActivity;
import com.miritro.wavelauncher.activities.PluginsActivity;
import com.miritro.wavelauncher.activities.PluginsHelpActivity;
import com.miritro.wavelauncher.activities.SettingsActivity;
import com.miritro.wavelauncher.activities.SplashActivity;
import com.miritro.wavelauncher.dialogs.AboutDialog;
import com.miritro.wavelauncher.model.AppModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * J1 splash, J2 main screen, J3 main menu, J27 help: started as the launcher and Main start them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	private static void idle(long ms) {
		// Advances the paused main looper's clock by ms, running every message and delayed
		// runnable due by then; the splash timing checks depend on this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Fails at once if the intent targets a different screen; the intent must be explicit, or
		// getComponent returns null and this throws.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, and idle(0) then
		// runs whatever those steps posted.
		final T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(0);
		return activity;
	}

	private Intent next() {
		// Removes and returns the oldest queued start, or null when the queue is empty, so each
		// call consumes one start.
		return shadowOf(mApp).getNextStartedActivity();
	}

	private Class<?> nextClass() throws Exception {
		final Intent intent = next();
		return intent == null ? null : Class.forName(intent.getComponent().getClassName());
	}

	/** Main as the splash starts it; first launch also starts the service and Help. */
	private Main startMain() {
		return start(Main.class, new Intent(mApp, Main.class));
	}

	/** Finds the view showing the given string and clicks it, as a tap does. */
	private boolean click(View view, String text) {
		// Depth-first search: the first TextView, buttons included, whose text matches exactly is
		// clicked. performClick returns false when no click listener ran, so the caller's
		// assertTrue also catches a dead view.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Stops at the first match, so a later view with the same text is never clicked.
				if (click(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private void click(Activity activity, int stringId) {
		assertTrue(click(activity.getWindow().getDecorView(), activity.getString(stringId)));
		idle(0);
	}

	private void menu(Main main, int titleId) {
		// Main fills the menu through its own onCreateOptionsMenu, and the matching item is then
		// dispatched the way the framework dispatches a selection.
		final Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (main.getString(titleId).equals(item.getTitle().toString())) {
				assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
				idle(0);
				return;
			}
		}
		throw new AssertionError("no menu item " + main.getString(titleId));
	}

	/** The help text string has no id in the app's R. */
	private String helpText() {
		// The resource id is resolved by name at run time.
		return mApp.getString(mApp.getResources().getIdentifier("help_text", "string", mApp.getPackageName()));
	}

	@Test
	public void splashOpensMainAfterDelayOrTapAndBackCancels() throws Exception {
		final Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		SplashActivity splash = start(SplashActivity.class, launch);
		// Nothing has started after 2900 ms, but Main has after 3100 ms, so the splash delay must
		// fall between the two.
		idle(2900);
		assertNull(next());
		idle(200);
		assertEquals(Main.class, nextClass());
		assertTrue(splash.isFinishing());
		assertEquals(R.anim.fade, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
		// a tap starts Main at once and cancels the timed start
		splash = start(SplashActivity.class, launch);
		((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertEquals(Main.class, nextClass());
		assertTrue(splash.isFinishing());
		// Idling past the timed start shows the tap cancelled it, because no second Main appears.
		idle(3500);
		assertNull(next());
		// back leaves without Main
		splash = start(SplashActivity.class, launch);
		// Back finishes the splash, and the later idle shows the timed start never fires.
		splash.onBackPressed();
		idle(3500);
		assertNull(next());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void mainShowsWaveAndStatusStartsServiceAndHelpOnFirstLaunchOnly() throws Exception {
		final Main main = startMain();
		assertEquals("5 user apps, 0 recent apps",
				((TextView) main.findViewById(R.id.status_line)).getText().toString());
		// assertSame shows the wave view holds the model's own list object rather than an equal
		// copy; the private field is read by reflection.
		assertSame(AppModel.getInstance().getUserWaveItems(), field(main.findViewById(R.id.wave_view), "mWaveItems"));
		assertEquals(WaveLauncherService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		// J27: the first launch opens the help screen, with its text
		final HelpActivity help = start(HelpActivity.class, next());
		assertEquals(helpText(),
				((TextView) help.findViewById(R.id.text)).getText().toString());
		// On the first launch, Help is the only activity started after the service.
		assertNull(next());
		// the next launch goes straight to Main
		startMain();
		assertNull(next());
	}

	@Test
	public void mainButtonsAndWaveOpenTheirScreens() throws Exception {
		final Main main = startMain();
		// Drops the Help start from the first launch, so each nextClass below sees only the start
		// caused by the preceding click.
		shadowOf(mApp).clearNextStartedActivities();
		click(main, R.string.menu_settings);
		assertEquals(SettingsActivity.class, nextClass());
		click(main, R.string.menu_calibrate);
		assertEquals(CalibrateActivity.class, nextClass());
		click(main, R.string.menu_edit_colors);
		assertEquals(EditColorsActivity.class, nextClass());
		click(main, R.string.menu_edit_wave);
		assertEquals(EditWaveActivity.class, nextClass());
		// Tapping the wave itself also opens the wave editor.
		main.findViewById(R.id.wave_view).performClick();
		assertEquals(EditWaveActivity.class, nextClass());
		click(main, R.string.menu_help);
		final HelpActivity help = start(HelpActivity.class, next());
		assertEquals(helpText(), ((TextView) help.findViewById(R.id.text)).getText().toString());
		// J27: the plugins help from the Plugins screen
		click(main, R.string.menu_plugins);
		final PluginsActivity plugins = start(PluginsActivity.class, next());
		final Preference what = plugins.findPreference("whatArePlugins");
		// The preference's click listener is called directly, just as a tap on the row would
		// trigger it.
		what.getOnPreferenceClickListener().onPreferenceClick(what);
		final PluginsHelpActivity pluginsHelp = start(PluginsHelpActivity.class, next());
		assertEquals(pluginsHelp.getString(R.string.plugins_intro_summary),
				((TextView) pluginsHelp.findViewById(R.id.text)).getText().toString());
	}

	/**
	 * The service command runs before Main is created, so Main already reads recents mode when it
	 * builds its status line.
	 */
	@Test
	public void mainInRecentsModeShowsModeAndRefusesEditing() throws Exception {
		// recents mode as the notification's toggle sets it (command 101): no user items
		Robolectric.buildService(WaveLauncherService.class,
				WaveLauncherService.getCommandIntent(mApp, WaveLauncherService.COMMAND_ENABLE_DISABLE_RECENTS))
				.create().startCommand(0, 1);
		final Main main = startMain();
		assertEquals(main.getString(R.string.recents_mode),
				((TextView) main.findViewById(R.id.status_line)).getText().toString());
		shadowOf(mApp).clearNextStartedActivities();
		main.findViewById(R.id.wave_view).performClick();
		// In recents mode, both the wave tap and the edit button start nothing and show a toast
		// instead.
		assertNull(next());
		click(main, R.string.menu_edit_wave);
		assertNull(next());
		assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.editing_disabled), R.id.toast_message));
	}

	@Test
	public void mainMenuSharesShowsAboutAndExits() throws Exception {
		final Main main = startMain();
		shadowOf(mApp).clearNextStartedActivities();
		menu(main, R.string.menu_share);
		final Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(main.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

		menu(main, R.string.menu_about);
		final Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog && about.isShowing());
		final String versionName = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName;
		assertEquals("v" + versionName, ((TextView) about.findViewById(R.id.version)).getText().toString());
		about.dismiss();

		shadowOf(mApp).clearStartedServices();
		menu(main, R.string.menu_exit);
		final AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		// Showing the confirmation alone leaves Main open; only the positive button stops the
		// service and finishes the activity.
		assertFalse(main.isFinishing());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(WaveLauncherService.class.getName(),
				shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
