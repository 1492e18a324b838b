/*
 * Calibration screen where the user picks the direction of the launch gesture (bottom-up,
 * left-to-right or right-to-left) and the size and side of the gesture area. Each choice is
 * written to AppConfig and then announced to WaveLauncherService with a refresh command, while
 * AnimationDemoView previews the chosen gesture. The current size and location are kept in fields
 * and rebuilt from AppConfig on each resume, so the size buttons keep the location and the
 * location buttons keep the size. While the screen is in front the service is told to draw the
 * gesture area in its edit color, and on pause it is switched back to the normal color.
 */
package com.miritro.wavelauncher.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.ui.AnimationDemoView;

public class CalibrateActivity extends BaseActivity {
    
	private static final String TAG = "WaveLauncher.CalibrateActivity";
	private AnimationDemoView mAnimationView;
	private ImageButton mLeftRightButton; 
	private ImageButton mRightLeftButton;
	private ImageButton mBottomUpButton;
	private float mGestureAreaSize;
	/**
	 * Rows are indexed by gesture type (0 bottom-up, 1 left button, 2 right button) and columns by
	 * GestureAreaLocation, so each location button gets an image that suits the current type.
	 */
	private int[][] GESTURE_AREA_LOCATION_RES_ID = new int[][] {
			{ R.drawable.gesture_area_left, R.drawable.gesture_area_center, R.drawable.gesture_area_right },
			{ R.drawable.gesture_area_left_left_to_right, R.drawable.gesture_area_center_left_to_right, R.drawable.gesture_area_right_left_to_right },
			{ R.drawable.gesture_area_right_right_to_left, R.drawable.gesture_area_center_right_to_left, R.drawable.gesture_area_left_right_to_left }
	};
	private ImageButton[] mButtons;
	private int mGestureAreaLocation = GestureAreaLocation.CENTER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibrate_activity);
        
    	mAnimationView = (AnimationDemoView) findViewById(R.id.animation_view);
        mLeftRightButton = (ImageButton) findViewById(R.id.button_left);
        mRightLeftButton = (ImageButton) findViewById(R.id.button_right);
        mBottomUpButton = (ImageButton) findViewById(R.id.button_bottom);
        // Order matters: the index is the gesture type, so mButtons[0] must be the bottom-up
        // button to match the 0 passed by onUpButtonClicked.
        mButtons = new ImageButton[] {  
        	mBottomUpButton,
        	mLeftRightButton, 
        	mRightLeftButton,  
        };
        // Runs after mButtons is built because setGestureType indexes into it; the stored type
        // must be 0 to 2 or the array lookups throw.
        setGestureType(AppConfig.getGestureType());
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_SET_GESTURE_AREA_COLOR_NORMAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_SET_GESTURE_AREA_COLOR_EDIT);
			// AppConfig stores the area's centre as a fraction of the edge, so the side is
			// recovered by checking whether the area touches either end.
			mGestureAreaSize = AppConfig.getSizeInPercent();
			// Example: size 0.2 stored at 0.1 gives 0.1 - 0.1 = 0, so LEFT; stored at 0.9 it gives
			// 0.9 + 0.1 = 1, so RIGHT; any other centre counts as CENTER. Both tests use exact
			// float equality.
			float gestureAreaLocation = AppConfig.getLocationInPercent();
			if (mGestureAreaSize == 1f) {
				// At full size every location stores 0.5, so the one chosen on this screen
				// (CENTER at first) is kept.
			} else if (gestureAreaLocation - mGestureAreaSize/2 == 0f) {
				mGestureAreaLocation = GestureAreaLocation.LEFT;
			} else if (gestureAreaLocation + mGestureAreaSize/2 == 1f) {
				mGestureAreaLocation = GestureAreaLocation.RIGHT; 
			} else {
				mGestureAreaLocation = GestureAreaLocation.CENTER;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	public void onLeftButtonClicked(View view) {
		setGestureType(1);
	}

	public void onRightButtonClicked(View view) {
		setGestureType(2);
	}
	
	public void onUpButtonClicked(View view) {
		setGestureType(0);
	}
	
	public void onGestureAreaLocationLeftButtonClicked(View view) {
		setGestureAreaSize(mGestureAreaSize, GestureAreaLocation.LEFT);
	}

	public void onGestureAreaLocationRightButtonClicked(View view) {
		setGestureAreaSize(mGestureAreaSize, GestureAreaLocation.RIGHT);
	}

	public void onGestureAreaLocationCenterButtonClicked(View view) {
		setGestureAreaSize(mGestureAreaSize, GestureAreaLocation.CENTER);
	}

	public void onGesture20PercentButtonClicked(View view) {
		setGestureAreaSize(0.2f, mGestureAreaLocation);
	}

	public void onGesture50PercentButtonClicked(View view) {
		setGestureAreaSize(0.5f, mGestureAreaLocation);
	}

	public void onGesture100PercentButtonClicked(View view) {
		setGestureAreaSize(1.0f, mGestureAreaLocation);
	}

	/**
	 * Turns a side into a centre fraction that keeps the area flush with that edge: size 0.5 is
	 * stored at 0.25 on the LEFT, 0.75 on the RIGHT and 0.5 when centred. An unknown location
	 * writes nothing to AppConfig but still sends the refresh.
	 */
	private void setGestureAreaSize(float size, int location) {
		mGestureAreaSize = size;
		mGestureAreaLocation = location;
		switch (location) {
			case GestureAreaLocation.LEFT:
				AppConfig.setSizeAndLocation(size, 0f + size/2f);
				break;
			case GestureAreaLocation.CENTER:
				AppConfig.setSizeAndLocation(size, 0.5f);
				break;
			case GestureAreaLocation.RIGHT:
				AppConfig.setSizeAndLocation(size, 1f - size/2f);
				break;
		}
		WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_SIZE_AND_LOCATION);
	}

	/**
	 * Swaps the three location button images for this type, highlights its type button, hands the
	 * type to the preview, stores it and tells the service to reload it.
	 */
	private void setGestureType(int type) {
		((ImageButton)findViewById(R.id.button_location_left)).setImageResource(GESTURE_AREA_LOCATION_RES_ID[type][GestureAreaLocation.LEFT]);
		((ImageButton)findViewById(R.id.button_location_right)).setImageResource(GESTURE_AREA_LOCATION_RES_ID[type][GestureAreaLocation.RIGHT]);
		((ImageButton)findViewById(R.id.button_location_center)).setImageResource(GESTURE_AREA_LOCATION_RES_ID[type][GestureAreaLocation.CENTER]);
		setSelected(mButtons[type]);
		mAnimationView.setGestureType(type);
		AppConfig.setGestureType(type);
		WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_GESTURE_TYPE);
	}
	
	/**
	 * Exactly one button ends up selected when the view is one of mButtons; otherwise all of them
	 * are cleared.
	 */
	private void setSelected(View selectedView) {
		for (ImageButton button : mButtons) {
			button.setSelected(button == selectedView);
		}
	}
	
	/**
	 * These values double as columns in GESTURE_AREA_LOCATION_RES_ID, so they must stay 0 to 2.
	 */
	private static class GestureAreaLocation {
		public static final int LEFT = 0;
		public static final int CENTER = 1;
		public static final int RIGHT = 2;
	}
}
