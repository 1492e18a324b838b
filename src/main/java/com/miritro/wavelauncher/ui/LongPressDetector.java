package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A class to detect a long lasting touch on screen
 * 
 * NOTE:
 * To use, create this class instance in your onCreate(), and call in your onTouch():
 * longPressDetector.onTouch(event);
 * 
 */
public class LongPressDetector 
{
	private static final String TAG = "LongPressDetector";
	private Context mContext;
	private Handler mHandler;
	private int mLongPressTime;
	private ILongPressListener mListener;
	private LongPressChecker mLongPressChecker;
	private float mDownX;
	private float mDownY;
	
	/**
	 * Long press listener
	 * 
	 */
	public interface ILongPressListener
	{
		/**
		 * Called when long press is detected
		 */
		void onLongPress();
	}
	
	/**
	 * Class that runs after an interval when long press is detected
	 *  
	 */
	private class LongPressChecker implements Runnable
	{
		@Override
		public void run() 		
		{
			Log.d(TAG, "onLongPress");
			// Runs on the handler's thread after the delay, unless cancel removed it first.
			mListener.onLongPress();
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            - your context
	 * @param listener
	 *            - a listener to call if a long press is detected
	 */
	public LongPressDetector(Context context, ILongPressListener listener)
	{
		mContext = context;
		// The Handler binds to the looper of the constructing thread, so the detector must be
		// created on a thread that has a looper.
		mHandler = new Handler();
		// Default long press time of one second, until setLongPressTime changes it.
		mLongPressTime = 1000;
		mLongPressChecker = new LongPressChecker();
		mListener = listener;
	}

	/**
	 * Set the interval after which the action is
	 * considered a long press
	 * 
	 * @param milliseconds
	 *            - interval in milliseconds
	 */
	public void setLongPressTime(int milliseconds)
	{
		Log.d(TAG, "setLongPressTime(" + milliseconds + ")");
		mLongPressTime = milliseconds;
	}
	
	/**
	 * Abort long press detection
	 */
	public void cancel()
	{
		mHandler.removeCallbacks(mLongPressChecker);
	}

	/**
	 * Call this in your overriding onTouch()
	 * 
	 * @param event
	 *            - the motion event
	 */
	public void onTouch(MotionEvent event)
	{		
		int action = event.getAction();
		// Raw screen coordinates keep the movement measured in screen space even if the view
		// itself moves.
		float x = event.getRawX();
		float y = event.getRawY();
		switch(action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				mDownX = x;
				mDownY = y;
				mHandler.postDelayed(mLongPressChecker, mLongPressTime);
			} 
			break;
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				cancel();
				break;
			
			case MotionEvent.ACTION_MOVE:
			{
		        // The touch slop is scaled to the device density, so the movement threshold covers
		        // the same physical distance on every screen.
		        final int slop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		        boolean xdiff = Math.abs(x - mDownX) > slop;
		        boolean ydiff = Math.abs(y - mDownY) > slop;
				if (xdiff || ydiff)			
					// give up if we move at least touch slop
					cancel();
			} 
			break;
		}		
	}
}
