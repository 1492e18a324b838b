/*
 * Robolectric tests that drive the app drawer, its two exclude-list screens, the running-app
 * switcher, the exclude-list model and the plugin query receiver. The helpers install fake
 * launcher packages through the shadow package manager. They pump the main looper while background
 * loaders finish, and they read an adapter view's items and cells by display name. The tests share
 * the Robolectric application, its private files and preferences, and the AppModel singleton. A
 * drawer may only be inspected after openDrawer has seen its progress dialog close and every item
 * get a cell.
 */
package com.miritro.wavelauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritro.wavelauncher.activities.AppManagerActivity;
import com.miritro.wavelauncher.activities.AppManagerExcludeListActivity;
import com.miritro.wavelauncher.activities.RecentsExcludeListActivity;
import com.miritro.wavelauncher.activities.SimpleAppSwitcherActivity;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.ExcludeList;
import com.miritro.wavelauncher.model.PluginsConst;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.model.apps.AppDescriptor;
import com.miritro.wavelauncher.plugins.PluginQueryReceiver;
import com.miritro.wavelauncher.ui.RunningAppItem;
import com.miritro.wavelauncher.ui.RunningAppsView;
import com.miritro.wavelauncher.ui.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app drawer, its exclude lists and the app switcher (J21, J22, J24) with the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	/**
	 * The Robolectric application: its package manager, private files, default preferences and
	 * activity manager are what every test arranges and then inspects.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** Installs a launcher app as Android has it: package, MAIN/LAUNCHER activity, icon (null: the platform default). */
	private ComponentName install(String pkg, String label, long updated, Bitmap icon) {
		// The component's class is pkg + ".Main", so "com.c" gives com.c/com.c.Main, which
		// flattens to the "com.c/.Main" lines read back from the exclude-list files.
		final PackageManager pm = mApp.getPackageManager();
		final PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// The install-date orderings asserted below follow these values, e.g. 3000, 2000 and 1000
		// give beta, alpha, Alpha when descending.
		info.lastUpdateTime = updated;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(pm).installPackage(info);
		final ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(pm).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
		// Without a MAIN filter in the LAUNCHER category the activity would not count as a
		// launcher entry.
		final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(cn, filter);
		// A null icon leaves the shadow's default in place. Both icon lookups get the same bitmap
		// instance, and the drawer test compares by identity with ==.
		if (icon != null) {
			shadowOf(pm).setUnbadgedApplicationIcon(pkg, new BitmapDrawable(mApp.getResources(), icon));
			shadowOf(pm).setApplicationIcon(pkg, new BitmapDrawable(mApp.getResources(), icon));
		}
		return cn;
	}

	/**
	 * A blank square ARGB bitmap; the tests only use its size or its identity.
	 */
	private static Bitmap bitmap(int size) {
		return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	}

	/** Lets the main looper and the AsyncTask threads run until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A ten-second deadline turns a hang into a failed assertion. Each pass sleeps 5 ms so
		// background threads can progress, then advances the main looper by 20 ms so their posted
		// results and delayed work run.
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/**
	 * Every item is cast to AppDescriptor, so this works only on adapters holding descriptors, as
	 * the drawer grid and the exclude lists do.
	 */
	private static List<String> names(AdapterView<?> view) {
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getCount(); i++) {
			names.add(((AppDescriptor) view.getItemAtPosition(i)).displayName);
		}
		return names;
	}

	private String readFile(String name) throws Exception {
		final StringBuilder text = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(mApp.openFileInput(name)))) {
			// A newline follows each line read, so a file with the single line "com.c/.Main" reads
			// back as "com.c/.Main\n" and an empty file as "".
			for (String line; (line = in.readLine()) != null;) {
				text.append(line).append('\n');
			}
		}
		return text.toString();
	}

	/** The names in the view, without this app's own launcher entry. */
	private List<String> order(AdapterView<?> view) {
		final List<String> names = names(view);
		// List.remove(Object) drops only the first match; if the name is absent the list is left
		// unchanged.
		names.remove(mApp.getString(R.string.app_name));
		return names;
	}

	private static View row(AdapterView<?> view, String name) {
		// getChildAt counts laid-out children, not adapter positions, hence the subtraction. For
		// example, position 2 with first visible 0 gives child 2; an off-screen or unknown name
		// yields null.
		return view.getChildAt(names(view).indexOf(name) - view.getFirstVisiblePosition());
	}

	/** Long-presses the app's cell and picks the context menu item; returns what was started. */
	private static Intent contextMenu(AppManagerActivity drawer, GridView grid, String name, int item) {
		// The long press must be handled. The item index picks the action: 0 launch, 1 share, 2
		// uninstall, 3 market page, 4 hide. Idling runs what the click posted, and the popped
		// intent is null when nothing was started.
		assertTrue(row(grid, name).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(drawer).getNextStartedActivity();
	}

	private AppManagerActivity openDrawer(Intent intent) throws Exception {
		// setup runs create, start and resume. The latest dialog must then be the loading
		// ProgressDialog. The wait ends only when it has closed and each item has a cell, so row()
		// can reach every app.
		final AppManagerActivity drawer = Robolectric.buildActivity(AppManagerActivity.class, intent).setup().get();
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog);
		final GridView grid = grid(drawer);
		waitFor(() -> !loading.isShowing() && grid.getChildCount() == grid.getCount());
		return drawer;
	}

	private static GridView grid(AppManagerActivity drawer) {
		// The grid is the first child of the content frame, so this depends on the drawer's
		// content view being the grid itself.
		return (GridView) ((ViewGroup) drawer.findViewById(android.R.id.content)).getChildAt(0);
	}

	// J22: the drawer opened from the notification lists the launcher apps with icons; a tap launches.
	@Test
	public void appDrawerFromNotificationListsAndLaunchesApps() throws Exception {
		final Bitmap icon = bitmap(12);
		final ComponentName alpha = install("com.alpha", "Alpha", 2000, icon);
		install("com.beta", "Beta", 1000, icon);
		// The preference is committed before the service is created, so its foreground
		// notification targets the drawer. The PendingIntent's saved intent is then used to open
		// it.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("notificationAction", "appDrawer").commit();
		final WaveLauncherService service = Robolectric.buildService(WaveLauncherService.class).create().get();
		final Notification notification = shadowOf(service).getLastForegroundNotification();

		final AppManagerActivity drawer = openDrawer(shadowOf(notification.contentIntent).getSavedIntent());
		final GridView grid = grid(drawer);
		// Alpha (2000) comes before Beta (1000), so the default order is by name ascending, not by
		// date.
		assertEquals(Arrays.asList("Alpha", "Beta"), order(grid));
		// Icons arrive asynchronously, so this waits until the cell shows the very bitmap that was
		// installed.
		waitFor(() -> {
			final ImageView cell = (ImageView) row(grid, "Alpha").findViewById(R.id.icon);
			return cell.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cell.getDrawable()).getBitmap() == icon;
		});

		final int a = names(grid).indexOf("Alpha");
		grid.performItemClick(row(grid, "Alpha"), a, a);
		final Intent launch = shadowOf(drawer).getNextStartedActivity();
		assertEquals(alpha, launch.getComponent());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		// A launch also finishes the drawer.
		assertTrue(drawer.isFinishing());
	}

	// An app with no icon of its own gets the platform default, an adaptive icon and no bitmap: it
	// still gets an icon on the wave, the items after it are drawn, and the drawer shows it.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appsWhoseIconIsNotABitmapShowOnTheWaveAndInTheDrawer() throws Exception {
		// With no icon given, the app keeps the platform default. It fills wave slot 0 and this
		// app's own item fills slot 1, so an item is drawn after it.
		install("com.plain", "Plain", 1000, null);
		AppModel.getInstance().setItem(0, TestSupport.app(mApp, "com.plain"), true);
		final WaveItem own = new WaveItem();
		own.setActionIntent(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
		own.loadInternalData(mApp);
		AppModel.getInstance().setItem(1, own, true);
		final WaveView wave = Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.wave_view);
		// setup has laid out the wave, so its size is non-zero; Bitmap.createBitmap rejects a zero
		// width or height. The test then asserts that drawing left no WaveView log entries.
		wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(0, ShadowLog.getLogsForTag("WaveView").size());

		final GridView grid = grid(openDrawer(new Intent(mApp, AppManagerActivity.class)));
		// The cast requires a BitmapDrawable in the cell, and the wait ends only once it holds a
		// non-null bitmap.
		waitFor(() -> ((BitmapDrawable) ((ImageView) row(grid, "Plain").findViewById(R.id.icon)).getDrawable()).getBitmap() != null);
	}

	// J22 and the sort comparators: context menu actions, menu sorting (name without case, ties by
	// package; install date; both directions), refresh and the exclude list.
	@Test
	public void appDrawerMenus() throws Exception {
		final Bitmap icon = bitmap(8);
		install("com.b", "beta", 3000, icon);
		final ComponentName upper = install("com.c", "Alpha", 1000, icon);
		install("com.a", "alpha", 2000, icon);
		final AppManagerActivity drawer = openDrawer(new Intent(mApp, AppManagerActivity.class));
		final GridView grid = grid(drawer);
		// Case is ignored and ties go by package: "alpha" (com.a) precedes "Alpha" (com.c). Menu 2
		// reverses the whole order, ties included.
		assertEquals(Arrays.asList("alpha", "Alpha", "beta"), order(grid));
		shadowOf(drawer).clickMenuItem(2); // descending
		assertEquals(Arrays.asList("beta", "Alpha", "alpha"), order(grid));
		shadowOf(drawer).clickMenuItem(4); // by install date
		// Date sort keeps the descending direction: 3000, 2000, 1000. Menu 1 then flips it to
		// 1000, 2000, 3000, and menu 3 keeps ascending for names.
		assertEquals(Arrays.asList("beta", "alpha", "Alpha"), order(grid));
		shadowOf(drawer).clickMenuItem(1); // ascending
		assertEquals(Arrays.asList("Alpha", "alpha", "beta"), order(grid));
		shadowOf(drawer).clickMenuItem(3); // alphabetically
		assertEquals(Arrays.asList("alpha", "Alpha", "beta"), order(grid));

		assertEquals(upper, contextMenu(drawer, grid, "Alpha", 0).getComponent());
		// Share wraps a send intent in a chooser whose text holds the store details query for the
		// package.
		final Intent share = contextMenu(drawer, grid, "Alpha", 1);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
				.contains("details?id=com.c"));
		final Intent uninstall = contextMenu(drawer, grid, "Alpha", 2);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.c", uninstall.getDataString());
		assertEquals("http://market.android.com/details?id=com.c", contextMenu(drawer, grid, "Alpha", 3).getDataString());
		// Hide starts nothing. It removes the cell and saves the component to the
		// AppDrawerExcludeList file.
		assertNull(contextMenu(drawer, grid, "Alpha", 4));
		assertEquals(Arrays.asList("alpha", "beta"), order(grid));
		assertEquals("com.c/.Main\n", readFile("AppDrawerExcludeList"));

		// Refresh reloads: a newly installed app shows up, the hidden one stays out.
		install("com.d", "delta", 4000, icon);
		// Menu 0 reloads behind a fresh ProgressDialog. The newly installed delta appears while
		// com.c stays hidden.
		shadowOf(drawer).clickMenuItem(0);
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		waitFor(() -> !loading.isShowing());
		assertEquals(Arrays.asList("alpha", "beta", "delta"), order(grid));

		// Menu 5 opens the drawer's exclude-list screen.
		shadowOf(drawer).clickMenuItem(5);
		assertEquals(AppManagerExcludeListActivity.class.getName(),
				shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps the app's row in an exclude list screen. */
	private static void tap(ListView list, String name) {
		final int position = names(list).indexOf(name);
		// Position and id are both the adapter index.
		list.performItemClick(row(list, name), position, position);
	}

	private static ListView excludeList(ActivityController<?> screen) throws Exception {
		final ListView list = (ListView) screen.get().findViewById(R.id.exclude_list);
		// The wait ends at exactly three rows, both counted and laid out; the callers reach that
		// with two installed apps.
		waitFor(() -> list.getCount() == 3 && list.getChildCount() == 3);
		return list;
	}

	private static ActivityManager.RecentTaskInfo task(ComponentName app) {
		final ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.id = -1;
		// Only the base intent's component is set, and the recents filtering in this test is
		// matched on that component.
		task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(app);
		return task;
	}

	// J21: apps checked in the exclude list screens are saved on pause and leave the recents and the
	// drawer; clear-all empties the list.
	@Test
	public void excludeListsTakeAppsOutOfRecentsAndDrawer() throws Exception {
		final ComponentName alpha = install("com.alpha", "Alpha", 1, bitmap(8));
		final ComponentName beta = install("com.beta", "Beta", 2, bitmap(8));
		final ActivityController<RecentsExcludeListActivity> recents = Robolectric.buildActivity(
				RecentsExcludeListActivity.class, new Intent(mApp, RecentsExcludeListActivity.class)).setup();
		ListView list = excludeList(recents);
		tap(list, "Alpha");
		assertTrue(((Checkable) row(list, "Alpha")).isChecked());
		// Pausing the screen writes the checked component to RecentsExcludeList.
		recents.pause();
		assertEquals("com.alpha/.Main\n", readFile("RecentsExcludeList"));

		final AppModel model = AppModel.getInstance();
		// Two slots: excluded alpha is skipped, beta takes slot 0, and slot 1 stays null with no
		// third task to fill it.
		model.setNumRecentApps(2);
		shadowOf((ActivityManager) mApp.getSystemService(Application.ACTIVITY_SERVICE))
				.setRecentTasks(Arrays.asList(task(alpha), task(beta)));
		model.refreshRecentApps();
		assertEquals(beta, model.getRecentApps()[0].getComponentName());
		assertNull(model.getRecentApps()[1]);

		// The screen is resumed before menu 0 (clear all) unchecks everything. The next pause then
		// leaves the file empty.
		recents.resume();
		shadowOf(recents.get()).clickMenuItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((Checkable) row(list, "Alpha")).isChecked());
		recents.pause();
		assertEquals("", readFile("RecentsExcludeList"));

		final ActivityController<AppManagerExcludeListActivity> hidden = Robolectric.buildActivity(
				AppManagerExcludeListActivity.class, new Intent(mApp, AppManagerExcludeListActivity.class)).setup();
		list = excludeList(hidden);
		tap(list, "Beta");
		hidden.pause();
		// Beta, checked in the drawer exclude list, is gone from the drawer, leaving only Alpha.
		final AppManagerActivity drawer = openDrawer(new Intent(mApp, AppManagerActivity.class));
		assertEquals(Arrays.asList("Alpha"), order(grid(drawer)));
	}

	// J24: the switcher shows the running tasks of other apps with live processes as mirrored icons,
	// cross-fades the selected app's name, and a tap brings the task back.
	@Test
	public void appSwitcherShowsRunningAppsAndRelaunches() throws Exception {
		final ComponentName alpha = install("com.alpha", "Alpha", 1, bitmap(10));
		final ComponentName beta = install("com.beta", "Beta", 1, bitmap(10));
		final ComponentName stopped = install("com.stopped", "Stopped", 1, bitmap(10));
		final ComponentName self = new ComponentName(mApp, Main.class);
		final List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		// Four tasks in this order: alpha, this app, stopped, beta. Only alpha, beta and this app
		// have processes, so the gallery holds two: this app and the process-less stopped are both
		// left out.
		for (ComponentName app : Arrays.asList(alpha, self, stopped, beta)) {
			final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = app;
			tasks.add(task);
		}
		final ActivityManager am = (ActivityManager) mApp.getSystemService(Application.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(tasks);
		shadowOf(am).setProcesses(Arrays.asList(
				new ActivityManager.RunningAppProcessInfo("a", 101, new String[] { "com.alpha" }),
				new ActivityManager.RunningAppProcessInfo("b", 102, new String[] { "com.beta" }),
				new ActivityManager.RunningAppProcessInfo("w", 103, new String[] { mApp.getPackageName() })));

		final SimpleAppSwitcherActivity switcher = Robolectric.buildActivity(SimpleAppSwitcherActivity.class,
				new Intent().setComponent(new ComponentName(mApp, SimpleAppSwitcherActivity.class))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The window background is black at alpha 0x7F.
		assertEquals(0x7F000000, ((ColorDrawable) switcher.findViewById(R.id.background).getBackground()).getColor());
		final RunningAppsView gallery = (RunningAppsView) switcher.findViewById(R.id.app_gallery);
		assertEquals(2, gallery.getCount());
		final Bitmap mirrored = ((BitmapDrawable) ((RunningAppItem) gallery.getSelectedView()).getDrawable()).getBitmap();
		// The mirrored icon keeps the 10-pixel width but grows by half in height: 10 + 5 = 15.
		assertEquals(10, mirrored.getWidth());
		assertEquals(15, mirrored.getHeight());
		final TextView in = (TextView) switcher.findViewById(R.id.fade_in_name);
		final TextView out = (TextView) switcher.findViewById(R.id.fade_out_name);
		assertEquals("Alpha", in.getText().toString());

		// The real selection (layout, then the selection notifier), not the shadow's direct callback.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		gallery.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("robolectric.useRealSpinnerSelection");
		// The fade-in label takes the new name and the fade-out label keeps the previous one.
		assertEquals("Beta", in.getText().toString());
		assertEquals("Alpha", out.getText().toString());
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		final Intent relaunch = shadowOf(switcher).getNextStartedActivity();
		assertEquals(beta, relaunch.getComponent());
		// The relaunch is started with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	// Stored drawer config as the settings screen writes it: sort type, direction and colour; apps
	// installed at the same time keep their order when sorted again.
	@Test
	public void appDrawerReadsStoredSortingAndColour() throws Exception {
		// The dates are a 1000, b 3000, c 2000 and d 2000. Sorted descending by date, b comes
		// first, a comes last, and c and d tie in the middle.
		install("com.a", "a", 1000, bitmap(8));
		install("com.b", "b", 3000, bitmap(8));
		install("com.c", "c", 2000, bitmap(8));
		install("com.d", "d", 2000, bitmap(8));
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("sortType", "lastModified")
				.putBoolean("sortAscending", false).putInt("backgroundColor", 0xFF000000).commit();
		final AppManagerActivity drawer = openDrawer(new Intent(mApp, AppManagerActivity.class));
		final GridView grid = grid(drawer);
		final List<String> sorted = order(grid);
		assertEquals(Arrays.asList("b", "a"), Arrays.asList(sorted.get(0), sorted.get(3)));
		// The grid's background comes from the stored colour.
		assertEquals(0xFF000000, ((ColorDrawable) grid.getBackground()).getColor());
		// Descending is already set, so sorting again must leave the tied c and d where they were.
		shadowOf(drawer).clickMenuItem(2); // descending again
		assertEquals(sorted, order(grid));
	}

	// ExcludeList: a component is kept once; a package counts while any of its components is listed;
	// saved one per line and loaded at the next start, bad lines skipped; load replaces the content.
	@Test
	public void excludeListRulesAndPersistence() throws Exception {
		final ExcludeList list = AppModel.getInstance().getRecentsExcludeList();
		final ComponentName one = new ComponentName("com.a", "com.a.One");
		final ComponentName two = new ComponentName("com.a", "com.a.Two");
		final ComponentName other = new ComponentName("com.b", "com.b.B");
		// The duplicate add keeps one entry, so a single remove of one clears it. The package
		// stays listed through two until two is removed as well.
		list.add(one);
		list.add(one);
		list.add(two);
		list.remove(one);
		assertTrue(list.containsPackage("com.a"));
		assertFalse(list.containsComponent(one));
		list.remove(two);
		assertFalse(list.containsPackage("com.a"));
		list.add(one);
		list.add(other);
		list.save(mApp);
		// A set is compared because the line order of the saved file is not asserted.
		assertEquals(new HashSet<String>(Arrays.asList("com.a/.One", "com.b/.B")),
				new HashSet<String>(Arrays.asList(readFile("RecentsExcludeList").split("\n"))));

		// Appending adds a malformed line and a valid one. AppModel.init then reloads from the
		// file, skipping the bad line and expanding "com.c/.C" to com.c.C.
		try (OutputStream out = mApp.openFileOutput("RecentsExcludeList", Context.MODE_APPEND)) {
			out.write("not a component\ncom.c/.C\n".getBytes());
		}
		AppModel.init(mApp);
		final ExcludeList loaded = AppModel.getInstance().getRecentsExcludeList();
		assertTrue(loaded.containsComponent(one) && loaded.containsComponent(other));
		assertTrue(loaded.containsComponent(new ComponentName("com.c", "com.c.C")));
		assertFalse(loaded.containsComponent(two));
		// load replaces the in-memory content, so the unsaved two is dropped.
		loaded.add(two);
		loaded.load(mApp);
		assertFalse(loaded.containsComponent(two));
		// The drawer's exclude list is separate and stays untouched by the recents file.
		assertFalse(AppModel.getInstance().getAppDrawerExcludeList().containsPackage("com.a"));
	}

	// A plugin's QUERY_RESPONSE becomes a remote descriptor with its id, name, optional icon and folder
	// flag; once unregistered, replies are no longer taken.
	@Test
	public void pluginQueryResponsesBecomeRemoteDescriptors() throws Exception {
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.sendBroadcast(new Intent(PluginsConst.Broadcast.ACTION_QUERY_RESPONSE)
						.putExtra("id", "plugin.folder").putExtra("name", "Contacts").putExtra("isFolder", true)
						.putExtra("icon", bitmap(6)));
				context.sendBroadcast(new Intent(PluginsConst.Broadcast.ACTION_QUERY_RESPONSE)
						.putExtra("id", "plugin.item").putExtra("name", "Torch"));
			}
		}, new IntentFilter(PluginsConst.Broadcast.ACTION_QUERY));
		final List<AppDescriptor> found = new ArrayList<AppDescriptor>();
		// Each descriptor the receiver builds is added to found in arrival order.
		final PluginQueryReceiver receiver = new PluginQueryReceiver(found::add);
		receiver.register(mApp);
		receiver.queryRemotePlugins(mApp);
		// Idling delivers the query broadcast and then both responses.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, found.size());
		final AppDescriptor folder = found.get(0);
		final AppDescriptor item = found.get(1);
		assertEquals("plugin.folder", folder.id);
		assertEquals("Contacts", folder.displayName);
		assertTrue(folder.isRemote && folder.isFolder);
		assertEquals(6, folder.icon.getWidth());
		assertEquals("plugin.item", item.id);
		assertTrue(item.isRemote && !item.isFolder);
		assertNull(item.icon);
		receiver.unregister(mApp);
		// After unregistering, a new query adds no descriptors and the count stays at 2.
		receiver.queryRemotePlugins(mApp);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, found.size());
	}
}
