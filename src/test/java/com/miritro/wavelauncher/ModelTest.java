/*
 * Robolectric tests of the wave model. Each test either builds items through the AppModel
 * singleton and saves them, or writes the private "DataStore" file directly with writeWaveFile. It
 * then runs AppModel.init to load that file and checks what the new singleton returns. The helpers
 * app and bitmap make launcher items with 8x8 single-colour icons, so reading one pixel shows that
 * an icon came back. Folder limits are checked on a FolderWaveItem by itself, with no model
 * involved.
 */
package com.miritro.wavelauncher;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.FolderWaveItem;
import com.miritro.wavelauncher.model.PluginsConst;
import com.miritro.wavelauncher.model.RemoteWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.model.WidgetWaveItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * J12 (the wave file) and the model rules it rests on: slot counts, replacement, folder limits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelTest {

	/**
	 * Robolectric's application, whose private files hold "DataStore" and whose shadow records the
	 * broadcasts sent during a test.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** J12: every kind of item, with its icon, is saved to the private file and read back at the next start. */
	@Test
	public void waveItemsSurviveTheNextStart() throws Exception {
		// AppModel.init replaces the singleton, so getInstance is called again after init to see
		// the loaded model instead of this one.
		AppModel model = AppModel.getInstance();
		model.setItem(0, app("alpha", "Alpha", Color.RED), true);
		FolderWaveItem folder = new FolderWaveItem();
		folder.setLabel("Games");
		// Colour 0 makes app add no icon, so this child is stored without one.
		folder.addItem(app("alpha", "Alpha", 0));
		folder.addItem(app("beta", "Beta", Color.BLUE));
		model.setItem(1, folder, true);
		WidgetWaveItem widget = new WidgetWaveItem();
		widget.setAppWidgetId(7);
		widget.setMinSize(110, 40);
		widget.setLabel("Clock");
		widget.setIcon(bitmap(Color.GREEN));
		model.setItem(2, widget, true);
		RemoteWaveItem remote = new RemoteWaveItem();
		remote.setId("plugin.one");
		remote.setLabel("Contacts");
		remote.setIcon(bitmap(Color.YELLOW));
		remote.addItem(app("beta", "Beta", 0));
		model.setItem(3, remote, true);
		// Saving must report success and leave a non-empty file; the load below reads only that
		// file.
		assertTrue(model.save());
		assertTrue(mApp.getFileStreamPath("DataStore").length() > 0);

		// the next start: WaveLauncherApplication.onCreate creates the model again from the file
		AppModel.init(mApp);
		// Four slots were set and five come back, the fifth empty, so the model here has five user
		// slots.
		WaveItem[] items = AppModel.getInstance().getUserWaveItems();
		assertEquals(5, items.length);
		assertEquals(WaveItem.class, items[0].getClass());
		assertEquals("com.example.alpha/.Main", items[0].getComponentNameStr());
		assertEquals("Alpha", items[0].getLabel());
		// Pixel (2, 2) lies inside the 8x8 bitmap, so matching its colour shows the bitmap itself
		// was stored and decoded.
		assertEquals(Color.RED, items[0].getIcon().getPixel(2, 2));
		FolderWaveItem loadedFolder = (FolderWaveItem) items[1];
		assertEquals("Games", loadedFolder.getLabel());
		assertEquals(2, loadedFolder.getNumItems());
		WaveItem child = loadedFolder.getFolderItems().get(1);
		assertEquals("Beta", child.getLabel());
		assertEquals(Intent.ACTION_MAIN, child.getActionIntent().getAction());
		assertEquals(Color.BLUE, child.getIcon().getPixel(2, 2));
		WidgetWaveItem loadedWidget = (WidgetWaveItem) items[2];
		assertEquals(7, loadedWidget.getAppWidgetId());
		assertEquals(110, loadedWidget.getMinWidth());
		assertEquals(40, loadedWidget.getMinHeight());
		assertEquals("Clock", loadedWidget.getLabel());
		assertEquals(Color.GREEN, loadedWidget.getIcon().getPixel(2, 2));
		RemoteWaveItem loadedRemote = (RemoteWaveItem) items[3];
		assertEquals("plugin.one", loadedRemote.getId());
		assertEquals("Contacts", loadedRemote.getLabel());
		assertEquals(Color.YELLOW, loadedRemote.getIcon().getPixel(2, 2));
		// a plugin's items are not stored; the loaded item asks the plugin for them
		assertEquals(0, loadedRemote.getNumItems());
		// Loading the remote item sends an update request carrying its id; get(0) expects this to
		// be the first broadcast recorded in the test.
		Intent request = shadowOf(mApp).getBroadcastIntents().get(0);
		assertEquals(PluginsConst.Broadcast.ACTION_UPDATE_REQUEST, request.getAction());
		assertEquals("plugin.one", request.getStringExtra("id"));
		assertTrue(items[4].isEmpty());
	}

	/** Items that cannot be read come back blank, and a file that is not JSON gives an empty wave. */
	@Test
	public void damagedFileGivesBlankSlots() throws Exception {
		// A valid launch intent URI, used as the "action" of every entry so that only the other
		// fields can make an entry unreadable.
		String good = new Intent(Intent.ACTION_MAIN).setClassName("com.example.alpha", "com.example.alpha.Main").toUri(0);
		// Four entries: an unknown type class, a remote item with no id, an icon value that cannot
		// be read, and a valid item labelled "Kept". Each of the first three must load as a plain
		// empty WaveItem without stopping the entries after it.
		writeWaveFile("[{\"type\":\"com.example.NoSuchItem\",\"action\":\"" + good + "\"},"
				+ "{\"type\":\"" + RemoteWaveItem.class.getName() + "\",\"label\":\"no id\"},"
				+ "{\"action\":\"" + good + "\",\"icon\":\"=\"},"
				+ "{\"action\":\"" + good + "\",\"label\":\"Kept\"}]");
		AppModel.init(mApp);
		WaveItem[] items = AppModel.getInstance().getUserWaveItems();
		for (int i = 0; i < 3; i++) {
			assertEquals(WaveItem.class, items[i].getClass());
			assertTrue(items[i].isEmpty());
		}
		assertEquals("Kept", items[3].getLabel());
		assertTrue(items[4].isEmpty());

		// Text that is not JSON still gives a full wave: every slot exists, none is null, all are
		// empty.
		writeWaveFile("{[ not a wave");
		AppModel.init(mApp);
		for (WaveItem item : AppModel.getInstance().getUserWaveItems()) {
			assertNotNull(item);
			assertTrue(item.isEmpty());
		}
	}

	/** A stored item whose intent names only an action gets the icon of the activity that answers it. */
	@Test
	public void actionOnlyItemGetsAnIcon() throws Exception {
		ComponentName torch = new ComponentName("com.example.torch", "com.example.torch.On");
		// Registers an activity whose filter answers the custom action, so the package manager can
		// resolve the action-only intent to an activity that has an icon.
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(torch);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(torch, new IntentFilter("com.example.TORCH"));
		writeWaveFile("[{\"action\":\"" + new Intent("com.example.TORCH").toUri(0) + "\",\"label\":\"Torch\"}]");
		AppModel.init(mApp);
		assertNotNull(AppModel.getInstance().getUserWaveItemAt(0).getIcon());
	}

	/** setNumUserApps keeps the items that stay, fills new slots with empty items; setItem and clearWaveItems reach the combined array. */
	@Test
	public void slotCountsAndReplacement() {
		// Three recent slots plus the five user slots give 8 entries in the combined array.
		AppConfig.setNumRecentApps(3);
		AppModel.init(mApp);
		AppModel model = AppModel.getInstance();
		WaveItem alpha = app("alpha", "Alpha", 0);
		model.setItem(1, alpha, true);
		assertSame(alpha, model.getAllWaveItemsCopy()[1]);
		assertEquals(8, model.getAllWaveItemsCopy().length);

		// Growing to 8 user slots gives 8 + 3 = 11. Alpha stays at index 1, and new slots such as
		// index 7 hold empty items, not null.
		model.setNumUserApps(8);
		assertEquals(8, model.getNumUserApps());
		assertSame(alpha, model.getUserWaveItemAt(1));
		assertTrue(model.getUserWaveItemAt(7).isEmpty());
		assertEquals(11, model.getAllWaveItemsCopy().length);
		assertSame(alpha, model.getAllWaveItemsCopy()[1]);

		// Shrinking to 2 gives 2 + 3 = 5. Growing back to 4 keeps alpha, but slots 2 and 3 return
		// empty, so items dropped by a shrink are not remembered.
		model.setNumUserApps(2);
		assertEquals(2, model.getUserWaveItems().length);
		assertEquals(5, model.getAllWaveItemsCopy().length);
		model.setNumUserApps(4);
		assertSame(alpha, model.getUserWaveItemAt(1));
		assertTrue(model.getUserWaveItemAt(2).isEmpty());
		assertTrue(model.getUserWaveItemAt(3).isEmpty());

		WaveItem beta = app("beta", "Beta", 0);
		// With false as its last argument, setItem still writes through to the combined array.
		model.setItem(1, beta, false);
		assertSame(beta, model.getAllWaveItemsCopy()[1]);
		model.clearWaveItems();
		// After clearWaveItems, every user slot is empty and the combined array holds the very
		// same objects.
		for (int i = 0; i < 4; i++) {
			assertTrue(model.getUserWaveItemAt(i).isEmpty());
			assertSame(model.getUserWaveItemAt(i), model.getAllWaveItemsCopy()[i]);
		}
	}

	/** A folder takes 10 items; a full folder is reported before a duplicate; widgets are duplicates by id. */
	@Test
	public void folderLimits() {
		// Duplicates are found by component for apps, so a different label does not help, and by
		// app widget id for widgets.
		FolderWaveItem folder = new FolderWaveItem();
		assertEquals(FolderWaveItem.AddItemResult.SUCCESS, folder.addItem(app("p0", "P0", 0)));
		assertEquals(FolderWaveItem.AddItemResult.ERROR_ITEM_ALREADY_EXISTS, folder.addItem(app("p0", "Other", 0)));
		WidgetWaveItem widget = new WidgetWaveItem();
		widget.setAppWidgetId(3);
		WidgetWaveItem sameWidget = new WidgetWaveItem();
		sameWidget.setAppWidgetId(3);
		assertEquals(FolderWaveItem.AddItemResult.SUCCESS, folder.addItem(widget));
		assertEquals(FolderWaveItem.AddItemResult.ERROR_ITEM_ALREADY_EXISTS, folder.addItem(sameWidget));
		// Two items are already in the folder, so starting at 2 adds eight more and reaches the
		// limit of 10.
		for (int i = 2; i < 10; i++) {
			assertEquals(FolderWaveItem.AddItemResult.SUCCESS, folder.addItem(app("p" + i, "P", 0)));
		}
		// The 11th item is refused as full. A full folder also reports p0 as full rather than as a
		// duplicate, so the size check comes first.
		assertEquals(FolderWaveItem.AddItemResult.ERROR_FOLDER_FULL, folder.addItem(app("p10", "P", 0)));
		assertEquals(FolderWaveItem.AddItemResult.ERROR_FOLDER_FULL, folder.addItem(app("p0", "P0", 0)));
		assertEquals(10, folder.getNumItems());
	}

	/**
	 * Builds a launcher item for com.example.<name>/.Main; a colour of 0 leaves the icon unset.
	 */
	private static WaveItem app(String name, String label, int color) {
		WaveItem item = new WaveItem();
		item.setActionIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.example." + name, "com.example." + name + ".Main"));
		item.setLabel(label);
		if (color != 0) {
			item.setIcon(bitmap(color));
		}
		return item;
	}

	private static Bitmap bitmap(int color) {
		// An 8x8 ARGB bitmap filled with one colour.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private void writeWaveFile(String text) throws Exception {
		// Overwrites the same private "DataStore" file that save filled, writing the text as
		// UTF-8, so loading can be fed input the model never wrote.
		try (FileOutputStream out = mApp.openFileOutput("DataStore", Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
