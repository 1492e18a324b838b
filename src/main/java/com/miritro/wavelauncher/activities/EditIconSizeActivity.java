/*
 * Lets the user set the wave's maximum icon size with a seek bar and previews it on a WaveView
 * built from the user's wave items. Progress p maps to size 0.5 + p/100, so 0 means 50% and the
 * label shows p + 50 percent. The preview updates on each change, the launcher service gets the
 * size when a drag ends, and AppConfig stores it on pause.
 */
package com.miritro.wavelauncher.activities;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.ui.WaveView;

public class EditIconSizeActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener {
	
	/**
	 * These two constants must agree: 0.5 as a size factor is 50 as a percent.
	 */
	private static final float MIN_ICON_SIZE_VALUE = 0.5f;
	private static final int MIN_ICON_SIZE_PERCENT = 50;
	
	private WaveView mWaveView;
	private TextView mLabel;
	private SeekBar mMaxSizeSeekBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_icon_size_activity);
		
		mWaveView = (WaveView) findViewById(R.id.wave_view);
		mLabel = (TextView) findViewById(R.id.size_label);
		mMaxSizeSeekBar = (SeekBar) findViewById(R.id.max_size_seekbar);
		mMaxSizeSeekBar.setOnSeekBarChangeListener(this);
		// The bar starts at the stored size; for example, 1.2 gives round(70.0) = 70. The listener
		// is already attached, so a change here also updates the preview.
		mMaxSizeSeekBar.setProgress(maxSizeToProgress(AppConfig.getWaveMaxIconSize()));
		updateLabel();
		
		initializeWave();
	}
	
	private void updateLabel () {
		mLabel.setText(getString(R.string.wave_max_icon_size, mMaxSizeSeekBar.getProgress() + MIN_ICON_SIZE_PERCENT));		
	}
	
	private void initializeWave() {
		mWaveView.setItems(AppModel.getInstance().getUserWaveItems());
		mWaveView.setPosition(AppModel.getInstance().getWaveTouchPoint(), 0);
		mWaveView.invalidate();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		mWaveView.setMaxIconSize(progressToMaxSize(progress));
		updateLabel();
	}

	private float progressToMaxSize(int progress) {
		// For example, progress 70 gives 0.5 + 0.7 = 1.2.
		return MIN_ICON_SIZE_VALUE + progress / 100f;
	}
	
	private int maxSizeToProgress(float size) {
		// Rounding absorbs float error such as (1.2 - 0.5) * 100 coming out just under 70.
		return Math.round((size - MIN_ICON_SIZE_VALUE) * 100f);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The size goes to the launcher service only when the drag ends, not on each progress
		// step.
		WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_SET_WAVE_MAX_ICON_SIZE, progressToMaxSize(mMaxSizeSeekBar.getProgress()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The current size is saved on every pause, even if it did not change.
		AppConfig.setWaveMaxIconSize(progressToMaxSize(mMaxSizeSeekBar.getProgress()));		
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
	}	
}
