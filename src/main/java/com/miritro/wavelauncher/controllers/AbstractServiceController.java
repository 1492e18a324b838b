/*
 * Base for the modes of WaveLauncherService: it keeps the service and a vibrator, hands out the
 * service's wave view, gesture area and gesture type, and reads the display size. Subclasses
 * implement initialize, start, stop and onTouch. They receive the screen size through
 * onScreenDimensionsChanged whenever updateScreenDimensions is called.
 */
package com.miritro.wavelauncher.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.ui.GestureArea;
import com.miritro.wavelauncher.ui.WaveView;

public abstract class AbstractServiceController {
	private WaveLauncherService mService;
	private Vibrator mVibrator;
	
	protected float mScreenWidth;
	protected float mScreenHeight;
	
	public AbstractServiceController(WaveLauncherService service) {
		this.mService = service;
		mVibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	protected WaveLauncherService getService() {
		return mService;
	}
	
	public void vibrate(long milliseconds) {
		mVibrator.vibrate(milliseconds);
	}
	
	/**
	 * These getters ask the service on every call rather than caching, so they return whatever
	 * view or area the service holds at that moment.
	 */
	public WaveView getWaveView() {
		return mService.getWaveView();
	}
	
	public GestureArea getGestureArea() {
		return mService.getGestureArea();
	}
	
	public int getGestureType() {
		return mService.getGestureType();
	}
	
	protected void updateScreenDimensions() {
        final Resources resources = mService.getApplicationContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Pixel sizes of the display at call time. They are stored before the hook runs, so
        // subclasses can read them either from the fields or from the arguments.
        mScreenHeight = metrics.heightPixels;
        mScreenWidth = metrics.widthPixels;
        onScreenDimensionsChanged(mScreenWidth, mScreenHeight);
		
	}
	
	protected abstract void onScreenDimensionsChanged(float screenWidth, float screenHeight);
	
    public abstract void initialize();
    
	public abstract void start();	
	
	public abstract void stop();

	public abstract boolean onTouch(View v, MotionEvent event);
	
    protected WindowManager getWindowManager() {
        return (WindowManager) mService.getSystemService(WaveLauncherService.WINDOW_SERVICE);
    }
}
