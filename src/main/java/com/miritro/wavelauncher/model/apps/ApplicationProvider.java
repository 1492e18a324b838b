package com.miritro.wavelauncher.model.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of the launchable apps (ACTION_MAIN + CATEGORY_LAUNCHER) for the app drawer.
 * The list is loaded in the background; listeners hear about it on the UI thread. All public
 * methods must be called on the UI thread. init must run before getInstance, which otherwise
 * returns null.
 */
public class ApplicationProvider {
	
	private static final String TAG = "ApplicationProvider";
	
	// state reported while the list is being loaded; the list passed with it is null
	private static final int STATE_UPDATING = 0;
	// state reported with the loaded list
	private static final int STATE_LOADED = 1;
	
	private static ApplicationProvider sInstance;
	
	private Context mContext;
	private ArrayList<ApplicationProviderListener> mListeners = new ArrayList<ApplicationProviderListener>();
	// null while not loaded yet or being reloaded
	private ArrayList<AppDescriptor> mAppList = null;
	// the running load, or null
	private AppListLoaderTask mLoaderTask = null;
	private BroadcastReceiver mPackageReceiver = null;
	
	public interface ApplicationProviderListener {
		/**
		 * @param state 1 when the list is loaded, any other value while it is being updated
		 * @param appDescriptors the loaded list (state 1 only)
		 */
		void onApplicationProviderStateChanged(int state, ArrayList<AppDescriptor> appDescriptors);
		
		/**
		 * @param progress the loading progress in percent
		 */
		void onApplicationProviderProgressChanged(int progress);
	}
	
	private ApplicationProvider(Context context) {
		mContext = context;
	}
	
	/**
	 * Each call replaces the instance, so the listeners, list and receiver of an earlier one are
	 * dropped, not carried over.
	 */
	public static void init(Context context) {
		sInstance = new ApplicationProvider(context);
	}
	
	public static ApplicationProvider getInstance() {
		return sInstance;
	}
	
	/**
	 * Registers a receiver that reloads the list when a package is added, removed or changed.
	 */
	public void onCreate(Context context) {
		mPackageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "package changed: " + intent.getAction());
				// Each package broadcast starts a new load. A burst of them keeps replacing the
				// running task, and only the last task reports.
				refresh();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// package broadcasts carry a "package:" data uri and are not matched without it
		filter.addDataScheme("package");
		context.registerReceiver(mPackageReceiver, filter);
	}
	
	/**
	 * Unregisters the receiver registered by onCreate.
	 */
	public void onDestroy(Context context) {
		if (mPackageReceiver != null) {
			// This must be a context the receiver was registered on; unregistering on another one
			// throws IllegalArgumentException.
			context.unregisterReceiver(mPackageReceiver);
			mPackageReceiver = null;
		}
	}
	
	/**
	 * Adds the listener and tells it the current state at once: the loaded list, or "updating"
	 * (and a load is started if none runs).
	 */
	public void addListener(ApplicationProviderListener listener) {
		mListeners.add(listener);
		if (mAppList != null) {
			listener.onApplicationProviderStateChanged(STATE_LOADED, mAppList);
		} else if (mLoaderTask != null) {
			listener.onApplicationProviderStateChanged(STATE_UPDATING, null);
		} else {
			// tells every listener, this one included, that an update runs
			loadApplications();
		}
	}
	
	public void removeListener(ApplicationProviderListener listener) {
		// A listener removed during a notification is still called in that round, since the loop
		// runs over a copy taken before it.
		mListeners.remove(listener);
	}
	
	/**
	 * Reloads the list; listeners get the result through onApplicationProviderStateChanged.
	 */
	public void refresh() {
		loadApplications();
	}
	
	/**
	 * Creates, executes and returns a task that loads the missing icons of the list.
	 */
	public AppIconsLoaderTask startIconsLoaderTask(ArrayList<AppDescriptor> list, BaseAdapter adapter) {
		// Descriptors start with a null icon, which the task treats as "not loaded". It compares
		// with its default icon by identity, so a decoded default would match none of them.
		AppIconsLoaderTask task = new AppIconsLoaderTask(mContext, list, adapter, null);
		task.execute();
		return task;
	}
	
	/**
	 * Starts a new load, replacing a running one.
	 */
	private void loadApplications() {
		if (mLoaderTask != null) {
			// Listeners were already told about this update, so they are not told again (each
			// "updating" opens a dialog in the app drawer).
			mLoaderTask.cancel(false);
		} else {
			// Cleared so that addListener reports "updating" instead of the old list until the new
			// one is in.
			mAppList = null;
			notifyStateChanged(STATE_UPDATING, null);
		}
		// A cancelled AsyncTask gets onCancelled, not onPostExecute, so only the newest task sets
		// mAppList and clears mLoaderTask.
		mLoaderTask = new AppListLoaderTask();
		mLoaderTask.execute();
	}
	
	private void notifyStateChanged(int state, ArrayList<AppDescriptor> appDescriptors) {
		// A copy, so a listener may remove itself from the callback.
		for (ApplicationProviderListener listener : new ArrayList<ApplicationProviderListener>(mListeners)) {
			listener.onApplicationProviderStateChanged(state, appDescriptors);
		}
	}
	
	/**
	 * Loads the launchable apps with their labels and last update times, reporting the progress
	 * in percent.
	 */
	private class AppListLoaderTask extends AsyncTask<Void, Integer, ArrayList<AppDescriptor>> {
		
		@Override
		protected ArrayList<AppDescriptor> doInBackground(Void... params) {
			ArrayList<AppDescriptor> result = new ArrayList<AppDescriptor>();
			PackageManager pm = mContext.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
			// With no launchable apps the loop does not run, nothing is published and an empty
			// list is loaded, so the division below never sees a zero count.
			int count = resolveInfos.size();
			int lastProgress = -1;
			// Checked per item, so a replaced load stops early; whatever it collected is discarded
			// with it.
			for (int i = 0; i < count && !isCancelled(); i++) {
				ResolveInfo resolveInfo = resolveInfos.get(i);
				try {
					AppDescriptor appDescriptor = new AppDescriptor(resolveInfo);
					CharSequence label = resolveInfo.loadLabel(pm);
					// A missing label gives an empty name, not null.
					appDescriptor.displayName = label != null ? label.toString() : "";
					appDescriptor.lastModified = pm.getPackageInfo(resolveInfo.activityInfo.packageName, 0).lastUpdateTime;
					result.add(appDescriptor);
				} catch (Exception e) {
					// e.g. the package was removed meanwhile; its receiver call reloads the list
					Log.e(TAG, e.toString());
				}
				// Rounds down: with 3 apps it gives 33, 66, 100. The last item always gives 100.
				int progress = (i + 1) * 100 / count;
				// Only changed values are sent, so there are at most 101 updates (0 to 100)
				// however many apps there are.
				if (progress != lastProgress) {
					lastProgress = progress;
					publishProgress(progress);
				}
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// progress already queued by a replaced load is dropped
			if (isCancelled())
				return;
			for (ApplicationProviderListener listener : new ArrayList<ApplicationProviderListener>(mListeners)) {
				listener.onApplicationProviderProgressChanged(values[0]);
			}
		}
		
		@Override
		protected void onPostExecute(ArrayList<AppDescriptor> result) {
			Log.d(TAG, "loaded " + result.size() + " apps");
			// Cleared before notifying, so a listener that calls refresh from the callback starts
			// a fresh load and gets "updating".
			mLoaderTask = null;
			mAppList = result;
			notifyStateChanged(STATE_LOADED, mAppList);
		}
	}
}
