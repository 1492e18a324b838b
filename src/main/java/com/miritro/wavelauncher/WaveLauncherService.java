/*
 * Runs a background service that shows an always-present gesture area, passes its touches to a
 * controller, and opens the wave of items that the controller drives. The service holds two
 * controllers, for standard and edit mode, and setMode swaps which one gets touches; a long press
 * can switch into edit mode or launch a configured activity. Settings are read from AppConfig when
 * the service is created, and later single parts are reloaded through integer commands sent with
 * startService and handled in onStartCommand. Plugin broadcasts fill remote folder items, and
 * enable and disable broadcasts, orientation and settings decide whether the gesture area is
 * shown.
 */
package com.miritro.wavelauncher;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.miritro.wavelauncher.controllers.AbstractServiceController;
import com.miritro.wavelauncher.controllers.EditModeController;
import com.miritro.wavelauncher.controllers.StandardController;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.PluginsConst;
import com.miritro.wavelauncher.model.RemoteWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.model.apps.ApplicationProvider;
import com.miritro.wavelauncher.ui.GestureArea;
import com.miritro.wavelauncher.ui.LongPressDetector;
import com.miritro.wavelauncher.ui.WaveView;
import com.miritro.wavelauncher.ui.notification.WaveNotificationManager;
import com.miritro.wavelauncher.utils.ToastUtils;

public class WaveLauncherService extends Service implements View.OnTouchListener, LongPressDetector.ILongPressListener
{
	private static final String TAG = "WaveLauncherService";

	/**
	 * Values for setMode: STANDARD routes touches to the standard controller, EDIT routes them to
	 * the edit-mode controller.
	 */
	public static final int SERVICE_MODE_STANDARD = 0;
	public static final int SERVICE_MODE_EDIT = 1;

	/**
	 * Extra keys read by onStartCommand: COMMAND picks the case, and PARAM carries the optional
	 * number that getCommandIntent attaches.
	 */
	public static final String EXTRA_PARAM = "param";
	public static final String EXTRA_COMMAND = "command";

	/**
	 * Each REFRESH command reloads one setting from AppConfig, so a settings change only touches
	 * that part instead of redoing all of onCreate.
	 */
	public static final int COMMAND_REFRESH_WAVE_ITEMS = 1;
	public static final int COMMAND_REFRESH_GESTURE_TYPE = 2;
	public static final int COMMAND_REFRESH_VIBRATE_ON_GESTURE = 3;
	public static final int COMMAND_REFRESH_DISABLE_IN_LANDSCAPE = 4;
	public static final int COMMAND_REFRESH_CLOSE_NOTIFICATION_BAR = 5;
	public static final int COMMAND_REFRESH_DISABLE_WHEN_KEYBOARD_SHOWING = 6;
	public static final int COMMAND_REFRESH_LONG_PRESS_TIME = 7;
	public static final int COMMAND_REFRESH_SIZE_AND_LOCATION = 8;
	public static final int COMMAND_REFRESH_FOREGROUND_NOTIFICATION = 9;
	public static final int COMMAND_REFRESH_DISPLAY_SELECTED_ITEM_LABEL = 10;
	public static final int COMMAND_REFRESH_ENABLE_ALPHA_EFFECTS = 11;
	public static final int COMMAND_REFRESH_WAVE_COLORS = 12;
	public static final int COMMAND_REFRESH_LONG_PRESS_ACTION = 13;
	public static final int COMMAND_REFRESH_WAVE_ANIMATION = 14;
	
	public static final int COMMAND_SET_GESTURE_AREA_COLOR_NORMAL = 15;
	// debug gesture area
	public static final int COMMAND_SET_GESTURE_AREA_COLOR_EDIT = 16;
	
	/**
	 * ENABLE_DISABLE reads an int PARAM where 1 enables; ENABLE_DISABLE_RECENTS takes no param and
	 * flips the stored recents mode.
	 */
	public static final int COMMAND_ENABLE_DISABLE = 100;
	public static final int COMMAND_ENABLE_DISABLE_RECENTS = 101;
	
	/**
	 * Unlike the refresh commands, the size comes from the PARAM extra as a float, not from
	 * AppConfig.
	 */
	public static final int COMMAND_SET_WAVE_MAX_ICON_SIZE = 50;
	
	public static final int COMMAND_BRING_GESTURE_AREA_TO_FRONT = 200;
	
	/**
	 * Stored string forms of the long-press setting; ACTION is a prefix followed by a flattened
	 * component name, e.g. "action:a.b/a.b.C".
	 */
	public static final class LongPressAction
	{
		public static final String NONE = "none"; 
		public static final String MOVE = "move"; 
		public static final String ACTION = "action:"; 
	}
	
	/**
	 * In-memory codes that loadLongPressAction derives from the LongPressAction strings and
	 * onLongPress switches on.
	 */
	public static final class LongPressActionCode
	{
		public static final int NONE = 0; 
		public static final int MOVE = 1; 
		public static final int ACTION = 2; 
	}
	
	private StandardController mStandardController;
	/**
	 * The controller that currently receives touches; it is always one of the two controllers held
	 * in the neighbouring fields, set by setMode.
	 */
	private AbstractServiceController mCurrentController;
	private AbstractServiceController mEditModeController;

	/**
	 * Volatile because it is set by the caller of loadWaveItems and cleared on the loading thread.
	 */
	private volatile boolean mIsLoading = false;
	private GestureArea mGestureArea;
	private WaveView mWaveView;
	private int mGestureType = 0;
	private boolean mDisableInLandscape;
	
	private LongPressDetector mLongPressDetector;
	
	/**
	 * Starts at -1, which matches no mode, so the first setMode call from onCreate always installs
	 * a controller.
	 */
	private int mMode = -1;
	
	/**
	 * Defaults to MOVE until loadLongPressAction runs; mLongPressAction is only set when the code
	 * is ACTION.
	 */
	private int mLongPressActionCode = LongPressActionCode.MOVE;
	private ComponentName mLongPressAction = null; 
	private WaveNotificationManager mWaveNotificationManager;

	/**
	 * Registered in onCreate for enable, disable and plugin update broadcasts; runs on the main
	 * thread and ends each handled broadcast by rechecking gesture area visibility.
	 */
	private class WaveLauncherReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("hiding")
		private static final String TAG = "WaveLauncherReceiver";
		
		public static final String ENABLE = "com.miritro.wavelauncher.ENABLE";
		public static final String DISABLE = "com.miritro.wavelauncher.DISABLE";
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
			{
				try
				{
					String action = intent.getAction();
					Log.i(TAG, "onReceive: " + action);
					
					if (ENABLE.equals(action))
					{
						mDisabled = false;
					}
					else if (DISABLE.equals(action))
					{
						mDisabled = true;
					}
					else if (PluginsConst.Broadcast.ACTION_UPDATE_RESPONSE.equals(action))
					{
						// A plugin reply names the remote item by id; replies for ids that the
						// model no longer has are dropped without changing anything.
						final String itemId = intent.getStringExtra(PluginsConst.Response.Item.ID);
						
						final RemoteWaveItem item = AppModel.getInstance().getRemoteItem(itemId);
						if (item == null)
						{
							Log.w(TAG, "Received com.miritro.wavelauncher.plugin.remote.QUERY_RESPONSE for non-existing item: " + itemId);
							return;
						}
						else if (intent.getParcelableArrayExtra(PluginsConst.Response.ITEMS) != null)
						{
							// The folder is cleared only when the reply carries an item array, so
							// a reply without one leaves the previous folder contents in place.
							item.clearFolderItems();
							
							final Parcelable[] parcelableItems = intent.getParcelableArrayExtra(PluginsConst.Response.ITEMS);
							
							for (final Parcelable parcelableItem : parcelableItems)
							{
								// Each array element is expected to be an Intent whose extras hold
								// one entry's name, icon bitmap and PendingIntent to fire when
								// chosen.
								final Intent wItemIntent = (Intent)parcelableItem;
								
								final String wItemLabel = wItemIntent.getStringExtra(PluginsConst.Response.Item.NAME);
								final Bitmap wItemIcon = wItemIntent.getParcelableExtra(PluginsConst.Response.Item.ICON); 
								final PendingIntent wItemAction = wItemIntent.getParcelableExtra(PluginsConst.Response.Item.ACTION);
								
								final WaveItem wItem = new WaveItem();
								wItem.setIcon(wItemIcon);
								wItem.setLabel(wItemLabel);
								wItem.setActionIntent(wItemAction);
								item.addItem(wItem);
							}
						}
					}
					
					// Runs after enable, disable and update replies alike, so a changed mDisabled
					// takes effect at once.
					refreshGestureAreaVisibility();
				}
				catch (Exception e)
				{
					Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
				}
			}
		}
	}
	
	private WaveLauncherReceiver mBroadcastReceiver = null;
	private boolean mDisabled = false;
	private boolean mIsLandscape = false;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG, "onCreate");
		
		mWaveNotificationManager = new WaveNotificationManager();
		
		// The service is both the context and the listener, so onLongPress below receives the
		// detector's callbacks.
		mLongPressDetector = new LongPressDetector(this, this);
		mLongPressDetector.setLongPressTime(AppConfig.getLongPressTime());
		
		mWaveView = new WaveView(this);
		mWaveView.setOverlaysEnabled(true);
		mEditModeController = new EditModeController(this);
		mStandardController = new StandardController(this);
		
		// Set before the gesture area exists and before the settings are loaded; the controller's
		// initialize call at the end of onCreate runs only once everything it may need is ready.
		setMode(SERVICE_MODE_STANDARD);
		
		mGestureArea = new GestureArea(this);
		mGestureArea.setOnTouchListener(this);
		// The gesture area must exist before loadGestureType, which passes the type to it.
		mGestureArea.show();
		
		mBroadcastReceiver = new WaveLauncherReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WaveLauncherReceiver.ENABLE);
		filter.addAction(WaveLauncherReceiver.DISABLE);
		filter.addAction(PluginsConst.Broadcast.ACTION_UPDATE_RESPONSE);
		
		registerReceiver(mBroadcastReceiver, filter);
		
		ApplicationProvider.getInstance().onCreate(this);
		
		// refresh all stuff on create. subsequently partial refresh may be called
		// from settings then will only refresh that part
		loadGestureType();
		loadWaveItems();
		loadDisableInLandscape();
		loadForegroundNotification();
		loadDisplaySelectedItemLabel();
		loadEnableAlphaEffects();
		loadWaveColors();
		loadWaveMaxIconSize();
		loadLongPressAction();
		loadWaveAnimation();
		
		// Called last, after the mode is set and every load has run.
		mCurrentController.initialize();
	}

	/**
	 * Maps the stored string to a code; a string matching none of the three forms leaves the
	 * previous code and component unchanged. For "action:a.b/a.b.C" the prefix is cut off and
	 * "a.b/a.b.C" is parsed into the component to launch.
	 */
	private void loadLongPressAction()
	{
		String longPressActionStr = AppConfig.getLongPressAction();
		if (longPressActionStr.equals(LongPressAction.NONE))
			mLongPressActionCode = LongPressActionCode.NONE;
		else if (longPressActionStr.equals(LongPressAction.MOVE))
			mLongPressActionCode = LongPressActionCode.MOVE;
		else if (longPressActionStr.startsWith(LongPressAction.ACTION))
		{
			mLongPressActionCode = LongPressActionCode.ACTION;
			
			String compPart = longPressActionStr.substring(LongPressAction.ACTION.length());
			mLongPressAction = ComponentName.unflattenFromString(compPart);
		}
	}

	private void loadWaveColors()
	{
		mWaveView.setColor(AppConfig.getWaveColor());
		mWaveView.setLabelColor(AppConfig.getLabelColor());
		mWaveView.setLabelBackgroundColor(AppConfig.getLabelBackgroundColor());
	}
	
	private void loadWaveMaxIconSize()
	{
		loadWaveMaxIconSize(AppConfig.getWaveMaxIconSize());
	}
	
	/**
	 * Shared by the AppConfig path and the command path that passes the size in the intent.
	 */
	private void loadWaveMaxIconSize(float maxIconSize)
	{
		mWaveView.setMaxIconSize(maxIconSize);
	}
	
	private void loadWaveAnimation()
	{
		mWaveView.setWaveAnimation(AppConfig.getWaveAnimation());
	}

	private void loadEnableAlphaEffects()
	{
		mWaveView.setAlphaEffectsEnabled(AppConfig.getEnableAlphaEffects());	
	}

	private void loadDisplaySelectedItemLabel()
	{
		mWaveView.setSelectedItemLabelEnabled(AppConfig.getDisplaySelectedItemLabel());	
	}
	
	public void loadForegroundNotification()
	{
		mWaveNotificationManager.updateNotification(this);
	}
	
	public void loadDisableInLandscape()
	{
		mDisableInLandscape = AppConfig.getDisableInLandscape();
	}
	
	public void loadGestureType()
	{
		mGestureType = AppConfig.getGestureType();
		mGestureArea.setGestureType(mGestureType);
	}

	/**
	 * Does nothing when the mode is unchanged; otherwise stops the old controller, if any, before
	 * starting the new one, so only one controller is active at a time.
	 */
	public void setMode(int mode)
	{
		if (mMode != mode)
		{
			mMode = mode;
			if  (mCurrentController != null)
				mCurrentController.stop();
			
			switch (mode)
			{
				case SERVICE_MODE_STANDARD:
					mCurrentController = mStandardController;
					break;
				case SERVICE_MODE_EDIT:
					mCurrentController = mEditModeController;
					break;
			};
			
			mCurrentController.start();
		}
	}
	
	public int getGestureType()
	{
		return mGestureType;
	}

	/**
	 * Pushes a fresh copy of the model's items to the view on the caller's thread without asking
	 * plugins to update. It locks the same monitor as loadWaveItems, but that lock only covers
	 * starting the loader thread, not the thread's own work.
	 */
	private void reapplyWaveItems()
	{
		synchronized (this)
		{
			WaveItem [] items = AppModel.getInstance().getAllWaveItemsCopy();
			mWaveView.setItems(items);
		}
	}
	
	/**
	 * Removing and adding the window again puts it above windows added since, which is the only
	 * way shown here to restack it.
	 */
	private void bringGestureAreaToFront()
	{
		// recreate gesture area so it is placed on top
		mGestureArea.dismiss();
		mGestureArea.show();
	}
	
	/**
	 * Starts one background load at a time: calls made while a load is running return at once. The
	 * standard controller is held in its not-ready state until the thread ends, and the finally
	 * block clears the flag and sets the controller back to idle even if the load throws.
	 */
	private synchronized void loadWaveItems()
	{
		Log.d(TAG,"loadWaveItems isLoading=" + mIsLoading);
		
		
		// ignore all other calls if already loading
		if (mIsLoading)
			return;
		
		// loading on background thread
		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AppModel model = AppModel.getInstance();
					// reapply items
					WaveItem [] items = model.getAllWaveItemsCopy();
					mWaveView.setItems(items);
					
					// ask plugins to add or update their items to the model
					model.updatePlugins();
				}
				catch (Throwable e)
				{
					Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
				}
				finally
				{
					mIsLoading = false;
					
					mStandardController.setStateIdle();
				}
			}
		};

		// Marked not ready before the thread starts, so touches cannot reach a controller whose
		// items are being replaced.
		mStandardController.setStateNotReady();
		
		mIsLoading = true;
		Thread t = new Thread(run);
		t.start();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
			
			// Screen size changes with rotation, so both windows are re-measured before visibility
			// is rechecked.
			mGestureArea.updateScreenDimensions();
			mWaveView.updateScreenDimensions();
			
			mIsLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
			Log.i(TAG, "onConfigurationChanged isLandscape=" + mIsLandscape);
	
			refreshGestureAreaVisibility();
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Visibility is read from whether the view is attached to a window. The area is hidden when
	 * the service is disabled, or when it is landscape and the landscape setting is on; e.g.
	 * portrait, enabled: shown; landscape with the setting on: hidden. Calls that would not change
	 * the state do nothing.
	 */
	private void refreshGestureAreaVisibility()
	{		
		final boolean visible = mGestureArea.getParent() != null;
		
		final boolean disableVisibility = (mIsLandscape && mDisableInLandscape) || mDisabled;
		
		if (visible && disableVisibility)
		{
			Log.i(TAG, "Hiding gesture area");
			mGestureArea.dismiss();
		}
		
		if (!visible && !disableVisibility)
		{
			Log.i(TAG, "Showing gesture area");
			mGestureArea.show();
		}
	}
	
	/**
	 * Used by the enable command; the toast text follows the new state.
	 */
	public  void setEnabled(boolean enabled, boolean showToast)
	{
		mDisabled = !enabled;
		refreshGestureAreaVisibility();
		
		int stringId = enabled ? R.string.wave_launcher_enabled : R.string.wave_launcher_disabled;
		
		if (showToast)
			ToastUtils.show(this, stringId, R.drawable.icon, Gravity.CENTER, false);
	}
	
	public boolean isEnabled()
	{
		return !mDisabled;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			Log.i(TAG, "onDestroy");
			
			// hides if visible
			mWaveView.dismiss();
			mGestureArea.dismiss();

			unregisterReceiver(mBroadcastReceiver);
			
			ApplicationProvider.getInstance().onDestroy(this);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	// ------------------------------------- PUBLIC API -----------------------------------------------
	
	public WaveView getWaveView()
	{
		return mWaveView;
	}
	
	public GestureArea getGestureArea()
	{
		return mGestureArea;
	}
	
	// ----------------------------------- GESTURE EVENT HANDLING -------------------------------------
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		mLongPressDetector.onTouch(event);
		
		return mCurrentController.onTouch(v, event);
	}
	
	@Override
	public void onLongPress()
	{
		try
		{
			switch (mLongPressActionCode)
			{
				case LongPressActionCode.MOVE:
					setMode(SERVICE_MODE_EDIT);
					break;
				case LongPressActionCode.ACTION:
					startLongPressAction();
					break;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	private void startLongPressAction()
	{
		try
		{
			// Built like a launcher start; NEW_TASK is required to start an activity from a
			// service context.
			Intent intent = new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_LAUNCHER)
					.setComponent(mLongPressAction)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			startActivity(intent);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With START_STICKY the system may restart the service with a null intent, which is
		// skipped here while still returning sticky.
		if (intent != null)
		{
			try
			{
				// Missing commands read as -1, which matches no case and is ignored.
				int command = intent.getIntExtra(EXTRA_COMMAND, -1); 
				
				Log.i(TAG, "onStartCommand command=" + command);
				
				switch (command)
				{
					case COMMAND_REFRESH_WAVE_ITEMS:
							reapplyWaveItems();
						break;
					case COMMAND_REFRESH_GESTURE_TYPE:
							loadGestureType();
						break;
					case COMMAND_REFRESH_VIBRATE_ON_GESTURE:
							mStandardController.loadVibrateOnGesture();
						break;
					case COMMAND_REFRESH_DISABLE_IN_LANDSCAPE:
							loadDisableInLandscape();
						break;
					case COMMAND_REFRESH_CLOSE_NOTIFICATION_BAR:
							mStandardController.loadCloseNotificationBar();
						break;
					case COMMAND_REFRESH_LONG_PRESS_TIME:
						mLongPressDetector.setLongPressTime(AppConfig.getLongPressTime());
						break;
					case COMMAND_REFRESH_SIZE_AND_LOCATION:
						mGestureArea.reloadSizeAndLocation();
						loadGestureType();
						break;
					case COMMAND_REFRESH_FOREGROUND_NOTIFICATION:
						loadForegroundNotification();
						break;
					case COMMAND_SET_GESTURE_AREA_COLOR_EDIT:
						mGestureArea.setDefaultColor(GestureArea.COLOR_EDIT, true);
						break;
					case COMMAND_SET_GESTURE_AREA_COLOR_NORMAL:
						mGestureArea.setDefaultColor(GestureArea.COLOR_DEFAULT, true);
						break;
					case COMMAND_REFRESH_DISPLAY_SELECTED_ITEM_LABEL:
						loadDisplaySelectedItemLabel();
						break;
					case COMMAND_REFRESH_ENABLE_ALPHA_EFFECTS:
						loadEnableAlphaEffects();
						break;
					case COMMAND_REFRESH_WAVE_COLORS:
						loadWaveColors();
						break;
					case COMMAND_REFRESH_LONG_PRESS_ACTION:
						loadLongPressAction();
						break;
					case COMMAND_REFRESH_WAVE_ANIMATION:
						loadWaveAnimation();
						break;
					case COMMAND_SET_WAVE_MAX_ICON_SIZE:
						// Reads the extra as a float with 1.0 as the default, so the sender must
						// pass a Float; a missing or differently typed value gives 1.0.
						float maxIconSize = intent.getFloatExtra(EXTRA_PARAM, 1.0f);
						loadWaveMaxIconSize(maxIconSize);
						break;
					case COMMAND_ENABLE_DISABLE:
						// A missing param defaults to 1, so the command without a value enables
						// the service; any other int disables it.
						boolean enabled = intent.getIntExtra(EXTRA_PARAM, 1) == 1;
						setEnabled(enabled, true);
						loadForegroundNotification();
						break;
					case COMMAND_BRING_GESTURE_AREA_TO_FRONT:
						bringGestureAreaToFront();
						break;
					case COMMAND_ENABLE_DISABLE_RECENTS:
						// Flips the stored flag, then saves it and pushes it to the model so both
						// agree before the toast and notification show the new state.
						boolean recentsMode = !AppConfig.getRecentsMode();
						
						AppConfig.setRecentsMode(recentsMode);
						AppModel.getInstance().setRecentsMode(recentsMode);
						
						int toastStringId = recentsMode ? R.string.recents_mode_enabled : R.string.recents_mode_disabled;
						ToastUtils.show(this, toastStringId, R.drawable.icon, Gravity.CENTER, false);
						loadForegroundNotification();
						break;
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
		
		return START_STICKY;
	}

	/**
	 * Sends the command through startService, which also starts the service if it is not running.
	 */
	public static <T extends Number> void sendCommand(Context context, int command, T param)
	{
		context.startService(getCommandIntent(context, command, param));
	}
	
	/**
	 * The param is a boxed Number and is stored as such, so onStartCommand's typed getters only
	 * read it when its box type matches, e.g. Integer for ENABLE_DISABLE and Float for
	 * SET_WAVE_MAX_ICON_SIZE.
	 */
	public static <T extends Number> Intent getCommandIntent(Context context, int command, T param)
	{
		Intent intent = new Intent(context, WaveLauncherService.class);
		intent.putExtra(EXTRA_COMMAND, command);
		intent.putExtra(EXTRA_PARAM, param);

		return intent;
	}
	
	/**
	 * For commands that need no param; handlers that read one then use their defaults.
	 */
	public static Intent getCommandIntent(Context context, int command)
	{
		Intent intent = new Intent(context, WaveLauncherService.class);
		intent.putExtra(EXTRA_COMMAND, command);

		return intent;
	}
	
	public static void sendCommand(Context context, int command)
	{
		context.startService(getCommandIntent(context, command));
	}
}
