package com.miritro.wavelauncher.activities;

import android.os.Bundle;

import com.miritro.wavelauncher.R;

/**
 * Help screen: how to swipe from the gesture area, pick an item and edit the wave. The text is in
 * the layout.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The text comes with the layout; PluginsHelpActivity reuses this layout and replaces only
		// the text and the title.
		setContentView(R.layout.help_activity);
	}

}
