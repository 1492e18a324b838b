/*
 * App drawer settings screen built from R.xml.app_drawer_settings under the custom title bar. The
 * color preset preference is turned into an ARGB value from COLORS and stored in AppDrawerConfig,
 * and the preference's own save is refused. The exclude list entry opens
 * AppManagerExcludeListActivity.
 */
package com.miritro.wavelauncher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Window;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.model.AppDrawerConfig;

public class AppManagerSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
		
	/**
	 * Indexed by the preset's string value. 0x7f000000 is semi-transparent black, 0xFF000000 is
	 * opaque black and 0 is fully transparent.
	 */
	private int[] COLORS = {
		0x7f000000, 0xFF000000, 0,
	};
	
	private static final String TAG = "AppManagerSettingsActivity";
	
	//====================================================================================================
	// Initialization
	//====================================================================================================		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Window features have to be requested before content is added, so this comes before
    	// super.onCreate. setFeatureInt then installs the title layout.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
    	
		super.onCreate(savedInstanceState);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
        		R.layout.title_bar);        	
        // A cache color hint of 0 lets the list scroll over a non-solid background without drawing
        // solid fills.
        getListView().setCacheColorHint(0);		
		addPreferencesFromResource(R.xml.app_drawer_settings);
		
		registerPreference("colorPresets");		
		findPreference("excludeList").setOnPreferenceClickListener(this);
	}
	
	private <T extends Preference> T registerPreference(CharSequence key) {
		//noinspection unchecked
		T pref = (T) findPreference(key);
		// If the key is missing, findPreference returns null and this line throws a
		// NullPointerException.
		pref.setOnPreferenceChangeListener(this);
		return pref;
	}
	
	//====================================================================================================
	// OnPreferenceChangeListener
	//====================================================================================================	
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String key = preference.getKey();
		boolean result = true;
		
		if ("colorPresets".equals(key)) {			
			final String colorsKey = (String)newValue;
			// For example, "1" gives index 1, which is opaque black. A value outside 0–2 throws
			// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
			final int index = Integer.valueOf(colorsKey);
			AppDrawerConfig.setBackgroundColor(COLORS[index]);
			
			// prevent native preference update
			result = false;	
			
		} 
		
		return result;
	}
	
	//====================================================================================================
	// OnPreferenceClickListener
	//====================================================================================================

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = true;
		final String key = preference.getKey();		
		
		Log.d(TAG, "onPreferenceClick: " + key);
		
		if ("excludeList".equals(key)) {
			startActivity(new Intent(this, AppManagerExcludeListActivity.class));
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
					
		// Returns true for every click, including keys that do nothing here.
		return result;
	}
	
}
