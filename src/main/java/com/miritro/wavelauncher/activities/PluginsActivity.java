/*
 * Shows the launcher's plugins: each resume registers a PluginQueryReceiver, asks remote plugins
 * to report themselves and starts a PluginLoaderTask, and onPause cancels the task and unregisters
 * the receiver. The receiver is given this activity as an IAppDescriptorContainer, and addItem
 * puts each reported plugin into the installed category, replacing an earlier entry with the same
 * id. The task looks for broadcast receivers of the plugin query action and turns each featured
 * plugin found among them from a store link into an "installed" label. mFeaturedPlugins, keyed by
 * package name, is shared by the click listeners and the task.
 */
package com.miritro.wavelauncher.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.model.apps.AppDescriptor;
import com.miritro.wavelauncher.model.apps.AppDescriptor.IAppDescriptorContainer;
import com.miritro.wavelauncher.plugins.PluginQueryReceiver;
import com.miritro.wavelauncher.ui.preferences.IconPreference;
import com.miritro.wavelauncher.utils.ToastUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PluginsActivity extends PreferenceActivity implements OnPreferenceClickListener, IAppDescriptorContainer {

    // ----------------------------------------------------------------------------------------------------------
    // constants

    private static final String TAG = "PluginsActivity";
    /**
     * The package name is appended to this to build the store details URI that a featured-plugin
     * click opens.
     */
    private static final String MARKET_DETAILS_URI_PREFIX = "market://details?id=";
    private static final String KEY_WHAT_ARE_PLUGINS = "whatArePlugins";
    private static final String KEY_INSTALLED_PLUGINS = "plugins_installed";

    // ----------------------------------------------------------------------------------------------------------
    // private members

    private PluginQueryReceiver mPluginQueryReceiver;
    /**
     * Category from the layout that addItem fills with reported plugins.
     */
    private PreferenceCategory mInstalledPlugins;
    private PluginLoaderTask mPluginLoaderTask;
    private HashMap<String, Preference> mFeaturedPlugins;

    // ----------------------------------------------------------------------------------------------------------
    // PreferenceActivity overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Created before initFeaturedPlugins fills it, since the task and click listeners read this map.
	mFeaturedPlugins = new HashMap<String, Preference>();
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	super.onCreate(savedInstanceState);
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

	addPreferencesFromResource(R.layout.plugins_activity);
	findPreference(KEY_WHAT_ARE_PLUGINS).setOnPreferenceClickListener(this);
	mInstalledPlugins = (PreferenceCategory) findPreference(KEY_INSTALLED_PLUGINS);
	initFeaturedPlugins();
    }

    private void initFeaturedPlugins() {
	// Featured plugins are registered by package name against their layout preference; the summary
	// and listener set below are what the loader task later replaces.
	mFeaturedPlugins.put("com.contapps.android", findPreference("pluginContapps"));
	Iterator<String> iter = mFeaturedPlugins.keySet().iterator();
	while (iter.hasNext()) {
	    // Final so the anonymous listener captures each plugin's own package name.
	    final String packageName = iter.next();
	    Preference plugin = mFeaturedPlugins.get(packageName);
	    plugin.setSummary(R.string.plugin_get_it_now);
	    plugin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    try {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(MARKET_DETAILS_URI_PREFIX + packageName)));
		    }
		    catch (ActivityNotFoundException e) {
			ToastUtils.show(PluginsActivity.this, R.string.plugin_no_android_market, R.drawable.icon_plugins,
				Gravity.CENTER, true);
		    }
		    return true;
		}
	    });
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	try {
	    if (mPluginLoaderTask != null) {
		if (!mPluginLoaderTask.isCancelled()) {
		    mPluginLoaderTask.cancel(false);
		}
	    }
	    // Pairs with the register in onResume, so each resume works with a fresh receiver.
	    mPluginQueryReceiver.unregister(this);
	    mPluginQueryReceiver = null;
	}
	catch (Exception e) {
	    Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	}
    }

    @Override
    protected void onResume() {
	super.onResume();

	try {
	    mPluginQueryReceiver = new PluginQueryReceiver(this);
	    mPluginQueryReceiver.register(this);
	    mPluginQueryReceiver.queryRemotePlugins(this);
	    mPluginLoaderTask = new PluginLoaderTask();
	    mPluginLoaderTask.execute();
	}
	catch (Exception e) {
	    Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	}
    }

    // ----------------------------------------------------------------------------------------------------------
    // Preference overrides and callbacks

    @Override
    public boolean onPreferenceClick(Preference preference) {
	try {
	    String key = preference.getKey();
	    // Only the help entry is handled here; featured plugins have their own listeners.
	    if (KEY_WHAT_ARE_PLUGINS.equals(key)) {
		startActivity(new Intent(this, PluginsHelpActivity.class));
	    }
	}
	catch (Exception e) {
	    Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	}

	return true;
    }

    @Override
    public void addItem(AppDescriptor appDescriptor) {
	try {
	    // Looks up an entry by the descriptor id so a repeated report replaces it instead of
	    // adding a duplicate; a preference of another type under that key throws and is only
	    // logged.
	    IconPreference pref = (IconPreference) mInstalledPlugins.findPreference(appDescriptor.id);
	    if (pref != null) {
		mInstalledPlugins.removePreference(pref);
	    }

	    pref = new IconPreference(this);
	    pref.setTitle(appDescriptor.displayName);
	    pref.setKey(appDescriptor.id);
	    pref.setIcon(appDescriptor.icon);
	    mInstalledPlugins.addPreference(pref);
	}
	catch (Exception e) {
	    Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	}
    }

    private class PluginLoaderTask extends AsyncTask<Void, Preference, Void> {

	@Override
	protected Void doInBackground(Void... args) {
	    PackageManager packageManager = getPackageManager();

	    final Intent pluginsIntent = new Intent("com.miritro.wavelauncher.plugin.remote.QUERY");
	    // Receivers are matched by the query action, so a featured plugin counts as installed when
	    // its package declares one.
	    final List<ResolveInfo> plugins = packageManager.queryBroadcastReceivers(pluginsIntent, 0);
	    final int numPlugins = plugins.size();

	    for (int n = 0; n < numPlugins; ++n) {
		final ResolveInfo plugin = plugins.get(n);
		final String packageName = plugin.activityInfo.packageName;

		Preference featuredPreference;
		// Only featured packages are published; other plugins appear only through addItem.
		if ((featuredPreference = mFeaturedPlugins.get(packageName)) != null) {
		    publishProgress(featuredPreference);
		}
	    }

	    return null;
	}

	@Override
	protected void onProgressUpdate(Preference... values) {
	    values[0].setSummary(R.string.plugin_installed);
	    // Clearing the listener stops the click from opening the store once the plugin is
	    // installed.
	    values[0].setOnPreferenceClickListener(null);
	}
    };
}
