/*
 * Models one launcher slot: a launch target held as an Intent or a PendingIntent, plus an icon and
 * a label. An item with neither target counts as empty and reports a shared placeholder icon and
 * label. The first constructor call loads static values that every item shares: the icon size, the
 * empty icon and label, and the overlay LED bitmap. loadInternalData fills a missing icon or label
 * by resolving the intent through PackageManager. Equality and hashing use the intent's URI
 * string, or the PendingIntent when there is no intent.
 */
package com.miritro.wavelauncher.model;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherApplication;
import com.miritro.wavelauncher.utils.GraphUtils;

public class WaveItem {
	private static final String TAG = "WaveItem";
	protected Bitmap mIcon;
	protected String mLabel;
	protected Intent mActionIntent;
	protected PendingIntent mActionPendingIntent;
	protected ComponentName mComponentName;
	protected String mComponentNameStr;
	
	/**
	 * Indexed by the indicator setting, with slot 0 left unset, so an index of 0 means no overlay.
	 */
	private static final int[] LED_RESOURCE = new int[9];
	static {
		LED_RESOURCE[1] = R.drawable.led_blue;
		LED_RESOURCE[2] = R.drawable.led_green;
		LED_RESOURCE[3] = R.drawable.led_lightblue;
		LED_RESOURCE[4] = R.drawable.led_lightgreen;
		LED_RESOURCE[5] = R.drawable.led_orange;
		LED_RESOURCE[6] = R.drawable.led_purple;
		LED_RESOURCE[7] = R.drawable.led_red;
		LED_RESOURCE[8] = R.drawable.led_yellow;
	}
	
	/**
	 * Shared caches: a size of 0 or a null bitmap means the value is not loaded yet, and the next
	 * constructor call loads it.
	 */
	private static int sIconSize = 0;
	private static Bitmap sEmptyIcon = null;
	private static Bitmap sOverlayLed = null;
	private static String sEmptyLabel = null;
	
	public WaveItem() {
		if (sIconSize == 0) {
			Resources res = WaveLauncherApplication.getInstance().getResources();
			sIconSize = (int)res.getDimension(R.dimen.wave_icon_size);
		}
		
		// The empty label is loaded in the same block, keyed on sEmptyIcon; if decoding throws,
		// the error is only logged and the next construction tries again.
		if (sEmptyIcon == null) {
			try {
				Context c = WaveLauncherApplication.getInstance();
				sEmptyLabel = c.getString(R.string.empty);
				sEmptyIcon = BitmapFactory.decodeResource(c.getResources(), R.drawable.icon_empty);
			}
			catch (Throwable e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
		
		// The overlay is static, so setOverlayLed changes it for every item; a null result
		// (setting 0 or out of range) makes each later construction run this again.
		if (sOverlayLed == null) {
			setOverlayLed(AppConfig.getUserAppsIndicator());
		}
	}
	
	public static void setOverlayLed(int index) {
		sOverlayLed = getOverlayLed(index);
	}
	
	/**
	 * Valid indexes are 1 to 8: for example, 3 loads led_lightblue, while 0 or 9 returns null.
	 */
	public static Bitmap getOverlayLed(int index) {
		return ((index > 0 && index < LED_RESOURCE.length) ? GraphUtils.loadBitmap(WaveLauncherApplication.getInstance(), LED_RESOURCE[index]) : null);
	}
	
	public void onBeforeDelete() {
		// override this method for delete operations
	}

	/**
	 * The component fields are derived only here; a null intent, or one with no explicit
	 * component, leaves them as they were.
	 */
	public void setActionIntent(Intent intent) {
		mActionIntent = intent;
		if (mActionIntent != null) {
			mComponentName = mActionIntent.getComponent();
			if (mComponentName != null) {
				mComponentNameStr = mComponentName.flattenToShortString();
			}
		}
	}
	
	public void setActionIntent(PendingIntent p) {
		mActionPendingIntent = p;
	}
	
	public Intent getActionIntent() {
		return mActionIntent;
	}
	
	public ComponentName getComponentName() {
		return mComponentName;
	}
	
	public String getComponentNameStr() {
		return mComponentNameStr;
	}
	
	public PendingIntent getActionPendingIntent() {
		return mActionPendingIntent;
	}
	
	/**
	 * Empty means neither kind of target is set; subclasses may override this (widget items are
	 * never empty).
	 */
	public boolean isEmpty() {
		return (mActionIntent == null && mActionPendingIntent == null);
	}

	public boolean isFolder() {
		return false;
	}
	
	public boolean isRemote() {
		return false;
	}
	
	public boolean isWidget() {
		return false;
	}
	
	/**
	 * Empty items report no icon or label even when the fields are set, so the serializer skips
	 * both for empty slots.
	 */
	public boolean hasIcon() {
		return (!isEmpty() && mIcon != null);
	}
	
	public boolean hasLabel() {
		return (!isEmpty() && mLabel != null);
	}
	
	public Bitmap getIcon() {
		return (isEmpty() ? sEmptyIcon : mIcon);
	}
	
	public Bitmap getOverlay() {
		return sOverlayLed;
	}
	
	/**
	 * Any icon that is not exactly sIconSize square is rescaled: with a size of 72, a 96x96 or
	 * 72x48 icon becomes 72x72.
	 */
	public void setIcon(Bitmap icon) {
		mIcon = icon;
		if (mIcon != null && (mIcon.getWidth() != sIconSize || mIcon.getHeight() != sIconSize)) {
			mIcon = GraphUtils.createScaledBitmap(mIcon, sIconSize, sIconSize);
		}
	}
	
	public String getLabel() {
		return (isEmpty() ? sEmptyLabel : mLabel);
	}
	
	public void setLabel(String label) {
		mLabel = label;
	}
	
	public int getIconSize() {
		return sIconSize;
	}
	
	/**
	 * Does work only when an intent exists and the icon or label is missing; any failure,
	 * including an unresolvable activity, is logged and leaves the fields unchanged.
	 */
	public void loadInternalData(Context c) {
		if (mActionIntent != null && (!hasIcon() || !hasLabel())) {
			try {
				PackageManager pm = c.getPackageManager();
				ResolveInfo app = pm.resolveActivity(mActionIntent, 0);
				if (app == null) {
					throw new Exception("Could not resolve activity: " + mActionIntent.toUri(0));
				}
				
				if (!hasIcon()) {
					ComponentName componentName = new ComponentName(app.activityInfo.packageName, app.activityInfo.name);
					Resources res = pm.getResourcesForActivity(componentName);
					mIcon = GraphUtils.loadBitmap(res, app.getIconResource());
					// Only icons wider than sIconSize are shrunk here; smaller icons keep their
					// own size.
					if (mIcon != null && mIcon.getWidth() > sIconSize) {
						mIcon = GraphUtils.createScaledBitmap(mIcon, sIconSize, sIconSize);
					}
					if (mIcon == null) {
						// Falls back to the platform's default app icon when the package's icon
						// could not be loaded.
						mIcon = GraphUtils.loadBitmap(c, android.R.drawable.sym_def_app_icon);
					}
				}
				
				if (!hasLabel()) {
					mLabel = app.loadLabel(pm).toString();
					if (mLabel == null || mLabel.length() == 0) {
						mLabel = "";
					}
				}
			}
			catch (Throwable e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
	}
	
	/**
	 * Two empty items are equal; if either target is set on one side only, the items are unequal;
	 * otherwise intents are compared by URI string, and PendingIntents only when neither item has
	 * an intent.
	 */
	@Override
	public boolean equals(Object otherObj) {
		boolean isEquals;
		if (otherObj == null) {
			isEquals = false;
		}
		else if (!(otherObj instanceof WaveItem)) {
			isEquals = false;
		}
		else {
			WaveItem other = (WaveItem) otherObj;
			if (this.mActionIntent == null && other.mActionIntent == null &&  
				this.mActionPendingIntent == null && other.mActionPendingIntent == null) {
				isEquals = true;
			}
			else if ((this.mActionIntent == null && other.mActionIntent != null) ||
					(this.mActionPendingIntent == null && other.mActionPendingIntent != null) ||
					(this.mActionIntent != null && other.mActionIntent == null) ||
					(this.mActionPendingIntent != null && other.mActionPendingIntent == null)) {
				isEquals = false;
			}
			else if (mActionIntent != null) {
				isEquals = this.mActionIntent.toUri(0).equals(other.mActionIntent.toUri(0));
			}
			else {
				isEquals = this.mActionPendingIntent.equals(other.mActionPendingIntent);
			}
		}
		return isEquals;
	}
	
	/**
	 * Matches equals: the same intent URI gives the same hash, and empty items hash to 0.
	 */
	@Override
	public int hashCode() {
		if (mActionIntent != null) {
			return mActionIntent.toUri(0).hashCode();
		}
		else if (mActionPendingIntent != null) {
			return mActionPendingIntent.hashCode();
		}
		else {
			return 0;
		}
	}
	
}
