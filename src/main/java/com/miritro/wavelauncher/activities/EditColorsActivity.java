/*
 * Color editor for the wave. A spinner picks one of three targets (wave, label, label background),
 * a ColorChooser edits the picked one, and a one-item WaveView serves as a live preview. Each
 * ColorTarget reads and writes its color directly on the preview, so the preview is the working
 * copy while the target remembers the color it started with. Changes stay on the preview until
 * pause, when saveChanges writes all three colors to AppConfig and asks WaveLauncherService to
 * refresh them; the exit menu item writes the starting colors back instead. mNeedSave records
 * whether anything changed since the last save.
 */
package com.miritro.wavelauncher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.ui.ColorChooser;
import com.miritro.wavelauncher.ui.WaveView;
import com.miritro.wavelauncher.utils.GraphUtils;

public class EditColorsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, ColorChooser.IColorChangeListener {
	
	private static final int TARGET_WAVE = 0;
	private static final int TARGET_LABEL = 1;
	private static final int TARGET_LABEL_BACKGROUND = 2;
	private static final String TAG = "WaveLauncher.EditColorsActivity";
	private static final int MENU_DEFAULT_COLOR = 0;
	private static final int MENU_EXIT_NO_SAVE = 1;
	
	private ColorChooser mColorChooser;
	private ColorTarget mCurrentColorTarget;
	private WaveView mWaveView;
	private Spinner mTargetSpinner;
	private ColorTarget mWaveColorTarget;
	private ColorTarget mLabelColorTarget;
	private ColorTarget mLabelBackgroundColorTarget;
	private boolean mNeedSave = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_colors_activity);
		mTargetSpinner = (Spinner)findViewById(R.id.color_target_spinner); 
		mTargetSpinner.setOnItemSelectedListener(this);
		mColorChooser = (ColorChooser)findViewById(R.id.color_chooser);
		mColorChooser.setListener(this);
		mWaveView  = (WaveView)findViewById(R.id.wave_view);
		mWaveView.setSelectedItemLabelEnabled(true);

    	// A single sample item with the app's name and icon gives the preview a label to color.
    	WaveItem item = new WaveItem();
    	item.setLabel(getString(R.string.app_name));
    	item.setIcon(GraphUtils.loadBitmap(this, R.drawable.icon));
    	item.setActionIntent(new Intent());

    	mWaveView.setItems(new WaveItem[] {item});
    	mWaveView.setSelectedIndex(0);
    	mWaveView.setMaxIconSize(2.0f);
    	mWaveView.setSelectedItemLabelEnabled(true);
    	
		// The targets are built only after mWaveView is set, because each constructor pushes its
		// starting color into the preview.
		mWaveColorTarget = new WaveColorTarget(AppConfig.getWaveColor());
		mLabelColorTarget = new LabelColorTarget(AppConfig.getLabelColor());
		mLabelBackgroundColorTarget = new LabelBackgroundColorTarget(AppConfig.getLabelBackgroundColor());
		// Starts on the wave target, which matches spinner position 0.
		selectColorTarget(mWaveColorTarget);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// Positions follow the spinner entries; any other position leaves the current target
		// unchanged.
		switch (position) {
			case TARGET_WAVE:
				selectColorTarget(mWaveColorTarget);
				break;
			case TARGET_LABEL:
				selectColorTarget(mLabelColorTarget);
				break;
			case TARGET_LABEL_BACKGROUND:
				selectColorTarget(mLabelBackgroundColorTarget);
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	private void selectColorTarget(ColorTarget newTarget) {
		mCurrentColorTarget = newTarget;
		// The chooser is loaded from the preview, so switching targets shows unsaved edits rather
		// than the stored value.
		mColorChooser.setColor(mCurrentColorTarget.getCurrentColor());
	}

	@Override
	public void onColorChanged(int newColor) {
		// Only the preview changes here; AppConfig is written on pause.
		mCurrentColorTarget.setColor(newColor);
		mNeedSave = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen by any path keeps the edits unless the exit item has already restored
		// the colors.
		saveChanges(true);
	}

	/**
	 * There are three cases. When accepted with no change since the last save, it does nothing.
	 * When accepted with changes, it stores the preview colors. When not accepted, it always
	 * restores the starting colors, even if nothing changed. mNeedSave is cleared first, so after
	 * the exit item calls this with false and then finishes, the following onPause sees no changes
	 * and does not overwrite the restored colors.
	 */
	private void saveChanges(boolean accepted) {
		Log.i(TAG , "saveChanges, useCurrent=" + accepted);
		if (!accepted || mNeedSave) {
			mNeedSave = false;
			if (accepted) {
				AppConfig.setWaveColor(mWaveColorTarget.getCurrentColor());
				AppConfig.setLabelColor(mLabelColorTarget.getCurrentColor());
				AppConfig.setLabelBackgroundColor(mLabelBackgroundColorTarget.getCurrentColor());
			} else {
				AppConfig.setWaveColor(mWaveColorTarget.getInitialColor());
				AppConfig.setLabelColor(mLabelColorTarget.getInitialColor());
				AppConfig.setLabelBackgroundColor(mLabelBackgroundColorTarget.getInitialColor());
			}
			WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_WAVE_COLORS);
		} else {
			Log.i(TAG , "No changes to save");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_DEFAULT_COLOR, Menu.NONE, R.string.menu_default_color)
				.setIcon(R.drawable.ic_menu_default);
		menu.add(Menu.NONE, MENU_EXIT_NO_SAVE, Menu.NONE, R.string.menu_exit_no_save)
				.setIcon(R.drawable.ic_menu_close);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			switch(item.getItemId()) {
				case MENU_DEFAULT_COLOR:
					// The default is applied to both the preview and the chooser so the two stay
					// in step, and saved on pause like any other change.
					int defaultColor = mCurrentColorTarget.getDefaultColor();
					mCurrentColorTarget.setColor(defaultColor);
					mColorChooser.setColor(defaultColor);
					mNeedSave = true;
					break;
				case MENU_EXIT_NO_SAVE:
					saveChanges(false);
					finish();
					break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}

		// Handled items still fall through to the base class.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
	}
	
	/**
	 * Label text color target; like the others it keeps no copy of the current color and asks the
	 * preview each time.
	 */
	private class LabelColorTarget extends ColorTarget {

		public LabelColorTarget(int initialColor) {
			super(initialColor);
		}

		@Override
		public int getCurrentColor() {
			return mWaveView.getLabelColor();
		}

		@Override
		public int getDefaultColor() {
			return WaveView.DEFAULT_LABEL_COLOR;
		}

		@Override
		public void setColor(int color) {
			mWaveView.setLabelColor(color);
		}
	}
	
	/**
	 * Same pattern for the label's background color.
	 */
	private class LabelBackgroundColorTarget extends ColorTarget {

		public LabelBackgroundColorTarget(int initialColor) {
			super(initialColor);
		}

		@Override
		public int getCurrentColor() {
			return mWaveView.getLabelBackgroundColor();
		}

		@Override
		public int getDefaultColor() {
			return WaveView.DEFAULT_LABEL_BACKGROUND_COLOR;
		}

		@Override
		public void setColor(int color) {
			mWaveView.setLabelBackgroundColor(color);
		}
	}
	
	private class SelectionColorTarget extends ColorTarget {

		public SelectionColorTarget(int initialColor) {
			super(initialColor);
		}

		@Override
		public int getCurrentColor() {
			return 0;
		}

		@Override
		public int getDefaultColor() {
			return 0;
		}

		@Override
		public void setColor(int color) {
			mWaveView.setLabelColor(color);
		}
	}
	
	/**
	 * Wave color target, reset to WaveView.DEFAULT_COLOR by the default-color menu item.
	 */
	private class WaveColorTarget extends ColorTarget {

		public WaveColorTarget(int initialColor) {
			super(initialColor);
		}

		@Override
		public int getCurrentColor() {
			return mWaveView.getColor();
		}

		@Override
		public int getDefaultColor() {
			return WaveView.DEFAULT_COLOR;
		}

		@Override
		public void setColor(int color) {
			mWaveView.setColor(color);
		}
	}

	/**
	 * Wraps one preview color. The initial color is fixed at construction and used to undo, the
	 * current color is whatever the preview holds now, and the default is what the reset menu item
	 * applies.
	 */
	private abstract class ColorTarget {
		
		private int mInitialColor;

		public ColorTarget(int initialColor) {
			mInitialColor = initialColor;
			// Applies the initial color to the preview at once, through the subclass setter and
			// the enclosing activity's mWaveView, which must already be set.
			setColor(initialColor);
		}

		public int getInitialColor() {
			return mInitialColor;
		}

		public abstract int getCurrentColor();
		
		public abstract void setColor(int color);
		
		public abstract int getDefaultColor();
		
	}

}
