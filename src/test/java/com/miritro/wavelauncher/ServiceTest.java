/*
 * Robolectric tests that drive the running WaveLauncherService with start intents and check what
 * it shows: the windows in the shadow window manager, private fields of its views and controller,
 * toasts and the foreground notification. Each test calls start first, which creates the service,
 * runs its first start command and waits while mIsLoading stays true. Later setting changes are
 * written to the default preferences or AppConfig and then delivered by command, which restarts
 * the same service instance with a command intent. The controller and service fields always refer
 * to the most recent start.
 */
package com.miritro.wavelauncher;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritro.wavelauncher.TestSupport.field;

import com.miritro.wavelauncher.activities.AppManagerActivity;
import com.miritro.wavelauncher.activities.HelpActivity;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.ui.GestureArea;
import com.miritro.wavelauncher.ui.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * J4 gesture area, J9 service commands, J10 boot, J13 notification, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * Shared by every helper; put writes settings into these default preferences before a command
	 * makes the service reread them.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	private ServiceController<WaveLauncherService> mController;
	private WaveLauncherService mService;

	/**
	 * Moves the main looper's clock forward by ms and runs every task due by then; idle(0) runs
	 * only what is already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the service as Main does and waits for its item loading thread. */
	private WaveLauncherService start() throws Exception {
		// Flags 0 and start id 1 for the first start; later commands reuse the same controller
		// with start id 2.
		mController = Robolectric.buildService(WaveLauncherService.class, new Intent(mApp, WaveLauncherService.class))
				.create().startCommand(0, 1);
		mService = mController.get();
		// Runs work the service posted during creation before polling the loading flag.
		idle(0);
		// Polls at most 100 times, 20 ms apart, so roughly two seconds; if loading is still
		// running after that, the service is returned anyway.
		for (int i = 0; i < 100 && (Boolean) field(mService, "mIsLoading"); i++) {
			Thread.sleep(20);
		}
		return mService;
	}

	/** Delivers a command the way WaveLauncherService.sendCommand starts the service with it. */
	private void command(Intent intent) {
		// withIntent swaps the controller's intent, so the command reaches the existing service
		// instead of creating a new one; the idle then runs anything the command posted.
		mController.withIntent(intent).startCommand(0, 2);
		idle(0);
	}

	private void command(int command) {
		command(WaveLauncherService.getCommandIntent(mApp, command));
	}

	private void put(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	private void put(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	private List<View> windows() {
		// The views currently added to the window manager, in the order they were added, so the
		// last one is the front window.
		return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private boolean shown(View view) {
		// A view counts as shown only while it has a parent and is still listed by the window
		// manager.
		return view.getParent() != null && windows().contains(view);
	}

	/**
	 * Asserts the area is shown before returning its params, so every assertArea also checks
	 * visibility.
	 */
	private WindowManager.LayoutParams area() {
		final GestureArea area = mService.getGestureArea();
		assertTrue(shown(area));
		return (WindowManager.LayoutParams) area.getLayoutParams();
	}

	private static int w() {
		// Read on each call, so after rotate the width and height reflect the new qualifiers.
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
	}

	private static int h() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
	}

	/** Checks the area window: gravity, left or top edge, length along the edge and thickness. */
	private void assertArea(int gravity, int from, int length, int thickness) {
		final WindowManager.LayoutParams lp = area();
		assertEquals(gravity, lp.gravity);
		final boolean bottom = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
		assertEquals(from, bottom ? lp.x : lp.y);
		assertEquals(length, bottom ? lp.width : lp.height);
		assertEquals(thickness, bottom ? lp.height : lp.width);
		assertEquals(0, bottom ? lp.y : lp.x);
	}

	private void rotate(String qualifier) {
		// Changes the device qualifiers, hands the resulting configuration to the service directly
		// and runs what it posted.
		RuntimeEnvironment.setQualifiers(qualifier);
		mService.onConfigurationChanged(mApp.getResources().getConfiguration());
		idle(0);
	}

	private void touch(int action) {
		final long now = SystemClock.uptimeMillis();
		// Down and event time are both now; the point is mid-width and 2 px above the bottom,
		// inside the default bottom area.
		final MotionEvent event = MotionEvent.obtain(now, now, action, w() / 2, h() - 2, 0);
		mService.getGestureArea().dispatchTouchEvent(event);
		// The event is recycled right after dispatch, so the service must not keep it.
		event.recycle();
	}

	private Notification notification() {
		// The notification most recently passed to startForeground.
		return shadowOf(mService).getLastForegroundNotification();
	}

	private String notificationText() {
		// Inflates the notification's RemoteViews into a throwaway FrameLayout to read the
		// R.id.text label.
		final View view = notification().contentView.apply(mApp, new FrameLayout(mApp));
		return ((TextView) view.findViewById(R.id.text)).getText().toString();
	}

	private Intent notificationIntent() {
		// The intent stored in the content PendingIntent, so its component and extras can be
		// checked.
		return shadowOf(notification().contentIntent).getSavedIntent();
	}

	@Test
	public void gestureAreaWindowIsPlacedFromConfigForEachType() throws Exception {
		// With no saved config, on a 320 x 470 screen, the area is 320 wide and (int) 14.1 = 14
		// thick.
		start();
		// defaults: full width at the bottom, 3 % of the height thick
		assertArea(Gravity.LEFT | Gravity.BOTTOM, 0, w(), (int) (h() * 0.03f));
		// Destroying the service removes the area window, so the next start can add a fresh one.
		mController.destroy();
		assertFalse(shown(mService.getGestureArea()));
		// saved by Calibrate: half size centred at a quarter
		AppConfig.setSizeAndLocation(0.5f, 0.25f);
		final int[] gravities = { Gravity.LEFT | Gravity.BOTTOM, Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT };
		for (int type = 0; type < 3; type++) {
			AppConfig.setGestureType(type);
			start();
			final int along = type == 0 ? w() : h();
			// a side area in portrait takes the landscape thickness (5 %) of the width
			final int thickness = type == 0 ? (int) (h() * 0.03f) : (int) (w() * 0.05f);
			// Start of the area is centre minus half the length: for 320 along, (int) 80 - 160 / 2
			// = 0; for 470 along, 117 - 235 / 2 = 0.
			assertArea(gravities[type], (int) (along * 0.25f) - (int) (along * 0.5f) / 2, (int) (along * 0.5f), thickness);
			// Exactly one window after each start, so areas from earlier starts were removed on
			// destroy.
			assertEquals(1, windows().size());
			mController.destroy();
		}
	}

	@Test
	public void sizeAndLocationAreClampedAndThicknessIsInThousandths() throws Exception {
		// Each case below changes only AppConfig and resends the refresh command to the same
		// service.
		start();
		final int bottom = Gravity.LEFT | Gravity.BOTTOM;
		final int thick = (int) (h() * 0.03f);
		// too long: the whole width
		AppConfig.setSizeAndLocation(1.5f, 0.5f);
		command(WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
		assertArea(bottom, 0, w(), thick);
		// off the right end: the centre moves to 0.8 so the area ends at the edge
		AppConfig.setSizeAndLocation(0.4f, 0.9f);
		command(WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
		// With width 320: x = 256 - 128 / 2 = 192 and length 128, so the area ends at 320.
		assertArea(bottom, (int) (w() * 0.8f) - (int) (w() * 0.4f) / 2, (int) (w() * 0.4f), thick);
		// off the left end: the centre moves to 0.3
		AppConfig.setSizeAndLocation(0.6f, 0.1f);
		command(WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
		// With width 320: x = 96 - 192 / 2 = 0 and length 192, so the area starts at the left
		// edge.
		assertArea(bottom, (int) (w() * 0.3f) - (int) (w() * 0.6f) / 2, (int) (w() * 0.6f), thick);
		// negative size: nothing left
		AppConfig.setSizeAndLocation(-0.5f, 0.5f);
		command(WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
		// Only the width is checked, since a negative size collapses the area to zero length.
		assertEquals(0, area().width);
		// an unset location gives the factory default, full width in the middle
		AppConfig.setSizeAndLocation(0.4f, 0f);
		command(WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
		assertArea(bottom, 0, w(), thick);
		// thickness is stored in thousandths of the screen
		put(AppConfig.GESTURE_AREA_THICKNESS_PORTRAIT, "100");
		command(WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
		// "100" thousandths of 470 gives (int) 47.0 = 47 px.
		assertArea(bottom, 0, w(), (int) (h() * 0.1f));
		// a zero thickness restores both factory thicknesses (a side area uses the landscape one)
		put(AppConfig.GESTURE_AREA_THICKNESS_PORTRAIT, "0");
		// The landscape value 80 is set but ignored: a zero portrait value resets both, so the
		// side area is (int) (320 * 0.05) = 16 thick.
		put(AppConfig.GESTURE_AREA_THICKNESS_LANDSCAPE, "80");
		AppConfig.setGestureType(1);
		command(WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
		assertArea(Gravity.TOP | Gravity.LEFT, 0, h(), (int) (w() * 0.05f));
	}

	@Test
	public void commandsReloadWaveSettings() throws Exception {
		start();
		// The same WaveView is kept across commands, so each assert below checks that the command
		// updated it in place.
		final WaveView wave = mService.getWaveView();
		mPrefs.edit().putInt(AppConfig.WAVE_COLOR, 0xff112233).putInt(AppConfig.LABEL_COLOR, 0xff445566)
				.putInt(AppConfig.LABEL_BACKGROUND_COLOR, 0x80778899).commit();
		command(WaveLauncherService.COMMAND_REFRESH_WAVE_COLORS);
		assertEquals(0xff112233, wave.getColor());
		assertEquals(0xff445566, wave.getLabelColor());
		assertEquals(0x80778899, wave.getLabelBackgroundColor());
		// the animation setting is an index into the window animations; default 1 is the dialog one
		final WindowManager.LayoutParams waveParams = (WindowManager.LayoutParams) field(wave, "mLayoutParams");
		assertEquals(android.R.style.Animation_Dialog, waveParams.windowAnimations);
		put(AppConfig.WAVE_ANIMATION, "2");
		command(WaveLauncherService.COMMAND_REFRESH_WAVE_ANIMATION);
		assertEquals(android.R.style.Animation_InputMethod, waveParams.windowAnimations);
		put(AppConfig.WAVE_ANIMATION, "0");
		command(WaveLauncherService.COMMAND_REFRESH_WAVE_ANIMATION);
		assertEquals(0, waveParams.windowAnimations);
		// The max icon size travels as a float extra on the command intent itself rather than
		// through preferences.
		command(WaveLauncherService.getCommandIntent(mApp, WaveLauncherService.COMMAND_SET_WAVE_MAX_ICON_SIZE, 1.3f));
		assertEquals(1.3f, (Float) field(wave, "mMaxIconSize"), 0f);
		put(AppConfig.DISPLAY_SELECTED_ITEM_LABEL, false);
		command(WaveLauncherService.COMMAND_REFRESH_DISPLAY_SELECTED_ITEM_LABEL);
		assertFalse((Boolean) field(wave, "mSelectedItemLabelEnabled"));
		put(AppConfig.ENABLE_ALPHA_EFFECTS, true);
		command(WaveLauncherService.COMMAND_REFRESH_ENABLE_ALPHA_EFFECTS);
		assertTrue((Boolean) field(wave, "mAlphaEffectsEnabled"));
		// Settings changes the number of items, then asks for them again
		AppModel.getInstance().setNumUserApps(7);
		command(WaveLauncherService.COMMAND_REFRESH_WAVE_ITEMS);
		// The view must hold the very array the model returns, not a copy of it.
		assertSame(AppModel.getInstance().getAllWaveItemsCopy(), field(wave, "mWaveItems"));
		assertEquals(7, ((Object[]) field(wave, "mWaveItems")).length);
	}

	@Test
	public void commandsReloadGestureSettings() throws Exception {
		start();
		// Read once before the commands, so the checks below also prove the same controller object
		// is updated rather than replaced.
		final Object controller = field(mService, "mStandardController");
		AppConfig.setGestureType(2);
		command(WaveLauncherService.COMMAND_REFRESH_GESTURE_TYPE);
		assertEquals(2, mService.getGestureType());
		assertEquals(Gravity.TOP | Gravity.RIGHT, area().gravity);
		put(AppConfig.VIBRATE_ON_GESTURE, false);
		command(WaveLauncherService.COMMAND_REFRESH_VIBRATE_ON_GESTURE);
		assertFalse((Boolean) field(controller, "mVibrateOnGesture"));
		put(AppConfig.CLOSE_NOTIFICATION_BAR, false);
		command(WaveLauncherService.COMMAND_REFRESH_CLOSE_NOTIFICATION_BAR);
		assertFalse((Boolean) field(controller, "mCloseNotificationBar"));
		// Settings shows the area red while its size is being chosen
		command(WaveLauncherService.COMMAND_SET_GESTURE_AREA_COLOR_EDIT);
		assertEquals(GestureArea.COLOR_EDIT, field(mService.getGestureArea(), "mCurrentColor"));
		command(WaveLauncherService.COMMAND_SET_GESTURE_AREA_COLOR_NORMAL);
		assertEquals(GestureArea.COLOR_DEFAULT, field(mService.getGestureArea(), "mCurrentColor"));
		// a window opened later is covered again by the area
		Robolectric.buildActivity(HelpActivity.class, new Intent(mApp, HelpActivity.class)).setup();
		assertFalse(windows().get(windows().size() - 1) == mService.getGestureArea());
		command(WaveLauncherService.COMMAND_BRING_GESTURE_AREA_TO_FRONT);
		// After the command the area is again the last window, so it is in front.
		assertSame(mService.getGestureArea(), windows().get(windows().size() - 1));
		// recents mode toggles both ways
		command(WaveLauncherService.COMMAND_ENABLE_DISABLE_RECENTS);
		assertTrue(AppConfig.getRecentsMode());
		// Enabling recents mode leaves 0 user apps and disabling it brings back 5.
		assertEquals(0, AppModel.getInstance().getNumUserApps());
		assertTrue(ShadowToast.showedCustomToast(mApp.getString(R.string.recents_mode_enabled), R.id.toast_message));
		command(WaveLauncherService.COMMAND_ENABLE_DISABLE_RECENTS);
		assertFalse(AppConfig.getRecentsMode());
		assertEquals(5, AppModel.getInstance().getNumUserApps());
	}

	@Test
	public void longPressTimeAndActionAreReloaded() throws Exception {
		start();
		put(AppConfig.LONG_PRESS_TIME, "300");
		// Both settings are written, but only the action is refreshed here, so the old time stays
		// in force.
		put(AppConfig.LONG_PRESS_ACTION, "action:" + mApp.getPackageName() + "/" + AppManagerActivity.class.getName());
		command(WaveLauncherService.COMMAND_REFRESH_LONG_PRESS_ACTION);
		// Drops activities started earlier so the next check sees only what the long press starts.
		shadowOf(mApp).clearNextStartedActivities();
		// still the time read at start (1500 ms)
		touch(MotionEvent.ACTION_DOWN);
		idle(400);
		touch(MotionEvent.ACTION_UP);
		// Lifting at 400 ms, under the 1500 ms in force, cancels the press; waiting past 1500 ms
		// afterwards starts nothing.
		idle(1500);
		assertNull(shadowOf(mApp).getNextStartedActivity());
		command(WaveLauncherService.COMMAND_REFRESH_LONG_PRESS_TIME);
		touch(MotionEvent.ACTION_DOWN);
		// Now 400 ms passes the 300 ms time, so the configured activity starts while the finger is
		// still down.
		idle(400);
		final Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(AppManagerActivity.class.getName(), started.getComponent().getClassName());
		touch(MotionEvent.ACTION_UP);
	}

	@Test
	public void gestureAreaHidesWhenDisabledOrInLandscapeIfAsked() throws Exception {
		start();
		final GestureArea area = mService.getGestureArea();
		// rotation re-lays the area out for the new screen
		rotate("+land");
		assertTrue(w() > h());
		// In landscape the bottom area is 5 % of the now shorter height instead of 3 %.
		assertArea(Gravity.LEFT | Gravity.BOTTOM, 0, w(), (int) (h() * 0.05f));
		put(AppConfig.DISABLE_IN_LANDSCAPE, true);
		command(WaveLauncherService.COMMAND_REFRESH_DISABLE_IN_LANDSCAPE);
		// The setting takes effect on the next configuration change, so the rotation is repeated.
		rotate("+land");
		assertFalse(shown(area));
		rotate("+port");
		// Back in portrait the area reappears with the portrait thickness.
		assertArea(Gravity.LEFT | Gravity.BOTTOM, 0, w(), (int) (h() * 0.03f));
		// command 100 with 0 disables, with 1 enables, each with a toast
		command(WaveLauncherService.getCommandIntent(mApp, WaveLauncherService.COMMAND_ENABLE_DISABLE, 0));
		assertFalse(shown(area));
		assertFalse(mService.isEnabled());
		assertTrue(ShadowToast.showedCustomToast(mApp.getString(R.string.wave_launcher_disabled), R.id.toast_message));
		// While disabled, a configuration change must not show the area again.
		rotate("+port");
		assertFalse(shown(area));
		command(WaveLauncherService.getCommandIntent(mApp, WaveLauncherService.COMMAND_ENABLE_DISABLE, 1));
		assertTrue(shown(area));
		// the same through the DISABLE and ENABLE broadcasts
		mApp.sendBroadcast(new Intent("com.miritro.wavelauncher.DISABLE"));
		idle(0);
		assertFalse(shown(area));
		mApp.sendBroadcast(new Intent("com.miritro.wavelauncher.ENABLE"));
		idle(0);
		assertTrue(shown(area));
	}

	@Test
	public void bootStartsServiceOnlyWhenEnabledOnStartup() {
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		// getNextStartedService consumes the queued start, so the second check sees only the
		// second boot.
		final Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(WaveLauncherService.class.getName(), started.getComponent().getClassName());
		put(AppConfig.ENABLE_ON_STARTUP, false);
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		// With startup disabled, a boot broadcast starts no service.
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void notificationFollowsChosenAction() throws Exception {
		start();
		// default: opens Main
		assertEquals(1, shadowOf(mService).getLastForegroundNotificationId());
		assertEquals(Main.class.getName(), notificationIntent().getComponent().getClassName());
		assertTrue(shadowOf(notification().contentIntent).isActivity());
		assertEquals(mApp.getString(R.string.action_launch_app), notificationText());
		assertEquals(R.drawable.notification_icon, notification().icon);
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		put(AppConfig.NOTIFICATION_ACTION, AppConfig.Const.NotificationAction.APP_DRAWER);
		command(WaveLauncherService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
		assertEquals(AppManagerActivity.class.getName(), notificationIntent().getComponent().getClassName());
		assertEquals(mApp.getString(R.string.action_app_drawer), notificationText());
		// toggle launcher: tapping sends command 100 that disables, then the text offers enabling
		put(AppConfig.NOTIFICATION_ACTION, AppConfig.Const.NotificationAction.TOGGLE_LAUNCHER);
		command(WaveLauncherService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
		assertEquals(mApp.getString(R.string.action_disable_launcher), notificationText());
		// Clears earlier service starts so the next one read is the tap's.
		shadowOf(mApp).clearStartedServices();
		// Sending the content intent only queues a service start; command delivers it to the
		// service.
		notification().contentIntent.send();
		final Intent tap = shadowOf(mApp).getNextStartedService();
		assertEquals(WaveLauncherService.COMMAND_ENABLE_DISABLE, tap.getIntExtra(WaveLauncherService.EXTRA_COMMAND, -1));
		command(tap);
		assertFalse(mService.isEnabled());
		assertFalse(shown(mService.getGestureArea()));
		assertEquals(mApp.getString(R.string.action_enable_launcher), notificationText());
		// Once disabled, the tap intent carries param 1 so the next tap enables.
		assertEquals(1, notificationIntent().getIntExtra(WaveLauncherService.EXTRA_PARAM, -1));
		// toggle recents: command 101, and the screens are asked to restart
		put(AppConfig.NOTIFICATION_ACTION, AppConfig.Const.NotificationAction.TOGGLE_RECENTS);
		// Cleared before the refresh so the RESTART broadcast is the first one recorded.
		shadowOf(mApp).clearBroadcastIntents();
		command(WaveLauncherService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
		assertEquals(WaveLauncherService.COMMAND_ENABLE_DISABLE_RECENTS,
				notificationIntent().getIntExtra(WaveLauncherService.EXTRA_COMMAND, -1));
		assertEquals(mApp.getString(R.string.action_enable_recents), notificationText());
		assertEquals("com.miritro.wavelauncher.RESTART", shadowOf(mApp).getBroadcastIntents().get(0).getAction());
		// an unknown action falls back to opening Main
		put(AppConfig.NOTIFICATION_ACTION, "unknown");
		command(WaveLauncherService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
		assertEquals(Main.class.getName(), notificationIntent().getComponent().getClassName());
		// invisible icon
		put(AppConfig.INVISIBLE_ICON, true);
		command(WaveLauncherService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
		assertEquals(R.drawable.notification_icon_blank, notification().icon);
		// off removes it
		put(AppConfig.FOREGROUND_NOTIFICATION, false);
		command(WaveLauncherService.COMMAND_REFRESH_FOREGROUND_NOTIFICATION);
		// Turning the notification off stops the foreground state, removing the notification, and
		// leaves no posted notification.
		assertTrue(shadowOf(mService).isForegroundStopped());
		assertTrue(shadowOf(mService).getNotificationShouldRemoved());
		assertTrue(shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
	}
}
