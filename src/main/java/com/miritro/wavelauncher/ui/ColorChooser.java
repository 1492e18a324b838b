package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.miritro.wavelauncher.R;

/**
 * ARGB colour picker: one seek bar (0-255) for each of the alpha, red, green and blue channels.
 * Only changes made by the user are reported to the listener; setColor is silent.
 */
public class ColorChooser extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "WaveLauncher.ColorChooser";

	/**
	 * Receives the new ARGB colour each time the user moves one of the seek bars.
	 */
	public interface IColorChangeListener {
		void onColorChanged(int color);
	}

	private SeekBar mAlpha;
	private SeekBar mRed;
	private SeekBar mGreen;
	private SeekBar mBlue;
	private IColorChangeListener mListener = null;

	public ColorChooser(Context context) {
		this(context, null);
	}

	public ColorChooser(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The bars are built in code (there is no layout); the ids let each keep its own state.
		mAlpha = addSeekBar(context, R.id.alpha);
		mRed = addSeekBar(context, R.id.color_red);
		mGreen = addSeekBar(context, R.id.color_green);
		mBlue = addSeekBar(context, R.id.color_blue);
	}

	private SeekBar addSeekBar(Context context, int id) {
		SeekBar seekBar = new SeekBar(context);
		seekBar.setId(id);
		// The range matches one colour channel, so a progress value is the channel value itself.
		seekBar.setMax(255);
		seekBar.setOnSeekBarChangeListener(this);
		addView(seekBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return seekBar;
	}

	public void setListener(IColorChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Moves the seek bars to the given ARGB colour without notifying the listener.
	 */
	public void setColor(int argb) {
		Log.d(TAG, "setColor " + Integer.toHexString(argb));
		mAlpha.setProgress(Color.alpha(argb));
		mRed.setProgress(Color.red(argb));
		mGreen.setProgress(Color.green(argb));
		mBlue.setProgress(Color.blue(argb));
	}

	/**
	 * Returns the ARGB colour currently set on the seek bars.
	 */
	public int getColor() {
		// Reads all four bars, e.g. alpha 255, red 255, green 0, blue 0 gives 0xFFFF0000.
		return Color.argb(mAlpha.getProgress(), mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress from setColor arrives here with fromUser false and is not reported.
		if (fromUser && mListener != null) {
			// Reports the whole colour, not just the channel that moved.
			mListener.onColorChanged(getColor());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
