/*
 * Identifies the device, works out where to check its device state, reads the server's
 * device-state reply and applies wipe or lock to local profiles. getDeviceStateCheckAddress picks
 * the endpoint, and getDeviceStateFromHeaders turns a response header into Wipe, Lock or Unknown.
 * handleDeviceWipe and handleDeviceLock act on the profiles AccountHelper reports for the same
 * server host as the given profile. They update device state, credentials and app records through
 * the database helper, then log the given profile off. All methods are static and keep no state of
 * their own; the database is the shared state.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.Constants;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.Header;

public class DeviceManagementUtility {
	
	/**
	 * Picks the first usable identifier: ANDROID_ID unless it is null or equal to one fixed value
	 * treated as unusable, else Build.SERIAL, else a random UUID, which then differs on every
	 * call.
	 */
	public static String getDeviceToken(ContentResolver resolver) {
		String buildSerial = Build.SERIAL;
		String androidID = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
		String deviceToken;
		if (androidID != null && !"9774d56d682e549c".equals(androidID)) {
			deviceToken = androidID;
		} else if (buildSerial != null) {
			deviceToken = buildSerial;
		} else  {
			deviceToken = UUID.randomUUID().toString();
		}
		return deviceToken;		
	}

	public static String getHashedDeviceTokenForDeviceManagement(Context context, String address) throws NoSuchAlgorithmException {
		String hashedDeviceTokenForDeviceManagement = null; 
		if (context != null) {
			if (address == null) {
				throw new IllegalArgumentException("Address cannot be null");
			}
			ContentResolver resolver = context.getContentResolver();
			String deviceToken = getDeviceToken(resolver);
			StringBuffer deviceTokenWithPrefixes = new StringBuffer("1")
			.append(":").append(deviceToken)
			.append(":").append("CitrixReceiver")
			.append(":").append(address);
			hashedDeviceTokenForDeviceManagement = getSha1Hash(deviceTokenWithPrefixes.toString());
		}	
		return hashedDeviceTokenForDeviceManagement;
	}
	
	private static String getSha1Hash(String token) throws NoSuchAlgorithmException {		
		String hashedToken = null;
		// The input built by the caller always contains colons, so it is never empty there; an
		// empty token is only logged and yields null.
		if (!TextUtils.isEmpty(token)) {
			hashedToken = sha1Hash(token);
		} else {
			Logger.wtf("getSha1Hash", "Token is empty. This should never happen");
		}
		return hashedToken;
	}
	
	private static String sha1Hash(String toHash) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(toHash.getBytes(), 0, toHash.length());		
		// The digest is read as a positive integer and printed in lower-case hex, so leading zero
		// digits are dropped and the result can be shorter than 40 characters.
		return new BigInteger(1, digest.digest()).toString(16);
	}
	
	/**
	 * Obtains the database helper from the application context; a null exeContext yields an empty
	 * list rather than null, while ProfileNotManagedException from the three-argument form passes
	 * through.
	 */
	public static ArrayList<String> handleDeviceWipe(DSClientExecutionContext exeContext, int profileRowId)
			throws ProfileNotManagedException {
		ArrayList<String> wipedAccountNamesList = null;
		
		if (exeContext != null) {
			Context appContext = exeContext.getApplicationContext();
			AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(appContext);
			wipedAccountNamesList = handleDeviceWipe(exeContext, profileRowId, helper);
		}
		if (wipedAccountNamesList == null) {
			wipedAccountNamesList = new ArrayList<String>();
		}
		return wipedAccountNamesList;
	}
	
	/**
	 * Throws ProfileNotManagedException before changing anything if the given profile has no valid
	 * device management id. Managed profiles sharing the host are marked Wipe, lose stored
	 * credentials and have cached app data flagged unsafe to read. Each MAM app registered to each
	 * listed profile gets a wipe service intent and is marked locked for Wipe. Unlike the lock
	 * handler, the name of every listed profile is returned, managed or not.
	 */
	public static ArrayList<String> handleDeviceWipe(DSClientExecutionContext exeContext, int profileRowId, AndroidDatabaseHelper helper) throws ProfileNotManagedException {
		ArrayList<String>wipedAccountNamesList = new ArrayList<String>();
		int deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(helper, profileRowId);
		if (deviceManagementId == Constants.INVALID_DEVICE_MANAGEMENT_ID) {
			throw new ProfileNotManagedException();
		}
		// If the given profile's address is missing or malformed this list is empty, and only the
		// final log-off runs.
		ArrayList<Integer> profileIdList = getProfileIdListWithSameHostAddress(profileRowId, helper);
		for (Integer profileId: profileIdList) {
			deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(helper, profileId.intValue());
			if (deviceManagementId != Constants.INVALID_DEVICE_MANAGEMENT_ID) {
				DeviceManagementTableHelper.setDeviceState(helper, deviceManagementId, DeviceManagementConstants.DeviceState.Wipe.ordinal());
				AccountHelper.clearLoginCredentials(helper, profileId.intValue());
				AccountHelper.setSafeToReadCachedAppData(helper, profileId, false);
			}
			String profileName = AccountHelper.getProfileName(helper, profileId.intValue());
			wipedAccountNamesList.add(profileName);
			
			// Package names are collected and the cursor closed before any service is started;
			// null package names are skipped.
			ArrayList<String> newAppsToWipe = new ArrayList<String>();
			Cursor mamAppCursor = MobileAppManagementHelper.getMAMPackagesCursor(helper, profileId);
			String pkgName;
			if (mamAppCursor.moveToFirst()) {
				while (!mamAppCursor.isAfterLast()) {
					pkgName = mamAppCursor.getString(mamAppCursor.getColumnIndex("appPackageName"));					
					if (pkgName != null) {
						newAppsToWipe.add(pkgName);														
					}
					mamAppCursor.moveToNext();					
				}
			}			
			mamAppCursor.close();		
			for (String packageName: newAppsToWipe) {				
					Logger.i("DeviceManagement", "Sending WIPE command to " + packageName);
					Intent intent = new Intent();
					// Explicit component inside the target package, so only that app's manager
					// service receives the wipe action.
					intent.setClassName(packageName, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
					intent.setAction("com.pelvaro.MAM.intent.action.WIPE");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Context appContext = exeContext.getApplicationContext();
					appContext.startService(intent);
					// The lock reason is stored as the enum ordinal, so reordering DeviceState
					// changes the meaning of stored rows.
					MobileAppManagementHelper.setMAMAppLockedReason(
							helper, packageName,
							DeviceManagementConstants.DeviceState.Wipe.ordinal());
			}
		}
		// Only the given profile is logged off, not the other profiles handled above.
		resetProfileDataOnDeviceWipeOrLock(exeContext, profileRowId, helper);
		return wipedAccountNamesList;
	}
	
	public static ArrayList<String> handleDeviceLock(DSClientExecutionContext exeContext, int profileRowId) throws ProfileNotManagedException {
		ArrayList<String> lockedAccountNamesList = null;
		if (exeContext != null) {
			Context appContext = exeContext.getApplicationContext();
			AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(appContext);
			lockedAccountNamesList = handleDeviceLock(exeContext, profileRowId, helper);
		}
		if (lockedAccountNamesList == null) {
			lockedAccountNamesList = new ArrayList<String>();
		}
		return lockedAccountNamesList;
	}

	/**
	 * Same precondition and profile set as the wipe handler, but only managed profiles are marked
	 * Lock and named in the result. No intent is sent to apps: their lock state is set in the
	 * database per profile, again as the enum ordinal.
	 */
	public static ArrayList<String> handleDeviceLock(DSClientExecutionContext exeContext, int profileRowId, AndroidDatabaseHelper helper) throws ProfileNotManagedException {
		ArrayList<String> lockedAccountNamesList = new ArrayList<String>();
		
		int deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(helper, profileRowId);
		if (deviceManagementId == Constants.INVALID_DEVICE_MANAGEMENT_ID) { 
			throw new ProfileNotManagedException();
		}

		// get a list of profiles that share the same host address as the current profile
		ArrayList<Integer> profileIdList = getProfileIdListWithSameHostAddress(profileRowId, helper);		

		for (Integer profileId: profileIdList) {
			deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(helper, profileId.intValue());
			if (deviceManagementId != Constants.INVALID_DEVICE_MANAGEMENT_ID) {
				Logger.d("DeviceManagementUtility.handleDeviceLock","Setting the device state to LOCK");
				DeviceManagementTableHelper.setDeviceState(helper, deviceManagementId, DeviceManagementConstants.DeviceState.Lock.ordinal());
				AccountHelper.clearLoginCredentials(helper, profileId.intValue());
				AccountHelper.setSafeToReadCachedAppData(helper, profileId, false);
				lockedAccountNamesList.add(AccountHelper.getProfileName(helper, profileId));
				MobileAppManagementHelper.setMAMAppLockState(helper, profileId, DeviceManagementConstants.DeviceState.Lock.ordinal());
			}
		}
		resetProfileDataOnDeviceWipeOrLock(exeContext, profileRowId, helper);
		return lockedAccountNamesList;
	}
	
	/**
	 * Logs the profile off through its ProfileController; a DeliveryServicesException is logged
	 * and swallowed, so wipe and lock still return their lists.
	 */
	public static void resetProfileDataOnDeviceWipeOrLock(DSClientExecutionContext exeContext, int profileRowId,
			AndroidDatabaseHelper helper) {
		try {
			ProfileController profileController = ProfileController.getInstance(exeContext.getApplicationContext(),
					profileRowId);
			profileController.doOperation(exeContext, ProfileControllerConstants.LOG_OFF);
		} catch (DeliveryServicesException exp) {
			Logger.e("DeviceManagementUtility", "resetProfileDataOnDeviceWipeOrLock " + exp);
		}
	}
	
	protected static ArrayList<Integer> getProfileIdListWithSameHostAddress(int profileRowId, AndroidDatabaseHelper helper) {		
		ArrayList<Integer> profileIdList = null;
		
		// get host address from profileRowId passed in
		Cursor cursor = AccountHelper.getProfileWithColumns(helper, profileRowId, new String[]{"hostName"});
		if (cursor.moveToFirst()) {		
			String address = cursor.getString(cursor.getColumnIndex("hostName"));			
			if (address != null) {
				try {
					URL addressUrl = new URL(address);
					profileIdList = AccountHelper.getNonWIProfilesWithServerHost(helper, addressUrl.getHost());					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Logger.e("getProfileIdListWithSameAddress", "Malformed address: Could not get host address from the server address.");
				}				
			}			
		}
		cursor.close();
		
		if (profileIdList == null) {
			profileIdList = new ArrayList<Integer>();
		}
		
		return profileIdList;
	}
	
	/**
	 * Store-front profiles use the store-front device management endpoint. AGDS profiles use it
	 * only when the network location is Inside, and otherwise the gateway address. Any other
	 * profile type keeps the default and uses the gateway address.
	 */
	public static URL getDeviceStateCheckAddress(ProfileData profile, Context appContext) throws MalformedURLException {		
		boolean useAGAddress = true;		
		
		switch (profile.m_account.m_profileType) {
		case Constants.PROFILE_TYPE_STOREFRONT:
			useAGAddress = false;
			break;
		case Constants.PROFILE_TYPE_AGDS:
			switch (profile.getNetworkLocation(appContext)) {
			case Inside:
				Logger.d("getDeviceStateCheckAddress", "Network location is inside");
				useAGAddress = false;
				break;
			default:
				Logger.d("getDeviceStateCheckAddress", "Network location is not inside");
				useAGAddress = true;
				break;
			}
			break;
		}
		
		URL deviceStateCheckAddress = null;
		if (useAGAddress) {
			Logger.d("getDeviceStateCheckAddress", "Building AG device state check address from " + profile.m_agInfo.getAccessGatewayAddress());
			deviceStateCheckAddress = getAGDeviceStateCheckAddress(profile.m_agInfo.getAccessGatewayAddress());
		} else {
			Logger.d("getDeviceStateCheckAddress", "Building SF device state check address from " + profile.getAccountServices().m_mamDeviceManagementEndpointAddress);
			deviceStateCheckAddress = getDSDeviceStateCheckAddress(profile.getAccountServices().m_mamDeviceManagementEndpointAddress);
		}
		
		return deviceStateCheckAddress;
	}
	
	/**
	 * Null or empty input is rejected with a MalformedURLException that carries no message.
	 */
	public static URL getDSDeviceStateCheckAddress(String address) throws MalformedURLException {
		if (TextUtils.isEmpty(address)) {
			Logger.e("getDSDeviceStateCheckAddress", "Trying to build SF device state check service address from null or empty string");
			throw new MalformedURLException();
		}
		
		URL addressUrl = new URL(address);
		return getDSDeviceStateCheckAddress(addressUrl);
	}
	
	public static URL getDSDeviceStateCheckAddress(URL addressUrl) throws MalformedURLException {
		if (addressUrl == null) {
			Logger.e("getDSDeviceStateCheckAddress", "Trying to build SF device state check service address from null");
			throw new MalformedURLException();
		}
		
		return new URL(addressUrl.getProtocol(), addressUrl.getHost(), addressUrl.getPort(),
				addressUrl.getPath() + "/Check");
	}
	
	public static URL getAGDeviceStateCheckAddress(String address) throws MalformedURLException {
		if (TextUtils.isEmpty(address)) {
			Logger.e("getAGDeviceStateCheckAddress", "Trying to build AG device state check service address from null");
			throw new MalformedURLException();
		}
		
		URL addressUrl = new URL(address);
		return new URL(addressUrl.getProtocol(), addressUrl.getHost() + ".", 
				addressUrl.getPort(), "/AGServices/device_check");
	}
	
	/**
	 * Matches the header value against "Wipe" and "Lock", ignoring case. An empty or any other
	 * value throws with StatusErrorDeviceBadState, so Unknown is never returned from here.
	 */
	public static DeviceManagementConstants.DeviceState getDeviceState(Header header) throws DeliveryServicesException {
		DeviceManagementConstants.DeviceState state = DeviceManagementConstants.DeviceState.Unknown;		
		String value = header.getValue();
		if (TextUtils.isEmpty(value)) {
			Logger.e("getDeviceState", "Received an empty device state string in device state header");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
		} else if ("Wipe".equalsIgnoreCase(value)) {
			state = DeviceManagementConstants.DeviceState.Wipe;
		} else if ("Lock".equalsIgnoreCase(value)) {
			state = DeviceManagementConstants.DeviceState.Lock;
		} else {
			Logger.e("getDeviceState", "Received invalid device state: " + value);
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
		}
		
		return state;
	}
	
	/**
	 * Unknown means no state was signalled: the headers are null or hold no device-state header. A
	 * header that is present but holds a bad value still throws from getDeviceState.
	 */
	public static DeviceManagementConstants.DeviceState getDeviceStateFromHeaders(Header[] headers) throws DeliveryServicesException {
		DeviceManagementConstants.DeviceState state = DeviceManagementConstants.DeviceState.Unknown;
		if (headers != null) {
			Header header = HttpUtilities.getFirstHeader(headers, "X-Citrix-Device-State");
			if (header != null) {
				state = getDeviceState(header);
			}
		}
		
		return state;
	}
	
	/**
	 * With no stored version (null or empty) the versions count as the same; otherwise they are
	 * compared ignoring case, so "4.4" and "4.4.2" differ.
	 */
	public static boolean isDeviceOSVersionSame(String previousKnownOSVersion, String currentOsVersion) {
		boolean bDeviceOSVersionSame = true;
		
		Logger.d("isDeviceOSVersionSame", "Current OS version: "+currentOsVersion
						+", OS version in database: " + previousKnownOSVersion);
		
		if(!TextUtils.isEmpty(previousKnownOSVersion)){
			if(previousKnownOSVersion.compareToIgnoreCase(currentOsVersion) != 0) {
				bDeviceOSVersionSame = false;
			}
		}
		return bDeviceOSVersionSame;
	}
	
	public static String getCurrentOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Unlike handleDeviceWipe, this changes no device state, credentials or login and does not
	 * check that profiles are managed. It sends wipe intents only to apps whose policies set
	 * WipeDataOnAppLock to "true", in any case.
	 */
	public static void wipeAppsOnLock(DSClientExecutionContext exeContext, int profileRowId,
			AndroidDatabaseHelper helper) throws ProfileNotManagedException {		
		final String trueValue = "true";
		ArrayList<Integer> profileIdList = getProfileIdListWithSameHostAddress(profileRowId, helper);		
		for (Integer profileId : profileIdList) {
			ArrayList<String> newAppsToWipe = new ArrayList<String>();
			Cursor mamAppCursor = MobileAppManagementHelper.getMAMPackagesCursor(helper, profileId);
			String pkgName;
			if (mamAppCursor.moveToFirst()) {
				while (!mamAppCursor.isAfterLast()) {
					pkgName = mamAppCursor.getString(mamAppCursor
							.getColumnIndex("appPackageName"));
					if (pkgName != null) {
						// Each package's policy string is parsed separately; any value other than
						// "true" leaves the app out of the wipe list.
						String policies = MobileAppManagement.getAppPolicies(pkgName);
						PolicyParser parser = new PolicyParser(policies);
						String wipeDataOnAppLockValue = parser
								.getString("WipeDataOnAppLock");
						if (trueValue.equalsIgnoreCase(wipeDataOnAppLockValue)) {
							newAppsToWipe.add(pkgName);
						}						
					}
					mamAppCursor.moveToNext();
				}
			}
			mamAppCursor.close();
			for (String packageName : newAppsToWipe) {
				Logger.d("DeviceManagement", "Sending WIPE command to " + packageName);
				Intent intent = new Intent();
				intent.setClassName(packageName, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
				intent.setAction("com.pelvaro.MAM.intent.action.WIPE");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Context appContext = exeContext.getApplicationContext();
				appContext.startService(intent);
				MobileAppManagementHelper.setMAMAppLockedReason(helper, packageName, DeviceManagementConstants.DeviceState.Wipe.ordinal());
			}
		}
	}

}
