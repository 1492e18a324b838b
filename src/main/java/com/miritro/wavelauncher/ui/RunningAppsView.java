package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Cover flow of the app switcher: a horizontal gallery of RunningAppItem views with the selected
 * one centred.
 */
public class RunningAppsView extends Gallery {

	public RunningAppsView(Context context, AttributeSet attrs) {
		// Only the inflation constructor exists, so this view is created from a layout, not in
		// code.
		super(context, attrs);
	}

}
