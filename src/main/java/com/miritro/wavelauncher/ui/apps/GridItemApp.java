/*
 * A grid cell view that inflates its own layout and offers setters for the icon bitmap and the
 * label text.
 */
package com.miritro.wavelauncher.ui.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritro.wavelauncher.R;

public class GridItemApp extends LinearLayout {
	private ImageView mIcon;
	private TextView mLabel;
	
	public GridItemApp(Context context) {
		super(context);

		setDrawingCacheEnabled(true);
		// Passing this as the root with attach set to true puts the inflated children inside this
		// LinearLayout, so the lookups below find them.
		LayoutInflater.from(context).inflate(R.layout.grid_item_app, this, true);
		mIcon = (ImageView) findViewById(R.id.icon);
		mLabel = (TextView) findViewById(R.id.label);
	}

	public void setLabel(String label){
		mLabel.setText(label);
	}
	
	public void setIcon(Bitmap b){
		mIcon.setImageBitmap(b);
	}
}
