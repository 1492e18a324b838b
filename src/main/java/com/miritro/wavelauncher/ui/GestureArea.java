package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.miritro.wavelauncher.model.AppConfig;

/**
 * Description of the gesture area
 *
 */
public class GestureArea extends AbstractOverlayView
{
	public static final int COLOR_DEFAULT = Color.TRANSPARENT;
	/**
	 * Red with an alpha of 0x7f, so it shows at about half opacity while editing.
	 */
	public static final int COLOR_EDIT = 0x7fff0000;	
		
	private int mCurrentColor = COLOR_DEFAULT;
	private int mDefaultColor = COLOR_DEFAULT;	
	private float mSizeInPercent = 0;
	private float mLocationInPercent = 0;
	private float mThicknessInLandscapeInPercent = 0;
	private float mThicknessInPortraitInPercent = 0;
	private int mAbsoluteSize;
	private int mAbsoluteLocation;
	private int mAbsoluteThickness;	
	private int mGestureType = 0;	
		
	/**
	 * Constructor
	 * 
	 * @param context - the context
	 */
	public GestureArea(Context context)
	{		
		super(context);		
		// The height starts at 0. The real size is set through updateLayoutParams from the percent
		// values.
		mLayoutParams = new WindowManager.LayoutParams(
					     WindowManager.LayoutParams.MATCH_PARENT,
					     0,					     
					     WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,						     
					     WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					     PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.BOTTOM;
				

		// update sizes
		setSizeInPercent(1.0f);
	}	
	
	/**
	 * Sets the edit mode state true / false
	 * 
	 * @param enabled - the state
	 */
	public void setEditMode(boolean enabled)
	{		
		// clear old flags
		if (enabled)
		{			
			// While editing, the content behind is dimmed by 20% and blurred. The flags are
			// cleared again when editing ends.
			mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
			mLayoutParams.dimAmount = 0.2f;
			// set the edit mode color
			setColor(COLOR_EDIT);
		} else
		{
			mLayoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			// set the default mode color			
			setColor(mDefaultColor);
		}
		// update layout params
		updateLayoutParams();
	}
	
	/**
	 * Sets the default color
	 * 
	 * @param color - the color
	 * @param applyNow - true if apply now otherwise just update default color
	 */
	public void setDefaultColor(int color, boolean applyNow)
	{
		mDefaultColor = color;
		if (applyNow)
			setColor(color);		
	}
	
	/**
	 * Sets the current color of the view
	 * 
	 * @param color - the color
	 */
	private void setColor(int color)
	{
		mCurrentColor = color;
		invalidate();
	}
	
	/**
	 * Sets the size in percentage of screen width/height	
	 *
	 * @param size - the size
	 */	
	public void setSizeInPercent(float size)
	{
		mSizeInPercent = size;
		updateLayoutParams();
	}
	
	/**
	 * Returns the size in percentage
	 * 
	 * @return size in percent
	 */
	public float getSizeInPercent()
	{
		return mSizeInPercent;
	}
	
	/**
	 * Returns the absolute size in pixels
	 * 
	 * @return the size
	 */
	public int getAbsoluteSize()
	{
		return mAbsoluteSize;
	}
	
	/**
	 * Sets the location in percentage of screen width/height
	 *  
	 * @param location - the location
	 */
	public void setLocationInPercent(float location)
	{
		mLocationInPercent = location;
		updateLayoutParams();
	}
	
	@Override
	protected void updateLayoutParams()
	{
		// verify the current size & location all time before updating layout params
		verifySizeAndLocation();
		// calculate the absolute size and location in pixels
		if (mGestureType == 0)
		{
			// The location is the centre of the area, so the window edge is the location minus
			// half the size. On a 1080 px width, size 0.5 and location 0.5 give x = 540 - 270 =
			// 270.
			mLayoutParams.x = mAbsoluteLocation - mAbsoluteSize/2;
			mLayoutParams.y = 0;
			mLayoutParams.width = mAbsoluteSize;
			mLayoutParams.height = mAbsoluteThickness;				
		} else {
			mLayoutParams.y = mAbsoluteLocation - mAbsoluteSize/2;
			mLayoutParams.x = 0;
			mLayoutParams.height = mAbsoluteSize;
			mLayoutParams.width = mAbsoluteThickness;				
		}			
		super.updateLayoutParams();
	}
	
	/**
	 * Returns the location in percentage
	 * 
	 * @return location in percent
	 */
	public float getLocationInPercent()
	{
		return mLocationInPercent;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// draw the current color
		canvas.drawColor(mCurrentColor);			
	}		

	/**
	 * Reloads the values of mSizeInPercent and mLocationInPercent
	 * from saved configuration file
	 */
	public void reloadSizeAndLocation()
	{
		// Zero means unset, so clearing the values forces verifySizeAndLocation to read them again
		// from AppConfig. The window is not updated here.
		mSizeInPercent = 0;
		mLocationInPercent = 0;
		mThicknessInPortraitInPercent = 0;
		mThicknessInLandscapeInPercent = 0;
		verifySizeAndLocation();		
	}
	
	/**
	 * Sets the gesture type
	 * 
	 * @param gestureType - 0=bottom, 1=left and 2=right
	 */
	public void setGestureType(int gestureType)
	{
		mGestureType = gestureType;
		verifySizeAndLocation();
		// set the gravity in order to match the specified mGestureType
		switch (mGestureType)
		{
			case 0:
			{
				mLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			} 
			break;
			case 1:
			{
				mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			} 
			break;
			case 2:
			{
				mLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			} 
			break;															
		}
		updateLayoutParams();
	}
	
	@Override
	protected void onScreenDimensionsChanged(int w, int h)
	{
		
	}
	
	@Override
	protected void onPositionChanged(int x, int y)
	{		
		
	}

	/**
	 * This function do safety checks  
	 */
	private void verifySizeAndLocation()
	{
		// try to get size / location if not already set
		if (mSizeInPercent == 0 || mLocationInPercent==0)
		{
			mSizeInPercent = AppConfig.getSizeInPercent();
			mLocationInPercent = AppConfig.getLocationInPercent();

			// use the factory defaults if not already set
			if (mSizeInPercent == 0 || mLocationInPercent == 0)
			{
				// show at middle bottom
				mSizeInPercent = 1.0f;
				mLocationInPercent = 0.5f;
			}
		}
		if (mThicknessInLandscapeInPercent == 0 || mThicknessInPortraitInPercent == 0)
		{
			mThicknessInLandscapeInPercent = AppConfig.getGestureAreaThicknessLandscape();
			mThicknessInPortraitInPercent  = AppConfig.getGestureAreaThicknessPortrait();
			// use the factory defaults if not already set
			if (mThicknessInLandscapeInPercent == 0 || mThicknessInPortraitInPercent == 0)
			{				
				mThicknessInPortraitInPercent = 0.03f;
				mThicknessInLandscapeInPercent = 0.05f;
			}			
		}
			
		// clamp size
		if (mSizeInPercent < 0.0f)
			mSizeInPercent = 0.0f;
		if (mSizeInPercent > 1.0f)
			mSizeInPercent = 1.0f;
		// center size and location in current range
		float halfSize = mSizeInPercent / 2;
		// The location is clamped so the area stays on screen. A size of 0.6 limits the location
		// to the range 0.3 to 0.7.
		if (mLocationInPercent - halfSize  < 0.0f)
			mLocationInPercent = halfSize;
		if (mLocationInPercent + halfSize > 1.0f)
			mLocationInPercent = 1.0f - halfSize;
		
		// recalculate absolute sizes
		calculateAbsoluteSizes();
	}
	
	/**
	 * Recalculates absolute sizes
	 */
	private void calculateAbsoluteSizes()
	{
		// calculate absolute sizes in pixels
		float edgeLength = mGestureType == 0 ? mScreenWidth : mScreenHeight;
		// Bottom areas are measured along the width and side areas along the height.
		mAbsoluteSize = (int)(mSizeInPercent * edgeLength);
		mAbsoluteLocation = (int)(mLocationInPercent * edgeLength);
		boolean portraitMode = mScreenWidth < mScreenHeight;
		// For side areas the two thickness percentages are swapped. A bottom area on a 1080x1920
		// portrait screen with 0.03 is 57 px thick.
		if (portraitMode)
		{
			// portrait mode:
			if (mGestureType == 0)
				mAbsoluteThickness = (int)(mScreenHeight * mThicknessInPortraitInPercent);
			else
				mAbsoluteThickness = (int)(mScreenWidth * mThicknessInLandscapeInPercent);
		} else
		{
			// landscape mode:
			if (mGestureType == 0)
				mAbsoluteThickness = (int)(mScreenHeight * mThicknessInLandscapeInPercent);
			else
				mAbsoluteThickness = (int)(mScreenWidth * mThicknessInPortraitInPercent);
		}
	}
}
