package com.miritro.wavelauncher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppDrawerConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.WidgetsManager;
import com.miritro.wavelauncher.model.apps.ApplicationProvider;
import com.miritro.wavelauncher.ui.DrawableCache;
import com.miritro.wavelauncher.ui.StringCache;
import com.miritro.wavelauncher.utils.GraphUtils;
import com.miritro.wavelauncher.utils.NotificationBarManager;

/**
 * Application class.
 *
 */
public class WaveLauncherApplication extends Application {

    private static final String TAG = "WaveLauncherApplication";

    /**
     * Set in onCreate; getInstance throws before that.
     */
    private static WaveLauncherApplication sInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the singletons are initialized so that calls made during their setup can
        // reach getInstance.
        sInstance = this;
        // Initialize all the singletons.
        NotificationBarManager.init(this);
        AppConfig.init(this);
        GraphUtils.init(this);
        AppModel.init(this);
        DrawableCache.init();
        StringCache.init();
        ApplicationProvider.init(this);
        AppDrawerConfig.init(this);
        WidgetsManager.init(this);
    }

    /**
     * Throws IllegalStateException if called before onCreate has run.
     */
    public static WaveLauncherApplication getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Application instance not initialized.");
        }
        return sInstance;
    }

    /**
     * Shares the application with other apps using the system mechanisms (ex. email, bluetooth,
     * etc.).
     * @param activity the activity that starts the chooser
     */
    public static void shareWaveLauncher(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject));
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
            // Any failure, such as no app able to handle the chooser, is only logged.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_using)));
        } catch (Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }

    /**
     * Shares a published application with other apps using the system mechanisms (ex. email,
     * bluetooth, etc.).
     * @param activity the activity that starts the chooser
     * @param appTitle The application's title.
     * @param packageName The application's package name.
     */
    public static void shareApp(Activity activity, String appTitle, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The title fills the subject string's format argument and the store link fills the
            // text's.
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_generic_subject, appTitle));
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_generic_text,
                "http://market.android.com/details?id=" + packageName));
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_using)));
        } catch (Exception e) {
            Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
    }
}
