/*
 * On the boot-completed broadcast, starts WaveLauncherService only when the startup setting is
 * enabled; other actions do nothing.
 */
package com.miritro.wavelauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miritro.wavelauncher.model.AppConfig;

public class WaveLauncherBootReceiver extends BroadcastReceiver {

	private static final String TAG = "WaveLauncherBootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		// Any exception, including one from reading the config, is logged instead of being thrown
		// out of the receiver.
		try {
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				boolean isEnabled = AppConfig.getEnableOnStartup();
				if (isEnabled) {
					Intent serviceIntent = new Intent(context, WaveLauncherService.class);
					context.startService(serviceIntent);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
}
