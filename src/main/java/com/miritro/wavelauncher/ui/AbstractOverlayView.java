package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * Base of the views that are shown as their own window through the WindowManager, placed by
 * mLayoutParams. Subclasses create mLayoutParams in their constructor. A subclass may also sit in a
 * normal layout; show and dismiss are then simply not used.
 */
public abstract class AbstractOverlayView extends View {
	
	private static final String TAG = "AbstractOverlayView";
	// the layout params of the overlay window (created by each subclass)
	protected WindowManager.LayoutParams mLayoutParams;
	// the screen width
	protected int mScreenWidth = 0;
	// the screen height
	protected int mScreenHeight = 0;
	// window manager, set only while the view is shown in a window
	private WindowManager mWindowManager;
	
	/**
	 * Constructor
	 * 
	 * @param context the parent context
	 */
	public AbstractOverlayView(Context context) {
		super(context);
		readScreenDimensions();
	}
	
	/**
	 * Constructor used when inflated from a layout
	 * 
	 * @param context the parent context
	 * @param attrs the attributes
	 */
	public AbstractOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readScreenDimensions();
	}
	
	/**
	 * Reads the display size into mScreenWidth and mScreenHeight
	 */
	private void readScreenDimensions() {
		// Only the fields are set here: the constructor runs before the subclass has created
		// mLayoutParams, so neither the hook nor updateLayoutParams may be called yet.
		DisplayMetrics metrics = getContext().getApplicationContext().getResources().getDisplayMetrics();
		mScreenHeight = metrics.heightPixels;
		mScreenWidth = metrics.widthPixels;
	}
	
	/**
	 * Update screen dimensions (after a rotation)
	 */
	public void updateScreenDimensions() {
		readScreenDimensions();
		// The hook runs first, so a subclass can fit mLayoutParams to the new size before it is
		// pushed to the window.
		onScreenDimensionsChanged(mScreenWidth, mScreenHeight);
		// Guards against a subclass that has not created its layout params.
		if (mLayoutParams != null)
			updateLayoutParams();
	}
	
	/**
	 * Shows the view in its own window; does nothing if already shown
	 */
	public void show() {
		// Uses the same lock as dismiss, so the check and the set of mWindowManager do not
		// interleave between the two.
		synchronized(this) {
			if (mWindowManager != null)
				return;
			try {
				WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				// This also throws when mLayoutParams is null; the catch then leaves the view
				// unshown.
				windowManager.addView(this, mLayoutParams);
				// Set only once added, so a failed show leaves the view marked as not shown.
				mWindowManager = windowManager;
			} catch (Exception e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * Removes the view from its window; does nothing if not shown
	 */
	public void dismiss() {
		synchronized(this) {
			if (mWindowManager != null) {
				// Removed at once, so getParent() is null as soon as this returns and a following
				// show() adds the view again on top.
				mWindowManager.removeViewImmediate(this);
				mWindowManager = null;
			}
		}
	}
	
	/**
	 * Sets the position of the view
	 * 
	 * @param x the X coordinate
	 * @param y the Y coordinate
	 */
	public void setPosition(int x, int y) {
		// Failures of the hook or of the window update are logged and not passed to the caller.
		try {
			// The hook runs first, so whatever it changes in mLayoutParams is included in the push
			// below.
			onPositionChanged(x, y);
			updateLayoutParams();
			// A sideways move may change only what is drawn, not the window, so redraw always.
			invalidate();
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Returns the Y of the overlay window
	 * 
	 * @return mLayoutParams.y
	 */
	public int getWindowY() {
		// Throws NullPointerException until the subclass has created mLayoutParams.
		return mLayoutParams.y;
	}
	
	/**
	 * Update the window with changed layout params
	 */
	protected void updateLayoutParams() {
		// this function does nothing when the view is not shown in a window
		if (mWindowManager != null)
			mWindowManager.updateViewLayout(this, mLayoutParams);
	}
	
	/**
	 * Called when screen dimensions are changed
	 * 
	 * @param w the current screen width
	 * @param h the current screen height
	 */
	protected void onScreenDimensionsChanged(int w, int h) {
		
	}
	
	/**
	 * Called when position is changed, before the layout params are pushed to the window
	 * 
	 * @param x the X coordinate
	 * @param y the Y coordinate
	 */
	protected abstract void onPositionChanged(int x, int y);
}
