/*
 * Converts WaveItems to and from JSONObjects for storage. write records the concrete class name,
 * the intent as a URI string, the icon as Base64 bytes, the label, and the extra data for folders,
 * remote items and widgets. read recreates the class by name through reflection and then applies
 * the same fields through the item's setters. A failure in write is logged and the partly filled
 * object is still returned; a failure in read returns a blank WaveItem.
 */
package com.miritro.wavelauncher.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.miritro.wavelauncher.utils.Base64;
import com.miritro.wavelauncher.utils.GraphUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaveItemJsonSerializer {
	private static final String TAG = "WaveItemJsonSerializer";
	private static final String TYPE = "type";
	private static final String LABEL = "label";
	private static final String ACTION = "action";
	private static final String ICON = "icon";
	private static final String FOLDER_ITEMS = "folder_items";
	private static final String ID = "id";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	
	/**
	 * Storing the full class name is what lets read rebuild the right subclass; fields after a
	 * failing put are left out.
	 */
	public static final JSONObject write(WaveItem item) {
		JSONObject obj = new JSONObject();
		Intent intent = item.getActionIntent();

		try {
			// With Android's JSONObject, putting a null value removes the key, so an item with no
			// intent has no action entry, which read treats as no intent.
			String action = (intent != null ? intent.toUri(0) : null);
			obj.put(TYPE, item.getClass().getName());
			obj.put(ACTION, action);
			
			if (item.hasIcon()) {
				obj.put(ICON, Base64.encodeToString(GraphUtils.getBitmapAsByteArray(item.getIcon()), 0));
			}
			
			if (item.hasLabel()) {
				obj.put(LABEL, item.getLabel());
			}
			
			if (item.isFolder()) {
				FolderWaveItem folder = (FolderWaveItem)item;
				
				// Only editable folders store their children, each written recursively through
				// write.
				if (folder.isEditable()) {
					JSONArray jsonFolderItems = new JSONArray();
				
					for (WaveItem subItem : folder.getFolderItems()) {
						jsonFolderItems.put(write(subItem));
					}
					obj.put(FOLDER_ITEMS, jsonFolderItems);
				}
			}
			if (item.isRemote()) {
				RemoteWaveItem remoteItem = (RemoteWaveItem)item;
				obj.put(ID, remoteItem.getId());
			}
			// Widget width and height are stored as the raw minimum size, which WidgetWaveItem
			// treats as dp.
			if (item.isWidget()) {
				WidgetWaveItem widgetItem = (WidgetWaveItem)item;
				obj.put(ID, widgetItem.getAppWidgetId());
				obj.put(WIDTH, widgetItem.getMinWidth());
				obj.put(HEIGHT, widgetItem.getMinHeight());
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
		
		return obj;
	}
	
	/**
	 * A missing type defaults to WaveItem; the named class needs a public no-argument constructor
	 * for newInstance.
	 */
	public static final WaveItem read(JSONObject obj) {
		WaveItem item = null;
		
		try {
			String className = obj.optString(TYPE, WaveItem.class.getName());
			
			// An unknown class name, or one that is not a WaveItem, throws here and falls through
			// to the blank-item catch.
			item = (WaveItem)Class.forName(className).newInstance();
			
			String intentAsString = obj.optString(ACTION, null);
			if (intentAsString != null) {
				Intent intent = Intent.parseUri(intentAsString, 0);
				item.setActionIntent(intent);
			}
			
			String serializedIcon = obj.optString(ICON, null);
			// The decoded icon goes through setIcon, so it is rescaled to the current icon size.
			if (serializedIcon != null) {
				byte[] iconAsByteArray = Base64.decode(serializedIcon, 0);
				Bitmap icon = BitmapFactory.decodeByteArray(iconAsByteArray, 0, iconAsByteArray.length);
				item.setIcon(icon);
			}
			
			String label = obj.optString(LABEL);
			if (label != null) {
				item.setLabel(label);
			}
			
			if (item.isFolder()) {
				FolderWaveItem folder = (FolderWaveItem)item;
				JSONArray jsonFolderItems = obj.optJSONArray(FOLDER_ITEMS);
				
				// Each child is read recursively; since read catches its own errors, a bad child
				// becomes a blank item rather than stopping the folder.
				if (jsonFolderItems != null && folder.isEditable()) {
					for (int k=0, ks=jsonFolderItems.length(); k<ks; k++) {
						JSONObject jsonSubItem = jsonFolderItems.getJSONObject(k);
						WaveItem subItem = read(jsonSubItem);
						folder.addItem(subItem);
					}
				}
			}
			// getString and getInt throw when the key is missing, which replaces the whole item
			// with a blank one.
			if (item.isRemote()) {
				RemoteWaveItem remoteWaveItem = (RemoteWaveItem)item;
				remoteWaveItem.setId(obj.getString(ID));
			}
			if (item.isWidget()) {
				WidgetWaveItem widgetItem = (WidgetWaveItem)item;
				widgetItem.setAppWidgetId(obj.getInt(ID));
				widgetItem.setMinSize(obj.getInt(WIDTH), obj.getInt(HEIGHT));
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			// Any partly built item from the try block is discarded; the blank item counts as
			// empty.
			item = new WaveItem(); // return a blank item if reading failed
		}
		
		return item;
	}
}
