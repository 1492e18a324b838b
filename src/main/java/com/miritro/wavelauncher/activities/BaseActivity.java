/*
 * Subclasses get a custom title bar through both setContentView overloads. Each overload requests
 * the feature before adding content and sets R.layout.title_bar after it, which is the order the
 * window requires. A restart receiver is registered in onResume and unregistered in onPause, so
 * only the resumed activity reacts to the RESTART broadcast. It reacts by relaunching its own
 * intent without animation.
 */
package com.miritro.wavelauncher.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.miritro.wavelauncher.R;

/**
 * Base activity class responsible for setting up certain features and 
 * making them common to all activities: a custom title bar on its screens, and a restart
 * when the RESTART broadcast arrives while it is resumed.
 */
public abstract class BaseActivity extends Activity {
	
	private static final String TAG = "WaveLauncher.BaseActivity";
	
	public static final String RESTART_ACTIVITY = "com.miritro.wavelauncher.RESTART";	
	private RestartActivityReceiver mRestartActivityReceiver;

	private class RestartActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				
				if (RESTART_ACTIVITY.equals(action)) {
					restart();
				}
			}
		}		
	}	
	
	@Override
	public void setContentView(int layoutResID) {
    	// Must run before any content exists. Calling setContentView a second time on the same
    	// activity would request the feature after content has been added, which the framework
    	// rejects.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.setContentView(layoutResID);    	
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
        		R.layout.title_bar);
	}

	@Override
	public void setContentView(View view) {
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.setContentView(view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
        		R.layout.title_bar);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	public void setIcon(int iconId) {}

	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			// If registration failed in onResume, unregistering throws. The exception is logged
			// and does not crash onPause.
			unregisterReceiver(mRestartActivityReceiver);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			IntentFilter intentFilter = new IntentFilter(RESTART_ACTIVITY);
			// A new receiver is created on each resume to match the unregister in onPause.
			mRestartActivityReceiver = new RestartActivityReceiver();
			registerReceiver(mRestartActivityReceiver, intentFilter);
			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString() + " " + Log.getStackTraceString(ex));
		}
	}

	/**
	 * Restart the activity.
	 */
	protected void restart() {
		// Reuses the activity's own intent, so the relaunch carries the same extras. The
		// overridePendingTransition(0, 0) calls after finish and after startActivity suppress both
		// transitions.
		Intent intent = getIntent();
		
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
	}

}
