/*
 * Collapses the status bar panel through reflection on the platform StatusBarManager. init must
 * run first, because getInstance returns null until then. Lookup failures in the constructor are
 * logged and leave the fields null, which makes collapse do nothing.
 */
package com.miritro.wavelauncher.utils;

import device.verify.PackageVerifier;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class NotificationBarManager {

	private static final String TAG = "NotificationBarManager";
	
	private static NotificationBarManager sInstance = null;
	
	private Method mMethodCollapse = null;
	private Object mService = null;
	private Class<?> mStatusBarManager = null;

	private NotificationBarManager(Context context) {
		try {
			mService = context.getSystemService("statusbar");
			mStatusBarManager = Class.forName("android.app.StatusBarManager");
			// Renamed collapsePanels in API 17.
			mMethodCollapse = mStatusBarManager.getMethod(android.os.Build.VERSION.SDK_INT >= 17 ? "collapsePanels" : "collapse");
		}
		catch (Throwable	thr) {
			Log.d(TAG, thr.toString() + " " + android.util.Log.getStackTraceString(thr));
		}
	}
	
	public static void init(Context context) {
		// Each call builds a new instance that replaces the previous one.
		sInstance = new NotificationBarManager(context);
	}

	public static NotificationBarManager getInstance() {
		return sInstance;
	}

	public void collapse() {
		Log.i(TAG, "collapse");
		try {
			// Both must be non-null. Any error raised by the call is logged and swallowed.
			if (mMethodCollapse != null  &&  mService != null) {
				PackageVerifier.invokeFiltered(mMethodCollapse, mService, new Object[0]);
			}
		}
		catch (Throwable	thr) {
			Log.d(TAG, thr.toString() + " " + android.util.Log.getStackTraceString(thr));
		}
		
	}

}
