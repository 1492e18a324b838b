/*
 * Drives the mode in which the user moves and resizes the gesture area by dragging. start reads
 * the screen size, puts the gesture area in edit mode, hides the wave view and shows an overlay.
 * Each move event then either resizes or relocates the area, depending on which side of the
 * overlay's middle point the finger is. Lifting the finger switches the service back to standard
 * mode, and stop stores the new size and location in AppConfig and removes the overlay. start must
 * run before touches arrive, since moves read the overlay and the screen size it sets up.
 */
package com.miritro.wavelauncher.controllers;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.ui.EditMoveResizeOverlay;
import com.miritro.wavelauncher.ui.GestureArea;
import com.miritro.wavelauncher.utils.GraphUtils;

public class EditModeController extends AbstractServiceController {
	
	private static final String TAG = "WaveLauncher.EditModeController";
	
	/**
	 * These private fields hide the base class's fields of the same name;
	 * onScreenDimensionsChanged fills them with whole-pixel values.
	 */
	private float mScreenWidth;
	private float mScreenHeight;
	private boolean mResizing = false;
	private int mResizePivot;
	private int mInitialSize;
	private int mMinSize;
	
	private EditMoveResizeOverlay mEditMoveResizeOverlay;
	
	public EditModeController(WaveLauncherService service) {
		super(service);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			onMoveEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			getService().setMode(WaveLauncherService.SERVICE_MODE_STANDARD);
			break;
		}
		
		// Every event is reported as consumed.
		return true;
	}
	
	private void onMoveEvent(MotionEvent event) {
		int gestureType = getGestureType();	
		
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		int middlePoint = mEditMoveResizeOverlay.getMiddlePoint();
		
		switch(gestureType) {
			case 0: 
				// In this branch the finger's x drives the size and its y picks the action: above
				// the screen height minus the middle point it resizes, otherwise it moves the area
				// along x and ends any resize.
				if (y < (mScreenHeight - middlePoint)) {
					// The first move in the resize zone only records the pivot and the current
					// size; later moves measure from it. Example: pivot 400 and x 437 give delta
					// 37, snapped to 30 and doubled to 60, so an initial size of 300 becomes 360,
					// set as 0.333 on a 1080-wide screen. Division truncates toward zero, so -37
					// gives -60, and the length is kept between the minimum and the screen width.
					if (mResizing) {
						int delta = x - mResizePivot;
						delta = (delta / 10) * 10 * 2; // snap to steps of 10 and double the movement
						float newLength = mInitialSize + delta;
						if (newLength < mMinSize) newLength = mMinSize;
						if (newLength > mScreenWidth) newLength = mScreenWidth;
						getGestureArea().setSizeInPercent(newLength / mScreenWidth);
						
					} else {
						mResizePivot = x;
						mResizing = true;
						mInitialSize = getGestureArea().getAbsoluteSize();
					}	
				} else {
					mResizing = false;
					getGestureArea().setLocationInPercent(event.getRawX() / mScreenWidth);
				}	
				break;
				
			case 1:
				// Same scheme with y driving the size: it resizes when x is past the middle point
				// and otherwise moves the area along y.
				if (x > middlePoint) {
					if (mResizing) {
						int delta = y - mResizePivot;
						delta = (delta / 10) * 10 * 2; // snap to steps of 10 and double the movement
						float newLength = mInitialSize + delta; 
						if (newLength < mMinSize) newLength = mMinSize;
						if (newLength > mScreenHeight) newLength = mScreenHeight;
						getGestureArea().setSizeInPercent(newLength / mScreenHeight);
						
					} else {
						mResizePivot = y;
						mResizing = true;
						mInitialSize = getGestureArea().getAbsoluteSize();
					}		
				} else {
					mResizing = false;
					getGestureArea().setLocationInPercent(event.getRawY() / mScreenHeight);
				}	
				break;
				
			case 2:
				if (x < (mScreenWidth - middlePoint)) {
					if (mResizing) {
						// Here the pivot minus y is used, so moving the finger up grows the area
						// and moving it down shrinks it.
						int delta = mResizePivot - y;
						delta = (delta / 10) * 10 * 2; // snap to steps of 10 and double the movement
						float newLength = mInitialSize + delta; 
						if (newLength < mMinSize) newLength = mMinSize;
						if (newLength > mScreenHeight) newLength = mScreenHeight;
						getGestureArea().setSizeInPercent(newLength / mScreenHeight);
						
					} else {
						mResizePivot = y;
						mResizing = true;
						mInitialSize = getGestureArea().getAbsoluteSize();
					}	
				} else {
					mResizing = false;
					getGestureArea().setLocationInPercent(event.getRawY() / mScreenHeight);
				}
				break;
		}			
	}

	@Override
	public void initialize() {
		// Nothing to initialize
	}
	
	@Override
	protected void onScreenDimensionsChanged(float screenWidth, float screenHeight) {
		mScreenWidth = (int) screenWidth;
		mScreenHeight = (int) screenHeight;
		// The smallest allowed length is 50 dp converted to pixels.
		mMinSize = GraphUtils.dipToPixels(50);
	}
	
	@Override
	public void start() {
		try {
			// Each session starts outside resizing, so its first move records a new pivot and size.
			mResizing = false;
			updateScreenDimensions();
			
			getGestureArea().setEditMode(true);
			getWaveView().dismiss();
	
			mEditMoveResizeOverlay = new EditMoveResizeOverlay(getService());
			mEditMoveResizeOverlay.setGestureType(getGestureType());
			mEditMoveResizeOverlay.show();
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void stop() {
		try {
			GestureArea gestureArea = getGestureArea();
			gestureArea.setEditMode(false);
			// Saves the size and location as fractions of the screen, then calls
			// resetGestureAreaPreset; any exception in this sequence is only logged.
			AppConfig.setSizeAndLocation(gestureArea.getSizeInPercent(), gestureArea.getLocationInPercent());
			AppConfig.resetGestureAreaPreset();
			mEditMoveResizeOverlay.dismiss();
			// Dropping the reference lets the next start build a fresh overlay.
			mEditMoveResizeOverlay = null;
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
}
