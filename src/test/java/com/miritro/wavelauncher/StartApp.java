/*
 * Starts the app as a device would under Robolectric with native graphics and saves each window as
 * a PNG under target/screens. The launcher activity from the manifest is built first, then the
 * main looper runs 3.5 s so delayed starts are queued. Each loop round builds one queued service,
 * else one queued activity, until neither is left or ten rounds pass. Activity decor views are
 * recorded, so every other window left in the window manager is saved as an overlay.
 */
package com.miritro.wavelauncher;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app the way a device does, under Robolectric: the launcher activity from the
 * manifest, then every activity and service the app itself asks for. Saves a PNG of each
 * activity window and overlay window under target/screens/. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Relative to the working directory the test runs in.
	 */
	private final File mScreens = new File("target/screens");
	/**
	 * Decor views of started activities, so the overlay pass can skip them.
	 */
	private final Set<View> mActivityWindows = new HashSet<View>();
	/**
	 * Numbers files in save order: 00, 01, and so on.
	 */
	private int mCount = 0;

	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		mScreens.mkdirs();
		startActivity(launch);
		// The splash opens Main after its delay; a host then starts what the app asked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		for (int round = 0; round < 10; round++) {
			// Services are preferred: a started service ends the round, and activities are taken
			// only when no service is queued.
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				final Class<? extends Service> cls = Class.forName(next.getComponent().getClassName())
						.asSubclass(Service.class);
				Robolectric.buildService(cls, next).create().startCommand(0, 1);
				shadowOf(Looper.getMainLooper()).idle();
				continue;
			}
			next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				break;
			}
			startActivity(next);
		}
		final WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
		// Any window that is not an activity decor view is saved under its own class name.
		for (View overlay : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (!mActivityWindows.contains(overlay)) {
				save(overlay, overlay.getClass().getSimpleName());
			}
		}
	}

	private void startActivity(Intent intent) throws Exception {
		final Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		mActivityWindows.add(activity.getWindow().getDecorView());
		save(activity.getWindow().getDecorView(), cls.getSimpleName());
	}

	private void save(View view, String name) throws Exception {
		// Bitmap.createBitmap rejects zero sizes, so a view that was never laid out is saved as a
		// 1 x 1 image.
		final int width = Math.max(view.getWidth(), 1);
		final int height = Math.max(view.getHeight(), 1);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// For example the third save of a class named Main becomes 02-Main.png.
		final File file = new File(mScreens, String.format("%02d-%s.png", mCount++, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + file + " shows " + view.getClass().getName() + " (" + name + ")");
	}
}
