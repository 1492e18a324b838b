package com.miritro.wavelauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.miritro.wavelauncher.model.WaveItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Helpers the test classes share.
 */
final class TestSupport {

	private TestSupport() {
	}

	static void idle() {
		// Runs only what is already queued on the main looper; work that background threads post
		// after this returns stays queued until the next call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets real background threads (AsyncTasks, loaders) run and the main looper take their results. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails the test after 5000 ms; a condition that is already true returns at once without
		// idling.
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	/** Reads a private field, to observe state that has no public getter. */
	static Object field(Object owner, String name) throws Exception {
		// Walks up through superclasses because getDeclaredField sees only one class's own fields;
		// a name declared in both gives the subclass's field.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				final Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A launcher app registered in the package manager, as EditWaveActivity puts it on the wave. */
	static WaveItem app(Context context, String pkg) {
		// A package "com.a" gives the component com.a/com.a.Main, registered before
		// loadInternalData resolves it.
		final ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn);
		final WaveItem item = new WaveItem();
		item.setActionIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn));
		item.loadInternalData(context);
		return item;
	}

	/** Starts the service as Main does and waits until its background item load has left it ready. */
	static ServiceController<WaveLauncherService> startService(Context context) throws Exception {
		final ServiceController<WaveLauncherService> controller = Robolectric.buildService(WaveLauncherService.class,
				WaveLauncherService.getCommandIntent(context, WaveLauncherService.COMMAND_REFRESH_WAVE_ITEMS))
				.create().startCommand(0, 1);
		// Items load on a background thread; touches count once the controller is IDLE (1).
		final Object standardController = field(controller.get(), "mStandardController");
		final long end = System.currentTimeMillis() + 5000;
		// A timeout does not fail here; after 5000 ms the test goes on in whatever state the
		// controller has reached.
		while ((Integer) field(standardController, "mState") != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		idle();
		return controller;
	}

	/** A touch on the gesture area at raw screen coordinates. */
	static void touch(WaveLauncherService service, int action, float x, float y) {
		final long now = SystemClock.uptimeMillis();
		// Every call takes a new down time, so a down, move and up sequence does not share one.
		final MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		service.onTouch(service.getGestureArea(), e);
		e.recycle();
		idle();
	}
}
