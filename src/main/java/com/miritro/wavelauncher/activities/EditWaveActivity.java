/*
 * Edits the user's wave, a row of item slots drawn by a WaveView, where a touch picks a slot and a
 * list below offers apps, shortcuts or plugins to place into it. List picks, shortcut creation
 * results, widget picking and configuration all end in addWaveItem, which writes into the shared
 * AppModel singleton at mSelectedIndex, sets mWaveDirty and calls refreshWave to redraw and tell
 * WaveLauncherService to reload. Removing, swapping and re-iconing slots also change the model and
 * mark it dirty. A long press switches to a reordering mode whose editor view moves, removes or
 * re-icons the selected slot. Changes are saved in onPause only when mWaveDirty is set, and
 * onResume reloads the wave and fills mWaveItemCount and mScreenWidth before any selection is
 * made.
 */
package com.miritro.wavelauncher.activities;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.WaveLauncherService;
import com.miritro.wavelauncher.model.AppConfig;
import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.FolderWaveItem;
import com.miritro.wavelauncher.model.PluginsConst;
import com.miritro.wavelauncher.model.RemoteWaveItem;
import com.miritro.wavelauncher.model.WaveItem;
import com.miritro.wavelauncher.model.WidgetWaveItem;
import com.miritro.wavelauncher.model.WidgetsManager;
import com.miritro.wavelauncher.model.apps.ApplicationListAdapter;
import com.miritro.wavelauncher.model.apps.ApplicationListItem;
import com.miritro.wavelauncher.plugins.PluginQueryReceiver;
import com.miritro.wavelauncher.ui.WaveItemEditorView;
import com.miritro.wavelauncher.ui.WaveView;
import com.miritro.wavelauncher.utils.AnimationUtils;
import com.miritro.wavelauncher.utils.GraphUtils;
import com.miritro.wavelauncher.utils.ToastUtils;

import java.util.ArrayList;

/**
 * Listens for three things: taps on list rows, taps on the folder button inside a row, and button
 * presses in the item editor view.
 */
public class EditWaveActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        ApplicationListAdapter.IFolderButtonListener, WaveItemEditorView.IWaveItemEditorListener {

    /**
     * Intent extra holding the slot to select on resume; when it is absent, onResume keeps the
     * current mSelectedIndex.
     */
    public static final String EXTRA_INDEX = "index";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the two
     * widget codes also decide when a canceled result frees the last allocated widget ID.
     */
    private static final int REQUEST_COMPLETE_SHORTCUT = 1;

    private static final int REQUEST_COMPLETE_WIDGET = 2;

    private static final int REQUEST_CONFIGURE_WIDGET = 3;

    private static final int REQUEST_CHOOSE_ICON = 4;

    /**
     * Menu item IDs, which onPrepareOptionsMenu also uses as positions in Menu.getItem; that works
     * only because onCreateOptionsMenu adds the items in exactly this 0 to 5 order.
     */
    private static final int MENU_CHANGE_ICON = 0;

    private static final int MENU_CHANGE_COLORS = 1;

    private static final int MENU_CHANGE_ICON_SIZE = 2;

    private static final int MENU_REORDER_ITEMS = 3;

    private static final int MENU_CLEAR_ALL = 4;

    private static final int MENU_EDIT_FOLDER = 5;

    private static final String TAG = "EditWaveActivity";

    private TextView mStatusLine;

    private ImageButton mAppsButton;

    private ImageButton mShortcutsButton;

    private ImageButton mWidgetsButton;

    private ImageButton mPluginsButton;

    private WaveView mWaveView;

    private EditText mSearchBox;

    private ApplicationListAdapter mApplicationListAdapter;

    private ListView mAppList;

    private ImageView mSelectedItemPointer;

    private WaveItemEditorView mWaveItemEditorView;

    /**
     * Display width in pixels, read in onResume; setSelectedIndex uses it to keep the pointer
     * arrow on screen.
     */
    private int mScreenWidth;

    /**
     * Slot that edits apply to; setSelectedIndex resets it to 0 whenever it would reach
     * mWaveItemCount.
     */
    private int mSelectedIndex = 0;

    /**
     * Selected slot at the ACTION_DOWN of the current gesture, compared by onWaveViewLongTouch so
     * that a long press counts only if the finger stayed on the same slot.
     */
    private int mSelectedIndexOnTouch;

    /**
     * Current Mode constant of the list. It starts at 0, which matches none of the Mode values, so
     * the first setUIState call always applies.
     */
    private int mMode = 0;

    /**
     * Number of user wave slots, loaded from AppModel in loadWaveItems; it bounds the selection
     * and the move-right button.
     */
    private int mWaveItemCount;

    /**
     * Set by every model change made here and cleared only after onPause saves successfully, so a
     * failed save is retried on the next pause.
     */
    private boolean mWaveDirty = false;

    /**
     * Whether the folder button started the current shortcut request. The shortcut arrives later
     * in onActivityResult and must still know whether it goes into a folder.
     */
    private boolean mAddShortcutToFolder = false;

    /**
     * True while the item editor view is shown in place of the list popup; Back, the menu item and
     * a touch above the editor leave this mode.
     */
    private boolean mReorderingModeEnabled = false;

    /**
     * Created and registered in onResume, then unregistered and set to null in onPause, so it
     * exists only while the activity is resumed.
     */
    private PluginQueryReceiver mPluginQueryReceiver;

    private RelativeLayout mPopupContainer;

    private Animation mWaveItemEditorFadeIn;

    private Animation mWaveItemEditorFadeOut;

    private Animation mPopupContainerFadeIn;

    private Animation mPopupContainerFadeOut;

    /**
     * Read from AppConfig on each resume; when set, a regular add moves the selection to the next
     * slot.
     */
    private boolean mAutoAdvanceOnEdit;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        // Any failure while building the UI is logged and the activity closes rather than running
        // half set up.
        try {

            setContentView( R.layout.edit_wave_activity );

            mAppsButton       = (ImageButton)findViewById( R.id.button_apps );
            mShortcutsButton  = (ImageButton)findViewById( R.id.button_shortcuts );
            mWidgetsButton    = (ImageButton)findViewById( R.id.button_widgets );
            mPluginsButton    = (ImageButton)findViewById( R.id.button_plugins );
            mStatusLine       =     (TextView)findViewById( R.id.status_line );
            mPopupContainer   = (RelativeLayout)findViewById( R.id.popup );

            mWaveItemEditorView = (WaveItemEditorView)findViewById( R.id.wave_item_editor_view );
            // The activity receives the editor view's button callbacks.
            mWaveItemEditorView.setListener( this );

            mApplicationListAdapter = new ApplicationListAdapter( this );
            // A row's folder button calls onFolderButtonClicked, while a plain row tap reaches
            // onItemClick.
            mApplicationListAdapter.setFolderButtonListener( this );

            mAppList = (ListView)findViewById( R.id.app_list );
            mAppList.setAdapter( mApplicationListAdapter );
            mAppList.setOnItemClickListener( this );

            initSearchBox();

            mSelectedItemPointer = (ImageView)findViewById( R.id.selected_item_pointer );
            mWaveView            = (WaveView)findViewById( R.id.wave_view );

            // Touches move the wave and its selection; onWaveViewTouch explains why its return
            // value matters to long presses.
            mWaveView.setOnTouchListener( new View.OnTouchListener() {
                public boolean onTouch( View view, MotionEvent event ) {
                    return onWaveViewTouch( event );
                }
            } );

            mWaveView.setOnLongClickListener( new View.OnLongClickListener() {
                public boolean onLongClick( View view ) {
                    return onWaveViewLongTouch();
                }
            } );

            // create AppModel instance (in main thread)
            AppModel.getInstance();

            // Animations must exist before setReorderingModeEnabled runs, since that call starts
            // them.
            initAnimations();

            // Starts in normal mode: editor faded out, list popup shown, pointer arrow visible.
            setReorderingModeEnabled( false );

        } catch ( Throwable e ) {
            Log.e( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
            finish();
        }
    }

    /**
     * Builds a show and a hide animation for the editor view and for the popup list, all with the
     * same duration, so switching modes cross-fades the two.
     */
    private void initAnimations() {

        int animationTime = getResources().getInteger(
                R.integer.reorder_mode_animation_time );

        mWaveItemEditorFadeIn = AnimationUtils.createViewShowHideAnimation(
                mWaveItemEditorView, true /* show */, animationTime );

        mWaveItemEditorFadeOut = AnimationUtils.createViewShowHideAnimation(
                mWaveItemEditorView, false /* show */, animationTime );

        mPopupContainerFadeIn = AnimationUtils.createViewShowHideAnimation(
                mPopupContainer, true /* show */, animationTime );

        mPopupContainerFadeOut = AnimationUtils.createViewShowHideAnimation(
                mPopupContainer, false /* show */, animationTime );
    }

    /**
     * Reached only for touches no child view consumed. In reordering mode a touch above the editor
     * view ends the mode and is consumed; otherwise false lets default handling continue.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event ) {

        boolean eventHandled = false;

        // disable reordering mode when user touches above the item editor view
        if ( mReorderingModeEnabled && event.getRawY() < mWaveItemEditorView.getTop() ) {
            setReorderingModeEnabled( false );
            eventHandled = true;
        }

        return eventHandled;
    }

    private void initSearchBox() {

        mSearchBox = (EditText)findViewById( R.id.search_box );

        // Each text change refilters the list adapter, so clearing the text in setUIState also
        // clears the filter.
        mSearchBox.addTextChangedListener( new TextWatcher() {

            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                try {
                    mApplicationListAdapter.filter( s );
                } catch ( Exception e ) {
                    Log.e( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
                }
            }

            public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }

            public void afterTextChanged( Editable s ) { }
        } );
    }

    /**
     * Adds the six items in the order of their constants, which onPrepareOptionsMenu relies on
     * when it looks items up by position.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        menu.add( 0, MENU_CHANGE_ICON, 0, R.string.menu_change_icon ).setIcon(
                R.drawable.ic_menu_change_icon );

        menu.add( 0, MENU_CHANGE_COLORS, 0, R.string.menu_change_colors ).setIcon(
                R.drawable.ic_menu_colors );

        menu.add( 0, MENU_CHANGE_ICON_SIZE, 0, R.string.menu_change_icon_size ).setIcon(
                R.drawable.ic_menu_change_icon_size );

        menu.add( 0, MENU_REORDER_ITEMS, 0, R.string.menu_reorder_mode ).setIcon(
                R.drawable.ic_menu_reorder_mode );

        menu.add( 0, MENU_CLEAR_ALL, 0, R.string.menu_remove_all ).setIcon(
                R.drawable.ic_menu_clear_all );

        menu.add( 0, MENU_EDIT_FOLDER, 0, R.string.menu_edit_folder ).setIcon(
                R.drawable.ic_menu_edit_folder );

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        super.onPrepareOptionsMenu( menu );

        // Errors, such as a failure reading the selected slot, are logged and the menu is still
        // shown.
        try {

            // Runs each time the menu opens, so enabled states follow the slot selected at that
            // moment.
            WaveItem item = AppModel.getInstance().getUserWaveItemAt( mSelectedIndex );

            // disable the change icon menu item if it doesn't apply
            boolean enableChangeIcon = !item.isEmpty();
            menu.getItem( MENU_CHANGE_ICON ).setEnabled( enableChangeIcon );

            // disable the edit folder menu item if it doesn't apply
            boolean enableEditFolder = item.isFolder() && !item.isRemote();
            // Remote folders are left out; addWaveItem likewise refuses to add items to them.
            menu.getItem( MENU_EDIT_FOLDER ).setEnabled( enableEditFolder );

            // change reorder menu item text and icon as needed
            // according to current reordering mode
            if ( mReorderingModeEnabled ) {
                menu.getItem( MENU_REORDER_ITEMS ).setIcon( R.drawable.ic_menu_revert );
                menu.getItem( MENU_REORDER_ITEMS ).setTitle( R.string.menu_edit_mode );
            } else {
                menu.getItem( MENU_REORDER_ITEMS ).setIcon( R.drawable.ic_menu_reorder_mode );
                menu.getItem( MENU_REORDER_ITEMS ).setTitle( R.string.menu_reorder_mode );
            }

        } catch ( Exception e ) {
            Log.e( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
        }

        return true;
    }

    /**
     * Switches the list between modes. It highlights one bottom button, swaps the search hint,
     * clears the search text and gives the adapter the intent whose matching components fill the
     * list.
     */
    private void setUIState( int mode, boolean shortcuts, boolean apps,
            boolean widgets, boolean plugins, int searchBoxHintResId,
            Intent applicationListAdapterIntent ) {

        // set the correct UI state only if a different mode
        // is selected
        if ( mMode != mode ) {

            mShortcutsButton.setSelected( shortcuts );
            mAppsButton.setSelected( apps );
            mWidgetsButton.setSelected( widgets );
            mPluginsButton.setSelected( plugins );

            mSearchBox.setHint( getString( searchBoxHintResId ) );
            // Clearing the text fires the TextWatcher, which resets the adapter filter.
            mSearchBox.setText( "" );

            mMode = mode;

            // Widgets are queried as broadcast receivers, and every other mode as activities.
            mApplicationListAdapter.setIntent(
                    applicationListAdapterIntent,
                    ( mode == Mode.WIDGETS ) ?
                        ApplicationListAdapter.IntentType.BROADCAST_INTENT
                        : ApplicationListAdapter.IntentType.ACTIVITY_INTENT );
        }
    }

    /**
     * Lists activities that handle ACTION_CREATE_SHORTCUT; picking one launches it, and its result
     * arrives as REQUEST_COMPLETE_SHORTCUT.
     */
    public void onButtonShortcutsClicked( View view ) {
        setUIState( Mode.SHORTCUTS, true, false, false, false, R.string.search_shortcuts,
                new Intent( Intent.ACTION_CREATE_SHORTCUT ) );
    }

    /**
     * Lists launcher activities (ACTION_MAIN with CATEGORY_LAUNCHER); onResume calls this to
     * return the list to app mode.
     */
    public void onButtonAppsClicked( View view ) {
        setUIState( Mode.APPS, false, true, false, false, R.string.search_apps,
                new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ) );
    }

    /**
     * Lists activities for the plugin widget action, then calls queryRemotePlugins on the receiver
     * that onResume built around the same adapter.
     */
    public void onButtonPluginsClicked( View view ) {

        try {
            setUIState( Mode.PLUGINS, false, false, false, true, R.string.search_widgets,
                    new Intent( PluginsConst.PLUGIN_WIDGET ).addCategory(
                            Intent.CATEGORY_DEFAULT ) );
            mPluginQueryReceiver.queryRemotePlugins( this );
        } catch ( Exception e ) {
            Log.e( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
        }
    }

    /**
     * Widgets skip the list. A widget ID is allocated first and the system widget picker is
     * launched with it. The empty custom info and extras lists add no entries beyond the installed
     * providers. A canceled pick frees the ID in onActivityResult.
     */
    public void onButtonWidgetsClicked( View view ) {

        int appWidgetId = WidgetsManager.getInstance().allocateAppWidgetId();

        Intent pickWidget = new Intent( AppWidgetManager.ACTION_APPWIDGET_PICK );
        pickWidget.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );

        ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
        pickWidget.putParcelableArrayListExtra( AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo );

        ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
        pickWidget.putParcelableArrayListExtra( AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras );

        startActivityForResult( pickWidget, REQUEST_COMPLETE_WIDGET );
    }

    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item ) {

        switch ( item.getItemId() ) {
            case MENU_CHANGE_ICON:
                // The chosen bitmap comes back in onActivityResultChooseIcon, which sets it on the
                // selected slot.
                startActivityForResult(
                        new Intent( this, IconSourceChooserActivity.class ),
                        REQUEST_CHOOSE_ICON );
                break;
            case MENU_CHANGE_COLORS:
                startActivity( new Intent( this, EditColorsActivity.class ) );
                overridePendingTransition( R.anim.fade, R.anim.hold );
                break;
            case MENU_CHANGE_ICON_SIZE:
                startActivity( new Intent( this, EditIconSizeActivity.class ) );
                overridePendingTransition( R.anim.fade, R.anim.hold );
                break;
            case MENU_REORDER_ITEMS:
                setReorderingModeEnabled( !mReorderingModeEnabled );
                break;
            case MENU_CLEAR_ALL:
                // Asks for confirmation; only OK wipes the model, marks it dirty and refreshes the
                // wave.
                new AlertDialog.Builder( this )
                .setTitle( R.string.title_clear_wave )
                .setIcon( R.drawable.icon_remove )
                .setMessage( R.string.clear_wave_message )
                .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick( DialogInterface dialog, int which ) {

                        mWaveDirty = true;
                        AppModel.getInstance().clearWaveItems();
                        refreshWave();
                    }

                } ).setNegativeButton( R.string.cancel, null ).create().show();
                break;
            case MENU_EDIT_FOLDER:
                // The folder editor gets the selected slot index; onPrepareOptionsMenu enables
                // this item only for local folders.
                Intent editFolderIntent =
                    new Intent( this, EditFolderActivity.class ).putExtra(
                            EditFolderActivity.EXTRA_SELECTED_FOLDER_INDEX, mSelectedIndex );
                startActivity( editFolderIntent );
                overridePendingTransition( R.anim.fade, R.anim.hold );
                break;
        }

        return super.onMenuItemSelected( featureId, item );
    }

    /**
     * Reads the slot count and items from AppModel; onResume calls it before setSelectedIndex,
     * which checks the index against mWaveItemCount.
     */
    private void loadWaveItems() {

        AppModel appModel = AppModel.getInstance();

        mWaveItemCount = appModel.getNumUserApps();
        mWaveView.setItems( appModel.getUserWaveItems() );
        mWaveView.invalidate();
    }

    private boolean onWaveViewTouch( MotionEvent event ) {

        int touchPoint = (int)event.getX();
        // Storing the touch point in AppModel lets onResume restore the same wave position later.
        AppModel.getInstance().setWaveTouchPoint( touchPoint );

        // record the selected index before touch
        int indexBeforeTouch = mWaveView.getSelectedIndex();

        // also memorize the selected index only if the user starts a touch gesture
        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            mSelectedIndexOnTouch = indexBeforeTouch;
        }

        // set position based on touch point
        mWaveView.setPosition( touchPoint, 0 );
        mWaveView.invalidate();

        // When the slot stays the same the method returns false, which lets the WaveView's own
        // touch handling run, and that is what detects the long press. Holding still on slot 3,
        // for example, keeps returning false until onWaveViewLongTouch fires.
        int indexAfterTouch = mWaveView.getSelectedIndex();
        setSelectedIndex( indexAfterTouch );
        updateStatusLine();

        // return true if the selected index has changed
        return indexBeforeTouch != indexAfterTouch;
    }

    @Override
    public void onBackPressed() {

        // if reordering mode is active fall out of it on pressing Back
        if ( mReorderingModeEnabled ) {
            setReorderingModeEnabled( false );
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Switches between the list popup and the item editor with cross-fades. The pointer arrow is
     * hidden while the editor shows, since setSelectedIndex also gives the editor its own pointer
     * position.
     */
    private void setReorderingModeEnabled( boolean enable ) {

        mReorderingModeEnabled = enable;

        if ( enable ) {
            mWaveItemEditorView.startAnimation( mWaveItemEditorFadeIn );
            mPopupContainer.startAnimation( mPopupContainerFadeOut );
            mSelectedItemPointer.setVisibility( View.GONE );

        } else {
            mWaveItemEditorView.startAnimation( mWaveItemEditorFadeOut );
            mPopupContainer.startAnimation( mPopupContainerFadeIn );
            mSelectedItemPointer.setVisibility( View.VISIBLE );
        }
    }

    private boolean onWaveViewLongTouch() {

        // activate reordering mode if it's not already set and user
        // is still hanging on the same icon as when the touch started
        if ( !mReorderingModeEnabled && mSelectedIndex == mSelectedIndexOnTouch ) {
            setReorderingModeEnabled( true );
        }

        // always consume this event
        return true;
    }

    private void setStatus( String status ) {
        mStatusLine.setText( status );
    }

    /**
     * For a folder, the folder_contains string is formatted with its item count and
     * AppConfig.Const.MAX_FOLDER_ITEMS; any other item clears the line.
     */
    private void updateStatusLine() {

        WaveItem item = AppModel.getInstance().getUserWaveItemAt( mSelectedIndex );

        if ( item.isFolder() ) {
            FolderWaveItem folder = (FolderWaveItem)item;
            setStatus(
                    getString(
                            R.string.folder_contains, folder.getNumItems(),
                            AppConfig.Const.MAX_FOLDER_ITEMS ) );
        } else {
            setStatus( "" );
        }
    }

    /**
     * Selects a slot and slides the pointer arrow under it by setting the arrow's left padding,
     * clamped so the whole arrow stays on screen.
     */
    private void setSelectedIndex( int index ) {

        // if an invalid index is passed change it to 0
        if ( index >= mWaveItemCount ) {
            index = 0;
        }

        mSelectedIndex = index;

        // The division by 2 is integer division before the float conversion, so a 21 px arrow
        // gives 10.
        float halfPointerWidth = mSelectedItemPointer.getDrawable().getIntrinsicWidth() / 2;

        float margin = GraphUtils.dipToPixelsExact( 5f );

        float newPadding = mWaveView.getMidScreenPosition( index ) - halfPointerWidth;
        // With a 20 px arrow and a 5 px margin, a slot centred at x=8 gives 8-10=-2, which is
        // raised to 5.
        newPadding = newPadding < margin ? margin : newPadding;

        // reused margin to also ensure that the right edge of the arrow stays within view
        int   upperLimit = (int)( mScreenWidth - margin - ( 2 * halfPointerWidth ) );
        // On a 480 px screen the limit is 480-5-20=455, so a slot centred at 478 (padding 468) is
        // pulled back to 455.
        newPadding = newPadding > upperLimit ? upperLimit : newPadding;

        mSelectedItemPointer.setPadding( (int)newPadding, 0, 0, 0 );
        mSelectedItemPointer.invalidate();

        // The editor gets the unclamped slot centre.
        mWaveItemEditorView.setSelectedItemPointerPosition(
                (int)mWaveView.getMidScreenPosition( index ) );

        // Button states depend on the new index, so they are recomputed on every selection.
        refreshWaveItemEditorViewButtonState();
    }

    /**
     * The move buttons need a neighbour on that side and a non-empty slot; with 8 slots, index 0
     * disables left and index 7 disables right. Remove and change icon need only a non-empty slot.
     */
    private void refreshWaveItemEditorViewButtonState() {

        boolean empty = AppModel.getInstance().getUserWaveItemAt( mSelectedIndex ).isEmpty();

        mWaveItemEditorView.setButtonMoveLeftEnabled(
                mSelectedIndex > 0 && !empty );

        mWaveItemEditorView.setButtonMoveRightEnabled(
                mSelectedIndex < mWaveItemCount - 1 && !empty );

        mWaveItemEditorView.setButtonRemoveEnabled( !empty );
        mWaveItemEditorView.setButtonChangeIconEnabled( !empty );
    }

    /**
     * A list tap replaces the selected slot. If that slot is a folder, the user must confirm first
     * because the folder would be overwritten; view is final so the dialog callback can use it.
     */
    public void onItemClick( AdapterView<?> parent, final View view, int position, long id ) {

        if ( AppModel.getInstance().getUserWaveItemAt( mSelectedIndex ).isFolder() ) {

            new AlertDialog.Builder( this )
            .setTitle( R.string.title_replace_folder )
            .setIcon( R.drawable.folder_closed )
            .setMessage( R.string.overwrite_folder_warning )
            .setPositiveButton( R.string.replace, new DialogInterface.OnClickListener() {

                public void onClick( DialogInterface dialog, int which ) {
                    ApplicationListItem item = (ApplicationListItem)view;
                    onItemSelected( item, false /* convertToFolder */ );
                }

            } ).setNegativeButton( R.string.cancel, null ).create().show();

        } else {
            ApplicationListItem item = (ApplicationListItem)view;
            onItemSelected( item, false /* convertToFolder */ );
        }
    }

    /**
     * The folder button adds the pick into a folder at the selected slot instead of replacing the
     * slot.
     */
    public void onFolderButtonClicked( ApplicationListItem item ) {
        onItemSelected( item, true /* convertToFolder */ );
    }

    private void onItemSelected( ApplicationListItem item, boolean convertToFolder ) {

        try {

            // Stored before the switch because shortcut mode finishes later in
            // onActivityResultCompleteShortcut, which reads this flag.
            mAddShortcutToFolder = convertToFolder;

            switch ( mMode ) {

                // Apps and plugins become wave items at once.
                case Mode.APPS:
                case Mode.PLUGINS: {
                    if ( item.isRemotePlugin() ) {
                        String pluginId = item.getAppDescriptor().id;
                        // if plugin already on the wave don't add it again
                        if ( AppModel.getInstance().getRemoteItem( pluginId ) != null ) {
                            ToastUtils.show( this, R.string.plugin_already_on_wave,
                                    R.drawable.icon_plugins, Gravity.CENTER, true );
                            // The break leaves the switch, which skips the add.
                            break;
                        }
                    }
                    WaveItem waveItem = createWaveItemFromApplicationListItem( item );
                    addWaveItem( waveItem, convertToFolder );
                    break;
                }
                // A shortcut needs the chosen create-shortcut activity to run first; the item is
                // built from its result.
                case Mode.SHORTCUTS: {
                    Intent baseIntent = mApplicationListAdapter.getBaseIntent();
                    Intent action = item.getIntent( baseIntent );
                    startActivityForResult( action, REQUEST_COMPLETE_SHORTCUT );
                    break;
                }
            }

        } catch ( Exception e ) {
            Toast.makeText( this, "Oops! Something went wrong. Please notify the developer.", Toast.LENGTH_LONG ).show();
            Log.e( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
        }
    }

    /**
     * A remote plugin row becomes a RemoteWaveItem carrying id, icon and label. Any other row
     * becomes a plain WaveItem that launches the row's intent, built from the adapter's base
     * intent.
     */
    private WaveItem createWaveItemFromApplicationListItem( ApplicationListItem item ) {

        WaveItem waveItem;

        if ( item.isRemotePlugin() ) {
            RemoteWaveItem remoteItem = new RemoteWaveItem();
            remoteItem.setId( item.getItemId() );
            remoteItem.setIcon( item.getAppDescriptor().icon );
            remoteItem.setLabel( item.getLabel() );
            remoteItem.loadInternalData( this );
            waveItem = remoteItem;
        } else {
            waveItem = new WaveItem();
            Intent baseIntent = mApplicationListAdapter.getBaseIntent();
            Intent action = item.getIntent( baseIntent );
            waveItem.setActionIntent( action );
        }

        return waveItem;
    }

    /**
     * Routes each finished request. The widget path runs REQUEST_COMPLETE_WIDGET, then
     * REQUEST_CONFIGURE_WIDGET only if the provider has a configure activity, and adds the item at
     * the end.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // if the user canceled the widget configuration or selection,
        // delete the widget ID
        if ( resultCode == RESULT_CANCELED &&
                ( requestCode == REQUEST_COMPLETE_WIDGET ||
                        requestCode == REQUEST_CONFIGURE_WIDGET ) ) {
            // A canceled pick or configuration frees the widget ID allocated in
            // onButtonWidgetsClicked.
            WidgetsManager.getInstance().deleteLastAllocatedId();
        }

        // Any result other than OK, canceled ones included, stops here.
        if ( resultCode != RESULT_OK ) {
            Log.i( TAG, "Action cancelled" );
            return;
        }

        try {
            if ( requestCode == REQUEST_COMPLETE_SHORTCUT ) {
                onActivityResultCompleteShortcut( data );
            }
            else if ( requestCode == REQUEST_COMPLETE_WIDGET ) {
                onActivityResultCompleteWidget( data );
            }
            else if ( requestCode == REQUEST_CONFIGURE_WIDGET ) {
                onActivityResultConfigureWidget( data );
            }
            else if ( requestCode == REQUEST_CHOOSE_ICON ) {
                onActivityResultChooseIcon( data );
            }
        } catch ( Exception e ) {
            Log.e( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
        }
    }

    /**
     * The configure activity's result data is not read; the ID comes from WidgetsManager's last
     * allocation, made in onButtonWidgetsClicked.
     */
    private void onActivityResultConfigureWidget( Intent data ) {
        int appWidgetId = WidgetsManager.getInstance().getLastAllocatedId();
        if ( appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ) {
            addWidgetWaveItem( appWidgetId );
        }
    }

    /**
     * The picker returns the bound widget ID. A provider with a configure activity is sent there
     * first and its item is added when REQUEST_CONFIGURE_WIDGET returns; otherwise the item is
     * added now.
     */
    private void onActivityResultCompleteWidget( Intent data ) {
        int appWidgetId = data.getExtras().getInt( AppWidgetManager.EXTRA_APPWIDGET_ID );
        WidgetsManager widgetsManager = WidgetsManager.getInstance();
        AppWidgetProviderInfo appWidgetInfo = widgetsManager.getAppWidgetInfo( appWidgetId );

        if ( appWidgetInfo.configure != null ) {
            Intent intent = new Intent( AppWidgetManager.ACTION_APPWIDGET_CONFIGURE );
            intent.setComponent( appWidgetInfo.configure );
            intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
            startActivityForResult( intent, REQUEST_CONFIGURE_WIDGET );
        } else {
            addWidgetWaveItem( appWidgetId );
        }
    }

    private void onActivityResultChooseIcon( Intent data ) {
        WaveItem item = AppModel.getInstance().getUserWaveItems()[ mSelectedIndex ];
        // The wave is marked dirty so that onPause saves it.
        Bitmap icon = data.getParcelableExtra( IconSourceChooserActivity.EXTRA_ICON );
        mWaveDirty = true;
        item.setIcon( icon );
        // The item object taken from the model is updated directly, and the service is told to
        // reload its items.
        WaveLauncherService.sendCommand( this, WaveLauncherService.COMMAND_REFRESH_WAVE_ITEMS );
    }

    /**
     * Builds a wave item from a finished shortcut request. The icon comes from the bitmap extra,
     * else from the icon resource extra, else from the platform's default app icon.
     */
    private void onActivityResultCompleteShortcut( Intent data ) {

        Intent intent = data.getParcelableExtra( Intent.EXTRA_SHORTCUT_INTENT );
        String name   = data.getStringExtra( Intent.EXTRA_SHORTCUT_NAME );

        Bitmap icon = data.getParcelableExtra( Intent.EXTRA_SHORTCUT_ICON );
        // if the bitmap is null, let's see if we can get the icon via the ICON_RESOURCE extra
        if ( icon == null ) {
            Parcelable extra = data.getParcelableExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE );
            if ( extra != null && extra instanceof Intent.ShortcutIconResource ) {
                try {
                    Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource)extra;
                    PackageManager packageManager = getPackageManager();
                    Resources resources = packageManager.getResourcesForApplication( iconResource.packageName );
                    // Any exception in this lookup leaves icon null, so the default icon below is
                    // used.
                    int id = resources.getIdentifier( iconResource.resourceName, null, null );
                    icon = GraphUtils.loadBitmap( resources, id );
                } catch ( Throwable e ) {
                    // oh well... we'll have to do without this one
                }
            }
        }

        if ( icon == null ) {
            icon = GraphUtils.loadBitmap( getResources(), android.R.drawable.sym_def_app_icon );
        }

        WaveItem item = new WaveItem();
        item.setActionIntent( intent );
        item.setLabel( name );
        item.setIcon( icon );

        // mAddShortcutToFolder was set by onItemSelected when this request started.
        addWaveItem( item, mAddShortcutToFolder );
     }

    /**
     * Decides whether the widget goes into a folder. A local item that is not a folder makes the
     * user choose folder or replace, a local folder takes the widget directly, and an empty or
     * remote slot is replaced.
     */
    private void addWidgetWaveItem( final int appWidgetId ) {

        WaveItem selectedItem = AppModel.getInstance().getUserWaveItemAt( mSelectedIndex );

        if ( !selectedItem.isEmpty() && !selectedItem.isRemote() ) {

            if ( !selectedItem.isFolder() ) {
                new AlertDialog.Builder( EditWaveActivity.this )
                .setTitle( R.string.add_widget_action_title )
                .setIcon( R.drawable.ic_menu_help )
                .setMessage( R.string.add_widget_action_text )
                .setPositiveButton( R.string.add_widget_action_button_folder,
                    new DialogInterface.OnClickListener() {

                        public void onClick( DialogInterface dialog, int which ) {
                            // The folder choice makes addWaveItem wrap the existing item and the
                            // widget in a new folder.
                            doAddWidgetWaveItem( appWidgetId, true );
                        }

                } ).setNegativeButton( R.string.add_widget_action_button_replace,
                            new DialogInterface.OnClickListener() {

                    public void onClick( DialogInterface dialog, int which ) {
                        doAddWidgetWaveItem( appWidgetId, false );
                    }

                } ).create().show();
            } else {
                doAddWidgetWaveItem( appWidgetId, true );
            }
        } else {
            doAddWidgetWaveItem( appWidgetId, false );
        }
    }

    /**
     * Builds a WidgetWaveItem from the provider info: label, minimum size, and an icon loaded from
     * the provider's package when info.icon is non-zero, otherwise null. Failures are logged and
     * nothing is added.
     */
    private void doAddWidgetWaveItem( int appWidgetId, boolean addItemToExistingFolder ) {

        try {
            WidgetWaveItem item = new WidgetWaveItem();

            WidgetsManager widgetsManager = WidgetsManager.getInstance();
            AppWidgetProviderInfo appWidgetInfo = widgetsManager.getAppWidgetInfo( appWidgetId );

            Bitmap icon = null;

            if ( appWidgetInfo.icon != 0 ) {
                String packageName = appWidgetInfo.provider.getPackageName();
                Drawable drawable = getPackageManager().getDrawable(
                        packageName, appWidgetInfo.icon, null );

                icon = GraphUtils.drawableToBitmap(drawable);
            }

            item.setAppWidgetId( appWidgetId );
            item.setIcon( icon );
            item.setLabel( appWidgetInfo.label );
            item.setMinSize( appWidgetInfo.minWidth, appWidgetInfo.minHeight );
            addWaveItem( item, addItemToExistingFolder );
        } catch ( Exception e ) {
            Log.e( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
        }
    }

    private void addWaveItem( WaveItem item, boolean convertToFolder ) {

        // Every path marks the wave dirty, even one where the add is then refused.
        mWaveDirty = true;

        // initialize item with the EditWaveActivity context
        // so that it can load its internal data
        item.loadInternalData( this );

        AppModel appModel = AppModel.getInstance();

        // When converting, the target decides the outcome: a remote folder refuses, a local folder
        // appends, and anything else is wrapped with the new item in a new folder.
        if ( convertToFolder ) {
            WaveItem targetItem = appModel.getUserWaveItemAt( mSelectedIndex );
            // add to existing folder
            if ( targetItem.isFolder() ) {
                if ( targetItem.isRemote() ) {
                    ToastUtils.show( this, R.string.cannot_add_items_to_plugin,
                            R.drawable.icon_plugins, Gravity.CENTER, true );
                } else {
                    // addItem returns an AddItemResult code; a failure such as a full folder or a
                    // duplicate only shows a toast.
                    int result = ( (FolderWaveItem)targetItem ).addItem( item );
                    // notify user if an error occurred
                    if ( result != FolderWaveItem.AddItemResult.SUCCESS ) {
                        notifyAddItemToFolderError( result );
                    }
                }
            } else {
                // for any other type of item... create a folder and hold that item plus the new item
                FolderWaveItem folderItem = new FolderWaveItem();
                // If slot 2 holds app A and the folder button is used for B, a new folder with A
                // and B replaces A; if slot 2 was empty, the folder holds only B.
                if ( !targetItem.isEmpty() ) {
                    folderItem.addItem( targetItem );
                }
                folderItem.addItem( item );
                // save a reference to the folder item
                appModel.setItem( mSelectedIndex, folderItem, false /* notify */ );
            }
        } else {
            // add regularly
            appModel.setItem( mSelectedIndex, item, true );
            // Auto-advance wraps around: with 8 slots, an add at index 7 asks for 8, which
            // setSelectedIndex turns into 0.
            if ( mAutoAdvanceOnEdit ) {
                setSelectedIndex( mSelectedIndex + 1 );
            }
        }

        // The refresh runs on every path, including a refused add.
        refreshWave();
        updateStatusLine();
    }

    /**
     * The wave view is reloaded from the model, and the service is told to refresh its wave items.
     */
    private void refreshWave() {
        mWaveView.setItems( AppModel.getInstance().getUserWaveItems() );
        mWaveView.refreshSelectedIndex();
        mWaveView.invalidate();
        WaveLauncherService.sendCommand( this, WaveLauncherService.COMMAND_REFRESH_WAVE_ITEMS );
        // Editor buttons are recomputed because the selected slot may have turned empty or
        // non-empty.
        refreshWaveItemEditorViewButtonState();
    }

    /**
     * Maps folder AddItemResult codes to messages; a code not listed leaves resourceId at 0 and
     * nothing is shown.
     */
    private void notifyAddItemToFolderError( int errorCode ) {

        int resourceId = 0;

        switch ( errorCode ) {
            case FolderWaveItem.AddItemResult.ERROR_FOLDER_FULL:
                resourceId = R.string.folder_full;
                break;
            case FolderWaveItem.AddItemResult.ERROR_ITEM_ALREADY_EXISTS:
                resourceId = R.string.item_already_in_folder;
                break;
        }

        if ( resourceId != 0 ) {
            ToastUtils.show( this, resourceId, R.drawable.folder_closed,
                    Gravity.CENTER, false );
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the one on onCreate's error path, uses a hold then fade-out
        // transition.
        overridePendingTransition( R.anim.hold, android.R.anim.fade_out );
    }

    @Override
    protected void onPause() {

        super.onPause();

        try {

            if ( mWaveDirty ) {
                // The toast shows whenever a save is attempted, whether or not it succeeds.
                Toast.makeText( this, R.string.saving_changes, Toast.LENGTH_SHORT ).show();
                boolean savedSuccessfully = AppModel.getInstance().saveAndNotify();
                if ( savedSuccessfully ) {
                    // On failure the flag stays set, so the next pause tries to save again.
                    mWaveDirty = false;
                }
            }

            mApplicationListAdapter.onPause();

            // The receiver is unregistered on every pause and recreated in onResume, which keeps
            // register and unregister calls paired.
            mPluginQueryReceiver.unregister( this );
            mPluginQueryReceiver = null;

        } catch ( Exception e ) {
            Log.d( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        try {

            // setSelectedIndex below needs this width to clamp the pointer arrow.
            mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();

            // Must come before setSelectedIndex, which checks the index against mWaveItemCount.
            loadWaveItems();

            // Returns the list to app mode; setUIState does nothing if app mode is already active.
            onButtonAppsClicked( null );

            // Restores the wave position last touched, which onWaveViewTouch kept in AppModel.
            mWaveView.setPosition( AppModel.getInstance().getWaveTouchPoint(), 0 );
            mWaveView.setMaxIconSize( AppConfig.getWaveMaxIconSize() );

            // Uses the launching intent's index if present, otherwise re-applies the current
            // selection; an index at or past the slot count becomes 0.
            setSelectedIndex( getIntent().getIntExtra( EXTRA_INDEX, mSelectedIndex ) );

            mAutoAdvanceOnEdit = AppConfig.getAutoAdvanceOnEdit();

            mApplicationListAdapter.onResume();

            // A fresh receiver is built around the adapter on each resume.
            mPluginQueryReceiver = new PluginQueryReceiver( mApplicationListAdapter );
            mPluginQueryReceiver.register( this );

        } catch ( Exception e ) {
            Log.d( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
        }
    }

    /**
     * Same request as the change icon menu item, so the result is handled by
     * onActivityResultChooseIcon.
     */
    public void onButtonChangeIconClicked() {
        startActivityForResult(
                new Intent( this, IconSourceChooserActivity.class ),
                REQUEST_CHOOSE_ICON );
    }

    /**
     * Swaps with the left neighbour and selects it, so the selection follows the moved item: the
     * item at index 4 moves to 3, and slot 3 is then selected. The editor enables this button only
     * when the index is above 0.
     */
    public void onButtonMoveLeftClicked() {
        swapWaveItems( mSelectedIndex, mSelectedIndex - 1 );
        setSelectedIndex( mSelectedIndex - 1 );
    }

    /**
     * Mirror of move left; the editor enables it only below the last slot, so index + 1 stays
     * inside the wave.
     */
    public void onButtonMoveRightClicked() {
        swapWaveItems( mSelectedIndex, mSelectedIndex + 1 );
        setSelectedIndex( mSelectedIndex + 1 );
    }

    /**
     * Removing a folder drops all of its contents, so the user confirms first; other items are
     * removed at once.
     */
    public void onButtonRemoveClicked() {

        if ( AppModel.getInstance().getUserWaveItemAt( mSelectedIndex ).isFolder() ) {

            new AlertDialog.Builder( this )
            .setTitle( R.string.title_delete_folder )
            .setIcon( R.drawable.folder_closed )
            .setMessage( R.string.delete_folder_warning )
            .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick( DialogInterface dialog, int which ) {
                    removeSelectedItem();
                }

            } ).setNegativeButton( R.string.cancel, null ).create().show();

        } else {
            removeSelectedItem();
        }
    }

    /**
     * The slot gets a new empty WaveItem rather than being deleted, so the slot count and all
     * other positions stay the same.
     */
    private void removeSelectedItem() {

        try {
            AppModel.getInstance().setItem( mSelectedIndex, new WaveItem(), true );
            mWaveDirty = true;
            refreshWave();
        } catch ( Exception e ) {
            Log.e( TAG, e.toString() + ' ' + Log.getStackTraceString( e ) );
        }
    }

    /**
     * itemA is saved before the first setItem overwrites its slot. Both writes pass notify false,
     * and refreshWave then redraws and tells the service to reload.
     */
    private void swapWaveItems( int indexA, int indexB ) {

        AppModel appModel = AppModel.getInstance();

        WaveItem[] items = appModel.getUserWaveItems();

        WaveItem itemA = items[ indexA ];
        appModel.setItem( indexA, items[ indexB ], false /* notify */ );
        appModel.setItem( indexB, itemA, false /* notify */ );

        mWaveDirty = true;

        refreshWave();
    }

    /**
     * List modes stored in mMode; the values start at 1, so the initial 0 matches none of them.
     */
    private static final class Mode {
        public static final int APPS       = 1;
        public static final int SHORTCUTS  = 2;
        public static final int WIDGETS    = 3;
        public static final int PLUGINS    = 4;
    }
}
