/*
 * Builds a fade animation that shows or hides a view; the caller still has to start it on the
 * view.
 */
package com.miritro.wavelauncher.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtils {
	
	public static Animation createViewShowHideAnimation (final View view, final boolean show, int duration) {
		
		Animation anim;

		if (show) 
			anim = new AlphaAnimation (0.0f, 1.0f);
		else 
			anim = new AlphaAnimation (1.0f, 0.0f);

		anim.setDuration (duration);

		anim.setAnimationListener (new Animation.AnimationListener () {
			
			// Visibility switches when the animation starts, not when it ends, for both showing
			// (VISIBLE) and hiding (GONE).
			public void onAnimationStart (Animation animation) {
				view.setVisibility (show ? View.VISIBLE : View.GONE);
			}

			public void onAnimationEnd (Animation animation) {}

			public void onAnimationRepeat (Animation animation) {}
			
		});

		return anim;
		
	}

}
