/*
 * A slot that hosts an app widget: it is identified by its widget id rather than by an intent, and
 * it never counts as empty. Its minimum size is stored in dp and converted to pixels on request.
 * Deleting the item releases its id through WidgetsManager.
 */
package com.miritro.wavelauncher.model;

import android.util.Log;

import com.miritro.wavelauncher.utils.GraphUtils;

public class WidgetWaveItem extends WaveItem {
	private static final String TAG = "WidgetWaveItem";
	/**
	 * Defaults to 0, which equals WidgetsManager.INVALID_ID until setAppWidgetId is called.
	 */
	private int mAppWidgetId;
	private int mMinWidth;
	private int mMinHeight;

	public void setAppWidgetId(int appWidgetId) {
		mAppWidgetId = appWidgetId;
	}
	
	public void setMinSize(int width, int height) {
		mMinWidth = width;
		mMinHeight = height;
	}
	
	public int getMinWidth() {
		return mMinWidth;
	}
	
	public int getMinHeight() {
		return mMinHeight;
	}
	
	/**
	 * Converts the stored dp value with GraphUtils.dipToPixels on each call; nothing is cached.
	 */
	public int getMinWidthInPixels() {
		return GraphUtils.dipToPixels(mMinWidth);
	}
	
	public int getMinHeightInPixels() {
		return GraphUtils.dipToPixels(mMinHeight);
	}
	
	public int getAppWidgetId() {
		return mAppWidgetId;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public boolean isWidget() {
		return true;
	}
	
	/**
	 * Only another widget item with the same id is equal; a plain WaveItem never matches, whatever
	 * its intent.
	 */
	@Override
	public boolean equals(Object otherObj) {
		boolean isEquals;
		if (otherObj == null) {
			isEquals = false;
		}
		else if (!(otherObj instanceof WidgetWaveItem)) {
			isEquals = false;
		}
		else {
			WidgetWaveItem other = (WidgetWaveItem) otherObj;
			isEquals = (this.mAppWidgetId == other.mAppWidgetId);
		}
		return isEquals;
	}
	
	@Override
	public int hashCode() {
		return mAppWidgetId;
	}

	@Override
	public void onBeforeDelete() {
		Log.i(TAG, "onBeforeDelete");
		WidgetsManager.getInstance().deleteAppWidgetId(mAppWidgetId);
	}
}
