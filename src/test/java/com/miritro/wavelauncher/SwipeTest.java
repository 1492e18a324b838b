/*
 * Swipes on the gesture area of a running service, with items placed in AppModel before start.
 * Touches go through TestSupport.touch and commands through the service controller; the tests then
 * check the windows in the shadow window manager, the selected index, started activities and saved
 * config. Waits of 400 ms before a release pass the 350 ms quick-release limit, while long presses
 * are reached by advancing the main looper by 1600 ms. The default screen is 320 x 470 px at
 * density 1, so dp and px are equal.
 */
package com.miritro.wavelauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.miritro.wavelauncher.TestSupport.app;
import static com.miritro.wavelauncher.TestSupport.startService;
import static com.miritro.wavelauncher.TestSupport.field;

import android.app.Application;
import android.app.StatusBarManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.miritro.wavelauncher.activities.EditWaveActivity;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.FolderWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.model.WidgetWaveItem;
import com.miritro.wavelauncher.ui.EditMoveResizeOverlay;
import com.miritro.wavelauncher.ui.FolderView;
import com.miritro.wavelauncher.ui.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Swipes on the gesture area of the running service: launch, folders, widgets, long press. */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {
	// Robolectric's default screen is 320 x 470 px at density 1.
	private static final int W = 320, H = 470;
	/**
	 * Shared by all tests; controller and service are set by start.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private ServiceController<WaveLauncherService> mController;
	private WaveLauncherService mService;

	/** Counts the panel collapses asked of the status bar. */
	@Implements(StatusBarManager.class)
	public static class CountingStatusBar extends ShadowStatusBarManager {
		/**
		 * Collapse count for one test run, read through Shadow.extract.
		 */
		int mCollapses;

		@Implementation
		protected void collapsePanels() {
			// Only counts; it does not call the inherited shadow method.
			mCollapses++;
		}
	}

	@Test
	@Config(shadows = CountingStatusBar.class)
	public void swipeShowsWaveAndReleaseLaunchesSelectedItem() throws Exception {
		AppModel.getInstance().setItem(0, app(mApp, "com.example.mail"), true);
		AppModel.getInstance().setItem(1, app(mApp, "com.example.maps"), true);
		start();
		final WaveView wave = mService.getWaveView();
		// x(0, 5) = 32 and y = 468 puts the touch in the bottom area; the down vibrates for 30 ms,
		// but no wave is shown yet.
		touch(MotionEvent.ACTION_DOWN, x(0, 5), H - 2);
		assertEquals(30, shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertNull(wave.getParent());
		// y = 235 is above 0.7 H = 329, so the wave is added as a window with item 0 under the
		// finger.
		touch(MotionEvent.ACTION_MOVE, x(0, 5), H / 2);
		assertTrue(views().contains(wave));
		assertEquals(0, wave.getSelectedIndex());
		// x(1, 5) = 96 moves the selection to item 1.
		touch(MotionEvent.ACTION_MOVE, x(1, 5), H / 2);
		assertEquals(1, wave.getSelectedIndex());
		final CountingStatusBar statusBar = Shadow.extract(mApp.getSystemService("statusbar"));
		assertEquals(0, statusBar.mCollapses);
		// The 400 ms wait passes the 350 ms limit so the release launches.
		Thread.sleep(400);
		touch(MotionEvent.ACTION_UP, x(1, 5), H / 2);
		// The release collapses the status bar once, starts the maps item in a new task and
		// removes the wave.
		assertEquals(1, statusBar.mCollapses);
		final Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals("com.example.maps", started.getComponent().getPackageName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(wave.getParent());
	}

	@Test
	public void stateMachineThresholdsQuickReleaseAndEmptySlot() throws Exception {
		AppModel.getInstance().setItem(0, app(mApp, "com.example.mail"), true);
		start();
		final WaveView wave = mService.getWaveView();
		// Bottom edge (type 0): shown above 0.7 H, dismissed below 0.9 H.
		touch(MotionEvent.ACTION_DOWN, 10, H - 2);
		// 335 is not above 0.7 H = 329, so nothing shows; 325 is.
		touch(MotionEvent.ACTION_MOVE, 10, 335);
		assertNull(wave.getParent());
		touch(MotionEvent.ACTION_MOVE, 10, 325);
		assertNotNull(wave.getParent());
		// 425 is below 0.9 H = 423, so the wave is dismissed.
		touch(MotionEvent.ACTION_MOVE, 10, 425);
		assertNull(wave.getParent());
		// Once dismissed, swiping back up in the same gesture does not show it again, and the
		// release launches nothing.
		touch(MotionEvent.ACTION_MOVE, 10, 200);
		assertNull(wave.getParent());
		touch(MotionEvent.ACTION_UP, 10, 200);
		assertNull(shadowOf(mApp).getNextStartedActivity());
		// A release within 350 ms launches nothing.
		touch(MotionEvent.ACTION_DOWN, 10, H - 2);
		// Shown, but the release follows at once, within 350 ms, so the wave goes and nothing
		// starts.
		touch(MotionEvent.ACTION_MOVE, 10, 200);
		assertNotNull(wave.getParent());
		touch(MotionEvent.ACTION_UP, 10, 200);
		assertNull(wave.getParent());
		assertNull(shadowOf(mApp).getNextStartedActivity());
		// An empty slot opens the editor at its index.
		touch(MotionEvent.ACTION_DOWN, x(3, 5), H - 2);
		touch(MotionEvent.ACTION_MOVE, x(3, 5), 200);
		Thread.sleep(400);
		touch(MotionEvent.ACTION_UP, x(3, 5), 200);
		final Intent editor = shadowOf(mApp).getNextStartedActivity();
		assertEquals(EditWaveActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(3, editor.getIntExtra("index", -1));
		// Left edge (type 1): shown right of 0.3 W, dismissed left of 0.1 W.
		edge(1, 2, 90, 100, 30);
		// Right edge (type 2): shown left of 0.7 W, dismissed right of 0.9 W.
		edge(2, W - 2, 230, 220, 290);
		// In landscape (470 x 320) the wave shows after a quarter of the width.
		RuntimeEnvironment.setQualifiers("+land");
		// Width is now 470: showing needs x below 470 - 117.5 = 352.5 and dismissing needs x above
		// 0.9 * 470 = 423.
		edge(2, H - 2, 360, 345, 430);
	}

	/**
	 * Switches the gesture type through AppConfig and the refresh command, then runs one swipe at
	 * y = 200 across the three thresholds given.
	 */
	private void edge(int type, int downX, int belowShow, int pastShow, int pastDismiss) throws Exception {
		AppConfig.setGestureType(type);
		command(WaveLauncherService.COMMAND_REFRESH_GESTURE_TYPE);
		final WaveView wave = mService.getWaveView();
		touch(MotionEvent.ACTION_DOWN, downX, 200);
		touch(MotionEvent.ACTION_MOVE, belowShow, 200);
		assertNull(wave.getParent());
		touch(MotionEvent.ACTION_MOVE, pastShow, 200);
		assertNotNull(wave.getParent());
		touch(MotionEvent.ACTION_MOVE, pastDismiss, 200);
		assertNull(wave.getParent());
		touch(MotionEvent.ACTION_UP, pastDismiss, 200);
	}

	@Test
	public void selectionFollowsMagnifiedItemVolumes() throws Exception {
		start();
		final WaveView wave = mService.getWaveView();
		touch(MotionEvent.ACTION_DOWN, 0, H - 2);
		touch(MotionEvent.ACTION_MOVE, 0, 200);
		assertEquals(0, wave.getSelectedIndex());
		// Items near the finger grow: at x = 70 item 0 still covers the finger, although equal
		// slots would put it over item 1.
		touch(MotionEvent.ACTION_MOVE, 70, 200);
		// x = 70 is past the equal-slot boundary of 64, yet item 0 stays selected because it is
		// magnified.
		assertEquals(0, wave.getSelectedIndex());
		touch(MotionEvent.ACTION_MOVE, W / 2, 200);
		assertEquals(2, wave.getSelectedIndex());
		// Item 2 is centred on the finger at mid screen, within half a pixel.
		assertEquals(W / 2, wave.getMidScreenPosition(2), 0.5f);
		touch(MotionEvent.ACTION_MOVE, W - 1, 200);
		assertEquals(4, wave.getSelectedIndex());
		touch(MotionEvent.ACTION_UP, W - 1, 200);
	}

	@Test
	public void swipeUpOnFolderOpensItAndReleaseLaunchesFolderItem() throws Exception {
		final FolderWaveItem folder = new FolderWaveItem();
		folder.addItem(app(mApp, "com.example.mail"));
		folder.addItem(app(mApp, "com.example.maps"));
		AppModel.getInstance().setItem(0, folder, false);
		start();
		touch(MotionEvent.ACTION_DOWN, 5, H - 2);
		// Two moves to y 300 do not open the folder; the move up to 275 does.
		touch(MotionEvent.ACTION_MOVE, 5, 300);
		touch(MotionEvent.ACTION_MOVE, 5, 300);
		assertNull(find(FolderView.class));
		touch(MotionEvent.ACTION_MOVE, 5, 275);
		final FolderView folderView = find(FolderView.class);
		assertNotNull(folderView);
		// Swiping down 20 dp closes the folder, swiping up again reopens it.
		touch(MotionEvent.ACTION_MOVE, 5, 300);
		assertNull(folderView.getParent());
		touch(MotionEvent.ACTION_MOVE, 5, 275);
		assertNotNull(folderView.getParent());
		// Two 52 px cells from the left edge: the second one spans x 54..105.
		touch(MotionEvent.ACTION_MOVE, 30, 275);
		assertEquals(0, folderView.getSelectedItemIndex());
		touch(MotionEvent.ACTION_MOVE, 80, 275);
		assertEquals(1, folderView.getSelectedItemIndex());
		Thread.sleep(400);
		// A slow release launches the selected folder item and closes the folder.
		touch(MotionEvent.ACTION_UP, 80, 275);
		assertEquals("com.example.maps", shadowOf(mApp).getNextStartedActivity().getComponent().getPackageName());
		assertNull(folderView.getParent());
	}

	@Test
	public void hoveringWidgetShowsItAndReleaseGluesItWithCloseButton() throws Exception {
		final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
		info.minWidth = 200;
		info.minHeight = 100;
		// Registers a provider with a 200 x 100 minimum size and binds widget id 7 to it, so the
		// service can build a host view.
		shadowOf(AppWidgetManager.getInstance(mApp)).addInstalledProvider(info);
		shadowOf(AppWidgetManager.getInstance(mApp)).bindAppWidgetId(7, info.provider);
		final WidgetWaveItem widget = new WidgetWaveItem();
		widget.setAppWidgetId(7);
		widget.setMinSize(info.minWidth, info.minHeight);
		AppModel.getInstance().setItem(0, widget, true);
		start();
		touch(MotionEvent.ACTION_DOWN, 5, H - 2);
		touch(MotionEvent.ACTION_MOVE, 5, 200);
		touch(MotionEvent.ACTION_MOVE, 5, 200);
		// 400 ms of hovering is not enough; after 600 ms in all the widget's host view appears
		// with its 200 px minimum width.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull(find(AppWidgetHostView.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		final AppWidgetHostView hostView = find(AppWidgetHostView.class);
		assertEquals(7, hostView.getAppWidgetId());
		assertEquals(200, hostView.getLayoutParams().width);
		Thread.sleep(400);
		touch(MotionEvent.ACTION_UP, 5, 200);
		assertNull(mService.getWaveView().getParent());
		// Release removes the wave but leaves the widget on screen.
		assertNotNull(hostView.getParent());
		// the gesture area is brought back over the glued widget
		assertEquals(WaveLauncherService.COMMAND_BRING_GESTURE_AREA_TO_FRONT,
				shadowOf(mApp).getNextStartedService().getIntExtra(WaveLauncherService.EXTRA_COMMAND, -1));
		final ImageButton close = find(ImageButton.class);
		// Clicking the close button removes both the widget and the button.
		assertTrue(close.performClick());
		assertNull(hostView.getParent());
		assertNull(close.getParent());
	}

	@Test
	public void longPressMovesAndResizesGestureAreaAndSavesIt() throws Exception {
		start();
		// A cancelled press is no long press.
		touch(MotionEvent.ACTION_DOWN, 160, H - 2);
		// A cancel before the long press time, 1500 ms here, means 1600 ms later no edit overlay
		// is shown.
		touch(MotionEvent.ACTION_CANCEL, 160, H - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertNull(find(EditMoveResizeOverlay.class));
		touch(MotionEvent.ACTION_DOWN, 160, H - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertNotNull(find(EditMoveResizeOverlay.class));
		// Away from the edge a drag resizes: 100 px left snaps to -100, doubled to -200.
		touch(MotionEvent.ACTION_MOVE, 160, H / 2);
		// -100 px stays -100 after snapping and is doubled to -200, so 320 becomes 120.
		touch(MotionEvent.ACTION_MOVE, 60, H / 2);
		assertEquals(120f / W, mService.getGestureArea().getSizeInPercent(), 1e-4);
		// -37 px snaps to -30 (toward zero), doubled to -60.
		touch(MotionEvent.ACTION_MOVE, 123, H / 2);
		assertEquals(260f / W, mService.getGestureArea().getSizeInPercent(), 1e-4);
		// Never below 50 dp.
		touch(MotionEvent.ACTION_MOVE, 0, H / 2);
		assertEquals(50f / W, mService.getGestureArea().getSizeInPercent(), 1e-4);
		// Along the edge a drag moves the area.
		touch(MotionEvent.ACTION_MOVE, 100, H - 1);
		touch(MotionEvent.ACTION_UP, 100, H - 1);
		assertNull(find(EditMoveResizeOverlay.class));
		// The release saves size 50 / W and location 100 / W and closes the overlay.
		assertEquals(50f / W, AppConfig.getSizeInPercent(), 1e-4);
		assertEquals(100f / W, AppConfig.getLocationInPercent(), 1e-4);
		assertEquals(50, mService.getGestureArea().getLayoutParams().width);
		// Lifted while resizing: the next session's first move only records a new pivot.
		longPressAndDrag(160);
		// Each session's first move only records a pivot, so neither drag changes the saved size.
		longPressAndDrag(260);
		assertEquals(50f / W, AppConfig.getSizeInPercent(), 1e-4);
		// "action:<component>" starts that activity, "none" does nothing.
		longPressWith("action:com.example.notes/.NotesActivity");
		// The action component names an activity that is started on the long press.
		assertEquals("com.example.notes.NotesActivity", shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		longPressWith("none");
		assertNull(shadowOf(mApp).getNextStartedActivity());
		assertNull(find(EditMoveResizeOverlay.class));
	}

	@Test
	public void quickSwipeAfterLongPressEditLaunchesNothing() throws Exception {
		AppModel.getInstance().setItem(2, app(mApp, "com.example.mail"), true);
		start();
		// 160 is x(2, 5), the slot holding the mail item.
		touch(MotionEvent.ACTION_DOWN, 160, H - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertNotNull(find(EditMoveResizeOverlay.class));
		touch(MotionEvent.ACTION_UP, 160, H - 2);
		// After leaving the long press editor, a new down still vibrates.
		Thread.sleep(400);
		final Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
		ShadowVibrator.reset();
		touch(MotionEvent.ACTION_DOWN, 160, H - 2);
		assertTrue(shadowOf(vibrator).isVibrating());
		touch(MotionEvent.ACTION_MOVE, 160, H / 2);
		touch(MotionEvent.ACTION_UP, 160, H / 2);
		// A quick swipe launches nothing, while the slower one after it starts the mail item.
		assertNull(shadowOf(mApp).getNextStartedActivity());
		touch(MotionEvent.ACTION_DOWN, 160, H - 2);
		touch(MotionEvent.ACTION_MOVE, 160, H / 2);
		Thread.sleep(400);
		touch(MotionEvent.ACTION_UP, 160, H / 2);
		assertEquals("com.example.mail", shadowOf(mApp).getNextStartedActivity().getComponent().getPackageName());
	}

	/**
	 * Long press, then one move and release; that single move only records the pivot.
	 */
	private void longPressAndDrag(int x) {
		touch(MotionEvent.ACTION_DOWN, 160, H - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		touch(MotionEvent.ACTION_MOVE, x, H / 2);
		touch(MotionEvent.ACTION_UP, x, H / 2);
	}

	/**
	 * Writes the long press action, reloads it, then holds past the long press time and lifts.
	 */
	private void longPressWith(String action) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(AppConfig.LONG_PRESS_ACTION, action).commit();
		command(WaveLauncherService.COMMAND_REFRESH_LONG_PRESS_ACTION);
		touch(MotionEvent.ACTION_DOWN, 160, H - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		touch(MotionEvent.ACTION_UP, 160, H - 2);
	}

	// ---------------------------------------------------------------------------------------------

	/** The middle of slot i of n equal slots. */
	private static int x(int i, int n) {
		// Truncated to int: for W = 320 and n = 5, slot 1 gives (int) 96.0 = 96.
		return (int) ((i + 0.5f) * W / n);
	}

	private void start() throws Exception {
		// TestSupport.startService starts the service and returns its controller.
		mController = startService(mApp);
		mService = mController.get();
	}

	private void command(int command) {
		// Same service instance, start id 2; unlike ServiceTest no idle follows, so only work done
		// inside onStartCommand is seen at once.
		mController.withIntent(WaveLauncherService.getCommandIntent(mApp, command)).startCommand(0, 2);
	}

	private void touch(int action, float x, float y) {
		TestSupport.touch(mService, action, x, y);
	}

	private List<View> views() {
		return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private <T extends View> T find(Class<T> cls) {
		// The first window of the given class in add order, or null when none is shown.
		for (View v : views()) {
			if (cls.isInstance(v)) {
				return cls.cast(v);
			}
		}
		return null;
	}
}
