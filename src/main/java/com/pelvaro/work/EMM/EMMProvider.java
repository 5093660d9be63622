package com.pelvaro.work.EMM;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.communication.SHTP;

import java.util.ArrayList;

/**
 * Operations the agent performs through a management back end; EMMProviderFactory chooses the
 * implementation.
 */
public interface EMMProvider {
	
	/**
	 * Boolean preference key, and the name of the preferences file that holds it; set after a
	 * selective wipe and cleared on unenroll.
	 */
	public static final String IS_SELECTIVE_WIPE_PUSHED = "selectiveWipe";
	public static final String PREFS_PARAMS =  "selectiveWipePushed";
	/**
	 * Extra keys for the credentials passed to the admin-activation activity during provisioning.
	 */
	public static final String UPN = "Upn";
	public static final String PIN = "Pin";
	public static final String USER_PASSWORD = "Password";
	public static final String TOKEN = "Token";

	/***
	 * Initiate provisioning for a user
	 * 
	 * @param upn
	 *            Username (user@example.com)
	 * @param password
	 *            User password
	 * @param token
	 *            Authentication token
	 * @param pin
	 *            Activation code
	 * @param params
	 */
	void provision(Activity context, String upn, String password, String token, String pin, Bundle params);
	
	/**
	 * Provision from the given account and certificate settings
	 *
	 */
	int provisionFromPolicy(Context context, String email, String userId, String password, String domain, String server, String certContent, String certPassword);
	
	/**
	 * Selective wipe for a provider
	 * 
	 * @param shtpSecurity
	 *            Current KPS connection channel
	 * @param ctxSecurity
	 *            Current context
	 * @param unenrolling
	 *            Unenroll if true, selective wipe if false
	 */
	void selectiveWipe(SHTP shtpSecurity, Context ctxSecurity,
			boolean unenrolling);

	/**
	 * Lock a device
	 * 
	 * @param ctx
	 * @param password
	 * @param logger
	 * @param quality
	 * @return true if success
	 */
	boolean lock(Context ctx, String password, Logger logger, Integer quality);

	/**
	 * Add or remove a password on a device
	 * 
	 * @param ctx
	 * @param password
	 * @param names
	 * @param values
	 * @param logger
	 * @return true if success
	 */
	boolean setPassword(Context ctx, String password,
			ArrayList<String> names, ArrayList<String> values, Logger logger);
	
	/**
	 * Check and setup app restrictions for a given package name.
	 * 
	 * @param packageName
	 */
	void checkAndSetAppRestrictions(Context context, String packageName);

	/**
	 * 
	 * @param context
	 *            Current activity
	 * @param userEntity
	 *            Current user
	 * @param userToken
	 *            Current user token            
	 */
	void initialize(Activity context, String userEntity, String userToken);
}
