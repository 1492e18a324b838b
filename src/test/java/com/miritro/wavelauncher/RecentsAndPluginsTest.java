/*
 * Robolectric tests of recent tasks in the wave's recent slots, of recents mode, and of remote
 * plugin folders. Each test places items in the AppModel singleton and sets the recent task list
 * on the shadow ActivityManager before it starts WaveLauncherService through
 * TestSupport.startService or refreshes the model. Gestures go to that service through touch, and
 * commands are sent as start intents on its controller. A remote folder asks its plugin for items
 * by broadcast, and the tests answer with ACTION_UPDATE_RESPONSE broadcasts.
 */
package com.miritro.wavelauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.miritro.wavelauncher.TestSupport.app;
import static com.miritro.wavelauncher.TestSupport.startService;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.PluginsConst;
import com.miritro.wavelauncher.model.RemoteWaveItem;
import com.miritro.wavelauncher.model.WaveItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Recent tasks in the wave's recent slots and recents mode; remote plugin folders. */
@RunWith(RobolectricTestRunner.class)
public class RecentsAndPluginsTest {
	/**
	 * Touch coordinates are given relative to W and H.
	 */
	private static final int W = 320, H = 470;
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Set by start; touch and command use it, so start must run first.
	 */
	private ServiceController<WaveLauncherService> mController;

	@Test
	public void recentTasksFillRecentSlotsAndLaunchFromWave() throws Exception {
		// Five user slots and 3 recent slots.
		setNumRecentApps(3);
		AppModel.getInstance().setItem(0, app(mApp, "com.example.mail"), true);
		AppModel.getInstance().getRecentsExcludeList().add(new ComponentName("com.example.game", "com.example.game.Main"));
		// Browser is running (id 12) and home is skipped; mail is already on the wave and game is
		// excluded. That leaves maps, music and notes for the 3 slots, and chat is dropped.
		recentTasks(task("com.example.browser", 12), home(), task("com.example.mail", -1), task("com.example.game", -1),
				task("com.example.maps", -1), task("com.example.music", -1), task("com.example.notes", -1),
				task("com.example.chat", -1));
		start();
		// the last of 5 user and 3 recent slots, under the right edge
		touch(MotionEvent.ACTION_DOWN, W - 1, H - 2);
		// Moving up to mid-height selects index 7, the third recent slot, which is the same object
		// as getRecentApps()[2].
		touch(MotionEvent.ACTION_MOVE, W - 1, H / 2);
		final WaveItem[] items = AppModel.getInstance().getAllWaveItemsCopy();
		assertEquals(8, items.length);
		assertEquals("[com.example.maps, com.example.music, com.example.notes]", packages(AppModel.getInstance().getRecentApps()));
		assertSame(AppModel.getInstance().getRecentApps()[2], items[7]);
		assertEquals(7, mController.get().getWaveView().getSelectedIndex());
		Thread.sleep(400);
		touch(MotionEvent.ACTION_UP, W - 1, H / 2);
		final Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals("com.example.notes", started.getComponent().getPackageName());
		// The recent app is launched as a new task flagged as coming from history.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void recentsModeCommandFillsTheWholeWaveWithTwelveRecents() throws Exception {
		AppModel.getInstance().setItem(0, app(mApp, "com.example.mail"), true);
		AppModel.getInstance().save();
		final List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<>();
		tasks.add(home());
		// Home plus 14 tasks: mail first, then app1 to app13.
		for (int i = 0; i < 14; i++) {
			tasks.add(task(i == 0 ? "com.example.mail" : "com.example.app" + i, -1));
		}
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(tasks);
		start();
		// The toggle command turns recents mode on.
		command(WaveLauncherService.COMMAND_ENABLE_DISABLE_RECENTS);
		assertTrue(AppConfig.getRecentsMode());
		touch(MotionEvent.ACTION_DOWN, 10, H - 2);
		touch(MotionEvent.ACTION_MOVE, 10, H / 2);
		touch(MotionEvent.ACTION_UP, 10, H / 2);
		final WaveItem[] items = AppModel.getInstance().getAllWaveItemsCopy();
		// All 12 slots hold recents. Home is skipped and mail is kept, so mail and app1 to app11
		// fill them, and app12 and app13 are dropped.
		assertEquals(12, items.length);
		// no user items in this mode, so the app from the wave is a recent one too
		assertEquals("com.example.mail", items[0].getComponentName().getPackageName());
		assertEquals("com.example.app11", items[11].getComponentName().getPackageName());
		// Toggling again leaves recents mode. The wave returns to 5 user slots, with the item set
		// and saved before the start back at slot 0.
		command(WaveLauncherService.COMMAND_ENABLE_DISABLE_RECENTS);
		assertFalse(AppConfig.getRecentsMode());
		assertEquals(5, AppModel.getInstance().getAllWaveItemsCopy().length);
		assertEquals("com.example.mail", AppModel.getInstance().getUserWaveItemAt(0).getComponentName().getPackageName());
	}

	@Test
	public void recentsSmartAndPlainFilling() throws Exception {
		setNumRecentApps(3);
		final AppModel model = AppModel.getInstance();
		model.setItem(0, app(mApp, "com.example.mail"), true);
		recentTasks(task("com.example.browser", 12), home(), task("com.example.mail", -1), task("com.example.maps", -1));
		// Smart: the running first task, home and wave apps are skipped; emptied slots are cleared.
		model.refreshRecentApps();
		// Only maps passes the smart filter, so the other two slots are null, and index 6 of the
		// combined array (5 user slots plus the second recent) is null too.
		assertEquals("[com.example.maps, null, null]", packages(model.getRecentApps()));
		assertNull(model.getAllWaveItemsCopy()[6]);
		// Plain: exactly as many tasks as slots, home and wave apps kept, excluded ones leave a gap.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(AppConfig.USE_SMART_RECENTS, false).commit();
		model.setUseSmartRecents(false);
		model.refreshRecentApps();
		// Plain filling takes the first three tasks as listed, including the running browser, the
		// home launcher and mail, which is already on the wave.
		assertEquals("[com.example.browser, com.example.launcher, com.example.mail]", packages(model.getRecentApps()));
		model.getRecentsExcludeList().add(new ComponentName("com.example.browser", "com.example.browser.Main"));
		model.refreshRecentApps();
		// Excluding browser drops it from those three tasks without pulling in a fourth, so the
		// last slot stays null.
		assertEquals("[com.example.launcher, com.example.mail, null]", packages(model.getRecentApps()));
		// no recent slots: nothing is asked
		model.setNumRecentApps(0);
		model.refreshRecentApps();
		// With no recent slots, the combined array holds only the 5 user slots.
		assertEquals(5, model.getAllWaveItemsCopy().length);
	}

	@Test
	public void remoteFolderAsksItsPluginAndTakesTheAnswer() throws Exception {
		final RemoteWaveItem remote = new RemoteWaveItem();
		remote.setId("weather");
		remote.setLabel("Weather");
		AppModel.getInstance().setItem(0, remote, true);
		start();
		Intent request = null;
		// Keeps the last update request among all recorded broadcasts.
		for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
			if (PluginsConst.Broadcast.ACTION_UPDATE_REQUEST.equals(sent.getAction())) {
				request = sent;
			}
		}
		assertEquals("weather", request.getStringExtra("id"));
		final PendingIntent today = forecast(1), tomorrow = forecast(2);
		respond("weather", item("Sunny", today), item("Rain", tomorrow));
		// The answer's items are taken in order; each keeps the very same PendingIntent and gets
		// an icon.
		assertEquals(2, remote.getNumItems());
		final WaveItem sunny = remote.getFolderItems().get(0);
		assertEquals("Sunny", sunny.getLabel());
		assertSame(today, sunny.getActionPendingIntent());
		assertNotNull(sunny.getIcon());
		assertEquals("Rain", remote.getFolderItems().get(1).getLabel());
		// A later answer replaces the items; an answer for an unknown id changes nothing.
		respond("weather", item("Snow", today));
		respond("stocks", item("Up", today), item("Down", tomorrow));
		// Snow replaced both earlier items, and the answer for "stocks" left the folder untouched.
		assertEquals(1, remote.getNumItems());
		assertEquals("Snow", remote.getFolderItems().get(0).getLabel());
	}

	private PendingIntent forecast(int day) {
		// Request codes 1 and 2 give two separate PendingIntents for the same component.
		return PendingIntent.getActivity(mApp, day, new Intent().setComponent(
				new ComponentName("com.example.weather", "com.example.weather.Forecast")), PendingIntent.FLAG_IMMUTABLE);
	}

	private static Intent item(String name, PendingIntent action) {
		// A plugin item: its name, the PendingIntent it launches and a blank 16x16 icon.
		return new Intent().putExtra("name", name).putExtra("action", action)
				.putExtra("icon", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
	}

	private void respond(String id, Intent... items) {
		// Sends the answer and idles the main looper so the registered receiver handles it before
		// the assertions.
		mApp.sendBroadcast(new Intent(PluginsConst.Broadcast.ACTION_UPDATE_RESPONSE).putExtra("id", id)
				.putExtra("items", (Parcelable[]) items));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---------------------------------------------------------------------------------------------

	/** As the settings screen stores it and hands it to the model. */
	private void setNumRecentApps(int num) {
		// Stores the count in the config and passes it to the model, as the settings screen does.
		AppConfig.setNumRecentApps(num);
		AppModel.getInstance().setNumRecentApps(num);
	}

	/** A recent task as the system lists it; id -1 when it is not running. */
	private static ActivityManager.RecentTaskInfo task(String pkg, int id) {
		// A launcher intent with a reset flag. The id is -1 for a task that is not running; a real
		// id marks the running task.
		final ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
		info.id = id;
		info.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(pkg, pkg + ".Main")).addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return info;
	}

	private static ActivityManager.RecentTaskInfo home() {
		final ActivityManager.RecentTaskInfo info = task("com.example.launcher", -1);
		// CATEGORY_HOME marks the launcher task, which smart filling skips and plain filling
		// keeps.
		info.baseIntent.addCategory(Intent.CATEGORY_HOME);
		return info;
	}

	private void recentTasks(ActivityManager.RecentTaskInfo... tasks) {
		final List<ActivityManager.RecentTaskInfo> list = new ArrayList<>();
		for (ActivityManager.RecentTaskInfo t : tasks) {
			list.add(t);
		}
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(list);
	}

	private static String packages(WaveItem[] items) {
		final List<String> names = new ArrayList<>();
		for (WaveItem item : items) {
			// A null slot prints as null, so gaps show in the expected string.
			names.add(item == null ? null : item.getComponentName().getPackageName());
		}
		return names.toString();
	}

	private void start() throws Exception {
		mController = startService(mApp);
	}

	private void command(int command) {
		// Delivers the command intent to the running service with flags 0 and start id 2.
		mController.withIntent(WaveLauncherService.getCommandIntent(mApp, command)).startCommand(0, 2);
	}

	private void touch(int action, float x, float y) {
		TestSupport.touch(mController.get(), action, x, y);
	}
}
