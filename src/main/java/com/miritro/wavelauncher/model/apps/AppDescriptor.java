/*
 * Models one launcher entry: either a component resolved from a ResolveInfo, or a bare label and
 * icon with no component, plus flags and a modification time. equals and hashCode identify an
 * entry only by its activity's package and class name, so two descriptors for the same component
 * are equal even when their labels or icons differ. The nested comparators order entries by label
 * or by time, and DescendingComparator flips whichever one it wraps. Because the comparators check
 * identity before equals, a descriptor without a ResolveInfo still compares 0 to itself, although
 * equals never returns true for it.
 */
package com.miritro.wavelauncher.model.apps;

import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.Comparator;

public class AppDescriptor {
	
	/**
	 * Optional explicit identifier; when set, ApplicationListItem uses it as the icon cache key
	 * instead of the component name.
	 */
	public String id = null;
	public String displayName = null;
	public Bitmap icon = null;
	public ResolveInfo resolveInfo;
	public long lastModified = 0;
	public boolean isFolder = false;
	public boolean isRemote = false;
	
	/**
	 * Sorts unnamed entries before named ones and named ones by label, ignoring case. Ties fall
	 * back to package name, so "Mail" and "mail" are ordered by package. Two components from one
	 * package that share a label compare 0 even though equals says they differ.
	 */
	public static class AlphabeticalComparator implements Comparator<AppDescriptor> {

        @Override
        public int compare(AppDescriptor object0, AppDescriptor object1) {
        	int result = 1;
            if ( object1 == object0 || object1.equals(object0) ) {
            	result = 0;
            } else if ( object0.displayName == null && object1.displayName == null ) {
            	// When both entries are unnamed, the safe package name ("" when missing) decides
            	// the order.
            	result = object0.getSafePackageName().compareTo(object1.getSafePackageName());
            } else if ( object0.displayName == null ) {
                result = -1;
            } else if ( object1.displayName == null ) {
            	result = 1;
            } else { 
                int compareResult = object0.displayName.compareToIgnoreCase(object1.displayName);
                if ( compareResult != 0 ) {
                	result = compareResult;
                } else {
                	result = object0.getSafePackageName().compareTo(object1.getSafePackageName());
                }
            } 
            return result;
        }
    }
	
	/**
	 * Items with the same time compare as 0, so a stable sort keeps them in their present order.
	 */
	public static class LastModifiedComparator implements Comparator<AppDescriptor> {

        @Override
        public int compare(AppDescriptor object0, AppDescriptor object1) {
        	int result = 1;
            if ( object1 == object0 || object1.equals(object0) ){
            	result = 0;
            } else {
            	// Orders oldest first: a time of 100 against 200 gives a negative result.
            	result = Long.compare(object0.lastModified, object1.lastModified);
            }
            return result;
        }
    }
	
	/**
	 * Negates the wrapped comparator, so -1 becomes 1; an identical pair stays at 0.
	 */
	public static class DescendingComparator implements Comparator<AppDescriptor> {
        
		private Comparator<AppDescriptor> mAscendingComparator;
		
		public DescendingComparator( Comparator<AppDescriptor> comparator ) {
			mAscendingComparator = comparator;
		}
		
		@Override
		public int compare(AppDescriptor object0, AppDescriptor object1) {
			return -mAscendingComparator.compare(object0, object1);
		}
    }
	
	/**
	 * displayName starts null here and is filled in later by the label loader, which is how
	 * unnamed entries are recognised.
	 */
	public AppDescriptor(ResolveInfo resolveInfo) {
		if ( resolveInfo == null ) {
			throw new IllegalArgumentException( "resolveInfo is null" );
		}
		this.resolveInfo = resolveInfo;
	}
	
	/**
	 * Without a ResolveInfo, getPackageName and getClassName return null, so equals never matches
	 * this entry.
	 */
	public AppDescriptor(String displayName, Bitmap icon) {
		this.displayName = displayName;
		this.icon = icon;
	}
	
	/**
	 * Unlike getPackageName, this does not check for a missing ResolveInfo, so call it only on
	 * descriptors built from one.
	 */
	public ComponentName getComponentName() {
		return new ComponentName(this.resolveInfo.activityInfo.packageName, this.resolveInfo.activityInfo.name);
	}
	
	public String getPackageName() {
		String result = null;
		if ( resolveInfo != null && resolveInfo.activityInfo != null) {
			result = resolveInfo.activityInfo.packageName;
		}
		return result;
	}
	
	/**
	 * Returns "" instead of null so the comparators can call compareTo on it directly.
	 */
	public String getSafePackageName() {
		String result = getPackageName();
		if ( result == null ) {
			result = "";
		}
		return result;
	}
	
	public String getClassName() {
		String result = null;
		if ( resolveInfo != null && resolveInfo.activityInfo != null) {
			result = resolveInfo.activityInfo.name;
		}
		return result;
	}
	
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AppDescriptor) ) {
            return false;
        }

        AppDescriptor other = (AppDescriptor) o;
        final String packageName1 = this.getPackageName();
        final String packageName2 = other.getPackageName();
        if ( packageName1 == null || packageName2 == null ) {
        	return false;
        }
        if ( !packageName1.equals( packageName2 ) ) {
        	return false;
        }
        
        final String className1 = this.getClassName();
        final String className2 = other.getClassName();
        if ( className1 == null || className2 == null ) {
        	return false;
        }
        return className1.equals( className2 );
    }
    
    /**
     * Built from the same package and class name that equals compares.
     */
    @Override
    public int hashCode() {
        return (getSafePackageName() + "/" + getClassName()).hashCode();
    }
    
    /**
     * Receives descriptors one at a time; ApplicationListAdapter implements it by inserting each
     * one in sorted order.
     */
    public interface IAppDescriptorContainer {
    	public void addItem( AppDescriptor item );
    }
}
