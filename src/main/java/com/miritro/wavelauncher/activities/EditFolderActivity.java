/*
 * Lets the user edit one folder of the user wave: reorder, remove and re-icon its items, rename
 * the folder and change its icon. onCreate reads the folder's position from the intent extra and
 * takes the FolderWaveItem at that index from the AppModel singleton. It then routes FolderView
 * selection and WaveItemEditorView button callbacks back to this activity. Each edit changes the
 * list returned by getFolderItems or the folder's own fields, and sets mFolderDirty. onPause saves
 * through AppModel and clears the flag only when the save reports success. Icons chosen in
 * IconSourceChooserActivity come back through onActivityResult, and the request code used to start
 * it decides whether the icon goes to the folder or to the selected item.
 */
package com.miritro.wavelauncher.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.FolderWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.ui.FolderView;
import com.miritro.wavelauncher.ui.WaveItemEditorView;
import com.miritro.wavelauncher.ui.WaveView;

import java.util.ArrayList;

public class EditFolderActivity extends BaseActivity implements FolderView.IFolderSelectionListener,
		WaveItemEditorView.IWaveItemEditorListener {

	/**
	 * The caller must supply this extra; if it is missing, the value falls back to -1 and onCreate
	 * throws.
	 */
	public static final String EXTRA_SELECTED_FOLDER_INDEX = "selectedFolderIndex";
	
	/**
	 * These request codes tell onActivityResult whether a returned icon belongs to the selected
	 * folder item or to the folder itself.
	 */
	private static final int REQUEST_CHOOSE_ITEM_ICON = 1;
	private static final int REQUEST_CHOOSE_FOLDER_ICON = 2;		

	/**
	 * Menu item ids, shared by onCreateOptionsMenu and onMenuItemSelected.
	 */
	private static final int MENU_RENAME_FOLDER = 0;	
	private static final int MENU_CHANGE_ICON = 1;

	private static final String TAG = "EditFolderActivity";
	
	private WaveView mWaveView;
	private WaveItemEditorView mWaveItemEditorView;
	private FolderView mFolderView;
	private int mSelectedFolderIndex;
	private FolderWaveItem mEditedFolder = null;
	/**
	 * Set by every edit and cleared only after saveAndNotify returns true, so a failed save is
	 * tried again on the next pause.
	 */
	private boolean mFolderDirty = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_folder_activity);

		// Get the folder to edit
		mSelectedFolderIndex = getIntent().getIntExtra(
				EXTRA_SELECTED_FOLDER_INDEX, -1);
		// -1 is the default that getIntExtra returns when the extra is absent, so a missing index
		// stops here instead of editing some other item.
		if (mSelectedFolderIndex == -1) {
			throw new IllegalStateException(
					"Missing extra: EXTRA_SELECTED_FOLDER_INDEX");
		}
		// The cast assumes the wave item at this index is a folder; any other item type throws
		// ClassCastException here.
		mEditedFolder = (FolderWaveItem) AppModel.getInstance()
				.getUserWaveItemAt(mSelectedFolderIndex);

		// Initialize views
		mFolderView = (FolderView) findViewById(R.id.folder_view);
		mWaveView = (WaveView) findViewById(R.id.wave_view);
		mWaveItemEditorView = (WaveItemEditorView) findViewById(R.id.wave_item_editor_view);
		mWaveItemEditorView.setListener(this);
		
		mFolderView.setParentWave(mWaveView);
		
		initializeWave();
		initializeFolderState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mFolderDirty) {
				Toast.makeText(this, R.string.saving_changes, Toast.LENGTH_SHORT).show();
				// Only the boolean result decides whether the dirty flag clears. Any exception is
				// logged and swallowed so the pause still completes.
				boolean savedSuccessfully = AppModel.getInstance().saveAndNotify();
				if (savedSuccessfully) {
					mFolderDirty = false;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so this pair replaces the default exit animation: the screen
		// behind holds still while this one fades out.
		overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
	}
	
	private void initializeWave() {
		mWaveView.setItems(AppModel.getInstance().getUserWaveItems());		
		mWaveView.setPosition(AppModel.getInstance().getWaveTouchPoint(), 0);
		// Marks the edited folder as the selected item in the wave preview.
		mWaveView.setSelectedIndex(mSelectedFolderIndex);
		mWaveView.invalidate();
	}	
	
	private void initializeFolderState() {
		mFolderView.setFolderItem(mEditedFolder);
		mFolderView.setSelectionListener(this);
		mFolderView.setSelectedIndex(0);	
	}

	/**
	 * Called whenever an item in the folder is selected for modification.
	 */
	@Override
	public void onItemSelected(int index, WaveItem item, View containingView) {
		// The pointer x is the item view's left edge plus half its width plus the folder's left
		// padding; for example, left 100, width 60 and padding 8 give 138.
		mWaveItemEditorView.setSelectedItemPointerPosition(
				containingView.getLeft() + (containingView.getWidth() / 2)
						+ mFolderView.getPaddingLeft());
		// Move-left is enabled only when the item is not first, and move-right only when it is not
		// last. Remove needs at least two items, so this screen cannot empty the folder. With 3
		// items and index 2, left and remove are on and right is off.
		mWaveItemEditorView.setButtonMoveLeftEnabled(index > 0);
		mWaveItemEditorView
				.setButtonMoveRightEnabled(index < mEditedFolder
						.getNumItems() - 1);
		mWaveItemEditorView
				.setButtonRemoveEnabled(mEditedFolder.getNumItems() > 1);
	}
	
	/**
	 * Relies on the button states set in onItemSelected to keep both indices in range. After the
	 * refresh, the selection follows the moved item to toIndex.
	 */
	private void swapFolderItems(int fromIndex, int toIndex) {
		ArrayList<WaveItem> items = mEditedFolder.getFolderItems();
		WaveItem temp = items.get(fromIndex);
		items.set(fromIndex, items.get(toIndex));
		items.set(toIndex, temp);
		mFolderView.refresh();
		mFolderView.setSelectedIndex(toIndex);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancel, is only logged and changes nothing.
		if (resultCode == RESULT_OK) {
			try {
				if (requestCode == REQUEST_CHOOSE_ITEM_ICON) {
					onActivityResultChooseIcon(data);
				} else if (requestCode == REQUEST_CHOOSE_FOLDER_ICON) {
					onActivityResultChooseFolderIcon(data);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		} else {
			Log.i(TAG, "Action cancelled");
		}
	}
	
	private void onActivityResultChooseFolderIcon(Intent data) {
		// The chooser returns the bitmap as a parcelable extra under EXTRA_ICON.
		Bitmap icon = data.getParcelableExtra(IconSourceChooserActivity.EXTRA_ICON);
		mEditedFolder.setIcon(icon);
		mFolderDirty = true;
		refreshWave();
	}
	
	private void refreshWave() {
		// The wave items are reloaded from AppModel so the preview shows the new folder label or
		// icon.
		mWaveView.setItems(AppModel.getInstance().getUserWaveItems());
		mWaveView.invalidate();
		// Simulate touch wave to refresh icons, adjust to new waveItems and to update icon set size
		WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_WAVE_ITEMS);
	}
	
	private void onActivityResultChooseIcon(Intent data) {
		final ArrayList<WaveItem> items = mEditedFolder.getFolderItems();
		// The icon goes to whichever item is selected in the folder view when the result arrives.
		WaveItem item = items.get(mFolderView.getSelectedItemIndex());
		Bitmap icon = data.getParcelableExtra(IconSourceChooserActivity.EXTRA_ICON);
		mFolderDirty = true;
		item.setIcon(icon);
		mFolderView.refresh(); //TODO: Differential refresh for icon only
		// Simulate touch wave to refresh folder icon
		WaveLauncherService.sendCommand(this, WaveLauncherService.COMMAND_REFRESH_WAVE_ITEMS);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CHANGE_ICON, Menu.NONE, R.string.menu_change_folder_icon).setIcon(R.drawable.ic_menu_change_icon);
		menu.add(Menu.NONE, MENU_RENAME_FOLDER, Menu.NONE, R.string.menu_rename_folder).setIcon(R.drawable.ic_menu_rename_folder);
		return true;
	}	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		try {
			switch (item.getItemId()) {
			case MENU_RENAME_FOLDER:
				showRenameFolderDialog();
				break;
			case MENU_CHANGE_ICON:
				startActivityForResult(new Intent(this, IconSourceChooserActivity.class), REQUEST_CHOOSE_FOLDER_ICON);
				break;
			default:	
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));			
		}
		// The base implementation is still called, and its return value is passed back after our
		// own handling.
		return super.onMenuItemSelected(featureId, item);
	}	
	
	private void showRenameFolderDialog() {
		View dialogLayout = LayoutInflater.from(this).inflate(R.layout.rename_folder_dialog, null);
		final EditText folderNameEdit = (EditText) dialogLayout.findViewById(R.id.folder_name);
		// The field is prefilled with the current label and fully selected on focus, so typing
		// replaces the whole name.
		folderNameEdit.setText(mEditedFolder.getLabel());
		folderNameEdit.setSelectAllOnFocus(true);		
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String folderName = folderNameEdit.getText().toString();
					mEditedFolder.setLabel(folderName);
					mFolderDirty = true;
					refreshWave();					
				} catch (Exception e) {
					Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
				}
			}
		};
		
		// The label changes only on OK. Cancel has no listener, so it closes the dialog and leaves
		// the folder untouched.
		new AlertDialog.Builder(this).setView(dialogLayout).setTitle(R.string.menu_rename_folder)
		.setPositiveButton(R.string.ok, listener)
		.setNegativeButton(R.string.cancel, null)
		.create().show();				
	}

	@Override
	public void onButtonChangeIconClicked() {
		startActivityForResult(new Intent(this,
				IconSourceChooserActivity.class), REQUEST_CHOOSE_ITEM_ICON);
	}

	@Override
	public void onButtonMoveLeftClicked() {
		int selectedIndex = mFolderView.getSelectedItemIndex();
		// Moving left is enabled only for index > 0, so selectedIndex - 1 is at least 0.
		swapFolderItems(selectedIndex, selectedIndex - 1);
		mFolderDirty = true;
	}

	@Override
	public void onButtonMoveRightClicked() {
		int selectedIndex = mFolderView.getSelectedItemIndex();
		swapFolderItems(selectedIndex, selectedIndex + 1);		
		mFolderDirty = true;
	}

	@Override
	public void onButtonRemoveClicked() {
		try {
			ArrayList<WaveItem> items = mEditedFolder.getFolderItems();
			int selectedIndex = mFolderView.getSelectedItemIndex();
			WaveItem item = items.get(selectedIndex);
			// onBeforeDelete is called while the item is still in the list, before it is removed.
			item.onBeforeDelete();
			items.remove(selectedIndex);
			mFolderView.refresh();
			// The selection stays at the same index unless the last item was removed. For example,
			// with 3 items, removing index 2 leaves size 2, so index 1 is selected.
			mFolderView.setSelectedIndex(selectedIndex >= items.size() ? selectedIndex - 1: selectedIndex);
 			mFolderDirty = true;			
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

}
