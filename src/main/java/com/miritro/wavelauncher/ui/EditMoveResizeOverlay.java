package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.utils.GraphUtils;

/**
 * Window overlay which gives to the user visual help for gesture area move/resizing
 *
 */
public class EditMoveResizeOverlay extends AbstractOverlayView
{
	private static final String TAG = "WaveLauncher.EditMoveResizeOverlay";
	// the indicators (circled arrows)
	private Bitmap mIndicators;	
	// indicators size
	private int mIndicatorsHeight = 0;
	// current gesture type (appear on the screen) 0=bottom 1=left 2=right
	private int mGestureType;
	private Paint mTextPaint = new Paint();
	private Paint mLinePaint = new Paint();		
	private int mDistanceFromEdge;
	
	/**
	 * Default constructor
	 * 
	 * @param context - the context
	 */
	public EditMoveResizeOverlay(Context context) {		
		super(context);
		initBitmap();
		
		mDistanceFromEdge = GraphUtils.dipToPixels(10);
		
		// build layout params		
		mLayoutParams = new WindowManager.LayoutParams(
					     WindowManager.LayoutParams.WRAP_CONTENT,
					     WindowManager.LayoutParams.WRAP_CONTENT,
					     WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,					     
					     WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					     PixelFormat.TRANSLUCENT);		
							
		
		mLinePaint.setColor(GestureArea.COLOR_EDIT); // red with about 50% alpha		
				
		mTextPaint.setTextSize(GraphUtils.dipToPixels(18));
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setFakeBoldText(true);	    	            	       
	}	
	
	/**
	 * Returns the middle point in the starting side (where the drawn circles are)
	 * 
	 * @return the middle point in pixels
	 */
	public int getMiddlePoint()
	{
		// The centre line of the indicator strip, measured from the screen edge. For example, an
		// edge gap of 15 px and a 40 px bitmap give 15 + 20 = 35 px.
		return (mDistanceFromEdge + mIndicatorsHeight / 2);
	}
	
	/**
	 * Initialize the circled arrow
	 */
	private void initBitmap()
	{
		mIndicators = GraphUtils.loadBitmap(getContext(), R.drawable.edit_labels_horizontal);
		if (mIndicators != null)
			mIndicatorsHeight = mIndicators.getHeight();			
	}		
	
	/**
	 * Sets the gesture type
	 * 
	 * @param type - 0=bottom, 1=left, 2=right
	 */
	public void setGestureType(int type)
	{		
		mGestureType = type;
		
		// we may change the layout params of the window		
		switch (mGestureType)
		{
			case 0:
			{
				mLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
				mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				mLayoutParams.height = mIndicators.getHeight();
				mLayoutParams.x = 0;
				mLayoutParams.y = mDistanceFromEdge;
			} 
			break;
			case 1:
			{
				mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				// The side strips use the bitmap height as their width because onDraw rotates the
				// horizontal bitmap by 90 degrees on the left and right edges.
				mLayoutParams.width = mIndicators.getHeight();
				mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				mLayoutParams.y = 0;
				mLayoutParams.x = mDistanceFromEdge;
			} 
			break;
			case 2:
			{
				// With RIGHT gravity, x is the distance from the right edge, so the same
				// mDistanceFromEdge mirrors the left case.
				mLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
				mLayoutParams.width = mIndicators.getHeight();
				mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				mLayoutParams.y = 0;
				mLayoutParams.x = mDistanceFromEdge;
			} 
			break;															
		}				
	}
	
	@Override
	protected void onPositionChanged(int x, int y)
	{
		
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{		
		// Drawing errors are only logged, so a failure leaves the overlay blank instead of
		// crashing the window.
		try
		{
			if (mIndicators != null)
			{
				// draw the circled arrows at the top or the middle			
				int w = getWidth();
				int h = getHeight();
				switch (mGestureType)
				{
					case 0:					
					{
						canvas.drawBitmap(mIndicators, (w - mIndicators.getWidth())/2, 0, null);
						canvas.drawLine(0, h/2, w, h/2, mLinePaint);					
					} 
					break;
					case 1:					
					{
						// The order matters: translate first, then rotate 90 degrees, so the
						// bitmap's x axis runs down the strip and its top stays inside the view.
						canvas.translate(w, 0);
						canvas.rotate(90);
						// After rotation, h is the length along which the bitmap is laid out, so
						// it is centred on h rather than w.
						canvas.drawBitmap(mIndicators, (h - mIndicators.getWidth())/2, 0, null);
						canvas.drawLine(0, w/2, h, w/2, mLinePaint);
					} 
					break;
					case 2:
					{
						// The origin moves to the bottom-left corner before rotating -90 degrees,
						// so drawing runs upward and stays inside the view.
						canvas.translate(0, getHeight());
						canvas.rotate(-90);
						canvas.drawBitmap(mIndicators, (h - mIndicators.getWidth())/2, 0, null);
						canvas.drawLine(0, w/2, h, w/2, mLinePaint);
					} 
					break;				
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
	}	
}
