/*
 * A contract for objects that can save their state to an Android Bundle and restore it, with
 * shared key names for lists and maps.
 */
package com.tellelin.avenger.android.util;

import android.os.Bundle;

public interface BundleLoader {

	public static final String LIST_ITEM = "ListItem";
	public static final String MAP_KEY = "key";
	public static final String MAP_VALUE = "value";
	public static final String COUNT = "count";

	public Bundle loadToBundle() ;

	public void loadFromBundle(final Bundle inBundle);

	
}
