package com.miritro.wavelauncher.model;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Maintains a list of excluded components
 */
public class ExcludeList {
	
	private static final String TAG = "ExcludeList";
	/**
	 * Excluded components are grouped by package so that containsPackage is a single map lookup.
	 */
	private HashMap<String, ArrayList<ComponentName>> mExcludedItems = new HashMap<String, ArrayList<ComponentName>>();
	/** File name where to store or load the data  */
	private String mFileName;
	
	public ExcludeList(String fileName) {
		 mFileName = fileName;
	}
	
	/**
	 * Clears all exclusions
	 */
	public void clear() {
		mExcludedItems = new HashMap<String, ArrayList<ComponentName>>();
	}
	
	/**
	 * Adds new item  to the exclude list
	 * @param component The component to add.
	 */
	public void add(ComponentName component) {
		String packageName = component.getPackageName();
		ArrayList<ComponentName> packageItems = mExcludedItems.get(packageName);
		if (packageItems == null) {
			packageItems = new ArrayList<ComponentName>();
			mExcludedItems.put(packageName, packageItems);
		}
		// Duplicates are ignored, so adding the same component twice keeps one entry.
		if (!packageItems.contains(component)) {
			packageItems.add(component);
		}
	}
	
	/**
	 * Removes an item from the exclude list
	 * @param component The component to remove from the list
	 */
	public void remove(ComponentName component) {
		String packageName = component.getPackageName();
		ArrayList<ComponentName> packageItems = mExcludedItems.get(packageName);
		if (packageItems != null) {
			// An empty list is left under its key after removal; containsPackage checks the size
			// for this reason.
			packageItems.remove(component);
		}
	}
	
	/**
	 * Tells whether the exclude list contains a ComponentName
	 * @param component The component to test
	 * @return True if the list contained the component name. False otherwise.
	 */
	public boolean containsComponent(ComponentName component) {
		String packageName = component.getPackageName();
		ArrayList<ComponentName> packageItems = mExcludedItems.get(packageName);
		return packageItems != null && packageItems.contains(component);
	}

	/**
	 * Tells whether any component of a package is excluded
	 * @param packageName The name of the package to test
	 * @return True if any component of the package was excluded
	 */
	public boolean containsPackage(String packageName) {
		ArrayList<ComponentName> packageItems = mExcludedItems.get(packageName);
		// A package whose last component was removed has an empty list and counts as not excluded.
		return packageItems != null && packageItems.size() > 0;
	}
	
	/**
	 * Loads data from file
	 * @param context Context to be used
	 */
	public void load(Context context) {
		try {
			// Clear mExcludedItems if it already existed 
			mExcludedItems.clear();
            FileInputStream fis = context.openFileInput(mFileName);
    		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
    		String line = null;
    		while ((line = reader.readLine()) != null) {
    			try {
    				// A line that cannot be parsed fails on its own and is logged; the remaining
    				// lines still load.
    				ComponentName component = ComponentName.unflattenFromString(line);
        			// Create the key if missing
        			add(component);
    			} catch (Exception e) {
    				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
    			}
    		}
    		reader.close();
		} catch (FileNotFoundException e) {
			// A missing file is normal before the first save and leaves the list empty.
			Log.e(TAG, mFileName + " doesn't exist yet.");
		} catch (IOException e) {
			Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Saves data to file
	 * @param context Context to be used
	 */
	public void save(Context context) {
        try {
        	FileOutputStream fos = context.openFileOutput(mFileName, Context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(fos);
            // One line is written per component in flattened short form, which load reads back
            // with unflattenFromString.
            Iterator<ArrayList<ComponentName>> packageItemsIter = mExcludedItems.values().iterator();
            while (packageItemsIter.hasNext()) {
            	ArrayList<ComponentName> packageItems = packageItemsIter.next();
	            for (ComponentName item : packageItems) {
	            	pw.println(item.flattenToShortString());
	            }
            }
            pw.flush();
            // Only reached on success; when writing throws, the stream is left open and the error
            // is logged.
            fos.close();
        } catch (Exception e) {
        	Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
        }
	}
	
}
