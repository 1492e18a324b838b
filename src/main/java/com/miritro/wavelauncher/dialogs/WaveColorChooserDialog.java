/*
 * Lets the user pick the wave color with a live preview. A ColorChooser above nothing else feeds
 * each change into a WaveView shown above it. On start the chooser loads the saved color. OK
 * stores the chosen color in AppConfig and tells the service to refresh. Default resets the
 * chooser without closing the dialog by suppressing the next dismiss. Cancel closes the dialog
 * without saving, so the preview change is dropped.
 */
package com.miritro.wavelauncher.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.ui.ColorChooser;
import com.miritro.wavelauncher.ui.WaveView;

public class WaveColorChooserDialog extends AlertDialog
		implements DialogInterface.OnClickListener, ColorChooser.IColorChangeListener {
	
	/**
	 * Set by the Default button and consumed by the next dismiss call. Only that one call is
	 * skipped.
	 */
	private boolean mIgnoreDismissOnce = false;
	
	private ColorChooser mColorChooser;
	private WaveView mWaveView;

	public WaveColorChooserDialog(Context context) {
		super(context);
		mColorChooser = new ColorChooser(context);
		mColorChooser.setListener(this);
		// Both views are created in the constructor, so they already exist when the chooser first
		// reports a color.
		mWaveView = new WaveView(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		// The dimension resource is in pixels and is truncated to an int for the layout height.
		int waveHeight = (int) context.getResources().getDimension(R.dimen.wave_view_height);
		container.addView(mWaveView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, waveHeight
		));
		container.addView(mColorChooser, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
		));
		
		setTitle(R.string.wave_color);
		setIcon(R.drawable.icon_color_chooser);
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
		setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.button_default), this);
		setView(container);
		
		// Title, buttons and view must be set before AlertDialog builds its layout here.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reloaded on every show, so an unsaved choice from the last opening is replaced by the
		// stored color.
		mColorChooser.setColor(AppConfig.getWaveColor());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			// The color is saved before the service command, so the refresh reads the new value.
			AppConfig.setWaveColor(mColorChooser.getColor());
			// Tells the service to apply the change.
			WaveLauncherService.sendCommand(getContext(), WaveLauncherService.COMMAND_REFRESH_WAVE_COLORS);
			break;
		case AlertDialog.BUTTON_NEUTRAL:
			mIgnoreDismissOnce = true; // keeps the dialog open after resetting to the default color
			mColorChooser.setColor(WaveView.DEFAULT_COLOR);
			break;
		}
	}

	@Override
	public void dismiss() {
		// AlertDialog calls dismiss after a button's click handler runs. Skipping it once keeps
		// the dialog open after Default, and the flag is then cleared.
		if (mIgnoreDismissOnce) {
			mIgnoreDismissOnce = false;
			return;
		}
		super.dismiss();
	}

	@Override
	public void onColorChanged(int color) {
		// Called by the chooser on each change, including the setColor calls from onStart and
		// Default, so the preview stays in step with it.
		mWaveView.setColor(color);
	}

}
