package com.miritro.wavelauncher.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.miritro.wavelauncher.DataStore;
import com.miritro.wavelauncher.R;

import java.util.List;

/**
 * This class keeps a model of the apps available to WaveLauncher.
 * 
 * The model has user items, which are created and edited by the user.
 * It also has a list of recently used apps.
 * 
 * This class is a singleton.
 */
public class AppModel {

	private static final String TAG = "WaveLauncher.AppModel";
	private static AppModel sInstance = null;
	
	private int mNumUserApps;			// Num user apps. Set by AppConfig at start.
	private int mNumRecentApps;			// Num recent apps. Set by AppConfig at start.

	private WaveItem[] mUserApps = null;	// User modifiable apps. Num items set at start.
	private WaveItem[] mRecentApps = null;	// Recent items. Num items set at start.
	private WaveItem[] mAllItems = null;	// mUserApps + mRecentApps.
	
	private boolean mUseSmartRecents = true;
	private boolean mRecentsMode = false;
	private int mWaveTouchPoint = 0;
	private Context mContext;
	private ExcludeList mRecentsExcludeList = new ExcludeList(AppConfig.Const.RECENTS_EXCLUDE_LIST_FILENAME);
	private ExcludeList mAppDrawerExcludeList = new ExcludeList(AppConfig.Const.APP_DRAWER_EXCLUDE_LIST_FILENAME);
	private int mWidgetHoverTime;
	
	/**
	 * Private constructor, prevents instantiation from the outside.
	 */
	private AppModel(Context context) {
		mContext = context;
		// Get values from AppConfig
		setUseSmartRecents(AppConfig.getUseSmartRecents());
		setRecentsMode(AppConfig.getRecentsMode());	
		mWidgetHoverTime = AppConfig.getWidgetHoverTime();
		mRecentsExcludeList.load(context);
		mAppDrawerExcludeList.load(context);
	}
	
	// ----------- Settings methods --------------
	
	public int getWidgetHoverTime() { return mWidgetHoverTime; }
	
	public void setWidgetHoverTime(int hoverTime) { mWidgetHoverTime = hoverTime; }
	
	public ExcludeList getRecentsExcludeList() {
		return mRecentsExcludeList;
	}
	
	public ExcludeList getAppDrawerExcludeList() {
		return mAppDrawerExcludeList;
	}
	 
	public void setUseSmartRecents(boolean aUseSmartRecents) {
		mUseSmartRecents = aUseSmartRecents;
	}

	/**
	 * Fixes both array sizes and rebuilds them, so any items held before this call are dropped
	 * without onBeforeDelete.
	 */
	public void setRecentsMode(boolean aRecentsMode) {
		mRecentsMode = aRecentsMode;
		if (mRecentsMode) {
			// In recents mode the counts come from this constant and 0, not from AppConfig, so the
			// whole wave holds recent apps only.
			final int RECENTS_COUNT = 12;
			mNumRecentApps = RECENTS_COUNT;
			mNumUserApps = 0; // No user apps in recents mode.
			
		} else {
			mNumUserApps = AppConfig.getNumUserApps();
			mNumRecentApps = AppConfig.getNumRecentApps();
		}
		// Both arrays start full of nulls; in recents mode they stay null until refreshRecentApps
		// fills them.
		mUserApps = new WaveItem[mNumUserApps];
		mRecentApps = new WaveItem[mNumRecentApps];
		// Stored user apps are loaded only when there are user slots to load into.
		if (!mRecentsMode) {
			load();				// Load config from file. Currently only user apps.
		}
		rebuildAllItemsCopy();	// Recreate the array of all items.
	}
	
	/**
	 * mAllItems is a flat view: user apps in [0, mNumUserApps), recents after them. With 5 user
	 * and 3 recent apps, recent slot 2 sits at index 7.
	 */
	private void rebuildAllItemsCopy() {
		mAllItems = new WaveItem[mNumUserApps + mNumRecentApps];
		// Use the lazy "copy array 2x" trick.
		System.arraycopy(mUserApps, 0, mAllItems, 0, mNumUserApps);
		System.arraycopy(mRecentApps, 0, mAllItems, mNumUserApps, mNumRecentApps);
	}
	
	// ------------- Base methods -----------------

	/**
	 * Get singleton instance. Init has to be called before this.
	 */
	public final static AppModel getInstance() {
		if (sInstance == null)
			throw new IllegalStateException("Init not called");
		return sInstance;
	}
	
	/**
	 * Init singleton
	 */
	public static void init(Context context) {
		// Each call replaces the instance, so holders of the old one keep reading stale arrays.
		sInstance = new AppModel(context);
	}
	
	/**
	 * Load model from storage.
	 */
	private void load() {
		synchronized(this) {
			DataStore.load(mContext, mUserApps);
		}
	}
	
	/**
	 * Get all user apps. For read-only operations on the array,
	 * like for example drawing each item of the wave, or executing them.
	 * @return An array of all user-defined wave items.
	 */
	public WaveItem[] getUserWaveItems() {
		synchronized(this) {
			// Returns the live array rather than a copy; writes by the caller show up in the model
			// but bypass mAllItems.
			return mUserApps;
		}
	}
	
	/**
	 * Get recent apps
	 * @return An array of the recently used in-use apps. 
	 */
	public WaveItem[] getRecentApps() {
		synchronized(this) {
			return mRecentApps;
		}
	}
	
	/**
	 * Get read-only copy of all items.
	 * @return A list of all user apps, and all recent apps.
	 */
	public WaveItem[] getAllWaveItemsCopy() {
		synchronized(this) {
			// Despite the name this is the live combined array, and it is swapped for a new one
			// whenever a count changes.
			return mAllItems;
		}
	}
	
	/**
	 * Set a new item
	 * @param index The index of the app.
	 * @param waveItem The new item.
	 * @param deletePrevious If true, calls onBeforeDelete() on the previous item.
	 */
	public void setItem(int index, WaveItem waveItem, boolean deletePrevious) {
		synchronized(this) {
			if (deletePrevious) {
				// The old item is notified before it is replaced, so it can release cached icons.
				// Index must be below mNumUserApps, because mAllItems is written at the same
				// index.
				deleteWaveItem(mUserApps[index]); // Cleanup, e.g icons in local cache.
			}
			mUserApps[index] = waveItem;
			mAllItems[index] = waveItem;
		}
	}
	
	/**
	 * Gets a user app.
	 * @param index The index of the app.
	 * @return The requested wave item.
	 */
	public WaveItem getUserWaveItemAt(int index) { // TODO Rename to getUserItem()
		synchronized(this) {
			return mUserApps[index];
		}
	}
	
	/**
	 * Replaces all user apps by empty ones.
	 */
	public synchronized void clearWaveItems() {
		// Each slot gets a fresh empty WaveItem rather than null, so loops that call methods on
		// user items do not hit null.
		final int len = mNumUserApps;
		for (int n = 0; n < len; n++) {
			deleteWaveItem(mUserApps[n]); // Cleanup, e.g icons in local cache.
			mUserApps[n] = new WaveItem();
			mAllItems[n] = mUserApps[n];
		}
	}
	
	
	/**
	 * Notifies the item that it will be deleted.
	 */
	private void deleteWaveItem(WaveItem waveItem) {
		if (waveItem != null) {
			try {
				// A failing item must not stop cleanup of the rest, so its exception is only
				// logged.
				waveItem.onBeforeDelete();
			} catch (Exception e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Save model to storage.
	 * @return True if successful, False otherwise.
	 */
	public boolean save() {
		synchronized(this) {
			return DataStore.save(mContext, mUserApps);
		}
	}
	
	// ------------- User app methods -------------------
	
	public int getNumUserApps() {
		synchronized(this) {
			return mNumUserApps;
		}
	}
	
	/**
	 * Sets the requested number of apps. Apps will be added or removed accordingly.
	 * The app filled with empty items. This is faster than checking which items
	 * have changed.
	 * @param numUserApps The maximum number of user apps.
	 */
	public synchronized void setNumUserApps(int numUserApps) {
		int n;
		// Only the slots being cut off are notified; the slots that stay keep their items.
		if (numUserApps < mNumUserApps) {
			for(n = numUserApps; n < mNumUserApps; n++) {
				deleteWaveItem(mUserApps[n]);
			}
		}
		WaveItem[] newUserAppsArray = new WaveItem[numUserApps];
		System.arraycopy(mUserApps, 0, newUserAppsArray, 0, Math.min(numUserApps, mNumUserApps));
		mUserApps = newUserAppsArray;
		// Starts at the old count, so on growth only the new slots get empty items; on shrink the
		// loop does not run.
		for(n = mNumUserApps; n < numUserApps; n++) {
			mUserApps[n] = new WaveItem();
		}
		mNumUserApps = numUserApps;
		rebuildAllItemsCopy();
	}
	
	// ---------- Recent app methods --------------------
	
	/**
	 * Sets the requested number of recent apps. 
	 * These will not be populated automatically. Call 'refreshRecentApps()'
	 * to trigger that.
	 * @param numRecentApps The maximum number of recent apps.
	 */
	public void setNumRecentApps(int numRecentApps) { // TODO Make synchronized
		// Old recent items are dropped without notice and the new slots stay null until
		// refreshRecentApps runs.
		mRecentApps = new WaveItem[numRecentApps];
		mNumRecentApps = numRecentApps;
		rebuildAllItemsCopy();
	}
	
	/**
	 * Gets the number of recent apps.
	 * @return The maximum number of recent apps.
	 */
	public int getNumRecentApps() {
		return mNumRecentApps;
	}
	
	// -------------------------------------------
	
	/**
	 * Show notification that the app model is being saved,
	 * and do the saving.
	 * @return True if successful, false otherwise.
	 */
	public boolean saveAndNotify() {
		// TODO Run on UI thread?
		Toast.makeText(mContext, R.string.saving_changes, Toast.LENGTH_SHORT).show();
		boolean ok = save();
		if (!ok)
			Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_LONG).show();
		return ok;
	}
	
	/**
	 * Updates the recently used apps.
	 * Updates mRecentApps and the matching part of mAllItems.
	 */
	public synchronized void refreshRecentApps() { // TODO Make package-protected or private
		// If no recent apps activated, return.
		if (mNumRecentApps == 0) return;
		try {
			ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

			int recentIndex = 0;
			// Smart mode asks for more tasks than it has slots, because skipped tasks would
			// otherwise leave slots empty.
			if (mUseSmartRecents) {
				// Smart recents implementation:
				// Skip the home app, apps that are already on the Wave
				// and apps whose package is in the exclude list.
				
				List<ActivityManager.RecentTaskInfo> recentTasks
						= am.getRecentTasks(20, 0);
				int maxRecentTaskIndex = (recentTasks != null ? recentTasks.size() : 0);
				
				// Get a reference for efficiency, as this will be executed for each recent app
				int numUserApps = mNumUserApps;
				// Local copies of the count and array keep the inner loop on one array for the
				// whole pass.
				WaveItem[] userApps = mUserApps;
				
				int recentTaskIndex = 0;
				while (recentIndex < mNumRecentApps
						&& recentTaskIndex < maxRecentTaskIndex) {
					// Incremented before the body runs, so every continue still moves on to the
					// next task and the loop cannot stall.
					recentTaskIndex++;
					try {
						ActivityManager.RecentTaskInfo app = recentTasks.get(recentTaskIndex - 1);
						
						// A bit of cleaning up, in particular the home intent
						if (recentTaskIndex == 1 && app.id != -1) {
							continue;
						} else if (app.baseIntent.hasCategory(Intent.CATEGORY_HOME)) {
							continue;
						}

						ComponentName componentName = app.baseIntent.getComponent();						
						
						// Is this app already included in the Wave?
						boolean appAlreadyExists = false;
						// Compares package names only, so any activity of a package already on the
						// wave hides its recent tasks.
						for (int n = 0; n < numUserApps; n++) {
							ComponentName other = userApps[n].getComponentName();
							if (other != null
									&& packagesEqual(other, componentName)) {
								appAlreadyExists = true;
								break;
							}
						}
						boolean excludeFromRecents = mRecentsExcludeList.containsPackage(componentName.getPackageName());
						
						// This app is already present as a Wave item.
						if (appAlreadyExists) {
							continue;
						}
						
						// Check exclude list
						if (excludeFromRecents) {
							continue;
						}
						
						RecentAppWaveItem newApp = new RecentAppWaveItem(app);
						mRecentApps[recentIndex] = newApp;
						// The matching slot in mAllItems is updated too, or the drawn wave would
						// show stale recents.
						mAllItems[mNumUserApps + recentIndex] = newApp;
						
						// Only increment the index if we actually got an app
						recentIndex++;
					} catch (Exception e) {
						// Catches single app exceptions
						Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
					}
				}
			} else {
				// Original recents implementation.
				List<ActivityManager.RecentTaskInfo> recentTasks
						= am.getRecentTasks(mNumRecentApps, 0);
				// Here the system is asked for exactly mNumRecentApps tasks, so excluded tasks
				// leave slots empty instead of being refilled.
				int numTasks = recentTasks != null ? recentTasks.size() : 0; 
				for (int n = 0; n < numTasks; n++) {
					try {
						ActivityManager.RecentTaskInfo app = recentTasks.get(n);
						RecentAppWaveItem waveApp = new RecentAppWaveItem(app);
						ComponentName componentName = app.baseIntent.getComponent();
						boolean excludeFromRecents = mRecentsExcludeList
								.containsPackage(componentName.getPackageName());
						if (!excludeFromRecents) {
							mRecentApps[recentIndex] = waveApp;
							mAllItems[mNumUserApps + recentIndex] = waveApp;
							recentIndex++;
						}
					} catch (Exception e) {
						// Catches single app exceptions
						Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
					}
				}
			}

			// Slots left over after a shorter fill are cleared so that older recents do not
			// linger.
			for (int n = recentIndex; n < mNumRecentApps; n++) {
				// Empty the rest of the list
				mRecentApps[n] = null;
				mAllItems[mNumUserApps + n] = null;
			}
		} catch (Exception e) { // Catches global exceptions
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Whether the components belong to the same package
	 * @param c1 Component 1
	 * @param c2 Component 2
	 * @return True if the components belong to the same package
	 */
	private boolean packagesEqual(ComponentName c1, ComponentName c2) {
        // Only packages are compared, so two different activities of one package count as equal.
        String p1 = c1.getPackageName();
        String p2 = c2.getPackageName();
        return p1.equals(p2);
		// TODO Implement another comparison to support Samsung Music and any others.
	}
	
	/**
	 * Get the point where user has touched the wave.
	 * @return The stored touch point.
	 */
	public int getWaveTouchPoint() {
		return mWaveTouchPoint;
	}
	
	/**
	 * Set the point where user has touched the wave.
	 * @param waveTouchPoint The touch point to store.
	 * @see #getWaveTouchPoint()
	 */
	public void setWaveTouchPoint(int waveTouchPoint) {
		mWaveTouchPoint = waveTouchPoint;
	}
	
	/**
	 * Get an item from its ID.
	 * @param id The ID of the item to be checked.
	 * @return The item, null if not found.
	 */
	public synchronized RemoteWaveItem getRemoteItem(String id) {
		// Assumes no null user slots; getRemoteItem and updatePlugins call isRemote on every
		// element.
		for (WaveItem waveItem : mUserApps) {
			// Check remote app status
			if (waveItem.isRemote()) {
				RemoteWaveItem remoteWaveItem = (RemoteWaveItem)waveItem;
				String otherId = remoteWaveItem.getId();
				// Checks for null so that a remote item whose id was never set is skipped instead
				// of matched.
				if (otherId != null && otherId.equals(id)) {
					return remoteWaveItem;
				}
			}
		}
		return null;
	}

	/**
	 * Updates the plugin data with broadcasts to registered plugins
	 */
	public void updatePlugins() {
		Log.i(TAG, "updatePlugins");
		for (WaveItem waveItem : mUserApps) {
			if (waveItem.isRemote()) {
				RemoteWaveItem remoteWaveItem = (RemoteWaveItem)waveItem;
				remoteWaveItem.loadInternalData(mContext);
			}
		}
	}
}
