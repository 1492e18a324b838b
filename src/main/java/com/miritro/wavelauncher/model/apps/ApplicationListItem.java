/*
 * Row view for one descriptor, showing its label, icon, a checkbox and a folder button whose
 * clicks are forwarded to the adapter. setInfo shows the descriptor's own icon if it has one;
 * otherwise it shows a bitmap from the adapter's DrawableCache or, failing that, the default icon
 * while a BitmapLoader runs. The loader runs on the adapter's execution queue, caches the loaded
 * bitmap and posts an InfoSetter to the adapter's Handler to apply it. Rebinding the row cancels
 * the previous loader, and the view's monitor guards mBitmap between the loader thread and the
 * posted setter.
 */
package com.miritro.wavelauncher.model.apps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.utils.GraphUtils;

public class ApplicationListItem extends LinearLayout implements View.OnClickListener, Checkable {
	
	private AppDescriptor mAppDescriptor = null;
	private ImageView mBitmapView;
	private TextView mLabelTextView;
	private CheckBox mCheckBox;
	private ImageButton mFolderButton;
	private BitmapLoader mBitmapLoader = null;
	private Bitmap mBitmap = null;
	
	private ApplicationListAdapter mParent = null;

	private static final String TAG = "ApplicationListItem";
	
	public ApplicationListItem(ApplicationListAdapter parent) {
		super( parent.getContext() );
		
		LayoutInflater.from( parent.getContext() ).inflate( R.layout.application_list_item, this, true);
		this.mParent = parent;
		
		mBitmapView = (ImageView) findViewById(R.id.icon);
        mLabelTextView = (TextView) findViewById(R.id.text);
        mCheckBox = (CheckBox) findViewById(R.id.checkbox);
        mFolderButton = (ImageButton) findViewById(R.id.folder_button);
        mFolderButton.setOnClickListener( this );
        
        // Every new row starts with its checkbox checked.
        mCheckBox.setChecked( true );
	}
	
	public synchronized void setInfo(AppDescriptor appDescriptor, Bitmap defaultBitmap) {
		try {
			// Recycled rows cancel any pending load so the previous app's icon cannot land on this
			// row; the cancel is only a flag that the loader and InfoSetter check.
			if ( mBitmapLoader != null ) {
				mBitmapLoader.cancel();
				mBitmapLoader = null;
				mBitmap = null;
			}
			mAppDescriptor = appDescriptor;
			if ( mAppDescriptor.icon != null ) {
				setIcon( mAppDescriptor.icon );
			} else {
				String id = getItemId();
				mBitmap = mParent.getBitmapCache().get( id );
				setIcon( mBitmap != null ? mBitmap : defaultBitmap );
				if ( mBitmap == null ) {
					mBitmapLoader = new BitmapLoader();
					mParent.getExecutionQueue().enqueue( mBitmapLoader );
				}
			}
			// The folder button appears only when a listener is set and the entry is not a folder.
			mFolderButton.setVisibility( mParent.getFolderButtonListener() != null && ! mAppDescriptor.isFolder ? VISIBLE : GONE );
    	} catch ( Exception exc ) {
    		Log.e( TAG, exc.toString() + " " + Log.getStackTraceString( exc ) );
    	}
	}
	
	/**
	 * An explicit id wins; otherwise the package and class names are joined with no separator,
	 * e.g. "com.a" and "com.a.Main" give "com.acom.a.Main". The result is null when there is no
	 * activityInfo.
	 */
	public String getItemId() {
		return mAppDescriptor.id != null ? 
				mAppDescriptor.id :
				mAppDescriptor.resolveInfo.activityInfo == null ? null :
				mAppDescriptor.resolveInfo.activityInfo.packageName + mAppDescriptor.resolveInfo.activityInfo.name;
	}
	
	public ComponentName getComponentName() {
		return new ComponentName( mAppDescriptor.resolveInfo.activityInfo.packageName, mAppDescriptor.resolveInfo.activityInfo.name );
	}
	
	public ResolveInfo getInfo() {
		return mAppDescriptor.resolveInfo;
	}
	
	public boolean isRemotePlugin() {
		return mAppDescriptor.isRemote;
	}
	
	public boolean isFolder() {
		return mAppDescriptor.isFolder;
	}
	
	public void setIcon(Bitmap bitmap) {
		mBitmapView.setImageBitmap( bitmap );
	}
	
	public AppDescriptor getAppDescriptor() {
		return mAppDescriptor;
	}
	
	public void setLabel(CharSequence name) {
		mLabelTextView.setText( name );
	}
	
	public String getLabel() {
		return mAppDescriptor.displayName;
	}

	@Override
	public void onClick(View v) {
		mParent.onFolderButtonClick( this );
	}

	public Intent getIntent( final Intent baseIntent ) {
		Intent intent = new Intent(baseIntent);
		// The package comes from applicationInfo and the class from activityInfo; if either is
		// null, the copy becomes a create-shortcut intent carrying the label.
		String packageName = mAppDescriptor.resolveInfo.activityInfo.applicationInfo.packageName;
        String className   = mAppDescriptor.resolveInfo.activityInfo.name;
        if ( packageName != null && className != null ) {
        	intent.setClassName( packageName, className );
        } else {
        	intent.setAction( Intent.ACTION_CREATE_SHORTCUT );
        	intent.putExtra( Intent.EXTRA_SHORTCUT_NAME, mAppDescriptor.displayName );
        }
        return intent;
	}
	
	@Override
	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	@Override
	public void toggle() {
		mCheckBox.toggle();
	}
	
	/**
	 * Loads the icon for the row's descriptor on the execution queue thread and hands it to the UI
	 * thread through InfoSetter.
	 */
	private class BitmapLoader implements Runnable {
		private final static String TAG = "ApplicationListItem.BitmapLoader";
		
		private boolean mCancelled = false;
		// Taken when setInfo queues the loader, so a rebind meanwhile cannot mix two apps.
		private final AppDescriptor mDescriptor = mAppDescriptor;
		private final String mId = getItemId();
		
		public BitmapLoader() {
		}
		
		public void cancel() {
			mCancelled = true;
		}
		
		@Override
		public void run() {
			if ( ! mCancelled ) {
				try {
					PackageManager pm = getContext().getPackageManager();
		    		Bitmap bitmap = GraphUtils.drawableToBitmap(mDescriptor.resolveInfo.loadIcon(pm));
		    		// A null bitmap is not cached, and InfoSetter then leaves the default icon in
		    		// place.
		    		if ( bitmap != null ) {
		    			mParent.getBitmapCache().put( mId, bitmap );
		    		}
		    		synchronized( ApplicationListItem.this ) {
						mBitmap = bitmap;
						// Posting to the adapter's Handler runs setIcon on the thread that built
						// the adapter, as view updates require.
						mParent.getHandler().post( new InfoSetter() );
					}
				} catch ( Throwable exc ) {
					Log.e( TAG, exc.toString() + " " + Log.getStackTraceString( exc ) );
				}
			}
		}
		
		private class InfoSetter implements Runnable {
			@Override
			public void run() {
				synchronized( ApplicationListItem.this ) {
					// The flag is checked again here, so a rebind that happens after posting still
					// keeps this icon off the row.
					if ( ! mCancelled && mBitmap != null ) {
						setIcon( mBitmap );
					}
				}
			}
		}
	}
}
