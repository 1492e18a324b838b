/*
 * Notification action that sends the recents toggle command to the service. Its label follows
 * AppConfig's current recents mode, and it asks for activities to restart after the notification
 * is posted.
 */
package com.miritro.wavelauncher.ui.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppConfig;

public class EnableDisableRecentsAction extends AbsNotificationAction {

	@Override
	public PendingIntent getNotificationIntent(WaveLauncherService service) {
		final Intent intent = WaveLauncherService.getCommandIntent(service, WaveLauncherService.COMMAND_ENABLE_DISABLE_RECENTS);
        return PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public String getNotificationText(WaveLauncherService service) {
		return service.getString(AppConfig.getRecentsMode() ? R.string.action_disable_recents : R.string.action_enable_recents);
	}
	
	/**
	 * WaveNotificationManager sends the activity restart broadcast when this returns true.
	 */
	@Override
	public boolean isActivityRestartRequired(){
		return true;
	}

}
