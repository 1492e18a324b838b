/*
 * Describes an icon picker that answers the "org.adw.launcher.icons.ACTION_PICK_ICON" action and
 * returns the picked icon as a bitmap extra.
 */
package com.miritro.wavelauncher.customicons;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public class AdwIconProvider extends AbsIconPackProvider {
    
    private static final String NAME = "ADW";
    
    @Override
    public Intent getIdentifierIntent() {
        Intent intent = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    
    @Override
    public Intent getLaunchIntent() {
        // The picker is started with the same intent that identifies it.
        return getIdentifierIntent();
    }

    @Override
    public String getCategoryName() {
        return NAME;
    }

    @Override
    public Bitmap extractIcon(Intent data) {
        // Assumes the result intent has extras. A missing "icon" entry yields null.
        Bundle extras = data.getExtras();
        return extras.getParcelable("icon");
    }

}
