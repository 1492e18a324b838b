package com.miritro.wavelauncher.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.miritro.wavelauncher.activities.SimpleAppSwitcherActivity;

/**
 * One task in the app switcher's cover flow: shows the app's (mirrored) icon and keeps the task
 * and the pid of its process.
 */
public class RunningAppItem extends ImageView {

	private static final String TAG = "RunningAppItem";

	private SimpleAppSwitcherActivity.RunningAppsAdapter mAdapter;
	private int mPid;
	private ActivityManager.RunningTaskInfo mTask;

	public RunningAppItem(Context context, SimpleAppSwitcherActivity.RunningAppsAdapter adapter) {
		super(context);
		mAdapter = adapter;
	}

	public void setBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	/**
	 * Keeps the task shown by this item and the pid of its process.
	 */
	public void setRunningTaskInfo(int pid, ActivityManager.RunningTaskInfo task) {
		// task must not be null: the log line already reads its baseActivity.
		Log.d(TAG, "setRunningTaskInfo pid=" + pid + " task=" + task.baseActivity);
		// Stored as passed; nothing here checks that the pid and the task belong together.
		mPid = pid;
		mTask = task;
	}

}
