package com.miritro.wavelauncher.customicons;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Contract for an external app that can pick an icon and return it through an activity result.
 */
public interface IIconPackProvider {

    /**
     * Returns an intent that identifies the app providing the icons.
     */
    public Intent getIdentifierIntent();
    
    /**
     * The intent that will start the icon picker app. This could be 
     * identical to getIdentifierIntent().
     */
    public Intent getLaunchIntent();
    
    /**
     * Returns a common display name for this icon source.
     */
    public String getCategoryName();
    
    /**
     * Extracts the icon from the result intent returned by the icon picker app.
     */
    public Bitmap extractIcon(Intent data);

}
