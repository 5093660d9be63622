/*
 * Decides where an app launch goes next and then closes itself. onCreate reads the enroll,
 * invitation, MAM and discovery extras from the launching intent and saves a given invitation or
 * MAM flag in the "FileConn" preferences. A later launch that sets only the enroll flag can then
 * read those saved values back. When nothing asks for enrollment, it starts the store launch
 * intent. Otherwise authentification passes the user name held under "username" in
 * GenericSecretVault, together with the chosen flags, to the Authentication activity. Both paths
 * call finish() right after starting the next activity.
 */
package com.tellelin.avenger.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.enroll.Authentication;

public class MDMUIManager extends Activity {

	/**
	 * Name used to store values in the preferences.
	 */
	public static final String PREFS_CONN = "FileConn";

	// Keys used in the authentication intent
	public static final String KEY_AUTHENTICATION_INTENT_USER = "user";
	public static final String KEY_AUTHENTICATION_INTENT_PASSWORD = "password";
	public static final String KEY_AUTHENTICATION_INTENT_INVITATION = "invitation";
	public static final String KEY_AUTHENTICATION_INTENT_ENROLL = "enroll";
	public static final String KEY_AUTHENTICATION_INTENT_IP = "ip";
	public static final String KEY_AUTHENTICATION_INTENT_PORT = "port";
	public static final String KEY_AUTHENTICATION_INTENT_PATH = "path";
	public static final String KEY_AUTHENTICATION_INTENT_USE_PORT_SSL = "usePortSSL";
	public static final String KEY_AUTHENTICATION_INTENT_USE_CERT = "useCert";
	public static final String KEY_AUTHENTICATION_INTENT_ENROLL_SUCCESS = "enrollSuccess";
	public static final String KEY_AUTHENTICATION_INTENT_DISABLE_DISCOVERY = "disableDiscovery";
	// Flag if we are in a mobile application management enrollment
	public static final String KEY_AUTHENTICATION_INTENT_MAM = "mam";

	public static final String KEY_UI_HOME_SCREEN = "homeScreen";

	private Logger logger = Logger.getLogger(getClass());
	private SharedPreferences settings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same "FileConn" preferences file keeps the invitation and MAM flag between launches;
		// MODE_PRIVATE keeps it readable only by this app.
		settings = getSharedPreferences(PREFS_CONN, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		boolean enroll = getIntent().getBooleanExtra(KEY_AUTHENTICATION_INTENT_ENROLL, false);
		boolean disableDiscovery = getIntent().getBooleanExtra(KEY_AUTHENTICATION_INTENT_DISABLE_DISCOVERY, false);
		// The stored discovery flag is forwarded only when there is no invitation, no MAM flag and
		// no explicit disableDiscovery extra; this class reads this key but never writes it.
		boolean storedDisableDiscovery = settings.getBoolean(KEY_AUTHENTICATION_INTENT_DISABLE_DISCOVERY, false);
		String upn = GenericSecretVault.getStringValue(this, "username");
		String invitationData = getIntent().getStringExtra(KEY_AUTHENTICATION_INTENT_INVITATION);
		// An invitation in the intent is saved with a synchronous commit, so a later launch with
		// enroll=true and no invitation extra picks it up at the read below.
		if (invitationData != null) {
			editor.putString(KEY_AUTHENTICATION_INTENT_INVITATION, invitationData);
			editor.commit();
		} else {
			if (enroll) {
				invitationData = settings.getString(KEY_AUTHENTICATION_INTENT_INVITATION, null);
			}
		}
		// A MAM flag of true is saved. Without it, the stored flag is read back only when enroll
		// is true. Nothing in this class ever resets the saved value to false.
		boolean postMAMEnroll = getIntent().getBooleanExtra(KEY_AUTHENTICATION_INTENT_MAM, false);
		if (postMAMEnroll) {
			editor.putBoolean(KEY_AUTHENTICATION_INTENT_MAM, true);
			editor.commit();
		} else if (enroll) {
			postMAMEnroll = settings.getBoolean(KEY_AUTHENTICATION_INTENT_MAM, false);
		}
		// Example: a launch with no extras and no enroll flag goes to the store. A launch with
		// only enroll=true goes to authentication even if no invitation or MAM flag was ever
		// stored.
		if (!enroll && !postMAMEnroll && invitationData == null) {
			launchWebStoreActivity();
		} else {
			authentification(upn, invitationData, storedDisableDiscovery, disableDiscovery, postMAMEnroll);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;

		// Back closes this activity. Any other key returns false, which reports the event as not
		// handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			finish();
			retValue = true;
		}
		return retValue;
	}

	/**
	 * This method launches the WebStore Activity.
	 * If the WebStore activity is already created then it will remove all the activities above
	 * this activity. 
	 *  
	 */
	private void launchWebStoreActivity() {
		Intent launchPadintent = LaunchIntentClient.getWebStoreLaunchIntent(this);
		launchPadintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchPadintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launchPadintent);

		// This routing activity is finished so it does not stay under the activity it just
		// started.
		finish();
	}

	private void authentification(String upn, String invitationData, boolean storedDisableDiscovery, boolean disableDiscovery, boolean postMAMEnroll) {
		Intent intent = new Intent(this, Authentication.class);

		if (upn != null) {
			intent.putExtra(KEY_AUTHENTICATION_INTENT_USER, upn);
		}
		// An invitation takes precedence, and no MAM or discovery extra is added with it. Without
		// one, MAM wins, then an explicit disableDiscovery of true. Otherwise the stored flag is
		// copied, which may be false.
		if (invitationData != null) {
			intent.putExtra(KEY_AUTHENTICATION_INTENT_INVITATION, invitationData);
		} else {
			if (postMAMEnroll) {
				intent.putExtra(KEY_AUTHENTICATION_INTENT_MAM, true);
			} else if (disableDiscovery) {
				intent.putExtra(KEY_AUTHENTICATION_INTENT_DISABLE_DISCOVERY, true);
			} else {
				intent.putExtra(KEY_AUTHENTICATION_INTENT_DISABLE_DISCOVERY, storedDisableDiscovery);
			}
		}
		startActivity(intent);
		finish();
	}
}
