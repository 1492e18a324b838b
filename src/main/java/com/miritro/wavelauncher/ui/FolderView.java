package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.model.FolderWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.utils.GraphUtils;

import java.util.ArrayList;

/**
 * view of the opened folder
 */
public class FolderView extends RelativeLayout implements View.OnTouchListener
{
	private static final String TAG = "FolderView";
	// the folder wave item
	private FolderWaveItem mFolderItem;
	// folder items container (LinearLayout in Horizontal orientation)
	private LinearLayout mItemsContainer;
	// selected item label
	private TextView mSelectedItemLabel;
	// the folder view arrow
	private ImageView mArrow;
	private int mFolderPosition;
	// half of the arrow width (pre-calculated)
	private int mHalfArrowWidth;
	// the layout params for this view
	private WindowManager.LayoutParams mLayoutParams;
	// views initialization flag
	private boolean mViewsInitialized = false;
	// window manager
	private WindowManager mWindowManager;
	// the currently selected item index
	private int mSelectedItemIndex = -1;	
	// hierarchy mode
	private boolean mHierarchyMode = false;
	// selected item color filter
	private ColorFilter mSelectedItemColorFilter;
	// item padding
	private int mItemPadding;
	// items size
	private int mIconSize;
	// max icon size
	private int mMaxIconSize;
	// selection listener
	private IFolderSelectionListener mFolderSelectionListener = null;	
	// the parent wave view
	private WaveView mParentWave;
	// the threshold to add to the x position
	private int mScopeThreshold;
	// the screen width
    protected int mScreenWidth = 0;
    // the screen height
    protected int mScreenHeight = 0;
    	
	/**
	 * Constructor for Hierarchy mode
	 * 
	 * @param context the parent context
	 * @param attrs the attributes
	 */
	public FolderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// In hierarchy mode the view sits inside a normal layout and is moved with padding.
		// Without it, the view is its own window and is moved through mLayoutParams.x and y.
		mHierarchyMode = true;
		initialize(context);
	}
	
	/**
	 * Default Constructor
	 * 
	 * @param context the parent context
	 * @param parentWaveView the parent wave view
	 */
	public FolderView(Context context, WaveView parentWaveView)
	{
		super(context);
		mParentWave = parentWaveView;
		initialize(context);
	}
	
	/**
	 * sets the parent wave view
	 * 
	 * @param parentWaveView the parent wave view
	 */
	public void setParentWave(WaveView parentWaveView)
	{
		mParentWave = parentWaveView;
	}
	
	/**
	 * Initialize the folder view
	 * 
	 * @param context the parent context
	 */
	private void initialize(Context context)
	{
		// inflate the view
		LayoutInflater.from(context).inflate(R.layout.folder_view, this, true);
		// get references to all important child views
		mArrow = (ImageView)findViewById(R.id.arrow);
		mItemsContainer = (LinearLayout)findViewById(R.id.items);
		mSelectedItemLabel = (TextView)findViewById(R.id.selected_item_label);
		// pre-calculate some measures
		mItemPadding = GraphUtils.dipToPixels(2);
		mItemsContainer.setPadding(mItemPadding, 0, mItemPadding, mItemPadding);
		// The largest cell is a 48dp icon plus the item padding on both sides.
		mMaxIconSize = GraphUtils.dipToPixels(48) + mItemPadding * 2;
		mScopeThreshold = GraphUtils.dipToPixels(32);
		// The arrow drawable must already be set in the layout, because its intrinsic width is
		// read here.
		mHalfArrowWidth = mArrow.getDrawable().getIntrinsicWidth() / 2;
		// create the orange color filter
		mSelectedItemColorFilter = new PorterDuffColorFilter(0x7ff66000, android.graphics.PorterDuff.Mode.SRC_ATOP);
		
		// we need a layout params only if we are not in hierarchy mode
		mLayoutParams = new WindowManager.LayoutParams(
			     WindowManager.LayoutParams.WRAP_CONTENT,
			     WindowManager.LayoutParams.WRAP_CONTENT,
			     WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,						     
			     WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			     PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
		
		// initialize screen dimensions
		updateScreenDimensions();		
	}
	
	/**
	 * Update screen dimensions
	 */
	public void updateScreenDimensions()
	{
		// get the screen dimensions
		DisplayMetrics metrics = getContext().getApplicationContext().getResources().getDisplayMetrics();
		mScreenHeight = metrics.heightPixels;
		mScreenWidth = metrics.widthPixels; 		
		onScreenDimensionsChanged(mScreenWidth, mScreenHeight);
		if (mLayoutParams != null)
			updateLayoutParams();	
	}
		
	/**
	 * Show the folder view
	 */
	public void show()
	{		
		// Requires setFolderItem and a parent wave beforehand: child views are built from
		// mFolderItem and the start position comes from mParentWave.
		synchronized(this) {
			
			// add this view to the window manager
			// initialize children
			initializeChildViews();
			// initialize starting folder position
			initFolderPosition();
        					
			mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);				
			mWindowManager.addView(this, mLayoutParams);
		}
	}
	
	/**
	 * Initialize starting position
	 */
	private void initFolderPosition()
	{
		int pos = (int)mParentWave.getMidScreenPosition(mParentWave.getSelectedIndex());
		setFolderPosition(pos);		
	}
		
	/**
	 * Initialize child views
	 */
	private void initializeChildViews()
	{
		if (!mViewsInitialized)
		{					
			// clear old items
			mItemsContainer.removeAllViews();
			
			// create the items container
			ArrayList<WaveItem> items = mFolderItem.getFolderItems();
			LayoutParams rlp = new LayoutParams(mIconSize, mIconSize);
			for (WaveItem item : items)
			{
				ImageView itemImage = new ImageView(getContext());
				itemImage.setImageBitmap(item.getIcon());
				itemImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				itemImage.setPadding(mItemPadding, mItemPadding, mItemPadding, mItemPadding);
				mItemsContainer.addView(itemImage, rlp);
			}
			mViewsInitialized = true;
			
			// set the initial position
			initFolderPosition();
			
			// set the selection listener to update selected item
			if (mFolderSelectionListener != null)
			{				
				// set the selection listener
				setSelectionListener(mFolderSelectionListener);

				// check if the saved selected item is still inside the items collection
				if (mSelectedItemIndex != -1 && mSelectedItemIndex < mFolderItem.getNumItems())
				{
					// select item
					setSelected(mSelectedItemIndex, true);		
				}				
			}
		}		
	}
	
	/**
	 * Sets the selection listener to track the selected item
	 * 
	 * @param listener an instance of IFolderSelectionListener
	 */
	public void setSelectionListener(IFolderSelectionListener listener)
	{
		mFolderSelectionListener = listener;
		setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		try
		{	
			// catch this events only when appears on screen 
			int action = event.getAction();
			// Only down and move change the selection, so lifting the finger keeps the last
			// selected item.
			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)
				setPosition((int)event.getX(), (int)event.getY());
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
		// The event is always consumed, even when handling it failed.
		return true;
	}
	
	/**
	 * Hide the folder view
	 */
	public void dismiss()
	{
		synchronized(this) {
            	
			// remove this view from the window			
			if (mWindowManager != null) {
				mWindowManager.removeView(this);
				// Clearing the reference marks the view as not shown, so a second dismiss does
				// nothing and updateLayoutParams stops touching the window.
				mWindowManager = null;
			}
		}
	}
	
	/**
	 * Sets the position of X coordinate inside the folder
	 * 
	 * @param x - the X coordinate
	 * @param y - the Y coordinate (unused)
	 */
	public synchronized void setPosition(int x, int y)
	{				
		try
		{									
			// update the selected item and the label too
			int childCount = mItemsContainer.getChildCount();
			boolean adjusted = false;
			int current = mSelectedItemIndex;
			// If the finger is still over the current item, the selection is kept and the listener
			// is not notified again.
			if (mSelectedItemIndex != -1)
			{
				// check that we are still over the currently selected item
				ImageView itemView = getSelectedItemView();
				if (isPointInBounds(x, itemView))
					adjusted = true;
				else
				{
					// remove the selection
					setSelected(mSelectedItemIndex, itemView, false);
				}
			}
			
			// check if we are adjusting the selected item
			if (!adjusted)			
			{
				// search for the new selected item
				for (int p=0; p < childCount; p++)
				{
					ImageView itemView = getItemViewAtIndex(p);
					// check if the current X is into the item bounds
					if (isPointInBounds(x, itemView))
					{
						// The loop does not stop at a match. Item cells sit side by side, so at
						// most one contains x.
						setSelected(p, itemView, true); 
					}
				}
				if (mSelectedItemIndex == -1)
				{					
					// When nothing is under the finger, hierarchy mode restores the previous item, if
					// any, instead of clearing the label.
					if (mHierarchyMode && current != -1)
						// restore the old (in hierarchy mode)
						setSelected(current, true);
					else						
						// reset label
						mSelectedItemLabel.setText("");
				}
			}
			
			// we may change this.LayoutParams when not in hierarchy mode
			onPositionChanged(x, y);
			updateLayoutParams();
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Return the view of the selected item
	 * 
	 * @return the view or null
	 */
	private ImageView getSelectedItemView()
	{
		return getItemViewAtIndex(mSelectedItemIndex);
	}

	/**
	 * Return the view at specified index 
	 * 
	 * @param index - the index
	 * @return the view
	 */
	private ImageView getItemViewAtIndex(int index)
	{
		return (ImageView)mItemsContainer.getChildAt(index);		
	}
	
	/**
	 * Check if the specified point in inside the specified view
	 * 
	 * @param x - the absolute X coordinate
	 * @param view - the view
	 * @return true it point is inside the view bounds
	 */
	private boolean isPointInBounds(int x, ImageView view)
	{
		// x is an absolute coordinate, while child bounds are relative to the container, so they
		// are offset by mFolderPosition. The right edge is exclusive.
		return x >= mFolderPosition + view.getLeft() && x < mFolderPosition + view.getRight();
	}
	
	/**
	 * Sets the selected index to the specified value
	 * 
	 * @param index - the item index
	 */
	public void setSelectedIndex(int index)
	{
		int nItems = mFolderItem.getNumItems();
		// deselect current
		if (mSelectedItemIndex != -1 && mSelectedItemIndex < nItems)						
				setSelected(mSelectedItemIndex, false);
		
		// replace the current selection
		if (index >= 0 && index < nItems)											
				setSelected(index, getItemViewAtIndex(index), true);			
	}
	
	/**
	 * Sets the selected state for specified item
	 * 
	 * @param selectedIndex - the folder item index
	 * @param isSelected - the selection state
	 */
	private void setSelected(int selectedIndex, boolean isSelected)
	{	
		setSelected(selectedIndex, getItemViewAtIndex(selectedIndex), isSelected);
	}
	
	/**
	 * Sets the selected state for specified item
	 * 
	 * @param selectedIndex - the folder item index
	 * @param itemView - the selected item view
	 * @param isSelected - the selection state
	 */
	private void setSelected(final int selectedIndex, final ImageView itemView, boolean isSelected)
	{
		if (isSelected)
		{
			mSelectedItemIndex = selectedIndex;
			itemView.setColorFilter(mSelectedItemColorFilter);
			mSelectedItemLabel.setText(mFolderItem.getFolderItems().get(selectedIndex).getLabel());
			
			if (mFolderSelectionListener != null)
			{
				// report selection (delayed to ensure the item is correctly displayed on screen)
				post(new Runnable()
				{
					@Override
					public void run()
					{
						mFolderSelectionListener.onItemSelected(selectedIndex,
								mFolderItem.getFolderItems().get(selectedIndex),														
								itemView);
					}
				});
			}			
		} else
		{	
			if (mSelectedItemIndex == selectedIndex)
				mSelectedItemIndex = -1;
			itemView.setColorFilter(null);			
		}
	}
	
	/**
	 * Return the current selected item
	 * 
	 * @return the selected item or null
	 */
	public WaveItem getSelectedItem()
	{
		return mSelectedItemIndex != -1 && mFolderItem != null ? mFolderItem.getFolderItems().get(mSelectedItemIndex) : null;
	}
	
	/**
	 * Return the index of selected item
	 * 
	 * @return the selected item index or -1
	 */
	public int getSelectedItemIndex()
	{
		return mSelectedItemIndex;
	}
	
	/**
	 * Return the width of items container
	 * 
	 * @return the width
	 */
	private int getContainerWidth()
	{
		// Five 50 px icons give 250 px plus 3dp of extra room.
		return mFolderItem != null ? mIconSize * mFolderItem.getFolderItems().size() + GraphUtils.dipToPixels(3) : 0;
	}
		
	/**
	 * Sets the current folder x position
	 * 
	 * @param x the X-coordinate
	 */
	public void setFolderPosition(int x)
	{
		int w = getContainerWidth();
		int oldx = mFolderPosition;
		// The folder is centred on x and the arrow points back at x. With x=300 and w=200, the
		// folder starts at 200 and arrow_x is 100 minus half the arrow width.
		mFolderPosition = x - w / 2;
		int arrow_x = x - mFolderPosition - mHalfArrowWidth; 		   

		// check if bounds out of range 
		if (mFolderPosition < 0)
		{
			// When clamped to the left edge, the arrow shifts left by the same amount and still
			// points at x. With x=50 and w=200, the folder starts at -50, is clamped to 0, and
			// arrow_x becomes 50 minus half the arrow width.
			arrow_x += mFolderPosition;
			mFolderPosition = 0;
		}
		if (mFolderPosition + w > mScreenWidth)
		{
			// d is the overflow past the right screen edge. The folder moves left by d and the
			// arrow moves right by d.
			int d = mFolderPosition + w - mScreenWidth;
			mFolderPosition -= d;
			arrow_x += d;
		}
		// adjust the arrow position
		mArrow.setPadding(arrow_x, 0, 0, 0);

		// check hierarchy mode
		if (mHierarchyMode)
		{
			// Padding is set only when the position changed, to avoid an extra layout pass.
			if (mFolderPosition != oldx)
				setPadding(mFolderPosition, 0, 0, 0);
		} else		
			// update layout params when not in hierarchy mode
			mLayoutParams.x = mFolderPosition;
	}

	/**
	 * Update the window with changed layout params
	 */
	protected void updateLayoutParams()
	{		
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
	protected void onScreenDimensionsChanged(int w, int h)
	{
		
	}
	
	/**
	 * Called when position is changed
	 * 
	 * @param x the X coordinate
	 * @param y the Y coordinate
	 */
	protected void onPositionChanged(int x, int y)
	{
		// update the Y only if not in hierarchy mode
		if (!mHierarchyMode)
		{
			// align the folder to the bottom of selected item
			mLayoutParams.y = mParentWave.getWindowY() - mIconSize;
		}
	}	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Sets the current folder to show
	 * 
	 * @param folderItem - a FolderWaveItem
	 */
	public void setFolderItem(FolderWaveItem folderItem)
	{
		// The saved selection is dropped when the folder changes or the index no longer fits the
		// item count.
		if (folderItem != mFolderItem || mSelectedItemIndex >= folderItem.getNumItems())
			// force re-initialize
			mSelectedItemIndex = -1;
		
		mFolderItem = folderItem;
		mViewsInitialized = false;		
		// calculate the icon size
		mIconSize = (mScreenWidth - GraphUtils.dipToPixels(10)) / folderItem.getNumItems();
		if (mIconSize > mMaxIconSize)
			mIconSize = mMaxIconSize;
		// if in hierarchy mode we can initialize views
		if (mHierarchyMode)
		{
			initializeChildViews();
			invalidate();
		}
	}
	
	/**
	 * Refresh views
	 */
	public void refresh()
	{
		setFolderItem(mFolderItem);
		if (mSelectedItemIndex != -1)
			setSelected(mSelectedItemIndex, true);
	}
	
	/**
	 * Check if the specified X coordinate is out of the folder horizontal range
	 * 
	 * @param folderX the X coordinate
	 * @param folderY the Y coordinate (unused)
	 * @return true if out of range
	 */
	public boolean isPointOutOfScope(int folderX, int folderY)
	{	
		// The left bound gets an extra mScopeThreshold of slack, while the right bound ends
		// exactly at the container edge.
		return (folderX < mFolderPosition - mScopeThreshold 
				|| folderX > mFolderPosition + getContainerWidth());
	}
		
	/**
	 * Selection listener
	 *
	 */
	public interface IFolderSelectionListener
	{
		/**
		 * Called when selection is changed
		 * 
		 * @param folderItemIndex - the index of the folder item
		 * @param folderItem - the item instance
		 * @param itemView - the item view
		 */
		void onItemSelected(int folderItemIndex, WaveItem folderItem, View itemView);
	}
}
