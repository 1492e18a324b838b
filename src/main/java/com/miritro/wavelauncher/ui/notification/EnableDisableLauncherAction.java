/*
 * Notification action that toggles the launcher. The label and the command argument both come from
 * the service's current enabled state, so a tap always requests the opposite state.
 */
package com.miritro.wavelauncher.ui.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;

public class EnableDisableLauncherAction extends AbsNotificationAction {

	private static final int DISABLE = 0;
	private static final int ENABLE = 1;
	
	@Override
	public PendingIntent getNotificationIntent(WaveLauncherService service) {
		// Example: while the service is enabled, the command carries DISABLE (0).
		final Intent intent = WaveLauncherService.getCommandIntent(service, WaveLauncherService.COMMAND_ENABLE_DISABLE, service.isEnabled() ? DISABLE : ENABLE);
        return PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public String getNotificationText(WaveLauncherService service) {
		return service.getString(service.isEnabled() ? R.string.action_disable_launcher : R.string.action_enable_launcher);
	}

}
