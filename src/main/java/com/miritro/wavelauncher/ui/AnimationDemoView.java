package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miritro.wavelauncher.R;

/**
 * Looping demo of a gesture: over the device, the hand plays its first phase, then its second
 * phase together with the wave, and starts again.
 */
public class AnimationDemoView extends FrameLayout implements Animation.AnimationListener {

	private static final String TAG = "WaveLauncher.AnimationDemoView";

	/**
	 * Animations indexed by gesture type: 0 bottom-up, 1 left-to-right, 2 right-to-left.
	 */
	private static final int[] HAND_PHASE1_RES_ID = new int[] {
			R.anim.hand_bottom_up_phase1, R.anim.hand_left_right_phase1, R.anim.hand_right_left_phase1
	};
	/**
	 * Same order and length as HAND_PHASE1_RES_ID. A type outside 0-2 throws
	 * ArrayIndexOutOfBoundsException in setGestureType.
	 */
	private static final int[] HAND_PHASE2_RES_ID = new int[] {
			R.anim.hand_bottom_up_phase2, R.anim.hand_left_right_phase2, R.anim.hand_right_left_phase2
	};
	private static final int[] WAVE_RES_ID = new int[] {
			R.anim.wave_bottom_up, R.anim.wave_left_right, R.anim.wave_right_left
	};

	private ImageView mHand;
	private ImageView mWave;
	/**
	 * Each phase and the pause between cycles last this long, so one cycle takes three times it,
	 * e.g. 3 × 500 = 1500 ms.
	 */
	private int mHalfAnimationTime;
	private Animation mHandPhase1;
	private Animation mHandPhase2;
	private Animation mWaveAnimation;

	/**
	 * Starts the next cycle of the demo after a pause.
	 */
	private final Runnable mRestart = new Runnable() {
		public void run() {
			startPhase1();
		}
	};

	public AnimationDemoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.animation_demo_view_layout, this, true);
		mHand = (ImageView) findViewById(R.id.hand);
		mWave = (ImageView) findViewById(R.id.wave);
		mHalfAnimationTime = getResources().getInteger(R.integer.demo_half_animation_time);
	}

	/**
	 * Plays the demo of the given gesture type (0 bottom-up, 1 left-to-right, 2 right-to-left),
	 * replacing the one running.
	 */
	public void setGestureType(int type) {
		Log.d(TAG, "setGestureType " + type);
		// New animation objects on every call, so the end of a replaced one is not taken for a
		// phase of this demo (clearAnimation reports it as ended).
		mHandPhase1 = loadAnimation(HAND_PHASE1_RES_ID[type]);
		mHandPhase2 = loadAnimation(HAND_PHASE2_RES_ID[type]);
		mWaveAnimation = loadAnimation(WAVE_RES_ID[type]);
		// A restart still pending from the old demo would start a second phase 1 over this one.
		removeCallbacks(mRestart);
		mHand.clearAnimation();
		mWave.clearAnimation();
		startPhase1();
	}

	private Animation loadAnimation(int animResId) {
		Animation animation = AnimationUtils.loadAnimation(getContext(), animResId);
		// Overrides any duration set in the animation resource.
		animation.setDuration(mHalfAnimationTime);
		// Holds the last frame until the next phase replaces it, so the hand does not jump back
		// to its layout position between phases.
		animation.setFillAfter(true);
		animation.setAnimationListener(this);
		return animation;
	}

	/**
	 * The hand moves in; the wave is hidden until the second phase.
	 */
	private void startPhase1() {
		// Hides the wave's last frame, held from the previous cycle, while the hand moves in.
		mWave.setVisibility(View.INVISIBLE);
		mHand.startAnimation(mHandPhase1);
	}

	/**
	 * The hand swipes and the wave opens at the same time.
	 */
	private void startPhase2() {
		mWave.setVisibility(View.VISIBLE);
		mHand.startAnimation(mHandPhase2);
		mWave.startAnimation(mWaveAnimation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The hand's phases drive the loop; the wave ends with the second phase.
		if (animation == mHandPhase1) {
			// Both second-phase animations have the same duration, so the hand and the wave end
			// together.
			startPhase2();
		} else if (animation == mHandPhase2) {
			// pauses between cycles, so the demo does not keep the screen busy without end
			postDelayed(mRestart, mHalfAnimationTime);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}
