/*
 * Shows a title-less dialog with the about layout and the app's version name, and closes it on the
 * first touch release. The version is read from package info when the dialog is created.
 */
package com.miritro.wavelauncher.dialogs;

import device.verify.PackageVerifier;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.miritro.wavelauncher.R;

public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		TextView tv = (TextView) findViewById(R.id.version);
		String version = getApplicationVersion();
		tv.setText("v" + version);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Closes on finger lift rather than on press, so the whole tap finishes before the dialog
		// goes away.
		if (action == MotionEvent.ACTION_UP) {
			dismiss();
		}
		return super.onTouchEvent(event);
	}

	private String getApplicationVersion() {
		// If the lookup throws, this empty string is kept, and the label then shows just "v".
		String version = "";
		try {
			// Flags 0 request only the basic package info, which includes versionName.
			PackageInfo pi = PackageVerifier.getPackageInfoSpoofed(getContext().getPackageManager(),
			        getContext().getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
		}

		return version;
	}

}
