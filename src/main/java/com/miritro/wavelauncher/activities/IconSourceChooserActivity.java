/*
 * Lets the user choose a replacement icon, either from an installed icon pack or from an image
 * picked through a content chooser, and returns it to the caller as a Bitmap extra. Each resume
 * starts an IconLoaderTask that queries the package manager for each provider's packs off the UI
 * thread and streams categories and clickable entries back through publishProgress; onPause
 * cancels it. Clicking a pack entry stores its provider in mSelectedProvider before launching the
 * pack, and onActivityResult reads that field to extract the icon. Callers see RESULT_OK with
 * EXTRA_ICON, RESULT_ERROR with EXTRA_ERROR, or RESULT_CANCELED.
 */
package com.miritro.wavelauncher.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.customicons.AbsIconPackProvider;
import com.miritro.wavelauncher.customicons.AdwIconProvider;
import com.miritro.wavelauncher.ui.preferences.IconPreference;
import com.miritro.wavelauncher.utils.GraphUtils;

import java.util.List;

public class IconSourceChooserActivity extends PreferenceActivity implements
	OnPreferenceClickListener {

    // ----------------------------------------------------------------------------------------------------------
    // constants
    private static final String TAG = "IconSourceChooserActivity";

    private static final String KEY_LOADING = "loading";
    /**
     * Keys used to find or remove preferences on the screen; KEY_ICON_PACKS names the category
     * that appears only when a run found no pack.
     */
    private static final String KEY_ICON_PACKS = "iconPacks";
    /**
     * Prefix of each pack entry's key; the provider index is appended, e.g. "iconPackSelected0",
     * and parsed back in onPreferenceClick.
     */
    private static final String KEY_ICON_PACK_SELECTED = "iconPackSelected";
    private static final String KEY_FROM_GALLERY = "manualIcon";

    /**
     * Request codes that onActivityResult switches on to tell an icon pack result from an image
     * chooser result.
     */
    private static final int REQUEST_CHOOSE_ICON = 1;
    private static final int REQUEST_PICK_IMAGE = 2;

    public static final String EXTRA_ICON = "icon";
    public static final String EXTRA_ERROR = "error";
    /**
     * Result code for failures found while reading a chosen image; EXTRA_ERROR then carries one of
     * the ERROR_ messages.
     */
    public static final int RESULT_ERROR = 1;

    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";
    private static final String SCHEME_HTTP = "http";

    private static final String ERROR_INVALID_FILE_TYPE = "Invalid file type";
    private static final String ERROR_UNKNOWN = "Unknown error";

    // ----------------------------------------------------------------------------------------------------------
    // data members
    private AbsIconPackProvider[] mIconPackProviders = new AbsIconPackProvider[] { new AdwIconProvider() };
    /**
     * Set on each pack click and read by onActivityResult for REQUEST_CHOOSE_ICON to extract the
     * returned icon.
     */
    private AbsIconPackProvider mSelectedProvider = null;
    /**
     * Number of pack entries the current run added, counted in onProgressUpdate and reset in
     * onPreExecute; zero at the end brings up the "no icon packs installed" note.
     */
    private int mTotalIconPacks = 0;
    private IconLoaderTask mIconLoaderTask = null;

    // ----------------------------------------------------------------------------------------------------------
    // PreferenceActivity overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// The custom title has to be requested before super.onCreate and any content setup; the title
	// layout is applied right after.
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	super.onCreate(savedInstanceState);
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

	addPreferencesFromResource(R.layout.icon_source_chooser_activity);
	findPreference(KEY_FROM_GALLERY).setOnPreferenceClickListener(this);

	// A transparent cache hint keeps the window background visible behind the list while it
	// scrolls.
	getListView().setCacheColorHint(Color.TRANSPARENT);

	refreshIconPackList();
    }

    @Override
    protected void onPause() {
	super.onPause();
	try {
	    if (mIconLoaderTask != null) {
		if (!mIconLoaderTask.isCancelled()) {
		    // cancel(false) does not interrupt the background thread; doInBackground polls
		    // isCancelled between providers and between packs, and a cancelled task skips
		    // onPostExecute.
		    mIconLoaderTask.cancel(false);
		}
	    }
	}
	catch (Exception e) {
	    Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	try {
	    // A new task is needed on every resume because an AsyncTask can be executed only once; its
	    // onPreExecute clears what the previous run added.
	    mIconLoaderTask = new IconLoaderTask();
	    mIconLoaderTask.execute();
	}
	catch (Exception e) {
	    Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	}
    }

    // ----------------------------------------------------------------------------------------------------------
    // public methods

    private void refreshIconPackList() {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
	try {
	    final String key = preference.getKey();
	    // A preference without a key matches neither source, so the click is consumed and nothing
	    // happens.
	    if (key == null) {
		return true;
	    }

	    if (KEY_FROM_GALLERY.equals(key)) {
		// take from gallery
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Asks for openable image content, plus crop extras requesting a 48dip square with the
		// bitmap returned inline under "data"; a picker that ignores them returns a URI instead,
		// which onActivityResult also handles.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", GraphUtils.dipToPixels(48));
		intent.putExtra("outputY", GraphUtils.dipToPixels(48));
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("return-data", true);

		intent = Intent.createChooser(intent, getString(R.string.image_chooser_dialog_title));
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	    }

	    // The two keys have different prefixes, so at most one branch runs for a click.
	    if (key.startsWith(KEY_ICON_PACK_SELECTED)) {
		// Strips the prefix and parses the rest as the provider index, e.g. "iconPackSelected0"
		// gives 0; a non-numeric suffix throws and is only logged.
		final int iconPackIndex = Integer.valueOf(key.substring(KEY_ICON_PACK_SELECTED.length()));
		mSelectedProvider = mIconPackProviders[iconPackIndex];
		// The preference's intent is the provider's launch intent pinned to the pack's package in
		// doInBackground.
		startActivityForResult(preference.getIntent(), REQUEST_CHOOSE_ICON);
	    }
	}
	catch (Exception e) {
	    Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	}

	return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Defaults to cancelled, so a path that stores neither a bitmap nor an error still reports
	// cancellation.
	setResult(RESULT_CANCELED);
	if (resultCode != RESULT_OK) {
	    // A cancelled or failed picker returns here without finishing, leaving the chooser list
	    // open.
	    return;
	}

	Bitmap bitmap = null;
	switch (requestCode) {
	    case REQUEST_CHOOSE_ICON:
		try {
		    bitmap = mSelectedProvider.extractIcon(data);
		    setResult(bitmap);
		}
		catch (Exception e) {
		    Log.d(TAG, e.toString() + " " + Log.getStackTraceString(e));
		    Toast.makeText(this, R.string.error_failed_to_set_icon, Toast.LENGTH_LONG).show();
		}
		break;
	    case REQUEST_PICK_IMAGE:
		try {
		    // first see if there's an icon in the response
		    bitmap = data.getParcelableExtra("data");
		    if (bitmap != null) {
			setResult(bitmap);
		    }
		    else {
			// otherwise try to get an image path..
			bitmap = getBitmapFromUri(data.getData());
			// A null decode keeps RESULT_CANCELED, or RESULT_ERROR if getBitmapFromContentUri
			// stored one; a null URI throws in getBitmapFromUri and ends in the toast below.
			if (bitmap != null) {
			    setResult(bitmap);
			}
		    }
		}
		catch (Exception e) {
		    Log.d(TAG, e.toString() + " " + Log.getStackTraceString(e));
		    Toast.makeText(this, R.string.error_failed_to_set_icon, Toast.LENGTH_LONG).show();
		}
		break;
	}

	// no matter how it went, finish this activity..
	finish();
    }

    /**
     * Dispatches on the URI scheme: content URIs go through the media store, file URIs are decoded
     * directly, and any other scheme gives null.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
	Bitmap result = null;

	Log.d(TAG, "getBimapFromUri: " + uri.toString());

	final String uriScheme = uri.getScheme();
	if (SCHEME_CONTENT.equals(uriScheme)) {
	    // assume the content uri points to an image in the media store
	    result = getBitmapFromContentUri(uri);
	}
	else if (SCHEME_FILE.equals(uriScheme)) {
	    result = getBitmapFromFileUri(uri.getPath());
	}

	return result;
    }

    private Bitmap getBitmapFromContentUri(Uri uri) {
	Log.d(TAG, "getBitmapFromContentUri");

	Bitmap result = null;

	// look up the file path and mime type - if it is an image file, load it from the path
	String[] columnsToGet = new String[] { MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.SIZE, };
	try {
	    // managedQuery ties the cursor's lifetime to this activity.
	    Cursor cursor = managedQuery(uri, columnsToGet, null, null, null);
	    int myColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
	    int myMimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);

	    // An empty cursor leaves the result null without storing an error.
	    boolean cursorGotDataFromQuery = cursor.moveToFirst();
	    if (cursorGotDataFromQuery) {
		String myMimeType = cursor.getString(myMimeTypeIndex);
		String myImageFilePath = cursor.getString(myColumnIndex);

		// A MIME type such as "image/jpeg" passes; anything else, e.g. "video/mp4", records
		// ERROR_INVALID_FILE_TYPE and returns null. A null MIME type throws and is reported as
		// ERROR_UNKNOWN below.
		if (!myMimeType.startsWith("image")) {
		    setError(ERROR_INVALID_FILE_TYPE);
		}
		else {
		    result = getBitmapFromFileUri(myImageFilePath);
		}
	    }
	}
	catch (Throwable t) {
	    Log.e(TAG, t.toString() + " " + Log.getStackTraceString(t));
	    // Catching Throwable also covers errors raised while decoding, which are reported as
	    // ERROR_UNKNOWN.
	    setError(ERROR_UNKNOWN);
	}

	return result;
    }

    private Bitmap getBitmapFromFileUri(String path) {
	Log.d(TAG, "getBitmapFromFileUri: " + path);

	// Reads the size first and decodes sampled down near the 48dip icon the gallery was asked
	// for, so a full-size photo fits in memory and in the result intent. Returns null when the
	// path cannot be decoded, which the caller treats as no result.
	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inJustDecodeBounds = true;
	BitmapFactory.decodeFile(path, options);
	// Example: if 48dip is 96 pixels, a 4000x3000 photo gives 4000/96 = 41, which BitmapFactory
	// rounds down to the power of two 32, about 125x93; an image under 96 pixels gives 0, clamped
	// to 1. An unreadable path leaves the sizes at -1, so the size is 1 and the second decode
	// returns null.
	options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / GraphUtils.dipToPixels(48));
	options.inJustDecodeBounds = false;
	return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Overload of Activity.setResult that wraps the bitmap as EXTRA_ICON under RESULT_OK; a later
     * setResult in the same flow replaces it.
     */
    private void setResult(Bitmap bitmap) {
	Intent resultIntent = new Intent();
	resultIntent.putExtra(EXTRA_ICON, bitmap);
	setResult(RESULT_OK, resultIntent);
    }

    /**
     * Stores the message as EXTRA_ERROR under RESULT_ERROR, which stays the result unless a bitmap
     * is set afterwards.
     */
    private void setError(String errorMessage) {
	Intent resultIntent = new Intent();
	resultIntent.putExtra(EXTRA_ERROR, errorMessage);
	setResult(RESULT_ERROR, resultIntent);
    }

    // ----------------------------------------------------------------------------------------------------------
    // private methods

    private class IconLoaderTask extends AsyncTask<Void, Preference, Void> {

	@Override
	protected void onPreExecute() {
	    try {
		// Removes each provider category by its key (the provider's category name), then the
		// empty-state category, so a new run starts from the static preferences only.
		for (int n = 0, numProviders = mIconPackProviders.length; n < numProviders; ++n) {
		    Preference pref = findPreference(mIconPackProviders[n].getCategoryName());
		    if (pref != null) {
			getPreferenceScreen().removePreference(pref);
		    }
		}
		Preference iconPacksPref = findPreference(KEY_ICON_PACKS);
		if (iconPacksPref != null) {
		    getPreferenceScreen().removePreference(iconPacksPref);
		}
		// A run cancelled on pause never reaches onPostExecute, so its placeholder goes here.
		Preference oldLoadingPref = findPreference(KEY_LOADING);
		if (oldLoadingPref != null) {
		    getPreferenceScreen().removePreference(oldLoadingPref);
		}

		// add the loading placeholder
		PreferenceCategory loadingPlaceholder = new PreferenceCategory(IconSourceChooserActivity.this);
		loadingPlaceholder.setKey(KEY_LOADING);
		loadingPlaceholder.setTitle(R.string.title_loading);
		getPreferenceScreen().addPreference(loadingPlaceholder);
		// Reset on the UI thread here, before doInBackground can publish any entry.
		mTotalIconPacks = 0;

	    }
	    catch (Exception e) {
		Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	    }
	}

	@Override
	protected void onPostExecute(Void result) {
	    try {
		// remove the loading placeholder
		Preference loadingPlaceholder = findPreference(KEY_LOADING);
		if (loadingPlaceholder != null) {
		    getPreferenceScreen().removePreference(loadingPlaceholder);
		}

		// reply with a note about having no supported icon packs installed.
		if (mTotalIconPacks == 0) {
		    PreferenceCategory iconPacksCategory = new PreferenceCategory(IconSourceChooserActivity.this);
		    iconPacksCategory.setTitle(R.string.title_icon_packs);
		    iconPacksCategory.setKey(KEY_ICON_PACKS);
		    Preference dummyNoIconPacksPlaceholder = new Preference(IconSourceChooserActivity.this);
		    dummyNoIconPacksPlaceholder.setTitle(R.string.title_no_icon_packs_installed);
		    dummyNoIconPacksPlaceholder.setSummary(R.string.summary_no_icon_packs_installed);
		    dummyNoIconPacksPlaceholder.setSelectable(false);
		    dummyNoIconPacksPlaceholder.setEnabled(false);

		    getPreferenceScreen().addPreference(iconPacksCategory);
		    iconPacksCategory.addPreference(dummyNoIconPacksPlaceholder);
		}
	    }
	    catch (Exception e) {
		Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	    }
	}

	@Override
	protected Void doInBackground(Void... arg) {

	    // Preferences are only built on this background thread; they are attached in
	    // onProgressUpdate on the UI thread.
	    PackageManager packageManager = getPackageManager();

	    for (int providerIndex = 0, numProviders = mIconPackProviders.length; providerIndex < numProviders; ++providerIndex) {
		if (isCancelled()) {
		    break;
		}

		AbsIconPackProvider provider = mIconPackProviders[providerIndex];

		// get all the possible icon packs app for this provider
		Intent query = provider.getIdentifierIntent();
		List<ResolveInfo> iconPackList = packageManager.queryIntentActivities(query, 0);
		int numIconPacks = iconPackList.size();

		// An empty result ends the whole loop, so providers after this one in the array are not
		// queried.
		if (numIconPacks == 0) {
		    // none - stop looking
		    break;
		}

		PreferenceCategory providerCategory = new PreferenceCategory(IconSourceChooserActivity.this);
		providerCategory.setTitle(provider.getCategoryName() + " " + getString(R.string.title_icon_packs));
		providerCategory.setKey(provider.getCategoryName());
		// The null second value marks a category; it is published before its entries so it is
		// already on the screen when they are added to it.
		publishProgress(providerCategory, null);

		for (int n = 0; n < numIconPacks; ++n) {
		    if (isCancelled()) {
			break;
		    }

		    // post the icon pack as a clickable link
		    ResolveInfo metaInfo = iconPackList.get(n);
		    IconPreference iconPackLink = new IconPreference(IconSourceChooserActivity.this);
		    iconPackLink.setIcon(metaInfo.loadIcon(packageManager));
		    iconPackLink.setTitle(metaInfo.loadLabel(packageManager));
		    // The suffix is the provider index, not the pack index, so every pack of one provider
		    // shares a key; the pack itself is identified by the intent set below.
		    iconPackLink.setKey(KEY_ICON_PACK_SELECTED + String.valueOf(providerIndex));
		    iconPackLink.setOnPreferenceClickListener(IconSourceChooserActivity.this);

		    // add intent needed to access this icon pack
		    Intent launchIntent = provider.getLaunchIntent();
		    // Limits the provider's launch intent to the package of this resolved pack.
		    launchIntent.setPackage(metaInfo.activityInfo.packageName);
		    iconPackLink.setIntent(launchIntent);

		    publishProgress(providerCategory, iconPackLink);
		}
	    }

	    return null;
	}

	@Override
	protected void onProgressUpdate(Preference... values) {
	    try {
		// no second value - set category
		if (values[1] != null) {
		    ((PreferenceCategory) values[0]).addPreference(values[1]);
		    // Only pack entries are counted, not categories.
		    mTotalIconPacks++;
		}
		else {
		    getPreferenceScreen().addPreference(values[0]);
		}
	    }
	    catch (Exception e) {
		Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
	    }
	}
    } // IconLoaderTask
}
