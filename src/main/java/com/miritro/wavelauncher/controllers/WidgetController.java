/*
 * Shows an app widget in a floating system-alert window after the wave selection has hovered on a
 * widget item for AppModel's hover time. start() schedules MESSAGE_SHOW on the Handler, and stop()
 * cancels it and removes the window unless the widget is glued. glue() keeps the widget after the
 * gesture ends and adds a close-button window whose click calls unglue(). mWindowManager is set
 * when the widget window is added and cleared when it is removed, and hideWidget uses it as its
 * showing flag.
 */
package com.miritro.wavelauncher.controllers;

import android.app.Service;
import android.appwidget.AppWidgetHostView;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.WidgetWaveItem;
import com.miritro.wavelauncher.model.WidgetsManager;
import com.miritro.wavelauncher.utils.GraphUtils;

public class WidgetController extends AbstractServiceController implements Handler.Callback {

	private final static int MESSAGE_SHOW = 1;
	
	private WindowManager mWindowManager;
	private boolean mIsActive = false;
	private boolean mIsGlued = false;
	private WidgetWaveItem mWidgetItem = null;
	private AppWidgetHostView mWidgetView = null;
	/**
	 * Handler(Callback) binds to the Looper of the constructing thread, so the delayed showWidget
	 * runs there.
	 */
	private Handler mHandler = new Handler(this);
	private ImageButton mCloseButton;
	private WindowManager.LayoutParams mLayoutParams;
	private int mCloseButtonSize;
	
	public WidgetController(WaveLauncherService service) {
		super(service);
		// Widget window: wrap content until showWidget sizes it, centred at the top, never
		// focused, with touches outside it passed to windows behind.
		mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		mLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
		mCloseButtonSize = GraphUtils.dipToPixels(42);
	}
	
	
	@Override
	public void initialize() {
		
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}
	
	public void glue() {
		mIsGlued = true;
		mCloseButton = new ImageButton(getService());
		mCloseButton.setImageResource(R.drawable.icon_close);
		mCloseButton.setBackgroundDrawable(null);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unglue();
			}
		});
		WindowManager.LayoutParams closeLayoutParams;
		closeLayoutParams =  new WindowManager.LayoutParams(
				mCloseButtonSize,
				mCloseButtonSize,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		closeLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		closeLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
		
		// If the hover delay has not elapsed yet, the pending show is cancelled and the widget
		// shown now, so there is something to glue.
		if (mWindowManager == null) {
			// make sure the widget is created
			mHandler.removeMessages(MESSAGE_SHOW);
			showWidget();
		}
		
		// position close button next to widget in case it is not in the corner
		if (mLayoutParams.width != WindowManager.LayoutParams.WRAP_CONTENT) {  
			closeLayoutParams.x = (int) ((mScreenWidth - mLayoutParams.width) / 2f) - mCloseButtonSize;
			if (closeLayoutParams.x < 0) 
				closeLayoutParams.x = 0;
		}

		mWindowManager.addView(mCloseButton, closeLayoutParams); 
	}
	
	public void unglue() {
		mIsGlued = false;
		hideWidget();
		// stop() acts only if the controller is still active.
		stop(); // cleanup
	}
	
	public boolean isGlued() {
		return mIsGlued;
	}
	
	@Override
	public void start() {
		// Drops a glued widget and restarts an active one, so at most one widget window is shown
		// at a time.
		if (mIsGlued)
			unglue();
		
		if (mIsActive) {
			stop();
		}

		mIsActive = true;
		
		mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW, AppModel.getInstance().getWidgetHoverTime());
	}
	
	@Override
	public void stop() {
		if (mIsActive) {
			mHandler.removeMessages(MESSAGE_SHOW);
			mIsActive = false;
			// A glued widget stays on screen; only the pending show is cancelled.
			if (!mIsGlued)
				hideWidget();
		}
	}
	
	public boolean isActive() {
		return mIsActive;
	}
	
	public void setWidgetItem(WidgetWaveItem item) {
		mWidgetItem = item;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		if (msg != null && msg.what == MESSAGE_SHOW) {
			showWidget();
		}
		
		return true;
	}
	
	private void showWidget() {
		updateScreenDimensions();
		
		mWidgetView = WidgetsManager.getInstance().createView(mWidgetItem.getAppWidgetId());
		
		// Minimum sizes in pixels are used when positive, otherwise wrap content, then clamped to
		// the screen; e.g. a 1200 px minimum width on a 1080 px screen becomes 1080.
		mLayoutParams.width = mWidgetItem.getMinWidth() > 0 ? mWidgetItem.getMinWidthInPixels() : WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = mWidgetItem.getMinHeight() > 0 ? mWidgetItem.getMinHeightInPixels() : WindowManager.LayoutParams.WRAP_CONTENT;
		
		if (mLayoutParams.width > mScreenWidth) 
			mLayoutParams.width = (int) mScreenWidth;
		if (mLayoutParams.height > mScreenHeight)
			mLayoutParams.height = (int) mScreenHeight;
		
		mWindowManager = (WindowManager)getService().getSystemService(Service.WINDOW_SERVICE);
		mWindowManager.addView(mWidgetView, mLayoutParams);
		
		// Paired with stopListening in hideWidget.
		WidgetsManager.getInstance().startListening();
	}

	private void hideWidget() {
		if (mWindowManager != null) {
			mWindowManager.removeView(mWidgetView);
			WidgetsManager.getInstance().stopListening();
			// mCloseButton is set only by glue, so the button window is removed only when it was
			// added.
			if (mCloseButton != null) {
				mWindowManager.removeView(mCloseButton);
				mCloseButton = null;
			}
			mWindowManager = null;
			
		}
	}

	@Override
	protected void onScreenDimensionsChanged(float w, float h) {
		// Not interested
	}

}
