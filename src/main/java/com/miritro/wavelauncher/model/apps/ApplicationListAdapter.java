/*
 * Serves the components that resolve a base intent as a sorted, text-filterable list. setIntent
 * queries the PackageManager, fills mAllItems with unnamed descriptors and starts a
 * ListItemsLoader. The loader loads labels in the background and hands each named copy back
 * through onProgressUpdate to addItem. addItem binary-inserts each copy into mAllItems and also
 * into mVisibleItems when it matches the lowercase constraint. filter and ListFilter rebuild
 * mVisibleItems from mAllItems. mLock guards both lists between the loader, the filter worker and
 * the UI thread, while onPause and onResume stop and restart the label loader and the icon
 * execution queue.
 */
package com.miritro.wavelauncher.model.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.ui.DrawableCache;
import com.miritro.wavelauncher.utils.GraphUtils;
import com.miritro.wavelauncher.utils.collections.FastExecutionQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ApplicationListAdapter extends BaseAdapter implements Filterable, AppDescriptor.IAppDescriptorContainer {
	
	public enum IntentType {
		ACTIVITY_INTENT,
		BROADCAST_INTENT
	}
	
	public interface IFolderButtonListener {
		public void onFolderButtonClicked( ApplicationListItem item );
	}
	
	public interface IApplicationListAdapterObserver {
		public boolean isChecked( ApplicationListItem item );
		public void setChecked( ApplicationListItem item, boolean checked );
		public boolean allowCheckChange( ApplicationListItem item, boolean checked );
	}
	
	/**
	 * Holds every resolved component, kept sorted by mComparator; mVisibleItems below is the
	 * sorted subset that getCount, getItem and getView read.
	 */
	private ArrayList<AppDescriptor> mAllItems = new ArrayList<AppDescriptor>();
	private ArrayList<AppDescriptor> mVisibleItems = new ArrayList<AppDescriptor>();
	private Object mLock = new Object();
	private ListFilter mFilter = new ListFilter();
	private ListItemsLoader mListLoader = null;  
	private PackageManager mPackageManager;
	private Bitmap mDefaultIcon = null;
	private FastExecutionQueue mExecutionQueue;
	private Handler mHandler;
	private HashMap<String, String> mIntentNameMap = new HashMap<String, String>();
	private Context mContext;
	private IFolderButtonListener mFolderButtonListener = null;
	private Intent mBaseIntent;
	private boolean mSelectionModeEnabled = false;
	private Comparator<AppDescriptor> mComparator = new AppDescriptor.AlphabeticalComparator();
	private Runnable mOnListLoadedRunnable = null;
	/**
	 * Holds the lowercased filter text; an empty string lets every item into mVisibleItems.
	 */
	private String mConstraint = "";
	
	private static final String TAG = "ApplicationListAdapter";
	
	public ApplicationListAdapter( Context context ) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        mHandler = new Handler();
        mDefaultIcon = GraphUtils.loadBitmap(context.getResources(), android.R.drawable.sym_def_app_icon);
        // Queue on which ApplicationListItem runs its icon loads; it is started in onResume and
        // stopped in onPause.
        mExecutionQueue = new FastExecutionQueue(100, "ApplicationListAdapter.ExecutionQueue");
	}
	
	/**
	 * Only one runnable is kept; it runs after every label load that completes, including loads
	 * restarted by filter or onResume.
	 */
	public void executeOnListLoaded( Runnable runnable ) {
		mOnListLoadedRunnable = runnable;
	}
	
	public void setSelectionModeEnabled( boolean flag ) {
		mSelectionModeEnabled = flag;
	}
	
	public void setFolderButtonListener( IFolderButtonListener listener ) {
		mFolderButtonListener = listener;
		notifyDataSetChanged();
	}
	
	IFolderButtonListener getFolderButtonListener() {
		return mFolderButtonListener;
	}
	
	public void onResume() {
		mExecutionQueue.start();
		// Restarts only when an intent is set and no loader is running, which is the case after
		// onPause cancelled it.
		if ( mBaseIntent != null && mListLoader == null ) {
			restartListItemsLoader();
		}
	}
	
	/**
	 * Stops icon loading and label loading while paused; onResume restarts both.
	 */
	public void onPause() {
		mExecutionQueue.stop();
		cancelListItemsLoader();
	}
	
	@Override
	public void addItem( AppDescriptor appDescriptor ) {
		try {
			synchronized( mLock ) {
			// binarySearch needs the list sorted by the same comparator. A miss returns -(slot)-1,
			// so -3 inserts at index 2. A result of 0 or more means a comparator-equal entry is
			// already present, and the item is skipped.
			int index = Collections.binarySearch( mAllItems, appDescriptor, mComparator );
			if ( index < 0 ) {
				mAllItems.add( -index-1, appDescriptor );
			}
			index = Collections.binarySearch( mVisibleItems, appDescriptor, mComparator );
			// Unnamed items never pass a non-empty constraint, so they only become visible once
			// the loader names them.
			if ( index < 0 && ( mConstraint.length() == 0 || appDescriptor.displayName != null && appDescriptor.displayName.toLowerCase().contains( mConstraint ) ) ) {
				mVisibleItems.add( -index-1, appDescriptor );
			}
			}
		} catch(Exception exc) {
			Log.e( TAG, exc.toString() + " " + Log.getStackTraceString( exc ) );
		}
		notifyDataSetChanged();
	}
	
	public void setIntent( Intent intent ) {
		setIntent( intent, IntentType.ACTIVITY_INTENT );
	}
	
	public void setIntent( Intent intent, IntentType intentType ) {
		Log.d( TAG, "setIntent" );
		// Passing the current intent again does nothing, which keeps the lists and the running
		// loader as they are.
		if ( ! intent.equals( mBaseIntent ) ) {
			List<ResolveInfo> intentList = null;
			// The old loader is cancelled first, so its queued progress updates see isCancelled
			// and are dropped instead of adding stale entries.
			cancelListItemsLoader();
			mBaseIntent = intent;
			if ( intentType == IntentType.ACTIVITY_INTENT ) {
				intentList = mPackageManager.queryIntentActivities(intent, 0 );
			} else {
				intentList = mPackageManager.queryBroadcastReceivers(intent, 0 );
			}
			synchronized( mLock ) {
				notifyDataSetInvalidated();
				// Invalidation makes a filter pass that is still running discard its results in
				// publishResults.
				mFilter.invalidateFilter();
				mVisibleItems.clear();
				mAllItems.clear();
				for ( ResolveInfo resolveInfo : intentList ) {
					AppDescriptor appDescriptor = new AppDescriptor( resolveInfo );
					mAllItems.add( appDescriptor );
				}
				// All entries are unnamed here, so this orders them by package name; addItem's
				// binary search depends on this order.
				Collections.sort(mAllItems, mComparator );
				restartListItemsLoader();
			}
		}
	}
	
	/**
	 * Starts label loading for the items still without a name; also used when onPause or filter
	 * stopped it. The loader reads a copy, since named items move within mAllItems as they arrive.
	 */
	private void restartListItemsLoader() {
		synchronized( mLock ) {
			mListLoader = new ListItemsLoader( new ArrayList<AppDescriptor>( mAllItems ) );
			mListLoader.execute();
		}
	}
	
	private void cancelListItemsLoader() {
		if ( mListLoader != null ) {
			// cancel(false) does not interrupt the thread. The loop stops at its next isCancelled
			// check, and for a cancelled AsyncTask onPostExecute is not called, so
			// mOnListLoadedRunnable does not run.
			mListLoader.cancel( false );
			mListLoader = null;
		}
	}
	
	public Intent getBaseIntent() {
		return mBaseIntent;
	}
	
	@Override
	public int getCount() {
		synchronized( mLock ) {
			return mVisibleItems.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized( mLock ) {
			return mVisibleItems.get( position );
		}
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever an insertion shifts it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes any recycled view came from this adapter.
		ApplicationListItem newView = (ApplicationListItem) convertView;
    	try {
    		if (null == newView) {
    			newView = new ApplicationListItem(this);
    			View checkBox = newView.findViewById( R.id.checkbox );
    			checkBox.setVisibility( mSelectionModeEnabled ? View.VISIBLE : View.GONE);
    		}
    		synchronized( mLock ) {
    			// Read under mLock because a filter pass on its worker thread reads the lists at
    			// the same time.
    			AppDescriptor appDescriptor = mVisibleItems.get(position);
    			newView.setLabel(appDescriptor.displayName);
    			newView.setInfo(appDescriptor, mDefaultIcon );
    		}
    	} catch ( Exception exc ) {
    		Log.e( TAG, exc.toString() + " " + Log.getStackTraceString( exc ) );
    	}
	    return newView;
	}
	
	public void onFolderButtonClick( ApplicationListItem applicationListItem ) {
		if ( mFolderButtonListener != null ) {
			mFolderButtonListener.onFolderButtonClicked( applicationListItem );
		}
	}

	public Context getContext() {
		return mContext;
	}
	
	public FastExecutionQueue getExecutionQueue() {
		return mExecutionQueue;
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	public HashMap<String, String> getIntentNameMap() {
		return mIntentNameMap;
	}
	
	public DrawableCache getBitmapCache() {
		return DrawableCache.getInstance();
	}
	
	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	public void filter( CharSequence charSequence ) {
		synchronized( mLock ) {
			cancelListItemsLoader();
			// addItem keeps the items the restarted loader names out unless they match.
			mConstraint = charSequence.toString().toLowerCase();
			restartListItemsLoader();
			// Invalidating before filter() drops results from an older pass that publishes before
			// the new pass starts; performFiltering sets the flag valid again.
			mFilter.invalidateFilter();
			notifyDataSetInvalidated();
			// Starting from an empty list lets publishResults and the loader refill it purely
			// through addItem's matching and sorted insertion.
			mVisibleItems.clear();
			mFilter.filter( charSequence );
		}
		notifyDataSetChanged();
	}
	
	private class ListItemsLoader extends AsyncTask<Void, AppDescriptor, Void> {
		private final static String TAG = "ApplicationListAdapter.ListItemsLoader";
		private ArrayList<AppDescriptor> mItems;
		
		public ListItemsLoader( ArrayList<AppDescriptor> items ) {
			mItems = items;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
    		PackageManager pm = getContext().getPackageManager();
    		// The index advances inside the loop body; the loop also ends as soon as the task is
    		// cancelled.
    		for (int i=0; i<mItems.size() && ! isCancelled(); ) {
	    		try {
	    			AppDescriptor appDescriptor;
	    			//concurrency
	    			synchronized( mLock ) {
	    				appDescriptor = mItems.get( i++ );
	    			}
	    			// Named entries are skipped, so a loader restarted by filter or onResume only
	    			// loads labels still missing.
	    			if ( appDescriptor != null && appDescriptor.resolveInfo != null && appDescriptor.displayName == null ) {
		    			CharSequence label = appDescriptor.resolveInfo.loadLabel(pm);
		    			String name;
		    			if (label != null) {
		    				name = label.toString();
		    			} else {
		    				// A null label becomes "", which marks the item as named so later
		    				// loaders do not load it again.
		    				name = "";
		    			}
		    			// The name goes on a copy; onProgressUpdate swaps it in for the unnamed item.
		    			AppDescriptor named = new AppDescriptor( appDescriptor.resolveInfo );
		    			named.displayName = name;
		    			publishProgress( named );
	    			}
	    		} catch ( Exception exc ) {
	    			// Any failure ends the whole load.
	    			Log.e( TAG, exc.toString() + " Task probably cancelled " + Log.getStackTraceString( exc ) );
	    			cancel( false );
	    		}
    		}
			return null;
		}
		
		@Override
		protected void onProgressUpdate( AppDescriptor ... item ) {
			if ( ! isCancelled() ) {
				// Takes out the unnamed item (equal by component) so addItem puts the named one
				// in its sorted place.
				synchronized( mLock ) {
					mAllItems.remove( item[0] );
				}
				addItem( item[0] );
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Only this loader is cleared, not a newer one that setIntent stored since.
			if ( mListLoader == this ) {
				mListLoader = null;
			}
			// Runs on the UI thread after every completed load.
			if ( mOnListLoadedRunnable != null ) {
				mOnListLoadedRunnable.run();
			}
		}
	}
	
	/**
	 * Filter runs performFiltering on its own worker thread and publishResults on the UI thread;
	 * mFilterValid ties the two halves to the latest pass.
	 */
	private class ListFilter extends Filter {
		private boolean mFilterValid = false;
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			ArrayList<AppDescriptor> filterResult = new ArrayList<AppDescriptor>();
			String lowerCharSequence = constraint.toString().toLowerCase();
			synchronized( mLock ) {
				mFilterValid = true;
				for( AppDescriptor appDescriptor : mAllItems ) {
					// Only named items can match; with an empty constraint every named item
					// matches, because any string contains "".
					if ( appDescriptor.displayName != null && appDescriptor.displayName.toLowerCase().contains( lowerCharSequence ) ) {
						filterResult.add( appDescriptor );
					}
				}
			}
			FilterResults results = new FilterResults();
			results.count = filterResult.size();
			results.values = filterResult;
			
			return results;
		}
		
		public void invalidateFilter() {
			synchronized( mLock ) {
				mFilterValid = false;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized( mLock ) {
				if ( !mFilterValid ) {
					return;
				}
				ArrayList<AppDescriptor> filteredItems = (ArrayList<AppDescriptor>) results.values;
				for ( AppDescriptor filteredItem : filteredItems ) {
					// Java monitors are reentrant, so addItem taking mLock again does not block.
					// Items the loader already inserted compare equal and are skipped.
					addItem( filteredItem );
				}
			}
			notifyDataSetChanged();
		}
	}
}
