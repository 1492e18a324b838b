/*
 * Base for the foreground-notification actions: each subclass supplies the intent fired on tap and
 * the text shown, both built from the running service.
 */
package com.miritro.wavelauncher.ui.notification;

import android.app.PendingIntent;

import com.miritro.wavelauncher.WaveLauncherService;

public abstract class AbsNotificationAction {

	public abstract PendingIntent getNotificationIntent(WaveLauncherService service);
	public abstract String getNotificationText(WaveLauncherService service);
	
	public boolean isActivityRestartRequired(){
		return false;
	}
	
}
