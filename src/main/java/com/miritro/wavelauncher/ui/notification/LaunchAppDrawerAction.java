/*
 * Notification action that opens AppManagerActivity, labelled as the app drawer.
 */
package com.miritro.wavelauncher.ui.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.activities.AppManagerActivity;

public class LaunchAppDrawerAction extends AbsNotificationAction {

	@Override
	public PendingIntent getNotificationIntent(WaveLauncherService service) {
		// Unlike LaunchAppAction, no NEW_TASK flag is added here. Like every other action, the
		// intent is wrapped with request code 0 and CANCEL_CURRENT.
		final Intent startActivityIntent = new Intent(service, AppManagerActivity.class);
        return PendingIntent.getActivity(service, 0 , startActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public String getNotificationText(WaveLauncherService service) {
		return service.getString(R.string.action_app_drawer);
	}

}
