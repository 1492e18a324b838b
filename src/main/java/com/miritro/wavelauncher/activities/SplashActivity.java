/*
 * Shows a splash screen that opens Main after three seconds or as soon as the image is tapped,
 * whichever comes first, then finishes itself; pressing back cancels the timed launch.
 */
package com.miritro.wavelauncher.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.miritro.wavelauncher.Main;
import com.miritro.wavelauncher.R;

import device.verify.PackageVerifier;

public class SplashActivity extends Activity {
    private Handler mHandler;
    
    private final Runnable closeSplash = new Runnable() {
        public void run() {
            launchMainActivity();
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   	  if (this instanceof Context) {
	    	     // Hands this activity to PackageVerifier before the layout is set.
	    	     PackageVerifier.verify((Context)this);
	    	  } else if (this instanceof Activity) {
	    	     PackageVerifier.verify((Context)((Activity)this).getBaseContext());
	    	  }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		mHandler = new Handler();
        // The delay is in milliseconds; closeSplash runs on the thread that created the handler.
        mHandler.postDelayed(closeSplash, 3000);
	}

    /**
     * Tap handler for the splash image, skipping the rest of the wait.
     */
    public void onImageClicked(View view) {
        launchMainActivity();
    }
    
    @Override
    public void onBackPressed() {
        // clears the pending close callback so the main activity isn't launched later
        mHandler.removeCallbacks(closeSplash);
        super.onBackPressed();  
    }
    
    private void launchMainActivity() {
        // clears the pending close callback so the main activity isn't launched more than once
        mHandler.removeCallbacks(closeSplash);
        
        startActivity(new Intent(this, Main.class));
        overridePendingTransition(R.anim.fade, R.anim.hold);
        // Finishing removes the splash from the back stack, so pressing back from Main does not
        // return here.
        finish();
    }
    
}
