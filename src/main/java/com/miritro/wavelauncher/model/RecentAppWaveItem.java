package com.miritro.wavelauncher.model;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherApplication;

/**
 * A wave item built from a recent task that relaunches that task when picked.
 */
public class RecentAppWaveItem extends WaveItem {

	/** Icon loaded from the WaveLauncher resources. Needed for recent apps. */
	public static Bitmap sPlaceHolderIcon = null;
	
	/** Indicator of recently used apps.  */
	private static Bitmap sOverlayLed = null;

	/**
	 * Constructs a RecentAppWaveItem from a task info object.
	 * @param taskInfo Task info gotten from Android SDK.
	 */
	public RecentAppWaveItem(ActivityManager.RecentTaskInfo taskInfo) {
		super();
		
		// The placeholder icon is decoded once and shared by all instances.
		if (sPlaceHolderIcon == null) {
			Context context = WaveLauncherApplication.getInstance();
			sPlaceHolderIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon_recent_app);
		}
		// This is the same intent object held by taskInfo, so the flag changes below also alter
		// the task info's intent.
		Intent intent = taskInfo.baseIntent;
		
        // Tries to launch all tasks into a new Task. If I didn't set this here,
        // I could get two separate tasks of the same application if the user
        // chooses the same app in the Launcher and in recents.
        int flags = intent.getFlags();
        // With RESET_TASK_IF_NEEDED cleared and NEW_TASK set, the app comes back in its existing
        // task instead of being reset or started in a second task.
        flags &= ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.setFlags(flags);

        // Now the most important thing. This is what puts the application
        // on top of recents.
        flags |= Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        // This adds LAUNCHED_FROM_HISTORY together with the flags set above.
        intent.addFlags(flags);

        // If you don't use this, for multiwindow you'll get the following problem:
        // - Launch Regular Browser, and go to a website.
        // - Launch Dolphin, and go to a website.
        // - Use recents to switch between both.

        // If you don't get what I just said, it doesn't matter, just try it
        // with and without the following lines, and you'll see the difference.
        if (taskInfo.origActivity != null) {
		    // Launching the task's original activity, when it is known, brings back that exact
		    // activity.
		    intent.setComponent(taskInfo.origActivity);
        }

		setActionIntent(taskInfo.baseIntent);
		
		if (sOverlayLed == null) {
			// The LED overlay is read from AppConfig only once; after that it changes only through
			// setOverlayLed.
			setOverlayLed(AppConfig.getRecentAppsIndicator());
		}
	}
	
	public static void setOverlayLed(int ledNumber) {
		sOverlayLed = getOverlayLed(ledNumber);
	}

	/**
	 * Gets icon for the app. Returns the app's own icon if set,
	 * otherwise WaveLauncher's default placeholder.
	 * @return The application's icon or our default placeholder. 
	 */
	public Bitmap getIcon() {
		return mIcon != null ? mIcon : sPlaceHolderIcon;
	}
	
	/**
	 * Gets the overlay for the app.
	 * @return Gets the LED indicator, with your preferred color.
	 */
	public Bitmap getOverlay() {
		return sOverlayLed;
	}
}
