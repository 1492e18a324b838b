/*
 * Robolectric tests that drive the wave editor and the folder editor the way a user would, then
 * check the shared AppModel singleton and what survives a pause followed by AppModel.init. The
 * interactions include touches, list picks, dialog buttons, menu clicks and results returned from
 * started activities. Each test seeds fake apps with addApp and wave slots with setItem, then
 * calls start. Every later helper reads the activity and controller that start stored. Helpers
 * such as pick, touchWave and returnResult call idle so posted main-looper work finishes before
 * the test asserts anything.
 */
package com.miritro.wavelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritro.wavelauncher.TestSupport.field;
import static com.miritro.wavelauncher.TestSupport.idle;
import static com.miritro.wavelauncher.TestSupport.waitFor;

import com.miritro.wavelauncher.activities.EditColorsActivity;
import com.miritro.wavelauncher.activities.EditFolderActivity;
import com.miritro.wavelauncher.activities.EditIconSizeActivity;
import com.miritro.wavelauncher.activities.EditWaveActivity;
import com.miritro.wavelauncher.activities.IconSourceChooserActivity;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.FolderWaveItem;
import com.miritro.wavelauncher.model.PluginsConst;
import com.miritro.wavelauncher.model.RemoteWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.model.WidgetWaveItem;
import com.miritro.wavelauncher.model.apps.AppDescriptor;
import com.miritro.wavelauncher.ui.FolderView;
import com.miritro.wavelauncher.ui.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J11 editing the wave (EditWaveActivity) and J14 editing a folder (EditFolderActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class EditWaveTest {

	/**
	 * Apps registered with ACTION_MAIN and this category are what the Apps tab is expected to
	 * list; an app registered only for ACTION_CREATE_SHORTCUT belongs to the Shortcuts tab
	 * instead.
	 */
	private static final String LAUNCHER = Intent.CATEGORY_LAUNCHER;

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Fetched once when the test object is built; tests seed slots through it before start, but
	 * after AppModel.init they query AppModel.getInstance() afresh rather than this field.
	 */
	private final AppModel mModel = AppModel.getInstance();
	/**
	 * Set by start; pause and resume go through it, and returnResult relies on it to bracket a
	 * delivered result the way a real round trip would.
	 */
	private ActivityController<? extends Activity> mController;
	private Activity mActivity;

	/** J11: the Apps list gets every name, in order, though a search, a tab switch or a pause comes before the names do. */
	@Test
	public void appsListNamesArriveThroughSearchTabSwitchAndPause() throws Exception {
		addApp("a", "Dove", Intent.ACTION_MAIN, LAUNCHER);
		addApp("b", "Crow", Intent.ACTION_MAIN, LAUNCHER);
		addApp("c", "Bat", Intent.ACTION_MAIN, LAUNCHER);
		// Registered only as a shortcut provider, so it must not reach the Apps list asserted at
		// the end of the test.
		addApp("dialer", "Direct dial", Intent.ACTION_CREATE_SHORTCUT, Intent.CATEGORY_DEFAULT);
		// background tasks wait here until the test runs them
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Queues each AsyncTask's background work instead of running it, so the test decides
		// exactly when loads run relative to the search, the tab clicks and the pause.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		start(new Intent(mApp, EditWaveActivity.class));
		ListView list = mActivity.findViewById(R.id.app_list);
		((EditText) mActivity.findViewById(R.id.search_box)).setText("o");
		// The search text is set before any names exist; running the load afterwards shows the
		// filter is applied to names that arrive late: Bat drops out because it has no "o",
		// leaving Crow then Dove in sorted order.
		runAll(tasks);
		waitFor(() -> names(list).equals(Arrays.asList("Crow", "Dove")));

		// Apps is picked while the Shortcuts names are loading, then the screen pauses
		mActivity.findViewById(R.id.button_shortcuts).performClick();
		// Snapshots the Shortcuts loading work and empties the queue, so whatever the Apps click
		// queues later stays separate from this stale load.
		List<Runnable> queued = new ArrayList<Runnable>(tasks);
		tasks.clear();
		Thread loader = new Thread(() -> queued.forEach(Runnable::run));
		// Holding the adapter's own lock makes the loader thread block inside doInBackground; the
		// loop waits until the thread is BLOCKED with doInBackground on its stack, so the Apps
		// click lands exactly while the Shortcuts load is half done.
		synchronized (field(list.getAdapter(), "mLock")) {
			loader.start();
			while (loader.getState() != Thread.State.BLOCKED || !Arrays.toString(loader.getStackTrace()).contains("doInBackground")) {
				Thread.sleep(5);
			}
			mActivity.findViewById(R.id.button_apps).performClick();
		}
		// Leaving the synchronized block frees the lock so the stale Shortcuts load can finish;
		// join makes sure its results are delivered before the pause.
		loader.join();
		mController.pause();
		// The Apps load runs while the screen is paused, and the adapter must stay empty: neither
		// the stale Shortcuts names nor the paused load's names may show.
		runAll(tasks);
		assertEquals(0, list.getAdapter().getCount());
		mController.resume();
		// Resuming must bring the Apps names in; the queue is run again because resume is expected
		// to queue fresh work.
		runAll(tasks);
		// Expected after resume: the three launcher apps plus this launcher's own entry, sorted,
		// with Bat present, so the earlier "o" filter no longer narrows this list.
		List<String> all = Arrays.asList("Bat", "Crow", "Dove", mApp.getString(R.string.app_name));
		assertEquals(all, names(list));
		// the list the search reads holds each app once, in order
		List<String> kept = new ArrayList<String>();
		// Read by reflection because the racing loads could leave duplicates in the unfiltered
		// backing list even when the visible list looks right.
		for (Object item : (List<?>) field(list.getAdapter(), "mAllItems")) {
			kept.add(((AppDescriptor) item).displayName);
		}
		assertEquals(all, kept);
	}

	/**
	 * Runs tasks first in, first out and idles after each so their posted results are delivered
	 * before the next one starts; work queued during a run is also drained because the loop
	 * rechecks the list.
	 */
	private static void runAll(List<Runnable> tasks) {
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			idle();
		}
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((AppDescriptor) list.getAdapter().getItem(i)).displayName);
		}
		return names;
	}

	/** J11: a touch on the wave selects a slot; Apps lists the launcher apps; a pick fills the slot and moves on; the search filters; pause saves. */
	@Test
	public void appsTabFillsTheSelectedSlot() throws Exception {
		addApp("alpha", "Alpha", Intent.ACTION_MAIN, LAUNCHER);
		addApp("beta", "Beta", Intent.ACTION_MAIN, LAUNCHER);
		addApp("gamma", "Gamma", Intent.ACTION_MAIN, LAUNCHER);
		start(new Intent(mApp, EditWaveActivity.class));
		// Selects slot 3 so that the following picks fill it and then advance.
		touchWave(3);
		pick("Beta", false);
		assertEquals("com.example.beta/.Main", mModel.getUserWaveItemAt(3).getComponentNameStr());
		assertEquals("Beta", mModel.getUserWaveItemAt(3).getLabel());
		// commands() drains the started-service queue, so this checks that a service start
		// carrying command value 1 followed the pick.
		assertTrue(commands().contains(1));
		pick("Gamma", false);
		// The selection moved on by one after the previous pick, so Gamma lands in slot 4.
		assertEquals("com.example.gamma/.Main", mModel.getUserWaveItemAt(4).getComponentNameStr());
		// past the last slot the selection wraps to the first
		pick("Alpha", false);
		assertEquals("com.example.alpha/.Main", mModel.getUserWaveItemAt(0).getComponentNameStr());
		// Wrapping fills slot 0 only; slot 1 stays empty.
		assertTrue(mModel.getUserWaveItemAt(1).isEmpty());

		ListView list = mActivity.findViewById(R.id.app_list);
		((EditText) mActivity.findViewById(R.id.search_box)).setText("ET");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Beta", ((AppDescriptor) list.getAdapter().getItem(0)).displayName);

		mController.pause();
		// Reloads the model from what the pause saved, so these assertions see persisted data
		// rather than in-memory state.
		AppModel.init(mApp);
		assertEquals("com.example.beta/.Main", AppModel.getInstance().getUserWaveItemAt(3).getComponentNameStr());
		assertEquals("com.example.alpha/.Main", AppModel.getInstance().getUserWaveItemAt(0).getComponentNameStr());
	}

	/** J11: the folder button makes a folder of the selected item and the pick, adds into it, and refuses a duplicate. */
	@Test
	public void folderButtonAddsIntoAFolder() throws Exception {
		addApp("alpha", "Alpha", Intent.ACTION_MAIN, LAUNCHER);
		addApp("beta", "Beta", Intent.ACTION_MAIN, LAUNCHER);
		addApp("gamma", "Gamma", Intent.ACTION_MAIN, LAUNCHER);
		// The folder button needs something already in the slot; Alpha becomes the folder's first
		// item.
		mModel.setItem(1, app("alpha"), false);
		// the index the service sends when an empty slot is released
		start(new Intent(mApp, EditWaveActivity.class).putExtra(EditWaveActivity.EXTRA_INDEX, 1));
		pick("Beta", true);
		FolderWaveItem folder = (FolderWaveItem) mModel.getUserWaveItemAt(1);
		assertEquals("com.example.alpha/.Main", folder.getFolderItems().get(0).getComponentNameStr());
		assertEquals("com.example.beta/.Main", folder.getFolderItems().get(1).getComponentNameStr());
		// The status line reports the folder's count against its capacity of ten.
		assertEquals("Folder with 2 of 10 items", text(R.id.status_line));
		pick("Gamma", true);
		// Adding to an existing folder keeps the same object instead of rebuilding it.
		assertSame(folder, mModel.getUserWaveItemAt(1));
		assertEquals("Folder with 3 of 10 items", text(R.id.status_line));
		pick("Beta", true);
		// The duplicate Beta is refused: the count stays at 3 and a toast explains why.
		assertEquals(3, folder.getNumItems());
		assertEquals("The item is already in the folder", toast());
		// a plain pick on a folder asks before replacing it
		pick("Alpha", false);
		assertSame(folder, mModel.getUserWaveItemAt(1));
		// Only the positive button of the confirmation dialog lets Alpha replace the folder.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.example.alpha/.Main", mModel.getUserWaveItemAt(1).getComponentNameStr());
	}

	/** J11: Shortcuts lists the shortcut providers; the shortcut they return fills the slot. */
	@Test
	public void shortcutsTabAddsTheReturnedShortcut() throws Exception {
		addApp("dialer", "Direct dial", Intent.ACTION_CREATE_SHORTCUT, Intent.CATEGORY_DEFAULT);
		start(new Intent(mApp, EditWaveActivity.class).putExtra(EditWaveActivity.EXTRA_INDEX, 2));
		mActivity.findViewById(R.id.button_shortcuts).performClick();
		pick("Direct dial", false);
		// Picking a provider starts it for a result with ACTION_CREATE_SHORTCUT, addressed to the
		// provider's component.
		ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.getAction());
		assertEquals("com.example.dialer/.Main", request.intent.getComponent().flattenToShortString());
		Intent shortcut = new Intent(Intent.ACTION_CALL, Uri.parse("tel:123"));
		// Answers with the standard shortcut extras; the slot takes its action, data, label and
		// icon from them.
		returnResult(request, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob").putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap()));
		WaveItem item = mModel.getUserWaveItemAt(2);
		assertEquals(Intent.ACTION_CALL, item.getActionIntent().getAction());
		assertEquals("tel:123", item.getActionIntent().getDataString());
		assertEquals("Call Bob", item.getLabel());
		assertNotNull(item.getIcon());
	}

	/** J11: Widgets opens the widget picker; a picked widget fills the slot, one with a configure activity is configured first. */
	@Test
	public void widgetsTabAddsThePickedWidget() throws Exception {
		start(new Intent(mApp, EditWaveActivity.class));
		mActivity.findViewById(R.id.button_widgets).performClick();
		ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, request.intent.getAction());
		// The activity allocates the widget id and passes it in the pick request; the test binds
		// provider info to that id before answering, as the system picker would.
		int id = request.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.clock", "com.example.clock.Provider");
		info.label = "Clock";
		info.minWidth = 110;
		info.minHeight = 40;
		shadowOf(AppWidgetManager.getInstance(mApp)).addBoundWidget(id, info);
		returnResult(request, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// With no EXTRA_INDEX the first slot, 0, receives the widget.
		WidgetWaveItem widget = (WidgetWaveItem) mModel.getUserWaveItemAt(0);
		assertEquals(id, widget.getAppWidgetId());
		assertEquals("Clock", widget.getLabel());
		assertEquals(110, widget.getMinWidth());
		assertEquals(40, widget.getMinHeight());

		// Adding a configure component to the already bound info makes the second pick of the same
		// id report a configure activity.
		info.configure = new ComponentName("com.example.clock", "com.example.clock.Configure");
		mActivity.findViewById(R.id.button_widgets).performClick();
		request = shadowOf(mActivity).getNextStartedActivityForResult();
		returnResult(request, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Intent configure = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
		assertEquals(info.configure, configure.getComponent());
		assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// not added before the configure activity answers
		assertTrue(mModel.getUserWaveItemAt(1).isEmpty());
	}

	/** J11: Plugins lists the plugin.WIDGET activities and the plugins that answer the QUERY broadcast; a remote plugin goes on the wave once. */
	@Test
	public void pluginsTabAddsPlugins() throws Exception {
		start(new Intent(mApp, EditWaveActivity.class));
		mActivity.findViewById(R.id.button_plugins).performClick();
		idle();
		// Opening Plugins sends the QUERY broadcast that plugins answer asynchronously.
		assertTrue(broadcasts().contains(PluginsConst.Broadcast.ACTION_QUERY));
		// the plugin answers the query
		mApp.sendBroadcast(new Intent(PluginsConst.Broadcast.ACTION_QUERY_RESPONSE)
				.putExtra(PluginsConst.Response.Item.ID, "contacts.folder")
				.putExtra(PluginsConst.Response.Item.NAME, "Contacts")
				.putExtra(PluginsConst.Response.Item.IS_FOLDER, true)
				.putExtra(PluginsConst.Response.Item.ICON, bitmap()));
		// Lets the response receiver run and add Contacts to the list before pick looks for it.
		idle();
		pick("Contacts", false);
		RemoteWaveItem remote = (RemoteWaveItem) mModel.getUserWaveItemAt(0);
		assertEquals("contacts.folder", remote.getId());
		assertEquals("Contacts", remote.getLabel());
		// Adding a remote plugin sends an update request broadcast, presumably asking the plugin
		// to supply its content.
		assertTrue(broadcasts().contains(PluginsConst.Broadcast.ACTION_UPDATE_REQUEST));
		pick("Contacts", false);
		assertEquals("This plugin is already on the wave", toast());
		// The selection had advanced to slot 1 after the first add, and the refused duplicate
		// leaves that slot empty.
		assertTrue(mModel.getUserWaveItemAt(1).isEmpty());
		// the app's own plugin activities (App drawer, App switcher) are listed as well
		pick(mApp.getString(R.string.app_drawer), false);
		assertEquals("com.miritro.wavelauncher/.activities.AppManagerActivity",
				mModel.getUserWaveItemAt(1).getComponentNameStr());
	}

	/** J11: a long press on the wave opens reorder mode; the editor bar moves, changes the icon of and removes the selected item. */
	@Test
	public void reorderModeEditsTheSelectedItem() throws Exception {
		WaveItem alpha = app("alpha");
		FolderWaveItem folder = new FolderWaveItem();
		folder.addItem(app("beta"));
		mModel.setItem(0, alpha, false);
		mModel.setItem(1, folder, false);
		start(new Intent(mApp, EditWaveActivity.class));
		// Long-presses slot 0, so Alpha is the selected item when reorder mode opens.
		longPressWave();
		View editor = mActivity.findViewById(R.id.wave_item_editor_view);
		assertEquals(View.VISIBLE, editor.getVisibility());
		// Nothing lies left of slot 0, so move-left starts disabled.
		assertFalse(editor.findViewById(R.id.button_move_left).isEnabled());
		editor.findViewById(R.id.button_move_right).performClick();
		// Moving right swaps the two items, and the selection follows Alpha to slot 1, which
		// enables move-left.
		assertSame(folder, mModel.getUserWaveItemAt(0));
		assertSame(alpha, mModel.getUserWaveItemAt(1));
		assertTrue(editor.findViewById(R.id.button_move_left).isEnabled());

		editor.findViewById(R.id.button_change_icon).performClick();
		ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(IconSourceChooserActivity.class.getName(), request.intent.getComponent().getClassName());
		returnResult(request, new Intent().putExtra("icon", bitmap()));
		assertNotNull(alpha.getIcon());
		// The returned 20×20 bitmap is scaled to the item's icon size before it is stored.
		assertEquals(alpha.getIconSize(), alpha.getIcon().getWidth());

		// Selects slot 0, which now holds the folder, so remove targets the folder.
		touchWave(0);
		editor.findViewById(R.id.button_remove).performClick();
		// a folder is removed only after the warning
		assertSame(folder, mModel.getUserWaveItemAt(0));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(mModel.getUserWaveItemAt(0).isEmpty());
		// The selected slot is now empty, so there is nothing left to remove.
		assertFalse(editor.findViewById(R.id.button_remove).isEnabled());
		// Back leaves reorder mode first, then the screen
		mActivity.onBackPressed();
		// The 400 ms idle lets the editor's hide run its course; the activity itself must still be
		// open after the first Back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, editor.getVisibility());
		assertFalse(mActivity.isFinishing());
		mController.pause();
		AppModel.init(mApp);
		assertTrue(AppModel.getInstance().getUserWaveItemAt(0).isEmpty());
		assertEquals("com.example.alpha/.Main", AppModel.getInstance().getUserWaveItemAt(1).getComponentNameStr());
		// Both the removal and Alpha's new icon must survive the pause and reload.
		assertTrue(AppModel.getInstance().getUserWaveItemAt(1).hasIcon());
	}

	/** J11 menu: change icon, colours, icon size and edit folder open their screens; clear all empties the wave. */
	@Test
	public void menu() throws Exception {
		FolderWaveItem folder = new FolderWaveItem();
		folder.addItem(app("beta"));
		mModel.setItem(0, folder, false);
		mModel.setItem(1, app("alpha"), false);
		start(new Intent(mApp, EditWaveActivity.class));
		ShadowActivity activity = shadowOf(mActivity);
		// Menu items are addressed by id: 0 change icon, 1 colours, 2 icon size, 3 the mode
		// toggle, 4 clear all, 5 edit folder.
		activity.clickMenuItem(0);
		assertEquals(IconSourceChooserActivity.class.getName(), activity.getNextStartedActivityForResult().intent.getComponent().getClassName());
		activity.clickMenuItem(1);
		assertEquals(EditColorsActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
		activity.clickMenuItem(2);
		assertEquals(EditIconSizeActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
		activity.clickMenuItem(5);
		Intent editFolder = activity.getNextStartedActivity();
		assertEquals(EditFolderActivity.class.getName(), editFolder.getComponent().getClassName());
		// Slot 0 is selected by default and holds the folder, so the folder editor is told to open
		// index 0.
		assertEquals(0, editFolder.getIntExtra(EditFolderActivity.EXTRA_SELECTED_FOLDER_INDEX, -1));
		assertTrue(menuItem(5).isEnabled());
		activity.clickMenuItem(4);
		// Clear all takes effect only after the confirmation dialog.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		for (WaveItem item : mModel.getUserWaveItems()) {
			assertTrue(item.isEmpty());
		}
		// an empty slot has no icon to change and no folder to edit
		assertFalse(menuItem(0).isEnabled());
		assertFalse(menuItem(5).isEnabled());
		activity.clickMenuItem(3);
		// The title is read from a freshly prepared menu, so it reflects the mode after the
		// toggle.
		assertEquals("Edit mode", menuItem(3).getTitle().toString());
	}

	/** J14: Edit folder shows the folder; a touch selects an item; move, remove, change icon, rename and folder icon; pause saves. */
	@Test
	public void editFolder() throws Exception {
		FolderWaveItem folder = new FolderWaveItem();
		folder.addItem(app("alpha"));
		folder.addItem(app("beta"));
		folder.addItem(app("gamma"));
		mModel.setItem(2, folder, false);
		// Opens the wave editor on slot 2 so that edit-folder targets this folder; the captured
		// intent then starts the folder editor after the wave editor is paused, as leaving the
		// screen would.
		start(new Intent(mApp, EditWaveActivity.class).putExtra(EditWaveActivity.EXTRA_INDEX, 2));
		shadowOf(mActivity).clickMenuItem(5);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		mController.pause();
		start(intent);

		FolderView folderView = mActivity.findViewById(R.id.folder_view);
		View editor = mActivity.findViewById(R.id.wave_item_editor_view);
		// One child view per folder item.
		assertEquals(3, ((ViewGroup) folderView.findViewById(R.id.items)).getChildCount());
		touchFolderItem(folderView, 1);
		assertEquals(1, folderView.getSelectedItemIndex());
		assertEquals("com.example.beta/.Main", folderView.getSelectedItem().getComponentNameStr());
		editor.findViewById(R.id.button_move_right).performClick();
		idle();
		assertEquals("com.example.beta/.Main", folder.getFolderItems().get(2).getComponentNameStr());
		// The selection follows Beta to the last position, which disables move-right.
		assertEquals(2, folderView.getSelectedItemIndex());
		assertFalse(editor.findViewById(R.id.button_move_right).isEnabled());
		editor.findViewById(R.id.button_remove).performClick();
		idle();
		assertEquals(2, folder.getNumItems());
		// Removing the last item moves the selection back to the new last index, 1.
		assertEquals(1, folderView.getSelectedItemIndex());

		editor.findViewById(R.id.button_change_icon).performClick();
		returnResult(shadowOf(mActivity).getNextStartedActivityForResult(), new Intent().putExtra("icon", bitmap()));
		// Index 1 now holds Gamma, so Gamma is the item that receives the icon.
		assertTrue(folder.getFolderItems().get(1).hasIcon());

		shadowOf(mActivity).clickMenuItem(0);
		AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.folder_name)).setText("Tools");
		// The name typed into the rename dialog becomes the folder label only when OK is pressed.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Tools", folder.getLabel());
		shadowOf(mActivity).clickMenuItem(1);
		// Menu item 1 asks for a folder icon through the same "icon" result extra used for items.
		returnResult(shadowOf(mActivity).getNextStartedActivityForResult(), new Intent().putExtra("icon", bitmap()));
		assertTrue(folder.hasIcon());

		mController.pause();
		AppModel.init(mApp);
		FolderWaveItem saved = (FolderWaveItem) AppModel.getInstance().getUserWaveItemAt(2);
		assertEquals("Tools", saved.getLabel());
		assertEquals(2, saved.getNumItems());
		// Gamma moved into index 1 when Beta was removed, and its icon must persist with it.
		assertEquals("com.example.gamma/.Main", saved.getFolderItems().get(1).getComponentNameStr());
		assertTrue(saved.getFolderItems().get(1).hasIcon());
		assertTrue(saved.hasIcon());
	}

	/** A touch on the folder item at this index. */
	private static void touchFolderItem(FolderView folder, int index) {
		View item = ((ViewGroup) folder.findViewById(R.id.items)).getChildAt(index);
		// Centers the touch horizontally on the child; e.g. padding 10, child left 100, width 50
		// gives x = 135. y = 5 stays near the top of the row.
		float x = folder.getPaddingLeft() + item.getLeft() + item.getWidth() / 2f;
		long now = SystemClock.uptimeMillis();
		folder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		folder.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
		idle();
	}

	/** The options menu as the window creates and prepares it for the menu key. */
	private MenuItem menuItem(int id) {
		// A fresh menu on each call, created and prepared like the real window's menu, so the
		// enabled state reflects the current model.
		RoboMenu menu = new RoboMenu(mActivity);
		mActivity.onCreateOptionsMenu(menu);
		mActivity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	private void start(Intent intent) {
		// Only an intent addressed to EditFolderActivity starts that class; every other intent
		// starts the wave editor.
		Class<? extends Activity> cls = intent.getComponent().getClassName().equals(EditFolderActivity.class.getName())
				? EditFolderActivity.class : EditWaveActivity.class;
		// setup() carries the activity through create, start and resume before the test touches
		// its views.
		mController = Robolectric.buildActivity(cls, intent).setup();
		mActivity = mController.get();
		idle();
	}

	/** The app that was started for a result answers; the editor pauses meanwhile and resumes after. */
	private void returnResult(ShadowActivity.IntentForResult request, Intent data) {
		// Pausing first reproduces the real order, in which the editor is paused while the other
		// activity is in front.
		mController.pause();
		shadowOf(mActivity).receiveResult(request.intent, Activity.RESULT_OK, data);
		mController.resume();
		idle();
	}

	private void addApp(String name, String label, String action, String category) {
		// Builds "com.example.<name>/.Main" in short form, which is what the slot assertions
		// compare against.
		ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		// The label set here is the display name the lists show and sort by.
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(category);
		// The action and category decide which tab the app shows up in.
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** A wave item as a pick from the Apps list makes it. */
	private static WaveItem app(String name) {
		WaveItem item = new WaveItem();
		item.setActionIntent(new Intent(Intent.ACTION_MAIN).addCategory(LAUNCHER)
				.setClassName("com.example." + name, "com.example." + name + ".Main"));
		// The label is the lower-case name, unlike the capitalized label a real Apps pick stores.
		item.setLabel(name);
		return item;
	}

	/** Taps the list row with this label, or its folder button, once the list shows it. */
	private void pick(String label, boolean folderButton) throws InterruptedException {
		ListView list = mActivity.findViewById(R.id.app_list);
		// Waits until an asynchronous load has put the label in the adapter; the position is
		// looked up again afterwards because the list can change during the idle.
		waitFor(() -> position(list, label) >= 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		int position = position(list, label);
		// Builds a fresh row from the adapter instead of finding an on-screen child, so the pick
		// works even when the list was never laid out.
		View row = list.getAdapter().getView(position, null, list);
		if (folderButton) {
			row.findViewById(R.id.folder_button).performClick();
		} else {
			list.performItemClick(row, position, position);
		}
		idle();
	}

	/**
	 * Returns the first matching row, or -1 while the label is not listed yet.
	 */
	private static int position(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(((AppDescriptor) list.getAdapter().getItem(i)).displayName)) {
				return i;
			}
		}
		return -1;
	}

	/** A touch on the wave at the middle of the slot. */
	private void touchWave(int index) {
		WaveView wave = mActivity.findViewById(R.id.wave_view);
		// Middle of the slot when the width is split evenly: width 500 with 5 slots and index 3
		// gives (3.5 × 500) / 5 = 350.
		float x = (index + 0.5f) * wave.getWidth() / mModel.getNumUserApps();
		long now = SystemClock.uptimeMillis();
		wave.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		wave.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
		idle();
	}

	/** Holds a finger on the selected slot of the wave past the long press time. */
	private void longPressWave() {
		WaveView wave = mActivity.findViewById(R.id.wave_view);
		float x = 0.5f * wave.getWidth() / mModel.getNumUserApps();
		long now = SystemClock.uptimeMillis();
		wave.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		// Advancing the clock past the long-press timeout while the finger is down lets the
		// long-press callback fire before ACTION_UP.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		long up = SystemClock.uptimeMillis();
		// The up event keeps the original down time, so the pair forms one 'held' gesture.
		wave.dispatchTouchEvent(MotionEvent.obtain(now, up, MotionEvent.ACTION_UP, x, 10, 0));
		// Gives reorder mode's opening time to finish before the test checks the editor bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void clickDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// The toast uses a custom view, so its text is read from the toast_message TextView rather
		// than the toast itself.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}

	private static Bitmap bitmap() {
		// A small solid bitmap that stands in wherever an icon extra is required.
		return Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
	}

	/** The commands started on the service since the last call. */
	private List<Integer> commands() {
		List<Integer> commands = new ArrayList<Integer>();
		Intent intent;
		// Drains the started-service queue, so each call sees only commands started since the
		// previous call; -1 marks an intent without a command.
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			commands.add(intent.getIntExtra(WaveLauncherService.EXTRA_COMMAND, -1));
		}
		return commands;
	}

	private List<String> broadcasts() {
		// Not drained: each call lists every broadcast sent so far, so a check passes once the
		// action has appeared at any time.
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

}
