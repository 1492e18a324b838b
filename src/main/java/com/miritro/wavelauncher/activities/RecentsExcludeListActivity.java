/*
 * Supplies the base exclude-list screen with the recents exclude list held by the AppModel
 * singleton.
 */
package com.miritro.wavelauncher.activities;

import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.ExcludeList;

public class RecentsExcludeListActivity extends BaseExcludeListActivity {

    @Override
    protected ExcludeList getExcludeList() {
	return AppModel.getInstance().getRecentsExcludeList();
    }
}
