/*
 * Writes one fixed verbose log line on every preference change; the preference set and the changed
 * key are not used.
 */
package com.tellelin.avenger.sharepoint;

import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;

public class SharePointPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preference, String keys) {
		Logger.v("SharePointPrefsListener", "##onSharedPreferenceChanged##");
	}

}
