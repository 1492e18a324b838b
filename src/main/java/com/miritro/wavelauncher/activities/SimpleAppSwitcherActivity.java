/*
 * Shows the apps behind recent tasks as a scrolling strip of icons with mirrored reflections, and
 * lets the user jump back into one. RunningAppsAdapter builds its list from up to 20 running
 * tasks. It keeps only those whose package has a live process and is not this app, and it fills
 * the list when created and again on every onResume. Selecting an item cross-fades the app's label
 * between two text views. Clicking relaunches the task's base activity, falling back to the
 * package's launch intent if that fails.
 */
package com.miritro.wavelauncher.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.model.AppDrawerConfig;
import com.miritro.wavelauncher.ui.RunningAppItem;
import com.miritro.wavelauncher.ui.RunningAppsView;
import com.miritro.wavelauncher.utils.GraphUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SimpleAppSwitcherActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "SimpleAppSwitcherActivity";	 
	private RunningAppsAdapter mAdapter;
    private RunningAppsView mCoverFlow;
    private TextView mFadeInName;
    private TextView mFadeOutName;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The zoom-in entrance animation is set here, paired with the zoom-out exit that finish
    	// applies.
    	overridePendingTransition(R.anim.zoom_in, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_app_switcher_activity);
		// Creating the adapter already queries the running tasks, so the gallery has data as soon
		// as it is attached below.
		this.mAdapter = new RunningAppsAdapter(this);
		mFadeInName = (TextView) findViewById(R.id.fade_in_name);
		mFadeOutName = (TextView) findViewById(R.id.fade_out_name);
		// Only the fade-in label starts visible; the other one is used to fade the previous name
		// out.
		mFadeOutName.setVisibility(View.INVISIBLE);
		
		this.mCoverFlow = (RunningAppsView) findViewById(R.id.app_gallery);
		this.mCoverFlow.setAdapter(mAdapter);
		this.mCoverFlow.setOnItemClickListener(this);
		
		this.mCoverFlow.setOnItemSelectedListener(new OnItemSelectedListener(){
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					RunningTaskInfo task = (RunningTaskInfo) mAdapter.getItem(position);
					PackageManager packageManager = getPackageManager();
					// Resolves the label from the package of the task's base activity; a package
					// that no longer exists throws and is only logged, leaving both labels
					// unchanged.
					String appName = (String) packageManager.getApplicationInfo(task.baseActivity.getPackageName(), 0).loadLabel(packageManager);
					// The label currently shown moves to the fade-out view before the new name
					// replaces it, so the two animations below play as a cross-fade.
					mFadeOutName.setText(mFadeInName.getText());
					mFadeInName.setText(appName);
				    mFadeInName.startAnimation(AnimationUtils.loadAnimation(SimpleAppSwitcherActivity.this, android.R.anim.fade_in));
				    mFadeOutName.startAnimation(AnimationUtils.loadAnimation(SimpleAppSwitcherActivity.this, android.R.anim.fade_out));
				} catch (NameNotFoundException e) {
					Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}			
		});
		

		View background = findViewById(R.id.background);
		background.setBackgroundColor(AppDrawerConfig.getBackgroundColor());
    }

    
    @Override
    public void finish () {
    	super.finish();
    	// Runs after super.finish so the zoom-out becomes this activity's exit animation.
    	overridePendingTransition(0, R.anim.zoom_out);
    }
    
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		final RunningTaskInfo appTask = (RunningTaskInfo) adapterView.getItemAtPosition(position);
		try {
			Intent launchIntent = new Intent();
			// Targets the exact activity the task was started from, with the new-task flag so it
			// opens in its own task rather than on top of this switcher.
			launchIntent.setClassName(appTask.baseActivity.getPackageName(), appTask.baseActivity.getClassName());
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Source bounds come from the clicked item's position inside its parent and tell the
			// target where the launch started; a null view just skips them.
			if(view != null)
				launchIntent.setSourceBounds(new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
			startActivity(launchIntent);
		} catch (Exception e) {
			// Any failure of the direct launch falls through to the package's own launch intent.
			Log.e(TAG, e.toString() + ": Failed to launch task to its last state. Trying front door...");
			
			try {
				// getLaunchIntentForPackage returns null when the package has no launchable entry;
				// the resulting exception is caught and logged below, so nothing starts.
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appTask.baseActivity.getPackageName());
				if(view != null)
					launchIntent.setSourceBounds(new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
				startActivity(launchIntent);
			} catch (Exception e2) {
				Log.e(TAG, e2.toString() + " " + Log.getStackTraceString(e2));
			}
		}
	}
	
	
	
	@Override
	protected void onResume() {
	      super.onResume();
	      try {
	    	  // Refreshing on each resume rebuilds the task list, so the switcher reflects apps
	    	  // opened or closed while it was away.
	    	  if (mAdapter != null) {
	    		  mAdapter.refresh();
	    	  }
	      } catch (Exception e) {
	    	  Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e)); 
	      }
	}



	/**
	 * Adapter over the filtered task list; the pid map built alongside it lets each item view get
	 * the process id of its task's package.
	 */
	public class RunningAppsAdapter extends BaseAdapter
	{
		private Context mContext = null;
		private List<RunningTaskInfo> mRunningApps = new ArrayList<RunningTaskInfo>();
		private List<RunningAppProcessInfo> mRunningProcesses;
		private HashMap<String, Integer> mPackageToPidMap = new HashMap<String, Integer>();
		
		public RunningAppsAdapter(Context context)
		{
			mContext = context;
			refresh();
		}
			
		public void refresh() {
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Activity.ACTIVITY_SERVICE);
			// Asks for at most 20 tasks.
			List<RunningTaskInfo> runningApps = activityManager.getRunningTasks(20);
			mRunningProcesses = activityManager.getRunningAppProcesses();

			mPackageToPidMap.clear();
			mRunningApps.clear();
			// Every package listed in a process maps to that process's pid. When one package
			// appears in several processes, the last one listed wins, and pid 0 is never stored.
			for (RunningAppProcessInfo process : mRunningProcesses) {
				for (String packageName : process.pkgList) {
					int pid = process.pid;
					if (pid != 0) {
						mPackageToPidMap.put(packageName, pid); 
					}
				}
			}
			
			// Leaves out this app's own package and any task whose package has no entry in the pid
			// map, for example a task whose process has already died.
			final String selfPackageName = getPackageName();
			for (RunningTaskInfo task : runningApps) {
				String packageName = task.baseActivity.getPackageName();
				if (!packageName.equals(selfPackageName) && mPackageToPidMap.containsKey(packageName)) {
					mRunningApps.add(task);
				}
			}
			// Tells the gallery to redraw with the rebuilt list.
			notifyDataSetChanged();
		}

		
		@Override
		public int getCount() {
			return mRunningApps == null ? 0 : mRunningApps.size();		
		}

		@Override
		public Object getItem(int position) {
			return mRunningApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as RunningAppItem; a new one is made only when none is
			// passed in.
			RunningAppItem runningAppView = (RunningAppItem) convertView;
			
			if (runningAppView == null) {
				runningAppView = new RunningAppItem(mContext, this);
			}
						
			try {
				RunningTaskInfo task = mRunningApps.get(position);
				String packageName = task.baseActivity.getPackageName();       
   
		        // Use the application icon as the thumbnail
				Bitmap b = null;
		        if(b == null) {
		           PackageManager packageManager = mContext.getPackageManager(); 	
		           // The package's application icon is turned into a bitmap and given a reflection
		           // before it is set on the item.
		           b = GraphUtils.drawableToBitmap(packageManager.getApplicationIcon(packageName));
		        }
		        runningAppView.setBitmap(getReflection(b));
				// Passes the pid from the map built in refresh; if loading the icon fails, the
				// error is logged and the view is returned as it was.
				runningAppView.setRunningTaskInfo(mPackageToPidMap.get(packageName), task);
			} catch (Exception e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e)); 
			}
			
			
			return runningAppView;
		}
					/**
					 * Returns the image with its bottom half flipped and faded beneath it, e.g. a
					 * 96x96 icon gives reflectionHeight 48, totalHeight 144 and a 96x144 result.
					 */
					public Bitmap getReflection(Bitmap image){
				    	  	int width = image.getWidth();
				    	  	int height = image.getHeight();
				    	  	
				    	  	// Integer division matters here: for an odd height such as 97, the
				    	  	// reflection is 48 rows copied from rows 48 to 95, so the last row is
				    	  	// not mirrored and the result is 145 high.
				    	  	int reflectionHeight =  height / 2;
				    	  	int totalHeight = height + height / 2;
				    	  	
				    	  	Matrix matrix = new Matrix();
				    	  	// A y scale of -1 mirrors the copied rows top to bottom.
				    	  	matrix.preScale(1,-1);

				               //Create a Bitmap with the flip matrix applied to it.
				               //We only want the bottom half of the image.
				            Bitmap reflectionImage = Bitmap.createBitmap(image,0, reflectionHeight,width,reflectionHeight, matrix, false);

				               //Create a new bitmap with same width but taller to fit reflection
				           Bitmap bitmapWithReflection = Bitmap.createBitmap(width , 
				                         (totalHeight), Config.ARGB_8888);

				           //Create a new Canvas with the bitmap that's big enough for
				           //the image plus reflection
				            Canvas canvas = new Canvas(bitmapWithReflection);
				           //Draw in the original image
				            canvas.drawBitmap(image, 0, 0, null);
				           //Draw in the reflection
				            canvas.drawBitmap(reflectionImage,0, image.getHeight(), null);
				    	  
				           //Create a shader that is a linear gradient that covers the reflection
				            Paint paint = new Paint(); 
				            // The gradient runs from alpha 0x70 at the top of the reflection to
				            // fully transparent at the bottom; under the mode set below only its
				            // alpha counts.
				            LinearGradient shader = new LinearGradient(0, image.getHeight(),
				                              0, totalHeight, 
				                              0x70ffffff, 0x00ffffff,
				    		          
				                              TileMode.CLAMP);
				           //Set the paint to use this shader (linear gradient)
				            paint.setShader(shader); 
				            
				           // DST_IN keeps the pixels already drawn and scales their alpha by the
				           // gradient's. Because the rectangle starts at the original height, the
				           // mirrored part fades out while the icon itself stays untouched.
				           paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN)); 
				           //Draw a rectangle using the paint with our linear gradient
				            canvas.drawRect(0, height, width, 
				                         bitmapWithReflection.getHeight(), 
				                         paint); 
				    	  
				   return bitmapWithReflection;
				}
		}
}
