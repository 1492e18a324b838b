package com.miritro.wavelauncher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.utils.GraphUtils;

/**
 * Editor bar for the selected wave or folder item: a pointer at the item and buttons to change its
 * icon, move it left or right, and remove it. The buttons only report clicks; the listener edits.
 */
public class WaveItemEditorView extends LinearLayout implements View.OnClickListener {

	private static final String TAG = "WaveLauncher.WaveItemEditorView";

	/**
	 * Receives the clicks of the editor buttons.
	 */
	public interface IWaveItemEditorListener {
		void onButtonChangeIconClicked();
		void onButtonMoveLeftClicked();
		void onButtonMoveRightClicked();
		void onButtonRemoveClicked();
	}

	private ImageView mSelectedItemPointer;
	private View mButtonChangeIcon;
	private View mButtonMoveLeft;
	private View mButtonMoveRight;
	private View mButtonRemove;
	private IWaveItemEditorListener mListener = null;

	public WaveItemEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.wave_item_editor_view, this, true);

		mSelectedItemPointer = (ImageView) findViewById(R.id.selected_item_pointer);
		mButtonChangeIcon = findViewById(R.id.button_change_icon);
		mButtonMoveLeft = findViewById(R.id.button_move_left);
		mButtonMoveRight = findViewById(R.id.button_move_right);
		mButtonRemove = findViewById(R.id.button_remove);

		mButtonChangeIcon.setOnClickListener(this);
		mButtonMoveLeft.setOnClickListener(this);
		mButtonMoveRight.setOnClickListener(this);
		mButtonRemove.setOnClickListener(this);
	}

	public void setListener(IWaveItemEditorListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick " + view.getId());
		// Clicks that arrive before setListener are dropped.
		if (mListener == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.button_change_icon:
				mListener.onButtonChangeIconClicked();
				break;
			case R.id.button_move_left:
				mListener.onButtonMoveLeftClicked();
				break;
			case R.id.button_move_right:
				mListener.onButtonMoveRightClicked();
				break;
			case R.id.button_remove:
				mListener.onButtonRemoveClicked();
				break;
		}
	}

	public void setButtonChangeIconEnabled(boolean enabled) {
		mButtonChangeIcon.setEnabled(enabled);
	}

	public void setButtonMoveLeftEnabled(boolean enabled) {
		mButtonMoveLeft.setEnabled(enabled);
	}

	public void setButtonMoveRightEnabled(boolean enabled) {
		mButtonMoveRight.setEnabled(enabled);
	}

	public void setButtonRemoveEnabled(boolean enabled) {
		mButtonRemove.setEnabled(enabled);
	}

	/**
	 * Points the pointer at screen x. This view spans the screen width, so x is also the position
	 * inside it. As in EditWaveActivity.setSelectedIndex, the pointer is moved by its left padding,
	 * clamped so the whole arrow stays 5dp inside the screen edges.
	 */
	public void setSelectedItemPointerPosition(int x) {
		// Integer division happens before the float: a 25 px wide arrow gives 12, not 12.5. The
		// pointer must have a drawable set.
		float halfPointerWidth = mSelectedItemPointer.getDrawable().getIntrinsicWidth() / 2;

		float margin = GraphUtils.dipToPixelsExact(5f);

		float newPadding = x - halfPointerWidth;
		// Left clamp: with a margin of 7.5 px (5dp at density 1.5), x = 10 and a half width of 12
		// give -2, which is raised to 7.5.
		newPadding = newPadding < margin ? margin : newPadding;

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// Keeps the arrow's right edge one margin inside the screen: 480 - 7.5 - 24 = 448.5,
		// truncated to 448.
		int upperLimit = (int) (screenWidth - margin - (2 * halfPointerWidth));
		// Applied after the left clamp, so on a screen narrower than the arrow plus both margins
		// this limit wins.
		newPadding = newPadding > upperLimit ? upperLimit : newPadding;

		// Padding is in whole pixels; 7.5 becomes 7.
		mSelectedItemPointer.setPadding((int) newPadding, 0, 0, 0);
		mSelectedItemPointer.invalidate();
	}

}
