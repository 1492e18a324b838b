/*
 * Base screen for editing a list of excluded launcher apps: it lists the apps that answer the
 * main/launcher intent as checkable rows, and a subclass supplies the ExcludeList those rows edit.
 * Row clicks, the clear-all menu item and the observer callbacks add or remove component names in
 * that list, while checkListItems copies the list back onto the row check marks. The list is
 * written out on every pause. It is re-synced onto the rows on each resume after the first,
 * because the first sync is left to the adapter's list-loaded hook.
 */
package com.miritro.wavelauncher.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miritro.wavelauncher.R;
import com.miritro.wavelauncher.model.ExcludeList;
import com.miritro.wavelauncher.model.apps.AppDescriptor;
import com.miritro.wavelauncher.model.apps.ApplicationListAdapter;
import com.miritro.wavelauncher.model.apps.ApplicationListItem;

public abstract class BaseExcludeListActivity extends BaseActivity implements ApplicationListAdapter.IApplicationListAdapterObserver {

	private static final String TAG = "BaseExcludeListActivity";
	private static final int MENU_CLEAR_ALL = 0;
	private ApplicationListAdapter mAppsAdapter;
	private Intent mBaseIntent;
	private ListView mExcludeListView;
	private boolean mIsFirstRun = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recents_exclude_list_activity);

		// Create base intent
		mBaseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

		// Create adapter
		mAppsAdapter = new ApplicationListAdapter(this);
		mAppsAdapter.setIntent(mBaseIntent);
		mAppsAdapter.setSelectionModeEnabled(true);
		// Syncing waits for the adapter's list-loaded callback, because checkListItems reads the
		// rows the adapter supplies.
		mAppsAdapter.executeOnListLoaded(checkListItems);
		
		// Create list
		mExcludeListView = (ListView) findViewById(R.id.exclude_list);
		mExcludeListView.setAdapter(mAppsAdapter);
		mExcludeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Adapter adapter = parent.getAdapter();
					AppDescriptor item = (AppDescriptor) adapter.getItem(position);
					ComponentName component = item.getComponentName();
					// The list has already toggled the clicked row here, so a checked row is added
					// to the list and an unchecked one removed.
					boolean isChecked = mExcludeListView.isItemChecked(position);
					if (isChecked) {
						getExcludeList().add(component);
					} else {
						getExcludeList().remove(component);
					}
				} catch (Exception e) {
					// Any failure is logged and the click is dropped, so the row and the list can
					// disagree until the next sync.
					Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CLEAR_ALL, Menu.NONE, R.string.menu_excludelist_clear_list)
				.setIcon(R.drawable.ic_menu_clear_all);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case MENU_CLEAR_ALL:
				getExcludeList().clear();
				// Clearing changes only the list, so the rows are re-synced here to drop every
				// check mark.
				checkListItems.run();
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			mAppsAdapter.onPause();
			// Edits are written out only here, on pause, with this activity as the context.
			getExcludeList().save(this);
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mAppsAdapter.onResume();
			// The first resume is skipped because the list-loaded hook set in onCreate does the
			// first sync; later resumes copy the list onto the rows again.
			if (!mIsFirstRun) {
				checkListItems.run();
			}
			mIsFirstRun = false;
		} catch (Exception e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, android.R.anim.fade_out);
	}

	/**
	 * Supplies the list this screen edits. It is called afresh on every read and write, so it
	 * should return the same instance each time, or clicks, clears and saves would reach different
	 * lists.
	 */
	protected abstract ExcludeList getExcludeList();
	
	@Override
	public boolean allowCheckChange(ApplicationListItem checkbox, boolean newChecked) {
		// Every check change is allowed.
		return true;
	}

	@Override
	public void setChecked(ApplicationListItem checkbox, boolean aChecked) {
		// Adds or removes the row's component so the list follows the new checked state.
		ComponentName component = checkbox.getComponentName();
		if (aChecked) {
			getExcludeList().add(component);
		} else {
			getExcludeList().remove(component);
		}
	}

	@Override
	public boolean isChecked(ApplicationListItem checkbox) {
		return getExcludeList().containsComponent(checkbox.getComponentName());
	}

	/**
	 * Walks the rows by position, so every item must be an AppDescriptor; with no rows it does
	 * nothing.
	 */
	Runnable checkListItems = new Runnable() {

		@Override
		public void run() {
			// Sync each row's checked state with the exclude list
			int numListItems = mExcludeListView.getCount();
			ExcludeList excludeList = getExcludeList();
			for (int n = 0; n < numListItems; n++) {
				AppDescriptor appDescriptor = (AppDescriptor) mExcludeListView.getItemAtPosition(n);
				boolean isChecked = excludeList.containsComponent(appDescriptor.getComponentName());
				mExcludeListView.setItemChecked(n, isChecked);
			}
		}
	};

}
