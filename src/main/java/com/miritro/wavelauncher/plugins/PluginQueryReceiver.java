package com.miritro.wavelauncher.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.miritro.wavelauncher.model.PluginsConst;
import com.miritro.wavelauncher.model.apps.AppDescriptor;

/**
 * Asks the installed plugins to describe themselves and hands each reply to the container as a
 * remote AppDescriptor. Replies arrive only between register and unregister.
 */
public class PluginQueryReceiver extends BroadcastReceiver {
	
	private static final String TAG = "PluginQueryReceiver";
	
	private AppDescriptor.IAppDescriptorContainer mContainer;
	
	public PluginQueryReceiver(AppDescriptor.IAppDescriptorContainer container) {
		mContainer = container;
	}
	
	/**
	 * Starts listening for ACTION_QUERY_RESPONSE.
	 */
	public void register(Context context) {
		context.registerReceiver(this, new IntentFilter(PluginsConst.Broadcast.ACTION_QUERY_RESPONSE));
	}
	
	public void unregister(Context context) {
		// Only after register: unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		context.unregisterReceiver(this);
	}
	
	/**
	 * Broadcasts ACTION_QUERY; every plugin answers with its own ACTION_QUERY_RESPONSE.
	 */
	public void queryRemotePlugins(Context context) {
		Log.d(TAG, "queryRemotePlugins");
		// Replies come back asynchronously and are received only while registered, so register
		// first.
		context.sendBroadcast(new Intent(PluginsConst.Broadcast.ACTION_QUERY));
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A bad reply is logged and dropped without stopping the replies that follow.
		try {
			// A missing NAME or ID extra comes through as null; the reply is still added.
			String name = intent.getStringExtra(PluginsConst.Response.Item.NAME);
			// The icon is optional, so the descriptor may have none.
			Bitmap icon = intent.getParcelableExtra(PluginsConst.Response.Item.ICON);
			AppDescriptor appDescriptor = new AppDescriptor(name, icon);
			appDescriptor.id = intent.getStringExtra(PluginsConst.Response.Item.ID);
			appDescriptor.isFolder = intent.getBooleanExtra(PluginsConst.Response.Item.IS_FOLDER, false);
			appDescriptor.isRemote = true;
			Log.d(TAG, "plugin response: " + appDescriptor.id + " " + name);
			mContainer.addItem(appDescriptor);
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
}
