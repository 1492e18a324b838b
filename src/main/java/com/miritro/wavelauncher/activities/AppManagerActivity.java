/*
 * Shows the launchable apps in a grid whose column count is fitted to the screen width. The inner
 * AppsAdapter fills the grid from ApplicationProvider callbacks, and it listens only between
 * onResume and onPause. On state 1 it takes the list, drops excluded components, sorts it by the
 * AppDrawerConfig settings and starts icon loading; any other state empties the grid and shows a
 * cancellable progress dialog. A tap launches the app and closes the grid. The context menu
 * launches, shares, uninstalls, opens the store page or hides the app, and hiding is the one
 * action that leaves the grid open.
 */
package com.miritro.wavelauncher.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherApplication;
import com.miritro.wavelauncher.model.AppDrawerConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.ExcludeList;
import com.miritro.wavelauncher.model.apps.AppDescriptor;
import com.miritro.wavelauncher.model.apps.AppIconsLoaderTask;
import com.miritro.wavelauncher.model.apps.ApplicationProvider;
import com.miritro.wavelauncher.ui.apps.GridItemApp;
import com.miritro.wavelauncher.utils.GraphUtils;
import com.miritro.wavelauncher.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class AppManagerActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	private static final int CONTEXTMENU_LAUNCH = 0;
	private static final int CONTEXTMENU_SHARE = 1;
	private static final int CONTEXTMENU_UNINSTALL = 2;
	private static final int CONTEXTMENU_SHOW_ON_MARKET = 3;
	private static final int CONTEXTMENU_HIDE = 4;
	
	private static final int MENU_REFRESH = 0;
	private static final int MENU_SORT_ASCENDING = 1;
	private static final int MENU_SORT_DESCENDING = 2;
	private static final int MENU_SORT_ALPHABETICALLY = 3;
	private static final int MENU_SORT_BY_INSTALL_DATE = 4;
	private static final int MENU_EXCLUDE_LIST = 5;
	
	private static final String TAG = "AppManagerActivity";
	
	private AppsAdapter mAppsAdapter;
	private GridView mAppGrid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that the zoom_in entry animation applies; finish() pairs it
		// with zoom_out on every exit.
		overridePendingTransition(R.anim.zoom_in, 0);
		super.onCreate(savedInstanceState);
		
		/* Set up the grid */
		// Compute number of columns. 
		// [Get the screen width, divide by 'the width of the cell' to get the number of columns].
		final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        
        wm.getDefaultDisplay().getMetrics(metrics);
        // we just need some dimension here that we know will be every icon.
        float width = getResources().getDimension(android.R.dimen.app_icon_size);
               
        // extra margin around each icon
        width += GraphUtils.dipToPixelsExact(20);
       
        // The cast truncates. For example, with a 48 px icon and a margin of 20 px, each cell is
        // 68 px, so a 480 px wide screen gives 480 / 68 = 7.05, which becomes 7 columns.
        final int maxNumColumns = (int)(metrics.widthPixels / width);
        
		mAppsAdapter = new AppsAdapter(this);
		mAppGrid = new GridView(this);
		// All three grid caches are turned off, so the cells are redrawn directly while scrolling.
		mAppGrid.setDrawingCacheEnabled(false);
		mAppGrid.setAlwaysDrawnWithCacheEnabled(false);
		mAppGrid.setScrollingCacheEnabled(false);
		mAppGrid.setNumColumns(maxNumColumns);
		mAppGrid.setAdapter(mAppsAdapter);
		mAppGrid.setBackgroundColor(AppDrawerConfig.getBackgroundColor());
		mAppGrid.setOnItemClickListener(this);
		// No empty view is set, so the grid is simply blank while the app list is empty, for
		// example during a reload.
		mAppGrid.setEmptyView(null);
		
		setContentView(mAppGrid);		
		// Long presses on the grid now open the context menu with an AdapterContextMenuInfo.
		// onCreateContextMenu and onContextItemSelected read the tapped position from it.
		registerForContextMenu(mAppGrid);
	}	

	@Override
	protected void onPause() {	
		try {
			super.onPause();
			// Dismisses any progress dialog and detaches the adapter from the provider. Exceptions
			// are logged and not rethrown.
			mAppsAdapter.onPause();
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Re-attaches the adapter as a provider listener. The grid contents change only
			// through these callbacks, so they change only while the activity is resumed.
			mAppsAdapter.onResume();
		
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}		
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish() so that the zoom_out exit animation covers every way the
		// activity closes.
		overridePendingTransition(0, R.anim.zoom_out);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		launchAppAtIndex(position);
		// The grid closes even when the launch failed, because launchAppAtIndex only logs its
		// exceptions.
		finish();
	}
	
	private void launchAppAtIndex(int index) {
		/* Launch app */
		try {
			final AppDescriptor item = (AppDescriptor)mAppsAdapter.getItem(index);
			final ActivityInfo activity = item.resolveInfo.activityInfo;
	        // Targets the exact launcher component of the selected entry. NEW_TASK starts it in
	        // its own task, and RESET_TASK_IF_NEEDED asks the system to reset that task if it is
	        // brought to the front.
	        final Intent i = new Intent(Intent.ACTION_MAIN)
	                .addCategory(Intent.CATEGORY_LAUNCHER)
	                .setComponent(new ComponentName(activity.packageName, activity.name))
	                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        startActivity(i);
	        
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + Log.getStackTraceString(ex));
		}
	}
	
	private void uninstallAppAtIndex(int index) {
		try {
			/* Get the package name */
			final AppDescriptor item = (AppDescriptor)mAppsAdapter.getItem(index);		
			final String packageName = item.resolveInfo.activityInfo.packageName;
					
	        final Intent intent = new Intent(Intent.ACTION_DELETE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // The "package:" URI tells the ACTION_DELETE handler which package to offer for
	        // uninstall.
	        intent.setData(Uri.parse("package:" + packageName));
	        startActivity(intent);

		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + Log.getStackTraceString(ex));
		}
	}

	/**
	 * Hides the app that the context menu was opened for.
	 * 
	 * Adds the app to the exclude list so that the next time the app grid is 
	 * opened, the app won't show up. 
	 */
	private void hide(int position) {
		// The exclude list is saved right away and then the item leaves the adapter. Later loads
		// keep the app out because removeExcludedItems filters it out on every state-1 update.
		// There is no try block here, so a bad position throws back to onContextItemSelected,
		// which logs it.
		AppDescriptor app = (AppDescriptor)mAppsAdapter.getItem(position);
		
		ExcludeList excludeList = AppModel.getInstance().getAppDrawerExcludeList();
		excludeList.add(app.getComponentName());
		excludeList.save(this);
		
		mAppsAdapter.remove(app);
	}
	
	private void showMarketAtIndex(int index) {
		/* Show market page for app */
		try {
			final AppDescriptor item = (AppDescriptor)mAppsAdapter.getItem(index);
			final String packageName = item.resolveInfo.activityInfo.packageName;
			final Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			// Opens the store details page for the package in whatever app handles the URL.
			intent.setData(Uri.parse("http://market.android.com/details?id=" + packageName));
			startActivity(intent);
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + Log.getStackTraceString(ex));
		}
	}
	
	//====================================================================================================
	// Context menu
	//====================================================================================================

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		openContextMenu(mAppGrid);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		try {
			menu.add(0, CONTEXTMENU_LAUNCH, 0, R.string.context_menu_open);
			menu.add(0, CONTEXTMENU_SHARE, 0, R.string.context_menu_share);
			menu.add(0, CONTEXTMENU_UNINSTALL, 0, R.string.context_menu_uninstall);
			menu.add(0, CONTEXTMENU_SHOW_ON_MARKET, 0, R.string.context_menu_show_on_market);			
			menu.add(0, CONTEXTMENU_HIDE, 0, R.string.context_menu_hide);
			
			// The cast holds because the menu was registered on an AdapterView. The items are
			// added first, so if this lookup throws, the menu still appears, only without a header
			// title.
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final int position = info.position;
			final AppDescriptor app = (AppDescriptor)mAppsAdapter.getItem(position);		
			menu.setHeaderTitle(app.displayName);
	
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every action except hide closes the grid, and so does an action that threw. Hide keeps
		// the grid open so that the item can be seen to disappear.
		boolean finishActivity = true;
		
		try {
			final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			switch (item.getItemId()) {
				case CONTEXTMENU_LAUNCH:
					launchAppAtIndex(adapterMenuInfo.position);
					break;
				case CONTEXTMENU_SHARE:
					shareApp(adapterMenuInfo.position);
					break;
				case CONTEXTMENU_UNINSTALL:
					uninstallAppAtIndex(adapterMenuInfo.position);
					break;
				case CONTEXTMENU_SHOW_ON_MARKET:
					showMarketAtIndex(adapterMenuInfo.position);					
					break;
				case CONTEXTMENU_HIDE:
					hide(adapterMenuInfo.position);
					finishActivity = false;
					break;
			}
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
		
		if (finishActivity) {
			finish();
		}
		
		// Returns true for every item, so the selection always counts as handled here.
		return true;
	}
	
	private void shareApp(int position) {
		final AppDescriptor app = (AppDescriptor)mAppsAdapter.getItem(position);
		
		WaveLauncherApplication.shareApp(this, app.displayName, app.getSafePackageName());
	}
	
	//====================================================================================================
	// Option menu
	//====================================================================================================
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh)
			.setIcon(R.drawable.ic_menu_refresh);
				
		menu.add(0, MENU_SORT_ASCENDING, 0, R.string.menu_sort_ascending)
			.setIcon(R.drawable.ic_menu_sort_ascending);
			
		menu.add(0, MENU_SORT_DESCENDING, 0, R.string.menu_sort_descending)
			.setIcon(R.drawable.ic_menu_sort_descending);
		
		menu.add(0, MENU_SORT_ALPHABETICALLY, 0, R.string.menu_sort_alphabetically)
			.setIcon(R.drawable.ic_menu_sort_alphabetically);
		
		menu.add(0, MENU_SORT_BY_INSTALL_DATE, 0, R.string.menu_sort_by_date)
			.setIcon(R.drawable.ic_menu_sort_by_date);
		
		menu.add(0, MENU_EXCLUDE_LIST, 0, R.string.exclude_list)
			.setIcon(R.drawable.ic_menu_exclude_list);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {		
				case MENU_REFRESH:
					// Only asks the provider to reload. The grid itself changes later, through
					// onApplicationProviderStateChanged.
					ApplicationProvider.getInstance().refresh();
					break;
				case MENU_SORT_ASCENDING:
					AppDrawerConfig.setSortAscending(true);
					updateSorting();					
					break;
				case MENU_SORT_DESCENDING:
					AppDrawerConfig.setSortAscending(false);
					updateSorting();					
					break;
				case MENU_SORT_ALPHABETICALLY:				
					// updateSorting and onApplicationProviderStateChanged test only for
					// ALPHABETICALLY; any other value counts as date sorting.
					AppDrawerConfig.setSortType(AppDrawerConfig.SortType.ALPHABETICALLY);
					updateSorting();					
					break;
				case MENU_SORT_BY_INSTALL_DATE:
					AppDrawerConfig.setSortType(AppDrawerConfig.SortType.LAST_MODIFIED);
					updateSorting();					
					break;
				case MENU_EXCLUDE_LIST:
					// The grid stays open underneath. Its list is refiltered against the exclude
					// list only on the next state-1 load.
					startActivity(new Intent(this, AppManagerExcludeListActivity.class));
					overridePendingTransition(R.anim.fade, R.anim.hold);
					break;
			}
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}

		return true;
	}
	
	private void updateSorting() {
		// Reads both settings back from AppDrawerConfig, so the sort, the toast and later reloads
		// all follow the stored values.
		final boolean alphabetical = AppDrawerConfig.getSortType().equals(AppDrawerConfig.SortType.ALPHABETICALLY);
		final boolean ascending = AppDrawerConfig.getSortAscending();
		
		mAppsAdapter.sortAppList(alphabetical, ascending);
		
		int msgId;
		int iconId;
		
		if (alphabetical) {
			if (ascending) {
				msgId = R.string.sorting_alphabetically_ascending;
			} else {
				msgId = R.string.sorting_alphabetically_descending;
			}
		} else {
			if (ascending) {
				msgId = R.string.sorting_by_date_ascending;	
			} else {
				msgId = R.string.sorting_by_date_descending;
			}
		}
		
		// set the main icon
		if (alphabetical) {
			iconId = R.drawable.ic_menu_sort_alphabetically;
		} else {
			iconId = R.drawable.ic_menu_sort_by_date;
		}
		
		// Shows one of four messages, chosen by type and direction, at the top of the screen with
		// an icon for the sort type.
		ToastUtils.show(this, getString(msgId), iconId, Gravity.TOP, false);
	}
	
	//====================================================================================================
	// AppsAdapter
	//====================================================================================================
	
	private class AppsAdapter extends BaseAdapter implements ApplicationProvider.ApplicationProviderListener {
					
		/**
		 * Holds the filtered and sorted list. getItem and getView index into it, so menu positions
		 * refer to this list.
		 */
		private ArrayList<AppDescriptor> mAppList = new ArrayList<AppDescriptor>();	
		private Bitmap mDefaultIcon = null;
		/**
		 * Set after each state-1 load and cancelled before the next one, so that an old loader
		 * does not keep running over a list that has been replaced.
		 */
		private AppIconsLoaderTask mIconLoaderTask = null;
		private Context mContext = null;
		/**
		 * Non-null only while the progress dialog is showing. dismissUpdateDialog resets it.
		 */
		private ProgressDialog mUpdateDialog = null;	
		private String mLoadingApps;
		
		private static final String TAG = "AppsAdapter";
		
		public AppsAdapter(Context context) {
			mContext = context;
			mLoadingApps = context.getString(R.string.loading_apps);
		}
		
		/**
		 * For example, descending alphabetical wraps AlphabeticalComparator in
		 * DescendingComparator. Collections.sort is stable, so apps that compare as equal keep
		 * their current order.
		 */
		public void sortAppList(boolean sortAlphabetically, boolean sortAscending) {
			Comparator<AppDescriptor> comparator;
					
			if (sortAlphabetically) {
				comparator = new AppDescriptor.AlphabeticalComparator();
			} else {
				comparator = new AppDescriptor.LastModifiedComparator();			
			}
			
			if (!sortAscending) {
				comparator = new AppDescriptor.DescendingComparator(comparator);			
			}
			
			Collections.sort(mAppList, comparator);			
			notifyDataSetChanged();
		}
		
		public void onResume() {
			ApplicationProvider.getInstance().addListener(this);
		}

		public void onPause() {		
			dismissUpdateDialog();
			ApplicationProvider.getInstance().removeListener(this);
		}
		
		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public Object getItem(int position) {	
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			GridItemApp view = (GridItemApp) convertView;
			
			if (view == null) {
				view = new GridItemApp(mContext);
			}
			
			final AppDescriptor app = mAppList.get(position);
			
			view.setLabel(app.displayName);
			view.setIcon(app.icon == null ? mDefaultIcon : app.icon);
			
			return view;
		}

		@Override
		public synchronized void onApplicationProviderStateChanged(int state, ArrayList<AppDescriptor> appDescriptors) {		
			Log.d(TAG, "onApplicationProviderStateChanged: " + state);
			
			try {
				// state 1: app list loaded; any other state: update in progress
				if (state == 1) {
					// The old icon task is cancelled before the list it was given is cleared and
					// refilled.
					stopIconLoaderTask();
					
					mAppList.clear();
					mAppList.addAll(appDescriptors);
					
					// Exclusion runs before sorting, so only the apps that remain are sorted.
					removeExcludedItems();
					
					boolean sortAlphabetically = AppDrawerConfig.getSortType().equals(AppDrawerConfig.SortType.ALPHABETICALLY);
					boolean sortAscending = AppDrawerConfig.getSortAscending();					
					sortAppList(sortAlphabetically, sortAscending);
					
					// sortAppList has already sent notifyDataSetChanged. This call also marks the
					// data as invalidated.
					notifyDataSetInvalidated();
					// The loader receives mAppList itself, together with this adapter as its
					// listener.
					mIconLoaderTask = ApplicationProvider.getInstance().startIconsLoaderTask(mAppList, this);
					dismissUpdateDialog();			
				} else {			
					mAppList.clear();
					notifyDataSetChanged();
					Log.d(TAG, "Showing update dialog...");
					// The arguments are an empty title, an indeterminate spinner and cancelable
					// true. Cancelling with back both dismisses the dialog and closes the grid.
					mUpdateDialog = ProgressDialog.show(mContext, "", mLoadingApps, true, true);
					mUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dismissUpdateDialog();
							finish();								
						}							
					});
				}
				
			} catch (Exception ex) {
				Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
			}
		}	
		
		void remove(AppDescriptor app) {
			// Removes only the first entry equal to app.
			mAppList.remove(app);
			notifyDataSetChanged();
		}
		
		/**
		 * Removes from adapter list items that have been added to the exclude list.
		 */
		private void removeExcludedItems() {
			// Removes entries through the iterator, which avoids the
			// ConcurrentModificationException that removing directly from the list while looping
			// would raise.
			Iterator<AppDescriptor> iter = mAppList.iterator();
			AppDescriptor app;
			ExcludeList excludeList = AppModel.getInstance().getAppDrawerExcludeList();			
			
			while (iter.hasNext()) {
				app = iter.next();
				
				if (excludeList.containsComponent(app.getComponentName())) {
					iter.remove();
				}
			}			
		}

		@Override
		public void onApplicationProviderProgressChanged(int progress) {
			if (mUpdateDialog != null) {
				// For example, a progress of 40 shows as "(40%) " followed by the loading text.
				mUpdateDialog.setMessage("(" + progress + "%) " + mLoadingApps);
			}
		}
		
		private void dismissUpdateDialog() {
			if (mUpdateDialog != null) {
				Log.d(TAG, "Dismissing update dialog.");
				
				mUpdateDialog.dismiss();
				// Clearing the field makes later calls from onPause, cancel or a state-1 load do
				// nothing.
				mUpdateDialog = null;
			}			
		}

		private void stopIconLoaderTask() {			
			if (mIconLoaderTask != null) {
				// cancel(true) also interrupts the task if it is running. The field keeps pointing
				// at the cancelled task.
				mIconLoaderTask.cancel(true);
			}		
		}
		
	} // end class AppsAdapter

}
