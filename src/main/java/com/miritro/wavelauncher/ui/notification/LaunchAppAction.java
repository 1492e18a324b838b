/*
 * Notification action that opens the Main activity with a fixed label.
 */
package com.miritro.wavelauncher.ui.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.miritro.wavelauncher.Main;
import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;

public class LaunchAppAction extends AbsNotificationAction {

	@Override
	public PendingIntent getNotificationIntent(WaveLauncherService service) {
		// NEW_TASK lets the activity start from the service context. CANCEL_CURRENT drops any
		// earlier matching PendingIntent so the new one is used.
		final Intent startActivityIntent = new Intent(service, Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(service, 0 , startActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public String getNotificationText(WaveLauncherService service) {
		return service.getString(R.string.action_launch_app);
	}

}
