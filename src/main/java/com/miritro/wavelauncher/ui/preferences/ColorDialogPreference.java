/*
 * Dialog preference for the app drawer background color. The dialog's chooser starts from the
 * color stored in AppDrawerConfig and previews each change in a swatch view. The chosen color is
 * written back to AppDrawerConfig only when the dialog is confirmed.
 */
package com.miritro.wavelauncher.ui.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.model.AppDrawerConfig;
import com.miritro.wavelauncher.ui.ColorChooser;

public class ColorDialogPreference extends DialogPreference implements ColorChooser.IColorChangeListener {

    private ColorChooser mColorChooser;
    private View mColor;

    public ColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.color_dialog_preference);
        setDialogIcon(R.drawable.icon_color_chooser);
        setPersistent(true);
    }

    @Override
    protected void onBindDialogView(View view) {
    	super.onBindDialogView(view);
    	
    	mColor = view.findViewById(R.id.color);
    	
    	mColorChooser = (ColorChooser) view.findViewById(R.id.color_chooser);
    	mColorChooser.setListener(this);

    	mColorChooser.setColor(AppDrawerConfig.getBackgroundColor());
    }

	@Override
	public void onColorChanged(int color) {
		mColor.setBackgroundColor(color);
	}
    
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult){
			AppDrawerConfig.setBackgroundColor(mColorChooser.getColor());
		}
	}
	
}
