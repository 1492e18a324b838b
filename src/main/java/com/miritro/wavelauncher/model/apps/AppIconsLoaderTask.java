/*
 * Fills in missing icons for a list of descriptors on a background thread. For each descriptor
 * whose icon is null or is the given default bitmap, it looks the icon up in the shared
 * DrawableCache by a package/class key, loads and caches it from the PackageManager on a miss, and
 * stores it on the descriptor. Each update publishes progress so the adapter redraws on the UI
 * thread. When the task finishes or is cancelled, it drops its references to the context, list,
 * adapter and default icon.
 */
package com.miritro.wavelauncher.model.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import com.miritro.wavelauncher.ui.DrawableCache;
import com.miritro.wavelauncher.utils.GraphUtils;

import java.util.ArrayList;

public class AppIconsLoaderTask extends AsyncTask<Void, Void, Void> {
	
	private static final String TAG = "AppIconsLoaderTask";
	
	private ArrayList<AppDescriptor> mAppList;
	private Context mContext;
	private BaseAdapter mAdapter;
	private Bitmap mDefaultIcon;
	
	public AppIconsLoaderTask( Context context, ArrayList<AppDescriptor> appList, BaseAdapter adapter, Bitmap defaultIcon ) {
		mAppList = appList;
		mContext = context;
		mAdapter = adapter;
		mDefaultIcon = defaultIcon;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			DrawableCache iconCache = DrawableCache.getInstance();
			PackageManager pm = mContext.getPackageManager();
			for ( AppDescriptor appDescriptor: mAppList ) {
				// Checked once per item, so a cancel takes effect between icons rather than in the
				// middle of a load.
				if ( isCancelled() ) {
					return null;
				}
				try {
					// This is a reference comparison: only the exact default bitmap object handed
					// to the constructor counts as a placeholder.
					if ( appDescriptor.icon == mDefaultIcon || appDescriptor.icon == null ) {
						ResolveInfo resolveInfo = appDescriptor.resolveInfo;
						String key = getKey( resolveInfo );
						Bitmap icon = iconCache.get( key );
						if ( icon == null ) {
							icon = GraphUtils.drawableToBitmap(resolveInfo.loadIcon( pm ));
							iconCache.put( key, icon );
						}
						appDescriptor.icon = icon;
						// One progress event per replaced icon; onProgressUpdate runs on the UI
						// thread and refreshes the adapter.
						publishProgress();
					}
				} catch( Throwable exc ) {
					Log.e( TAG, exc.toString() );
				}
			}
		} catch( Exception exc ) {
			Log.e( TAG, exc.toString() + " " + Log.getStackTraceString( exc ) );
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		cleanup();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		cleanup();
	}
	
	/**
	 * After this runs, a late onProgressUpdate finds mAdapter null and does nothing.
	 */
	private void cleanup() {
		mAppList = null;
		mContext = null;
		mAdapter = null;
		mDefaultIcon = null;
	}
	
	private String getKey( ResolveInfo resolveInfo ) {
		// For example, "com.example" and "com.example.Main" give "com.example/com.example.Main".
		return resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		if ( mAdapter != null ) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
