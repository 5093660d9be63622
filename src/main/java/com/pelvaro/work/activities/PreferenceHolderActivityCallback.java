/*
 * Lets a fragment's host report the current profile id.
 */
package com.pelvaro.work.activities;

public interface PreferenceHolderActivityCallback {
	public int getProfileId();
}
