/*
 * Shows the main launcher screen: a wave of the user's apps, a status line with app counts, an
 * options menu and buttons that open the other screens. Each resume first checks the stored
 * language, which may finish and restart the activity, then reloads the wave and status line from
 * the AppModel singleton and AppConfig, and opens help on first launch. Exiting goes through a
 * dialog that carries a message to this activity's handler, which stops WaveLauncherService and
 * finishes.
 */
package com.miritro.wavelauncher;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.miritro.wavelauncher.activities.BaseActivity;
import com.miritro.wavelauncher.activities.CalibrateActivity;
import com.miritro.wavelauncher.activities.EditColorsActivity;
import com.miritro.wavelauncher.activities.EditWaveActivity;
import com.miritro.wavelauncher.activities.HelpActivity;
import com.miritro.wavelauncher.activities.PluginsActivity;
import com.miritro.wavelauncher.activities.SettingsActivity;
import com.miritro.wavelauncher.dialogs.AboutDialog;
import com.miritro.wavelauncher.dialogs.ExitDialog;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.ui.WaveView;
import com.miritro.wavelauncher.utils.ToastUtils;

import java.util.Locale;

public class Main extends BaseActivity implements Handler.Callback {

	static private final String TAG = "WaveLauncher";
	/**
	 * Put on the restart intent after a locale change, so the restarted instance skips the
	 * language check on its first resume.
	 */
	static private final String EXTRA_SKIP_LANGUAGE_VERIFICATION = "skipLanguageCheck";

	// Menu IDs
	private static final int MENU_SHARE = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_EXIT = 3;

	// Dialog IDs
	private static final int DIALOG_ABOUT = 1;
	private static final int DIALOG_EXIT = 2;

	// Message IDs
	private static final int MESSAGE_EXIT = 1;

	/**
	 * Uses this activity as its callback, so a message obtained with it ends up in handleMessage.
	 */
	private Handler mHandler;
	private WaveView mWaveView;
	private TextView mStatusLine;

	private boolean mSkipLanguageVerification = false;
	/**
	 * Public and static; when true, the next language check resets it and restarts Main without
	 * touching the locale.
	 */
	public static boolean sLanguageChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(this);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.main);
		setTitle(R.string.app_name);
		setIcon(R.drawable.icon);
		// Start the service if needed.
		startService(new Intent(this, WaveLauncherService.class));
		// Get all the views handy.
		mWaveView = (WaveView) findViewById(R.id.wave_view);
		// A tap opens the editor only when there is at least one user app; with none the tap is
		// ignored silently, without the toast that the edit button path shows.
		mWaveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditingAllowed()) {
					startEditing();
				}
			}
		});
		mStatusLine = (TextView) findViewById(R.id.status_line);
		// Check if skip language verification was requested.
		Intent intent = getIntent();
		if (intent != null) {
			// Only the presence of the extra is checked, not its value.
			if (intent.hasExtra(EXTRA_SKIP_LANGUAGE_VERIFICATION)) {
				mSkipLanguageVerification = true;
			}
		}
	}

	private void updateStatusLine() {
		AppModel appModel = AppModel.getInstance();
		int numUserApps = appModel.getNumUserApps();
		int numRecentApps = appModel.getNumRecentApps();
		// In recents mode the counts are replaced by a fixed label.
		if (AppConfig.getRecentsMode()) {
			mStatusLine.setText(R.string.recents_mode);
		} else {
			String userApps = getString(R.string.user_apps);
			String recentApps = getString(R.string.recent_apps);
			// For 3 user apps and 5 recent apps this gives "3 <user_apps>, 5 <recent_apps>" with
			// the localized labels.
			mStatusLine.setText(numUserApps + " " + userApps + ", " + numRecentApps + " " + recentApps);
		}
	}

	private void startEditing() {
		// Reached from the edit button even when editing is disallowed, so that path shows the
		// toast.
		if (!isEditingAllowed()) {
			ToastUtils.show(this, R.string.editing_disabled, R.drawable.icon_recent_app, Gravity.CENTER, true);
		} else {
			startActivity(new Intent(this, EditWaveActivity.class));
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
	}

	private boolean isEditingAllowed() {
		AppModel appModel = AppModel.getInstance();
		// Editing needs at least one user app; a count of zero disables it.
		return appModel.getNumUserApps() > 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about).setIcon(R.drawable.ic_menu_about);
		menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menu_exit).setIcon(R.drawable.ic_menu_close);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case MENU_ABOUT:
			showDialog(DIALOG_ABOUT);
			result = true;
			break;
		case MENU_SHARE:
			WaveLauncherApplication.shareWaveLauncher(this);
			result = true;
			break;
		case MENU_EXIT:
			showDialog(DIALOG_EXIT);
			result = true;
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = new AboutDialog(this);
			break;
		case DIALOG_EXIT:
			// The dialog holds a message addressed to mHandler with MESSAGE_EXIT, which
			// handleMessage turns into stopping the service and finishing.
			dialog = new ExitDialog(this, Message.obtain(mHandler, MESSAGE_EXIT));
			break;
		default:
			// showDialog is only called with the two ids above.
			throw new IllegalArgumentException("No dialog with id " + id);
		}
		return dialog;
	}

	public void onEditButtonClicked(View view) {
		startEditing();
	}

	public void onSettingsButtonClicked(View view) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void onCalibrateButtonClicked(View view) {
		startActivity(new Intent(this, CalibrateActivity.class));
	}

	public void onHelpButtonClicked(View view) {
		startActivity(new Intent(this, HelpActivity.class));
	}

	public void onEditColorsButtonClicked(View view) {
		startActivity(new Intent(this, EditColorsActivity.class));
	}

	public void onPluginsButtonClicked(View view) {
		startActivity(new Intent(this, PluginsActivity.class));
	}

	@Override
	public void onAttachedToWindow() {
		Log.i(TAG, "onAttachedToWindow");
	}

	@Override
	public void onDetachedFromWindow() {
		Log.i(TAG, "onDetachedFromWindow");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The skip flag is consumed on the first resume, so every later resume verifies the
			// language again.
			if (mSkipLanguageVerification) {
				mSkipLanguageVerification = false;
			} else {
				verifyLanguage();
			}
			// Runs on each resume so that values changed while the activity was paused appear in
			// the wave and status line.
			initializeWave();
			updateStatusLine();
			// The flag is cleared right after opening help, so help opens automatically only once.
			if (AppConfig.getIsFirstLaunch()) {
				Log.i(TAG, "Detected first launch.");
				startActivity(new Intent(this, HelpActivity.class));
				AppConfig.setIsFirstLaunch(false);
			}
		} catch (Throwable th) {
			// Catch everything, so that an exception doesn't crash
			// immediately the process.
			Log.e(TAG, th.toString() + " " + Log.getStackTraceString(th));
		}
	}

	private void verifyLanguage() {
		// Whenever the user changes the language, the activity must be
		// restarted in order for the OS to update the
		// views, along with other reasons.
		try {
			// The flag is reset before restarting, so the new instance does not restart again.
			if (sLanguageChanged) {
				sLanguageChanged = false;
				finish();
				startActivity(new Intent(this, Main.class));
			} else {
				String storedLanguage = AppConfig.getLanguage();
				// "default" means follow the system locale's language.
				if ("default".equals(storedLanguage)) {
					storedLanguage = Locale.getDefault().getLanguage();
				}
				Resources res = getResources();
				Configuration conf = res.getConfiguration();
				String currentLanguage = conf.locale.getLanguage();
				// Restarts only when both languages are known, the stored one is non-empty and
				// they differ; for example current "en" and stored "fr" sets the locale to "fr",
				// updates the configuration and restarts.
				if (currentLanguage != null && storedLanguage != null && storedLanguage.length() > 0 && !currentLanguage.equals(storedLanguage)) {
					Log.i(TAG, "currentLanguage=" + currentLanguage + ", userDefinedLanguage=" + storedLanguage + ". Restarting");
					conf.locale = new Locale(storedLanguage);
					res.updateConfiguration(conf, res.getDisplayMetrics());
					finish();
					// The extra stops the new instance from checking again on its first resume.
					startActivity(new Intent(this, Main.class).putExtra(EXTRA_SKIP_LANGUAGE_VERIFICATION, true));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	private void initializeWave() {
		AppModel appModel = AppModel.getInstance();
		mWaveView.setItems(appModel.getUserWaveItems());
		mWaveView.setPosition(appModel.getWaveTouchPoint(), 0);
		mWaveView.setMaxIconSize(AppConfig.getWaveMaxIconSize());
		mWaveView.invalidate();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result;
		switch (msg.what) {
		// Stops the background service before finishing, so exiting ends both.
		case MESSAGE_EXIT:
			stopService(new Intent(this, WaveLauncherService.class));
			finish();
			result = true;
			break;
		default:
			// Other message ids return false and are left unhandled.
			result = false;
		}
		return result;
	}
}
