package com.miritro.wavelauncher.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A folder whose contents come from a plugin, which is addressed by mId.
 */
public class RemoteWaveItem extends FolderWaveItem {
	
	private static final String TAG = "RemoteWaveItem";
	private String mId;
	
	public RemoteWaveItem() {
		super();
	}
	
	/**
	 * Sets ID for communicating with the plugin.
	 * @param id The id to be set.
	 */
	public void setId(String id) {
		mId = id;
	}
	
	/**
	 * Gets the id used to communicate with the plugin.
	 * @return The id.
	 */
	public String getId() {
		return mId;
	}
	
    /**
     * Loads internal data by sending an update request broadcast.
     * @param context The context used for broadcasting.
     */
	public void loadInternalData(Context context) {
		// Plugins answer with ACTION_UPDATE_RESPONSE; the "id" extra lets a plugin that serves
		// several widgets tell which one is meant.
		Log.i(TAG, "Sending com.miritro.wavelauncher.plugin.remote.UPDATE_REQUEST to: " + mId);
		Intent updateRequest = new Intent(PluginsConst.Broadcast.ACTION_UPDATE_REQUEST);
		// A null mId is sent as is, so the plugin cannot tell which widget is meant.
		updateRequest.putExtra("id", mId);
		context.sendBroadcast(updateRequest);
	}
	
	/**
	 * Adds an item to the underlying folder.
	 * @param waveItem Item to be added.
	 * @return The result of the operation.
	 */
	@Override
	public int addItem(WaveItem waveItem) {
		Log.d(TAG, "Adding item " + waveItem.getLabel() + " to RemoteWaveItem");
		return super.addItem(waveItem);
	}

	/**
	 * Remote folders can't be edited.
	 * @return false
	 */
	@Override
	public boolean isEditable() {
		// Its items come from the plugin, so the user may not rearrange them.
		return false;
	}
	
	/**
	 * Informs that this is a remote item.
	 * @return true
	 */
	@Override
	public boolean isRemote() {
		// AppModel relies on this to cast user items to RemoteWaveItem.
		return true;
	}
	
}
