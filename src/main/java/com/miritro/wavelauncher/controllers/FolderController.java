/*
 * Opens and closes a folder's view from vertical finger movement while the parent
 * StandardController passes it touch events. Each move is compared with a baseline y: rising by
 * the trigger distance opens the folder and reports the x to the parent, falling by it closes the
 * folder, and a change of direction moves the baseline to the turning point. While the folder is
 * open, its view follows the finger and closes once the point is out of its scope. stop closes the
 * folder and clears the last position, so the next move starts fresh.
 */
package com.miritro.wavelauncher.controllers;

import android.view.MotionEvent;
import android.view.View;

import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.FolderWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.ui.FolderView;
import com.miritro.wavelauncher.utils.GraphUtils;

public class FolderController  extends AbstractServiceController {
	private static final String TAG = "FolderController";
	
	private static final int UNDEFINED = -1;
	/**
	 * Distance in dp, converted to pixels in the constructor.
	 */
	private static final int OPEN_CLOSE_TRIGGER_DISTANCE = 20;
	
	private boolean mIsActive = false;
	private FolderWaveItem mFolderItem;
	private FolderView mFolderView;
	private int mLastMotionX = UNDEFINED;
	private int mLastMotionY = UNDEFINED;
	private StandardController mParent;
	private int mBaseLineY = UNDEFINED;
	private int mOpenCloseTriggerDistance;
	private boolean mLastSwipeDirectionUp = false;

	public FolderController(WaveLauncherService service, StandardController parent) {
		super(service);
		mParent = parent;
		mOpenCloseTriggerDistance = GraphUtils.dipToPixels(OPEN_CLOSE_TRIGGER_DISTANCE);
		// The service's wave view must exist when this controller is built.
		mFolderView = new FolderView(getService(), getWaveView());
	}
	
	public void setFolderItem(FolderWaveItem folderItem) {
		mFolderItem = folderItem;
		mFolderView.setFolderItem(mFolderItem);
	}
	
	@Override
	public void initialize() {
		//Nothing to initialize
	}

	@Override
	protected void onScreenDimensionsChanged(float screenWidth, float screenHeight) {
		mFolderView.updateScreenDimensions();		
	}

	WaveItem getSelectedItem() {
		return mFolderView.getSelectedItem();
	}
	
	int getSelectedItemIndex() {
		return mFolderView.getSelectedItemIndex();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// The first move after construction or stop only records the position and the
			// baseline.
			if (mLastMotionX == UNDEFINED) {
				mLastMotionX = (int) event.getRawX();
				mLastMotionY = (int) event.getRawY();
				mBaseLineY = mLastMotionY;
			} else {
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				if (y < mLastMotionY) {
					// Example: if the trigger comes to 40 pixels and the baseline is 800, a move
					// to 760 opens a closed folder and the baseline becomes 760.
					if ((mBaseLineY - y) >= mOpenCloseTriggerDistance && !mFolderItem.isOpen()) {
						openFolder();
						mParent.setFolderOpenedAt(x);
						mBaseLineY = y;
					} else {
						// if UP->DOWN->UP, always use the baseLine of the last direction
						if (!mLastSwipeDirectionUp) mBaseLineY = y;
					}
					mLastSwipeDirectionUp = true;
				} else {
					if ((y - mBaseLineY) >= mOpenCloseTriggerDistance && mFolderItem.isOpen()) {
						closeFolder();
						mBaseLineY = y;
					} else {
						// if DOWN->UP->DOWN, always use the baseLine of the last direction
						if (mLastSwipeDirectionUp) mBaseLineY = y;
					}
					mLastSwipeDirectionUp = false;
				}
				
				mLastMotionX = x;
				mLastMotionY = y;
				
				// Check if we're still inside the folder
				if (mFolderItem.isOpen()) {
					mFolderView.setPosition(x, y);
					if (mFolderView.isPointOutOfScope(x, y)) {
						closeFolder();
					}
				}
			}
			break;
		}
		// Returns false, so the event is never reported as consumed.
		return false;
	}

	private void openFolder() {
		if (!mFolderItem.isOpen()) {
			mFolderItem.open();
			mFolderView.show();
		}
	}

	private void closeFolder() {
		if (mFolderItem.isOpen()) {
			mFolderItem.close();
			mFolderView.dismiss();
		}
	}

	public boolean isActive() {
		return mIsActive;
	}

	public boolean isFolderShowing() {
		return (mFolderItem == null) ? false : mFolderItem.isOpen();
	}
	
	@Override
	public void start()  {
		mIsActive = true;
	}

	@Override
	public void stop() {
		mIsActive = false;
		closeFolder();
		mLastMotionX = UNDEFINED;
		mLastMotionY = UNDEFINED;
	}
}
