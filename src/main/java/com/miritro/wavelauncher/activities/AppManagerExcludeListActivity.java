/*
 * Exclude-list screen for the app drawer, the same list that AppManagerActivity adds hidden apps
 * to.
 */
package com.miritro.wavelauncher.activities;

import com.miritro.wavelauncher.model.AppModel;
import com.miritro.wavelauncher.model.ExcludeList;

public class AppManagerExcludeListActivity extends BaseExcludeListActivity {

	@Override
	protected ExcludeList getExcludeList() {
		return AppModel.getInstance().getAppDrawerExcludeList();
	}

}
