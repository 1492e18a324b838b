/*
 * Shows the plugin introduction by loading the general help layout, then overwriting its text view
 * and the window title.
 */
package com.miritro.wavelauncher.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.miritro.wavelauncher.R;

/**
 * Explains what plugins are, in the help screen's layout.
 */
public class PluginsHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, since findViewById below searches this layout.
		setContentView(R.layout.help_activity);
		((TextView) findViewById(R.id.text)).setText(R.string.plugins_intro_summary);
		setTitle(R.string.plugins_intro);
	}

}
