/*
 * Describes an icon source that is identified by the "com.gau.go.launcherex.theme" action but
 * launched through an explicitly named preview activity. The picked bitmap is read back from the
 * result intent's "icon" extra.
 */
package com.miritro.wavelauncher.customicons;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public class GoExIconProvider extends AbsIconPackProvider {

    @Override
    public Bitmap extractIcon(Intent data) {
        // The result must carry extras. Without an "icon" entry the method returns null.
        Bundle extras = data.getExtras();
        return extras.getParcelable("icon");
    }

    @Override
    public String getCategoryName() {
        return "GO Launcher Ex";
    }

    @Override
    public Intent getIdentifierIntent() {
        Intent intent = new Intent("com.gau.go.launcherex.theme");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public Intent getLaunchIntent() {
        // Unlike the identifier intent, this targets one component by package and class name
        // rather than resolving an action.
        Intent intent = new Intent();
        intent.setComponent(
                new ComponentName(
                        "com.gau.go.launcherex",
                        "com.jiubang.ggheart.apps.desks.imagepreview.ImagePreviewActivity"
                )
        );
        return intent; 
    }

}
