/*
 * Single shared wrapper around an AppWidgetHost and the AppWidgetManager that allocates, binds,
 * deletes and renders app widget ids. init must run before getInstance, or callers get null. The
 * manager remembers the last allocated id, so a failed bind, or a caller, can release it with
 * deleteLastAllocatedId. startListening and stopListening pass straight through to the host.
 */
package com.miritro.wavelauncher.model;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

public class WidgetsManager {
	public static final int INVALID_ID = 0;
	private static final String TAG = "WaveLauncher.WidgetManager";
	/**
	 * Null until init is called; each call to init replaces it with a new manager.
	 */
	private static WidgetsManager sInstance;
	private Context mContext;
	private AppWidgetHost mHost;
	private AppWidgetManager mAppWidgetManager;
	/**
	 * Set by every allocation and reset to INVALID_ID only by deleteLastAllocatedId.
	 */
	private int mLastAllocatedId = INVALID_ID;
	
	private WidgetsManager(Context context) {
		mContext = context;
		mHost = new AppWidgetHost(context, 1234);
		mAppWidgetManager = AppWidgetManager.getInstance(context);
	}

	public static void init(Context context) {
		sInstance = new WidgetsManager(context);
	}
	
	public static WidgetsManager getInstance() {
		return sInstance;
	}
	
	public int allocateAppWidgetId() {
		mLastAllocatedId = mHost.allocateAppWidgetId();
		Log.i(TAG, "allocateAppWidgetId allocated: " + mLastAllocatedId);
		return mLastAllocatedId;
	}
	
	/**
	 * Host exceptions are logged and swallowed, so deleting an id that cannot be removed does not
	 * stop the caller.
	 */
	public void deleteAppWidgetId(int appWidgetId) {
		try {
			Log.i(TAG, "deleteAppWidgetId: " + appWidgetId);
			mHost.deleteAppWidgetId(appWidgetId);
		}
		catch (Exception e) {
			Log.e(TAG, "deleteAppWidgetId: " + e.toString());
		}
	}
	
	/**
	 * Does nothing when no id is pending, and clears the id so that a second call is a no-op.
	 */
	public void deleteLastAllocatedId() {
		if (mLastAllocatedId != INVALID_ID) {
			deleteAppWidgetId(mLastAllocatedId);
			mLastAllocatedId = INVALID_ID;
		}
	}
	
	public AppWidgetProviderInfo getAppWidgetInfo(int appWidgetId) {
		return mAppWidgetManager.getAppWidgetInfo(appWidgetId);
	}
	
	public int getLastAllocatedId() {
		return mLastAllocatedId;
	}
	
	/**
	 * Looks up the provider info on each call, using the same id, before the host builds the view.
	 */
	public AppWidgetHostView createView(int appWidgetId) {
		return mHost.createView(mContext, appWidgetId, getAppWidgetInfo(appWidgetId));
	}
	
	public void startListening() {
		mHost.startListening();
	}
	
	public void stopListening() {
		mHost.stopListening();
	}
	
	/**
	 * Returns the newly bound id, or INVALID_ID (0) when binding throws, for example for lack of
	 * bind permission; in that case the id just allocated is deleted so it is not left behind.
	 */
	public int bindNewAppWidgetId(ComponentName componentName) {
		int id = INVALID_ID;
		try {
			allocateAppWidgetId();
			mAppWidgetManager.bindAppWidgetId(mLastAllocatedId, componentName);
			id = mLastAllocatedId;
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			deleteLastAllocatedId();
		}
		return id;
	}
}
