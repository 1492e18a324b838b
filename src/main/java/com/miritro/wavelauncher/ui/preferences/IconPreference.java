package com.miritro.wavelauncher.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.miritro.wavelauncher.R;

/**
 * Preference row with an icon beside its title. The icon is kept by Preference and only put on
 * the view in onBindView, so a preference can be built off the UI thread.
 */
public class IconPreference extends Preference {

	public IconPreference(Context context) {
		super(context);
		// The layout must hold an ImageView with the id icon, because onBindView casts it.
		setLayoutResource(R.layout.preference_icon);
	}

	public IconPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_icon);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference);
		// Null when the icon attribute is not set; the row then shows no icon.
		setIcon(a.getDrawable(R.styleable.IconPreference_icon));
		a.recycle();
	}

	/**
	 * Sets the icon from a bitmap; null removes it.
	 */
	public void setIcon(Bitmap icon) {
		// Passing the resources gives the drawable the screen density instead of the default one.
		setIcon(icon == null ? null : new BitmapDrawable(getContext().getResources(), icon));
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(getIcon());
	}

}
