/*
 * Turns touches on the gesture area into a wave launcher interaction through a small state
 * machine: a touch-down arms it, dragging far enough from the edge opens the WaveView, moving back
 * toward the edge closes it, and lifting the finger launches the selected item. While the wave is
 * open, hovered folders and widgets are handed to FolderController and WidgetController, which
 * show their content. Screen dimensions are refreshed on each touch-down, and
 * onScreenDimensionsChanged turns them into pixel thresholds. A BackgroundExecutor thread, created
 * in start() and ended in stop(), loads recent-app data after the wave opens.
 */
package com.miritro.wavelauncher.controllers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.activities.EditWaveActivity;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.FolderWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.model.WidgetWaveItem;
import com.miritro.wavelauncher.ui.WaveView;
import com.miritro.wavelauncher.utils.NotificationBarManager;

public class StandardController extends AbstractServiceController {

	private static final String TAG = "WaveLauncher.StandardController";
	
	/**
	 * Gestures shorter than this many milliseconds from touch-down to lift launch nothing; see
	 * startSelectedItemAction.
	 */
	private static final long MIN_GESTURE_TIME = 350;

	/**
	 * Fraction of the screen the finger must travel before the wave shows; e.g. portrait gesture
	 * type 0 with height 1920 puts the show line at (1 - 0.3) * 1920 = 1344 px.
	 */
	private static final float SHOW_GESTURE_DISTANCE_PORTRAIT = 0.3f;
	private static final float SHOW_GESTURE_DISTANCE_LANDSCAPE = 0.25f;
	
	/**
	 * Dismiss line, nearer the edge: (1 - 0.1) * 1920 = 1728 px in the same example, so a finger
	 * returning below it closes the wave.
	 */
	private static final float DISMISS_GESTURE_DISTANCE_PORTRAIT = 0.1f;  
	private static final float DISMISS_GESTURE_DISTANCE_LANDSCAPE = 0.1f; 
	
	/**
	 * Values for mState. NOT_READY has no case in onTouch, so touches are ignored until
	 * setStateIdle is called.
	 */
	private static class State {
		public static final int NOT_READY = 0;
		public static final int IDLE = 1;
		public static final int ARMED = 2;
		public static final int ACTIVE = 3;

	}
	
	private int mState = State.NOT_READY; 
	
	/**
	 * Wall-clock time of the arming touch-down, compared on lift against MIN_GESTURE_TIME.
	 */
	private long mGestureStartTime;
	
	/**
	 * Threshold coordinates in raw screen pixels, on the X or Y axis depending on
	 * getGestureType().
	 */
	private float mShowPosition;
	private float mDismissPosition;
	private boolean mCloseNotificationBar;
	private boolean mVibrateOnGesture;
	private FolderController mFolderController = null;
	private WidgetController mWidgetController = null;
	private BackgroundExecutor mBackgroundExecutor;
	private int mLastFolderIndex = -1; // last index used as folder
	private int mLastWidgetIndex = -1; // last index used as widget
	/**
	 * X the wave is pinned to while a folder is open, set through setFolderOpenedAt.
	 */
	private int mFolderOpenX;
	
	
	/**
	 * FolderController receives this instance as well as the service.
	 */
	public StandardController(WaveLauncherService service) {
		super(service);
		mFolderController = new FolderController(service, this);
		mWidgetController = new WidgetController(service);
	}
	
	@Override
	public void initialize() {
		loadVibrateOnGesture();
		loadCloseNotificationBar();
	}

	/**
	 * Returning false leaves the event unconsumed. The notification bar collapse runs on every
	 * lift in any state, NOT_READY included.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		int action = event.getAction();
		
			switch (mState) {
				case State.IDLE: onIdleTouchEvent(action, event); break;
				case State.ARMED: onArmedTouchEvent(action, event); break;
				case State.ACTIVE: onActiveTouchEvent(action, event); break;
			}
	
		// Handle closing the notification bar
		if (action == MotionEvent.ACTION_UP && mCloseNotificationBar) {		
			NotificationBarManager.getInstance().collapse();
		}
		
		return false;
	}

	/**
	 * On lift the item is launched before setStateIdle, so a widget glued during the launch is
	 * already glued when setStateIdle stops the widget controller and asks the service to raise
	 * the gesture area.
	 */
	private void onActiveTouchEvent(int action, MotionEvent event) {
		if (action == MotionEvent.ACTION_UP) {
			startSelectedItemAction();
			setStateIdle();
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			
			int gestureType = getGestureType();
			// dismiss once the finger is moved back past the dismiss position
			if ((gestureType == 0 && event.getRawY() > mDismissPosition)
					|| (gestureType == 1 && event.getRawX() < mDismissPosition)
					|| (gestureType == 2 && event.getRawX() > mDismissPosition)) {
				setStateIdle();
			}
			else {
				
				// While a folder is open, X stays at mFolderOpenX so only vertical movement moves
				// the wave, and the move goes straight to the folder controller instead of
				// trackFolderInteraction.
				if (mFolderController.isFolderShowing()) { 
					// Drag the base (and by proxy, the folder)
					getWaveView().setPosition(mFolderOpenX, (int)event.getRawY());
					// Also the folder controller
					mFolderController.onTouch(null, event);
				}
				else {
					getWaveView().setPosition((int)event.getRawX(), (int)event.getRawY());
				
					trackFolderInteraction(event);
				}
				
				// Runs in both branches, so a widget inside an open folder can also be hovered.
				trackWidgetsInteraction(event);
			}
		}
	}
	
	void setFolderOpenedAt(int posX) {
		mFolderOpenX = posX;
	}

	/**
	 * Starts the widget controller when the hovered item is a widget, restarts it when the hovered
	 * index changes, and stops it otherwise; errors are only logged.
	 */
	private void trackWidgetsInteraction(MotionEvent event) {
				
		try {
			AppModel m = AppModel.getInstance();
			int index = getSelectedWaveIndex();
			WaveItem item;
			
			// Indexes at or past getNumUserApps() have no user item, so any widget is stopped.
			if (index >= m.getNumUserApps()) {
				mWidgetController.stop();
				mLastWidgetIndex = -1;
				return;
			}
			else {
				item = AppModel.getInstance().getUserWaveItemAt(index); 
				
				// Inside an open folder the folder's selection replaces the wave item, and its
				// folder index is the one compared with mLastWidgetIndex.
				if (item.isFolder() && mFolderController.isFolderShowing()) {
					item = mFolderController.getSelectedItem();
					index = mFolderController.getSelectedItemIndex();
				}
			}
			
			// Handle widget items
			if ((item != null) && item.isWidget()) {
				// WidgetController.start() reschedules the hover delay, so the widget appears only
				// after the finger rests on the new item.
				if ((index != mLastWidgetIndex) || !mWidgetController.isActive()) {
					mLastWidgetIndex = index;
					mWidgetController.setWidgetItem((WidgetWaveItem)item);
					mWidgetController.start();
				}
			}
			 else {
				 mWidgetController.stop();
				 mLastWidgetIndex = -1;
			 }
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Starts the folder controller when the selection lands on a folder, stops it when the
	 * selection leaves, then forwards the move to an active folder controller; exceptions are
	 * logged and ignored.
	 */
	private void trackFolderInteraction(MotionEvent event) {
		try {
			int i = getSelectedWaveIndex();
			
			if ((i != mLastFolderIndex) || !mFolderController.isActive()) { // only start tracking folders when the selection changes
				WaveItem[] allItems = AppModel.getInstance().getAllWaveItemsCopy();
			
				WaveItem item = allItems[i];
				if (item.isFolder()) {
					// start tracking the folder
					mLastFolderIndex = i;
					mFolderController.setFolderItem((FolderWaveItem)item);
					// The wave is moved to the finger before the folder starts.
					getWaveView().setPosition((int)event.getRawX(), (int)event.getRawY());
					mFolderController.start();
				}
				else
					if (mFolderController.isActive())
						mFolderController.stop();
			}
			
			if (mFolderController.isActive()) 
				mFolderController.onTouch(null, event);
		
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	private void onArmedTouchEvent(int action, MotionEvent event) {
		// A press whose lift went elsewhere (a long-press edit) leaves the state ARMED; a new
		// touch-down starts a new gesture.
		if (action == MotionEvent.ACTION_DOWN) {
			onIdleTouchEvent(action, event);
		}
		else if (action == MotionEvent.ACTION_UP) {
			setStateIdle();
		}
		else if (action == MotionEvent.ACTION_MOVE) {

			// Each case checks the axis that moves away from the edge for that gesture type; e.g.
			// type 1 with portrait width 1080 opens once rawX exceeds 0.3 * 1080 = 324, and type 2
			// once rawX drops below 756.
			switch (getGestureType()) {
				case 0: {
					if (event.getRawY() < mShowPosition) 
						setStateActive(event);
					break;
				}
				case 1: {
					if (event.getRawX() > mShowPosition) 
						setStateActive(event);
					break;
				}
				case 2: {
					if (event.getRawX() < mShowPosition) 
						setStateActive(event);
					break;
				}
			}
		}
	}

	/**
	 * Screen dimensions are refreshed here, before any move is compared against the thresholds.
	 */
	private void onIdleTouchEvent(int action, MotionEvent event) {
		if (action == MotionEvent.ACTION_DOWN) {
			updateScreenDimensions();
			mState = State.ARMED;
			mGestureStartTime = System.currentTimeMillis();
			if (mVibrateOnGesture) vibrate(30);
		}
	}
	
	private int getSelectedWaveIndex() {
		return getWaveView().getSelectedIndex();
	}
	
	/**
	 * Order: time check; glue an active widget so it outlives the wave; take the folder's
	 * selection if a folder is open, otherwise the wave item at the selected index. A
	 * PendingIntent wins, an empty slot opens EditWaveActivity for that index, and other items use
	 * their action intent.
	 */
	private void startSelectedItemAction() {
		
		try {
			long elapsedGestureTimeMS = System.currentTimeMillis() - mGestureStartTime;
			
			Log.i(TAG, "Detected gesture. Gesture time: " + elapsedGestureTimeMS + "ms");
			
			// Throw away fast gestures
			if (elapsedGestureTimeMS < MIN_GESTURE_TIME) {
				Log.i(TAG, "Gesture was too fast, probably by accident. Disregarding.");
				return;
			}
			
			WaveItem[] allItems = null;
			WaveItem selectedItem = null;
			
			int selectedIndex = getSelectedWaveIndex();
			if (mWidgetController.isActive())
				mWidgetController.glue();
			
			if (mFolderController.isFolderShowing()) {
				selectedItem = mFolderController.getSelectedItem();
				mFolderController.stop();
				// An open folder with nothing selected launches nothing, and the wave item behind
				// it is not used either.
				if (selectedItem == null) return; // cancel out; 
			}

			if (selectedItem == null) {
				allItems = AppModel.getInstance().getAllWaveItemsCopy();
				if (selectedIndex >= 0 && selectedIndex < allItems.length) {
					selectedItem = allItems[selectedIndex];
				}
				else {
					Log.e(TAG, "selectedIndex is out of range: " + selectedIndex);
					return;
				}
			}
			
			if (selectedItem != null) {
				PendingIntent pi = selectedItem.getActionPendingIntent();
				
				if (pi != null)
					pi.send();
				else {
					Intent intent;
					
					if (selectedItem.isEmpty())
						intent = new Intent(getService(), EditWaveActivity.class)
							.putExtra("index", selectedIndex);
				
					else
						intent = selectedItem.getActionIntent();
					
					if (intent != null) {
						// NEW_TASK is needed because the activity is started from the service, not
						// from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						// Gives the launched activity the wave view's bounds as its source
						// rectangle.
						intent.setSourceBounds(getWaveRect());
						
						try {
							getService().startActivity(intent);
						}
						catch (Throwable t) {
							// If starting the stored intent throws, the component's package is
							// started through its launcher intent; if that also fails, a toast
							// reports it.
							try {
				    			Log.e(TAG, "Failed to launch task to its last state. Trying front door...");
				    			String name = selectedItem.getActionIntent().getComponent().getPackageName();
				    			intent = getService().getPackageManager().getLaunchIntentForPackage(name);
				    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    			
				    			intent.setSourceBounds(getWaveRect());
				    			
				    			getService().startActivity(intent);
							}
							catch (Exception e) {
								Toast.makeText(getService(), getService().getString(R.string.error_application_launch_failed), Toast.LENGTH_SHORT).show();
								Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
							}
						}
					} // (intent != null)
				}
			}
		}
		catch (Exception e) {
			Toast.makeText(getService(), getService().getString(R.string.error_application_launch_failed), Toast.LENGTH_SHORT).show();
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Uses the view's layout bounds, which are relative to its parent.
	 */
	private Rect getWaveRect() {
		WaveView waveView = getWaveView();
		return new Rect(waveView.getLeft(), waveView.getTop(),
				waveView.getRight(), waveView.getBottom());		
	}

	/**
	 * Recent apps are refreshed before the item copy so the view gets current entries; their data
	 * then loads on the executor, which start() creates.
	 */
	private void setStateActive(MotionEvent event) {
		
		try {
			mState = State.ACTIVE;
			
			AppModel appModel = AppModel.getInstance();
			appModel.refreshRecentApps();
			
			WaveView waveView = getWaveView();
			waveView.setItems(AppModel.getInstance().getAllWaveItemsCopy());
			waveView.setPosition((int)event.getRawX(), (int)event.getRawY());
			waveView.show();
			
			if (appModel.getNumRecentApps() > 0)
				mBackgroundExecutor.execute(new LoadRecentTaskData());
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Resetting the last indices makes the next gesture treat its first folder or widget as a new
	 * selection; cancelling the executor task stops recent-app loading for the dismissed wave.
	 */
	public void setStateIdle() {
		
		try {
			mState = State.IDLE;
			mLastFolderIndex = -1;
			mLastWidgetIndex = -1;
			getWaveView().dismiss();
			
			if (mFolderController.isFolderShowing())
				mFolderController.stop();
			
			mWidgetController.stop();
			if (mBackgroundExecutor != null)
				mBackgroundExecutor.cancelCurrentTask();
			
			// A glued widget stays on screen; the service then brings the gesture area back to the front.
			if (mWidgetController.isGlued())
				WaveLauncherService.sendCommand(getService(), WaveLauncherService.COMMAND_BRING_GESTURE_AREA_TO_FRONT);
			
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	public void setStateNotReady() {
		mState = State.NOT_READY;
		getWaveView().dismiss();
	}
	
	/**
	 * Both loaders re-read AppConfig; initialize calls them, and they are public so settings can
	 * be reloaded later.
	 */
	public void loadCloseNotificationBar() {
		mCloseNotificationBar = AppConfig.getCloseNotificationBar();
	}
	
	public void loadVibrateOnGesture() {
		mVibrateOnGesture = AppConfig.getVibrateOnGesture();
	}
	
	@Override
	protected void updateScreenDimensions() {
		super.updateScreenDimensions();
		
		// mFolderController stays null until the constructor body runs after super(service); the
		// check allows for a call before that.
		if (mFolderController != null) {
			mFolderController.updateScreenDimensions();
		}
	}
	
	/**
	 * w > h counts as landscape. Types 0 and 2 measure their lines from the far edge (height or
	 * width), type 1 from zero; the dimensions are then passed on to the folder controller.
	 */
	@Override
	protected void onScreenDimensionsChanged(float w, float h) {
		float gestureDistance, dismissDistance;
		
		if (w > h) {
			// landscape mode
			gestureDistance = SHOW_GESTURE_DISTANCE_LANDSCAPE;
			dismissDistance = DISMISS_GESTURE_DISTANCE_LANDSCAPE;
		}
		else {
			// portrait mode
			gestureDistance = SHOW_GESTURE_DISTANCE_PORTRAIT;
			dismissDistance = DISMISS_GESTURE_DISTANCE_PORTRAIT;
		}
		
		switch (getGestureType())  {
		case 0: {
			mShowPosition = (1.0f - gestureDistance) * h;
			mDismissPosition = (1.0f - dismissDistance) * h;
			break;
		} 
		case 1: {
			mShowPosition = w * gestureDistance;
			mDismissPosition = w * dismissDistance;
			break;
		}
		case 2: {
			mShowPosition = (1.0f - gestureDistance) * w;
			mDismissPosition = (1.0f - dismissDistance) * w;
			break;
		}
		}
		
		mFolderController.onScreenDimensionsChanged(w, h);
	}

	@Override
	public void start() {
		try {
			mBackgroundExecutor = new BackgroundExecutor();
			mBackgroundExecutor.start();
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void stop() {
		try {
			mFolderController.stop();
			mBackgroundExecutor.terminate();
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}

	}
	
	/**
	 * Flags are volatile because cancel() comes from the thread handling touches while doWork runs
	 * on the executor thread; run() is final so mExecuted is always set before any work.
	 */
	private abstract class CancellableTask implements Runnable {
		private volatile boolean mCancelled = false;
		private volatile boolean mExecuted = false;
		
		public void cancel() {
			mCancelled = true;
		}

		@Override
		public final void run() {
			mExecuted = true;
			doWork();
		}

		public boolean isCancelled() {
			return mCancelled;
		}
		
		public boolean isExecuted() {
			return mExecuted;
		}

		abstract void doWork(); 
	}
	
	/**
	 * Checks cancellation between apps and calls postInvalidate after each one, so the wave
	 * redraws from this background thread as data arrives.
	 */
	private class LoadRecentTaskData extends CancellableTask {

		@Override
		public void doWork() {
			
			if (this.isCancelled()) return;
			
			WaveItem[] apps = AppModel.getInstance().getRecentApps();
			int numApps = apps.length;			
			Context context = StandardController.this.getService();
					
			for (int i = 0; i < numApps; i++) {
				if (this.isCancelled()) break;
				
				WaveItem app = apps[i];

				if (this.isCancelled() || app == null) continue;
				
				app.loadInternalData(context);
				
				if (!this.isCancelled())
					StandardController.this.getWaveView().postInvalidate();
			}
		}	
	}
	
	/**
	 * Worker thread with one task slot. The loop waits on the monitor while the slot is empty,
	 * runs the task outside the lock, then clears the slot only if it still holds a finished or
	 * cancelled task, so a task set by execute during a run is kept for the next pass.
	 */
	private class BackgroundExecutor extends Thread {
		private static final String TAG = "WaveLauncher.BackgroundExecutor";
		private volatile boolean mStopped;
		private CancellableTask mTask = null;
		
		public BackgroundExecutor() {
			super("WaveLauncher.BackgroundExecutor");
	
			mStopped = false;
		}
		
		@Override
		public void run() {
			
			while (!mStopped) {
				CancellableTask task;
				
				synchronized (this) {
					try {
						// A wake with no task (spurious or from terminate) leaves task null, and
						// the loop re-checks mStopped.
						if (mTask == null) wait();
					} catch (InterruptedException e) {						
					}
				
					task = mTask;
				}

				try {
					if (task != null && !task.isCancelled())
						task.run();
					
					synchronized (this) {
						if (mTask != null && (mTask.isCancelled() || mTask.isExecuted()))
							mTask = null;
					}
				}
				catch (Throwable ex) {
					Log.e(TAG , ex.toString() + " " + Log.getStackTraceString(ex));
				}
			}
		}
		
		/**
		 * Replaces any pending or running task, cancelling it first, then wakes the loop.
		 */
		public void execute(CancellableTask task) {
			synchronized (this) {
				cancelCurrentTask();	
				mTask = task;
				notify();
			}
		}
		
		public void cancelCurrentTask() {
			synchronized (this) {
				if (mTask != null) {
					mTask.cancel();
					mTask = null;
				}
			}
		}
		
		/**
		 * Cancels the current task and wakes a waiting loop so it sees mStopped and exits; a
		 * running doWork stops at its next cancellation check.
		 */
		public void terminate() {
			synchronized (this) {
				cancelCurrentTask();
				mStopped = true;
				notify();
			}
		}
	};
}
