package com.miritro.wavelauncher;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.miritro.wavelauncher.TestSupport.idle;
import static com.miritro.wavelauncher.TestSupport.waitFor;

import com.miritro.wavelauncher.activities.CalibrateActivity;
import com.miritro.wavelauncher.activities.EditColorsActivity;
import com.miritro.wavelauncher.activities.EditIconSizeActivity;
import com.miritro.wavelauncher.activities.IconSourceChooserActivity;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.ui.ColorChooser;
import com.miritro.wavelauncher.ui.WaveView;
import com.miritro.wavelauncher.utils.GraphUtils;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * J15 icon size, J16 colours, J17 calibrate, J18 icon chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/** J15: the seek bar sets 50-150 %, the label follows, release sends command 50, pause saves. */
	@Test
	public void iconSize() {
		ActivityController<EditIconSizeActivity> controller = start(EditIconSizeActivity.class);
		Activity activity = controller.get();
		SeekBar bar = activity.findViewById(R.id.max_size_seekbar);
		TextView label = activity.findViewById(R.id.size_label);
		// Progress p stands for (50 + p) %: 50 gives 100 %, the end of the bar 150 % (sent as
		// 1.5f), the start 50 % (saved as 0.5f).
		assertEquals(50, bar.getProgress());
		assertEquals("Maximum icon size: 100%", label.getText().toString());
		drag(bar, true);
		assertEquals("Maximum icon size: 150%", label.getText().toString());
		// The new scale is sent as command 50 when the bar is released.
		Intent command = commands().get(50);
		assertEquals(1.5f, command.getFloatExtra(WaveLauncherService.EXTRA_PARAM, 0f), 0.001f);
		drag(bar, false);
		assertEquals("Maximum icon size: 50%", label.getText().toString());
		controller.pause();
		assertEquals(0.5f, AppConfig.getWaveMaxIconSize(), 0.001f);
	}

	/** J16: the spinner picks the target, the ARGB bars change it in the preview, pause saves and sends command 12. */
	@Test
	public void colours() {
		ActivityController<EditColorsActivity> controller = start(EditColorsActivity.class);
		Activity activity = controller.get();
		ColorChooser chooser = activity.findViewById(R.id.color_chooser);
		WaveView preview = activity.findViewById(R.id.wave_view);
		assertEquals(0xBB555555, chooser.getColor());
		((Spinner) activity.findViewById(R.id.color_target_spinner)).setSelection(1);
		idle();
		assertEquals(Color.WHITE, chooser.getColor());
		drag((SeekBar) activity.findViewById(R.id.color_red), false);
		// Taking red from 0 on a white label gives 0xFF00FFFF.
		assertEquals(0xFF00FFFF, preview.getLabelColor());
		// Drains the commands queued so far, so the check for 12 below only passes if pause sent
		// it.
		commands();
		controller.pause();
		assertEquals(0xFF00FFFF, AppConfig.getLabelColor());
		// The wave colour is unchanged because the spinner target was the label.
		assertEquals(0xBB555555, AppConfig.getWaveColor());
		assertTrue(commands().containsKey(12));
	}

	/** J16 menu: default colour resets the target and is saved on leaving; exit without saving keeps the colours read at the start. */
	@Test
	public void coloursDefaultAndExitWithoutSaving() {
		AppConfig.setWaveColor(0xFF112233);
		ActivityController<EditColorsActivity> controller = start(EditColorsActivity.class);
		Activity activity = controller.get();
		ColorChooser chooser = activity.findViewById(R.id.color_chooser);
		WaveView preview = activity.findViewById(R.id.wave_view);
		drag((SeekBar) activity.findViewById(R.id.alpha), false);
		// Only the alpha bar moved: 0xFF112233 becomes 0x00112233 and the RGB stays.
		assertEquals(0x00112233, preview.getColor());
		shadowOf(activity).clickMenuItem(0);
		assertEquals(0xBB555555, preview.getColor());
		assertEquals(0xBB555555, chooser.getColor());
		shadowOf(activity).clickMenuItem(1);
		assertTrue(activity.isFinishing());
		controller.pause();
		// After "exit without saving", pause writes back the colour read at the start, even though
		// the default was chosen.
		assertEquals(0xFF112233, AppConfig.getWaveColor());
		controller = start(EditColorsActivity.class);
		shadowOf(controller.get()).clickMenuItem(0);
		controller.pause();
		// Without that exit, the default colour is saved on pause.
		assertEquals(0xBB555555, AppConfig.getWaveColor());
	}

	/** J17: direction, location and size buttons are saved and sent to the service; the demo plays the chosen gesture. */
	@Test
	public void calibrate() {
		ActivityController<CalibrateActivity> controller = start(CalibrateActivity.class);
		Activity activity = controller.get();
		// Bottom is the initial direction, and command 16 is sent at start.
		assertTrue(activity.findViewById(R.id.button_bottom).isSelected());
		assertTrue(commands().containsKey(16));
		activity.findViewById(R.id.button_left).performClick();
		// The left direction is saved as gesture type 1.
		assertEquals(1, AppConfig.getGestureType());
		assertTrue(activity.findViewById(R.id.button_left).isSelected());
		assertFalse(activity.findViewById(R.id.button_bottom).isSelected());
		assertNotNull(((ImageView) activity.findViewById(R.id.hand)).getAnimation());
		assertTrue(commands().containsKey(2));
		activity.findViewById(R.id.button_location_right).performClick();
		activity.findViewById(R.id.button_20_percent).performClick();
		assertEquals(0.2f, AppConfig.getSizeInPercent(), 0.0001f);
		// The "right" location places the wave against the edge: 1 - 0.2 / 2 = 0.9.
		assertEquals(0.9f, AppConfig.getLocationInPercent(), 0.0001f);
		assertTrue(commands().containsKey(8));
		// the location is read back from the saved size and location on resume
		controller.pause();
		assertTrue(commands().containsKey(15));
		controller.resume();
		activity.findViewById(R.id.button_50_percent).performClick();
		// After resume, "right" is rebuilt from the saved size and location: 1 - 0.5 / 2 = 0.75.
		assertEquals(0.75f, AppConfig.getLocationInPercent(), 0.0001f);
		activity.findViewById(R.id.button_location_center).performClick();
		activity.findViewById(R.id.button_100_percent).performClick();
		assertEquals(1f, AppConfig.getSizeInPercent(), 0.0001f);
		// "Center" stays at 0.5 for any size.
		assertEquals(0.5f, AppConfig.getLocationInPercent(), 0.0001f);
	}

	/** J18: with no icon pack the "no icon packs" entry shows; a gallery pick, as a bitmap or a file, returns the image as "icon". */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconChooserGallery() throws Exception {
		IconSourceChooserActivity activity = startChooser("iconPacks");
		PreferenceGroup packs = (PreferenceGroup) activity.findPreference("iconPacks");
		assertEquals("No icon packs installed", packs.getPreference(0).getTitle().toString());
		assertFalse(packs.getPreference(0).isEnabled());
		click(activity, activity.findPreference("manualIcon"));
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		Intent gallery = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		Bitmap image = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", image));
		assertResult(activity, image);
		// a gallery that answers with a file: URI of the picked image; a full-size photo comes back sampled down
		assertEquals(24, pickFile(24));
		// 24 px is under the limit and kept as is; the 2000 px photo is sampled down to at most
		// twice the 48 dip size in pixels.
		assertTrue(pickFile(2000) <= 2 * GraphUtils.dipToPixels(48));
	}

	/** Picks a size x size PNG by file: URI in a new chooser and returns the width of the icon it answers with. */
	private int pickFile(int size) throws Exception {
		IconSourceChooserActivity fromFile = startChooser("iconPacks");
		click(fromFile, fromFile.findPreference("manualIcon"));
		File png = new File(mApp.getCacheDir(), "picked.png");
		// The JVM's ImageIO writes a real PNG file for the chooser to decode.
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", png);
		shadowOf(fromFile).receiveResult(shadowOf(fromFile).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(Activity.RESULT_OK, shadowOf(fromFile).getResultCode());
		return ((Bitmap) shadowOf(fromFile).getResultIntent().getParcelableExtra("icon")).getWidth();
	}

	/** J18: an installed ADW icon pack is listed; picking from it returns its icon. */
	@Test
	public void iconChooserIconPack() throws Exception {
		ComponentName picker = new ComponentName("com.example.icons", "com.example.icons.Picker");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(picker).nonLocalizedLabel = "Nice Icons";
		IntentFilter filter = new IntentFilter("org.adw.launcher.icons.ACTION_PICK_ICON");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(picker, filter);
		IconSourceChooserActivity activity = startChooser("ADW");
		// With a pack installed, the "iconPacks" placeholder group is absent.
		assertNull(activity.findPreference("iconPacks"));
		Preference pack = ((PreferenceGroup) activity.findPreference("ADW")).getPreference(0);
		assertEquals("Nice Icons", pack.getTitle().toString());
		click(activity, pack);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("org.adw.launcher.icons.ACTION_PICK_ICON", pick.intent.getAction());
		assertEquals("com.example.icons", pick.intent.getPackage());
		Bitmap icon = Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("icon", icon));
		assertResult(activity, icon);
	}

	private void assertResult(Activity activity, Bitmap icon) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The very bitmap the picker returned is handed back.
		assertSame(icon, shadowOf(activity).getResultIntent().getParcelableExtra("icon"));
		assertTrue(activity.isFinishing());
	}

	private <T extends Activity> ActivityController<T> start(Class<T> cls) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(mApp, cls)).setup();
		idle();
		return controller;
	}

	/** Starts the chooser and waits for its background loader to list the icon packs under the given key. */
	private IconSourceChooserActivity startChooser(String key) throws InterruptedException {
		IconSourceChooserActivity activity = start(IconSourceChooserActivity.class).get();
		// Waits until the loader has added the key and removed the "loading" entry.
		waitFor(() -> activity.findPreference(key) != null && activity.findPreference("loading") == null);
		return activity;
	}

	/** A tap on the preference's row in the list. */
	private static void click(IconSourceChooserActivity activity, Preference preference) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				// No view is passed; the click is handled by position.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// The preference is not listed, for example when it is still loading.
		throw new AssertionError("not listed: " + preference.getTitle());
	}

	/** Touches the seek bar at its start or its end and lifts. */
	private static void drag(SeekBar bar, boolean toEnd) {
		// The bar must be laid out, or both ends would be at x = 0.
		assertTrue(bar.getWidth() > 0);
		float x = toEnd ? bar.getWidth() : 0;
		float y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up happen at the same point: the press sets the value and the lift is the
		// release that sends commands.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The service commands started since the last call, by command number. */
	private Map<Integer, Intent> commands() {
		Map<Integer, Intent> commands = new HashMap<Integer, Intent>();
		Intent intent;
		// Drains the started-service queue. A later command with the same number replaces an
		// earlier one, and an intent without a command is keyed -1.
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			commands.put(intent.getIntExtra(WaveLauncherService.EXTRA_COMMAND, -1), intent);
		}
		return commands;
	}

}
