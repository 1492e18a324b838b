/*
 * Builds and posts the service's ongoing foreground notification from AppConfig settings. The
 * constructor registers the four actions under fixed keys. updateNotification looks up the
 * configured key and uses that action for the notification's text and tap intent, then puts the
 * service in the foreground. When the setting is off, it takes the service out of the foreground
 * instead. Calling it again with the same id replaces the notification already shown.
 */
package com.miritro.wavelauncher.ui.notification;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.activities.BaseActivity;
import com.miritro.wavelauncher.model.AppConfig;

import java.util.HashMap;

public class WaveNotificationManager {

	public static final int FOREGROUND_NOTIFICATION = 1;

	private HashMap<String, AbsNotificationAction> mNotificationActions;
	
	public WaveNotificationManager(){
        mNotificationActions = new HashMap<String, AbsNotificationAction>();
        mNotificationActions.put("app", new LaunchAppAction());
        mNotificationActions.put("appDrawer", new LaunchAppDrawerAction());
        mNotificationActions.put("toggleLauncher", new EnableDisableLauncherAction());
        mNotificationActions.put("toggleRecents", new EnableDisableRecentsAction());
	}
	
	public void updateNotification(WaveLauncherService service){
        if (AppConfig.getForegroundNotification()) {
            String actionStr = AppConfig.getNotificationAction();

            // An unknown or null key has no entry, so the "app" action is used instead.
            AbsNotificationAction action = mNotificationActions.get(actionStr);
            if(action == null){
                action = mNotificationActions.get("app");
            }
            
            final Notification notification = new Notification();
            final RemoteViews contentView = new RemoteViews(service.getPackageName(), R.layout.notification);
			contentView.setTextViewText(R.id.text, action.getNotificationText(service));

            notification.contentView = contentView;
			notification.contentIntent = action.getNotificationIntent(service);
            
            // Ongoing plus no-clear keeps the user's clear action from dismissing the
            // notification.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            
            final boolean invisibleIcon = AppConfig.getInvisibleIcon();
            // Devices at Froyo or older get the pre23 drawable, both in the content view and, when
            // the icon is visible, in the status bar.
            final int iconResId = Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ? R.drawable.notification_icon_pre23 : R.drawable.notification_icon;
			contentView.setImageViewResource(R.id.icon, iconResId);
            // The invisible option shows a blank status-bar icon and an extreme timestamp whose
            // sign depends on whether the device is Gingerbread or newer.
            if(invisibleIcon){
            	notification.icon = R.drawable.notification_icon_blank;
            	notification.when = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? -Long.MAX_VALUE : Long.MAX_VALUE;
            }else{
            	notification.icon = iconResId;
            	notification.when = System.currentTimeMillis();
            }
            
            service.startForeground(FOREGROUND_NOTIFICATION, notification);
            
            // The restart broadcast goes out only after startForeground has posted the new
            // notification.
            if(action.isActivityRestartRequired()){
        		service.sendBroadcast(new Intent(BaseActivity.RESTART_ACTIVITY));
            }
        } else {
            service.stopForeground(true);
        }		
	}
	
}
