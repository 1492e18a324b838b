package com.miritro.wavelauncher.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherApplication;

import java.util.ArrayList;

/**
 * WaveItem class for folder items.
 */
public class FolderWaveItem extends WaveItem {

	private static final String TAG = "FolderWaveItem";

	/**
	 * Icons loaded from the WaveLauncher resources. Needed for folders. Loaded
	 * in the constructor. Icon drawn if an application that uses this instance
	 * doesn't specify an icon.
	 */
	private static Bitmap sOpenFolderIcon = null, sClosedFolderIcon = null;

	/**
	 * Folder label when it's created.
	 */
	private static String sDefaultLabel = null;

	/**
	 * Holds whether the folder is open or closed.
	 */
	private boolean mIsOpen = false;

	/**
	 * The items contained in the folder.
	 */
	private ArrayList<WaveItem> mFolderItems = new ArrayList<WaveItem>();

	public FolderWaveItem() {
		super();
		// The shared icons and label are decoded once, by the first folder created, and reused by
		// every later folder.
		if (sOpenFolderIcon == null) {
			try {
				Context context = WaveLauncherApplication.getInstance();
				sOpenFolderIcon = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.folder_open);
				sClosedFolderIcon = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.folder_closed);
				sDefaultLabel = context.getString(R.string.folder);
			} catch (Throwable t) {
				Log.e(TAG,
						t.toString() + " " + Log.getStackTraceString(t));
			}
		}
		// A new folder starts with the shared default label.
		setLabel(sDefaultLabel);
	}
	
	public void loadInternalData(Context context) {
	}

	/**
	 * Whether the WaveItem is a folder
	 * 
	 * @return true for FolderWaveItems
	 */
	public boolean isFolder() {
		return true;
	}

	/**
	 * Whether the item might be modified by the user.
	 * Returns true because its folder items can be rearranged.
	 * @return true.
	 */
	public boolean isEditable() {
		return true;
	}

	/**
	 * Whether the folder is open. Meaning the items should be shown in the Wave.
	 * 
	 * @return True if the folder is open, False otherwise.
	 */
	public boolean isOpen() {
		return mIsOpen;
	}

	/**
	 * Opens the folder. Meaning the items should be shown in the Wave.
	 */
	public void open() {
		mIsOpen = true;
	}

	/**
	 * Closes the folder. Meaning the items should be hidden.
	 */
	public void close() {
		mIsOpen = false;
	}

	/**
	 * Adds an item to a folder.
	 * @param waveItem Item to be added.
	 * @return A constant of AddItemResult.
	 */
	public int addItem(WaveItem waveItem) {
		return addItemInternal(waveItem);
	}
	
	/**
	 * Tells whether the item is empty.
	 * Folders can't be empty.
	 * @return false.
	 */
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Adds an item to a folder. Returns a constant of the AddItemResult class.
	 * @param item Item to be added.
	 */
	protected int addItemInternal(WaveItem item) {
		// A folder holds at most MAX_FOLDER_ITEMS items. A full folder is checked before duplicates,
		// so adding an item already present to a full folder reports ERROR_FOLDER_FULL.
		if (mFolderItems.size() >= AppConfig.Const.MAX_FOLDER_ITEMS) {
			return AddItemResult.ERROR_FOLDER_FULL;
		}
		else if (mFolderItems.contains(item)) {
			return AddItemResult.ERROR_ITEM_ALREADY_EXISTS;
		}
		mFolderItems.add(item);
		return AddItemResult.SUCCESS;
	}

	/*
	 * @see WaveItem#hasLabel()
	 */
	public boolean hasLabel() {
		return mLabel != null;
	}

	/*
	 * @see WaveItem#getLabel()
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Get list of items inside the folder, to be shown as overlays in the wave
	 * when the folder is open.
	 * 
	 * @return The list of folder items.
	 */
	public ArrayList<WaveItem> getFolderItems() {
		return mFolderItems;
	}

	/**
	 * Get the number of items in a folder.
	 * 
	 * @return The number of items.
	 */
	public int getNumItems() {
		return mFolderItems.size();
	}

	/**
	 * Deletes folder's items. The items' onBeforeDelete method is not
	 * executed. The caller must ensure that the icons of the cleared
	 * items are removed from memory, if needed.
	 */
	public void clearFolderItems() {
		mFolderItems.clear();
	}

	/*
	 * @see WaveItem#getIcon()
	 */
	public Bitmap getIcon() {
		// A custom icon wins; otherwise the shared open or closed icon follows the current state.
		return mIcon != null ? mIcon : (mIsOpen ? sOpenFolderIcon
				: sClosedFolderIcon);
	}

	/**
	 * Notifies all folder items, then the folder itself, before deletion.
	 */
	@Override
	public void onBeforeDelete() {
		try {
			// Children are notified before the folder itself. One child that throws stops the rest
			// and the folder's own cleanup; the error is only logged.
			for (WaveItem item : mFolderItems) {
				item.onBeforeDelete();
			}
			super.onBeforeDelete();
		} catch (Exception e) {
			Log.e(TAG,
					e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	public class AddItemResult {
		/**
		 * Negative values are errors, so callers can test result < 0.
		 */
		public static final int SUCCESS = 1,
		                        ERROR_ITEM_ALREADY_EXISTS = -1,
		                        ERROR_FOLDER_FULL = -2;
	}

}
