package com.pelvaro.work.MAM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.appmanagement.AppDownloadProgressHandler;
import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.MAMInstallTable;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.Constants;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.database.helpers.MobileAppInstalledSignaturesHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.database.helpers.MobileAppSignaturesTableHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.AccessGatewayInformation;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.util.ActivityManagerUtils;
import com.pelvaro.work.util.FileUtils;
import com.pelvaro.work.util.PackageManagerUtils;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.views.CustomFragmentPagerAdapter;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Helper class for the MAM interface for database operations.
 */
public class MAMDBHelper
{
	/**
	 * Instance of logger for this class.
	 */
	private static final Logger	m_logger	= Logger.getLogger(MAMDBHelper.class);

	/**
	 * Get the Profile Id associated with the package name passed.
	 * @param mDb Instance of the database
	 * @param pm Instance of PackageManager
	 * @param packageName The package Name for which the profile ID should be returned.
	 * @return profileId The profile Id.
	 */
	public static int getProfileId(AndroidDatabaseHelper mDb, PackageManager pm, String packageName)
	{
		int profileid = -1;
		// Returns -1 whenever the signature check fails, so -1 covers both an unknown package and
		// a rejected one.
		if(isAppSignaturesMatch(pm, mDb, packageName))
		{
			profileid = MobileAppManagementHelper.getMamAppProfileIdFromDb(mDb, packageName);
		}
		else
		{
			m_logger.e("Application " + packageName + " failed the signature check");
		}
		return profileid;
	}

	/**
	 * Checks if signature of the package to which we need to provide information is same as that of package which
	 * requested for the information.
	 * @param pm Instance of PackageManager
	 * @param m_db Instance of the database
	 * @param packageName The package Name to check the signature.
	 * @return true If the signatures match.
	 */
	public static boolean isAppSignaturesMatch(PackageManager pm, AndroidDatabaseHelper m_db, String packageName)
	{
		boolean ismatched = false;
		// Get the certificates
		Integer[] pkgSigs = PackageManagerUtils.getCertsFromPM(pm, packageName);
		if (pkgSigs != null && pkgSigs.length > 0)
		{
			List<Integer> signatureslist = MobileAppInstalledSignaturesHelper.getMobileAppSignatures(m_db, packageName);
			if (signatureslist != null && signatureslist.size() > 0)
			{
				// One certificate in common between the installed package and the stored
				// signatures is enough. Either list being empty means no match.
				for (Integer cert : pkgSigs)
				{
					if (signatureslist.contains(cert))
					{
						ismatched = true;
						break;
					}
				}
			}
			else
			{
				m_logger.e("Could not get any installed signatures for package=" + packageName);
			}
		}
		else
		{
			m_logger.e("Could not get any signatures from Package Manager for package=" + packageName);
		}
		return ismatched;
	}

	/**
	 * Utility to get the autorized packageName's entry from DB.
	 * @param context Instance of the caller's context.
	 * @param db Instance of the database from which the package name entry should be obtained.
	 * @return packageName The authorized package name from DB.
	 */
	public static String getAuthorizedPackageFromDb(Context context, AndroidDatabaseHelper db)
	{
		String result = null;
		PackageManager pm = context.getPackageManager();
		String[] callingpackages = getCallingAppPackages(context);
		if (callingpackages != null && callingpackages.length > 0)
		{
			// Takes the first calling package that passes the signature check and has a MAM entry.
			// Returns null when none does.
			for (String pkg : callingpackages)
			{
				// check if package found in DB
				int profileid = getProfileId(db, pm, pkg);
				if (profileid != -1)
				{
					result = pkg;
					break;
				}
			}
			if (TextUtils.isEmpty(result))
			{
				m_logger.e("getAuthorizedPackageFromDb: searched " + callingpackages.length
						+ " packages without a match");
			}
		}
		else
		{
			m_logger.e("getAuthorizedPackageFromDb: No package names to search");
		}
		return result;
	}

	/**
	 * Gets the package names of the calling application.
	 * @param context Instance of the caller's context.
	 * @return The package names matching the calling uid (and pid, if the uid is shared).
	 */
	public static String[] getCallingAppPackages(Context context)
	{
		String[] resultArray;
		// Binder.getCallingUid reports the remote caller only while serving a binder call. Outside
		// one it returns this process's own uid.
		int uid = Binder.getCallingUid();

		List<String> result = new ArrayList<String>();
		String[] packagesfromUid = PackageManagerUtils.getApplicationPackagesFromUid(context, uid);
		if (packagesfromUid != null && packagesfromUid.length > 0)
		{
			// A shared uid maps to several packages, so the list is narrowed to those that are
			// also running in the calling pid. Example: uid packages [A, B] and pid packages [B]
			// give [B]. An empty pid list yields no packages at all.
			if (packagesfromUid.length > 1)
			{
				// we got more than one package from Uid, move onto Pid
				m_logger.e("getCallingAppPackages: Got more than 1 package from Uid");

				int pid = Binder.getCallingPid();
				List<String> commonpackages = new ArrayList<String>();
				commonpackages.addAll(Arrays.asList(packagesfromUid));
				String[] packagesfromPid = ActivityManagerUtils.getApplicationPackagesFromPid(context, pid);
				if (packagesfromPid != null && packagesfromPid.length > 0)
				{
					List<String> packagesfromPidList = Arrays.asList(packagesfromPid);
					commonpackages.retainAll(packagesfromPidList);
					result.addAll(commonpackages);
				}
				else
				{
					m_logger.e("getCallingAppPackages: Got no package names from Pid");
				}
			}
			else
			{
				// found just 1
				result.add(packagesfromUid[0]);
			}
		}
		else
		{
			m_logger.e("getCallingAppPackages: Got no package names from Uid");
		}
		// Never returns null. On any failure the result is an empty array.
		String[] resultPackages = new String[result.size()];
		resultArray = result.toArray(resultPackages);
		return resultArray;
	}

	/**
	 * Gets the Application's information for the caller specified.
	 * @param context Instance of the caller context.
	 * @param pkgName The package name of the app for which the data is required.
	 * @param db Instance of the database.
	 * @param appInfo Bundle object reference
	 */
	public static int getApplicationInfo(Context context, String pkgName, AndroidDatabaseHelper db, Bundle appInfo)
	{
		return getApplicationInfoWithUECheck(context, pkgName, db, appInfo, false);
	}

	/**
	 * Gets the Application's information, optionally checking for user entropy support.
	 * @param context Instance of the caller context.
	 * @param pkgName The package name of the app for which the data is required.
	 * @param db Instance of the database.
	 * @param appInfo Bundle object reference
	 * @param bUECheck Whether to check for user entropy support.
	 */
	public static int getApplicationInfoWithUECheck(Context context, String pkgName, AndroidDatabaseHelper db, Bundle appInfo, boolean bUECheck)
	{
		MAMPackageInfo mampackageinfo = new MAMPackageInfo();

		int profileid = -1;

		// Read MAMPackage Info
		if(readInfoFromPackageCursor(context, pkgName, db, mampackageinfo))
		{
			profileid = mampackageinfo.profileId;

			PolicyParser parser = new PolicyParser(mampackageinfo.policies);
			mampackageinfo.bVpnRequired = isVPNRequired(context, db, mampackageinfo.profileId, parser);
			if (mampackageinfo.bVpnRequired)
			{
				// check if we are already connected to this profiles VPN before stopping it now
				if (!VpnServiceMessenger.instance().isConnectedToPreferredGateway(mampackageinfo.profileId,
						parser.getAuthenticationAGFQDN()))
				{
					// not connected to the preferred gateway, stop the current VPN
					VpnServiceMessenger.instance().stopVPNService();
				}
				else
				{
					// if we are already connected, dont ask the VPN connection initiator to start it again
					mampackageinfo.bVpnRequired = false;
				}
			}
			
			mampackageinfo.subState = ApplicationHelper.getAppSubscriptionState(pkgName, db, mampackageinfo.profileId,
					mampackageinfo.resourceID);

			// update device state from DB
			int deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(db);
			// With no device management row, devState and lastStateCheck keep whatever
			// MAMPackageInfo starts with.
			if (deviceManagementId != Constants.INVALID_DEVICE_MANAGEMENT_ID)
			{
				mampackageinfo.lastStateCheck = DeviceManagementTableHelper.getDeviceLastCheckTime(db,
						deviceManagementId);

				int ordinal = DeviceManagementTableHelper.getLastKnownDeviceState(db, deviceManagementId);
				DeviceManagementConstants.DeviceState dsDeviceState = DeviceManagementConstants.DeviceState.fromInt(ordinal);
				// The device state is converted by enum constant name, so both DeviceState enums
				// must keep matching names or fromString cannot map the value.
				mampackageinfo.devState = MAMAppInfo.DeviceState.fromString(dsDeviceState.name());
			}
			
			mampackageinfo.isCrashReportingEnabled = Logger.isCrashReportingEnabled(context,
					mampackageinfo.isCrashReportingEnabled);
			mampackageinfo.isLoggingEnabled = Logger.isLoggingEnabled(context,
					mampackageinfo.isLoggingEnabled);

			// Called only after every field has been filled, because the bundle copies values at
			// this point.
			addPackageInfoToBundle(db, context, mampackageinfo, appInfo, pkgName);
			if (bUECheck)
			{
				// Check for user entropy
				UserEntropyHelper.checkUserEntropySupport(context, pkgName, appInfo, parser);
			}
		}
		return profileid;
	}

	/**
	 * Returns if VPN connection is required and the app has a policy configured.
	 * @param context Instance of the caller context.
	 * @param db Instance to the database.
	 * @param profileId The profileID of the profile which needs to be checked
	 * @param parser Instance of the policy parser if a policy has been set
	 * @return bool True if VPN is required and a policy set 
	 */
	private static boolean isVPNRequired(Context context, AndroidDatabaseHelper db, int profileId, PolicyParser parser)
	{
		boolean result = false;
		// Android's VpnService API is available from API level 14, so below that the result is
		// always false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && parser != null)
		{
			// make sure policy is set and OS is ICS or higher
			if (ApplicationHelper.isVPNPolicyEnabled(parser, db, profileId)
					&& isVpnCapable(profileId, parser, context))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Adds the package information to the bundle.
	 */
	
	private static void addPackageInfoToBundle(AndroidDatabaseHelper db ,Context context,
			MAMPackageInfo mampackageinfo, Bundle appInfo, String packagename)
	{
		appInfo.putString("PackageID", mampackageinfo.packageid);
		appInfo.putString("AppPackage", packagename);
		appInfo.putString("Policies", mampackageinfo.policies);
		appInfo.putLong("PolicyTime", mampackageinfo.policytime);
		appInfo.putLong("UpdateTime", mampackageinfo.updateavailtime);
		appInfo.putInt("Reason", mampackageinfo.ireason);
		appInfo.putBoolean("VpnRequired", mampackageinfo.bVpnRequired);
		appInfo.putSerializable("DeviceState", mampackageinfo.devState);
		appInfo.putSerializable("AppState", mampackageinfo.mamAppState);
		appInfo.putSerializable("SubscriptionState", mampackageinfo.subState);
		appInfo.putLong("LastStateCheckTime", mampackageinfo.lastStateCheck);
		String appName = ApplicationHelper.getMAMAppName(db, packagename, mampackageinfo.resourceID);
		appInfo.putString("AppName", appName);
		// Get auth information
		readAuthState(context, mampackageinfo.profileId, db, appInfo);
		// Set network location
		appInfo.putString("NetworkLocation",
				getNetworkLocation(context, mampackageinfo.profileId, db));
		appInfo.putBoolean("isupgrading", mampackageinfo.isUpgrading);
		// Updates the last user interaction
		appInfo.putLong("lastUserInteraction",
				MAMProvider.getLastUserInteraction(context, db, mampackageinfo.profileId));
		// Gets and updates the inactive timeout in the bundle
		appInfo.putLong("InactivityTimer",
				MAMHelper.getInactivityTimer(context, mampackageinfo.profileId));

		appInfo.putBoolean("enableCrashReporting", mampackageinfo.isCrashReportingEnabled);
		appInfo.putBoolean("enableLogging", mampackageinfo.isLoggingEnabled);	

	}

	/**
	 * MobileAppManagement controller.
	 * This function extracts policy,time,profileid and sets in the MAMPackageInfo.
	 * @param context Application context.
	 * @param pkgName Name of the package to be read.
	 * @param db Database reference
	 * @param packageinfo Package info to fill in.
	 * @return true if the package entry was found.
	 */
	
	protected static boolean readInfoFromPackageCursor(Context context, String pkgName, AndroidDatabaseHelper db,
			MAMPackageInfo packageinfo)
	{
		boolean readsuccess = false;
		// read the MAM package entry
		Cursor mamApp = MobileAppManagementHelper.getMAMPackageCursor(db, pkgName);
		if (mamApp.moveToFirst())
		{
			packageinfo.profileId = mamApp.getInt(mamApp.getColumnIndex("profileID"));
			// Policies and policy time come from MobileAppManagement by package name, not from
			// this cursor row.
			packageinfo.policies = MobileAppManagement.getAppPolicies(pkgName);
			packageinfo.ireason = mamApp.getInt(mamApp.getColumnIndex("LockedReason"));
			DeviceManagementConstants.AppState dsAppState = DeviceManagementConstants.AppState.fromInt(mamApp
					.getInt(mamApp.getColumnIndex("AppState")));
			// AppState is converted by enum constant name, so both AppState enums must keep
			// matching names.
			packageinfo.mamAppState = MAMAppInfo.AppState.fromString(dsAppState.name());
			packageinfo.packageid = mamApp.getString(mamApp.getColumnIndex("packageID"));
			packageinfo.policytime = MobileAppManagement.getAppPolicyTime(pkgName);
			packageinfo.updateavailtime = mamApp.getLong(mamApp.getColumnIndex("UpdateAvailTime"));
			packageinfo.resourceID = mamApp.getString(mamApp.getColumnIndex("dsResourceId"));
			// Counts as upgrading if either the install table or WorkUtils reports the package as
			// installing.
			packageinfo.isUpgrading = MamAppInstallHelper.isAppInstalling(db, pkgName)
					|| WorkUtils.isManagedAppInstalling(context, pkgName);
			readsuccess = true;
		}
		else
		{
			m_logger.e("Failed to find mamApp for " + pkgName);
		}
		// The cursor is closed on both the found and not-found paths.
		mamApp.close();
		return readsuccess;
	}

	/**
	 * Returns if the preferred gateway is VPN capable, or true if that is unknown.
	 * @param profileId Id of the profile.
	 * @param parser Instance of the PolicyParser object.
	 * @param context Context instance of the caller.
	 * @return bool True if VPN is required else false
	 */
	private static boolean isVpnCapable(int profileId, PolicyParser parser, Context context)
	{
		// Defaults to true, meaning "capable", unless an authenticated gateway entry says
		// otherwise. A missing or unauthenticated entry and a lookup failure all give true.
		boolean isvpncapable = true;
		AuthInfo authinfo = new AuthInfo();
		authinfo.loadFromDatabase(context, profileId);
		AccessGatewayInformation agInfo;
		try
		{
			agInfo = authinfo.getProfileData().getAGInfo(parser.getAuthenticationAGFQDN());
			if (agInfo != null && agInfo.isAuthenticated())
			{
				isvpncapable = agInfo.isVPNCapable();
			}
			else
			{
				m_logger.d("aginfo is null setting vpn required to true");
				isvpncapable = true;
			}
		}
		catch (DeliveryServicesException e)
		{
			m_logger.d("Preferred AG is not available. setting vpn required to true");
			isvpncapable = true;
			e.printStackTrace();
		}
		return isvpncapable;
	}

	/**
	 * Loads the authentication state for a given profile id.
	 * @param context Instance of the caller context. 
	 * @param profileId Profile ID for which the authentication state should be loaded.
	 * @param appInfo Bundle object reference
	 */
	public static void readAuthState(Context context, int profileId, AndroidDatabaseHelper db, Bundle appInfo)
	{
		MAMAuthInfo.fillMAMAuthInfo(context, db, profileId, appInfo);
	}

	/**
	 * Returns the network serving currently configured for the profile.
	 * @param context Instance of the caller context.
	 * @param profileId Id of the profile which requires a check for the network.
	 * @return Current configured network location.
	 */
	public static String getNetworkLocation(Context context, int profileId, AndroidDatabaseHelper db)
	{
		ProfileData profileData = null;
		try
		{
			profileData = ProfileManager.getProfile(db, profileId);
		}
		catch (DeliveryServicesException e)
		{
			e.printStackTrace();
		}

		// When the profile cannot be loaded, the name of NetworkLocation.Unknown is returned
		// instead of null.
		return profileData != null ? profileData.getNetworkLocation(context).name()
				: NetworkLocationDiscoveryUtil.NetworkLocation.Unknown.name();
	}

	/**
	 * Gets programmatically the list of all VPN enabled applications.
	 * @param applicationContext Context of the application that is the initiator for this request.
	 * @param db Instance of the DB.
	 * @param profileId Id of the profile or userid.
	 * @param agFQDN FQDN of the Netscaler Gateway server.
	 * @return mamVpnAllowedApplications Instance of a list of allowed VPN apps.
	 */
	public static ArrayList<String> getVpnAllowedApps(Context applicationContext, AndroidDatabaseHelper db,
			int profileId, String agFQDN)
	{
		ArrayList<String> mamVpnAllowedApplications = new ArrayList<String>();
		// An empty gateway address is rejected rather than treated as matching everything.
		if (TextUtils.isEmpty(agFQDN))
		{
		    throw new IllegalArgumentException("agFQDN is null");
		}
		m_logger.d("Creating the list of allowed VPN applications");

		// always add the context's application.
		if (applicationContext != null)
		{
		    mamVpnAllowedApplications.add(applicationContext.getApplicationInfo().packageName);
		}
		else
		{
		    // Android Client sets it to "com.tellelin.avenger" 
		    mamVpnAllowedApplications.add("com.tellelin.avenger");
		}

		String attri[] = new String[] { "appPackageName" };
		Cursor cursor = MobileAppManagementHelper.getMAMPackagesCursor(db, attri, profileId);
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				// Read the package name
				String pkgName = cursor.getString(cursor.getColumnIndex("appPackageName"));

				// Get it's policies
				String policies = MobileAppManagement.getAppPolicies(pkgName);
				// Apps with no stored policies are never added.
				if (policies != null)
				{
					// Get the FQDN of the server and check v/s agFQDN
					// If both are equal, it means go ahead.
					PolicyParser parser = new PolicyParser(policies);
					String preferredAGFQDN = parser.getAuthenticationAGFQDN();
					// An app with no preferred gateway in its policy counts as matching. One with
					// a preferred gateway matches only if its host and port equal agFQDN.
					boolean isAGMatched = !TextUtils.isEmpty(preferredAGFQDN)
							&& !UriUtils.isHostNameAndPortSame(agFQDN, preferredAGFQDN) ? false : true;
					if (ApplicationHelper.isVPNPolicyEnabled(parser, db, profileId) && isAGMatched)
					{
						// this app requires vpn access and add them to the list.
						m_logger.d("Adding " + pkgName + " to the list of allowed VPN applications");
						mamVpnAllowedApplications.add(pkgName);
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		return mamVpnAllowedApplications;
	}

	/**
	 * Obtains the exact state of the app based on is registered on the Device Management server or not and added entitled
	 * apps or not.
	 * @param context Instance of the caller context
	 * @param pkgName Package name of the application
	 * @return The state of the application.
	 */
	
	public static MAMAppState getMAMAppState(Context context, String pkgName)
	{
		MAMAppState installedappstate = new MAMAppState();
		AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
		// Installed in either of the receiver/device
		Cursor mamCursor = MobileAppManagementHelper.getMAMPackageCursor(db, pkgName);
		getMAMStateValues(context,mamCursor, installedappstate, pkgName, db, -1);
		mamCursor.close();
		db.close();
		return installedappstate;
	}


	/**
	 * Obtains the exact state of the app based on is registered on the Device Management server or not and added entitled
	 * apps or not.
	 * @param db Instance of the database
	 * @param pkgName Package name of the application
	 * @param m_mamappstate Instance of the MAMAppState that needs to queried for.
	 */
	static void getAppStatus(AndroidDatabaseHelper db, String pkgName,int profileId, 
			MAMAppState m_mamappstate, String resourceId)
	{		
		// Entitlement is inferred only from having a profile id, where -1 means not entitled.
		m_mamappstate.m_bentitled = (profileId != -1);	
		// Without a resource id the app list state is looked up by package and profile alone.
		m_mamappstate.m_subscriptionstatus = TextUtils.isEmpty(resourceId) ? 
				ApplicationHelper.getAppListState(db,pkgName,profileId):
						ApplicationHelper.getAppListState(db,pkgName,profileId, resourceId);
	}
	
	/**
	 * Gets the cursor values of the MAM & AppList
	 * @param db Instance of the database
	 * @param pkgName Package name of the application
	 * @param mamstate Instance of the MAMAppState that needs to queried for.
	 */

	static void getMAMStateValues(Context context,Cursor mamCursor, MAMAppState mamstate, String pkgName, AndroidDatabaseHelper db, int appListProfileid)
	{
		// Device installation is checked independently of the MAM row, so an app can be installed
		// on the device but not on the receiver, or the reverse.
		if(PackageManagerUtils.isInstalledinDevice(context, pkgName))
		{
			mamstate.m_isappinstalledDevice = true;
		}
		// When the package has no MAM row, the caller-supplied app list profile id is used. The
		// two-argument getMAMAppState passes -1 here, which marks the app as not entitled.
		if (mamCursor.moveToFirst())
		{
			// The app has an instance on the receiver.
			int mamprofileId = mamCursor.getInt(mamCursor.getColumnIndex("profileID"));
			mamstate.m_installedstoreprofileid = mamprofileId;
			mamstate.m_isappinstalledReceiver = true;
			mamstate.m_installedPkgGUID = mamCursor.getString(mamCursor.getColumnIndex("packageID"));
			// Check the app list state of this app
			String resourceId = mamCursor.getString(mamCursor.getColumnIndex("dsResourceId"));
			getAppStatus(db, pkgName, mamprofileId, mamstate, resourceId);
		}
		else
		{
			// The app does not have an instance on the receiver now.
			mamstate.m_isappinstalledReceiver = false;
			getAppStatus(db, pkgName, appListProfileid, mamstate, null);
		}	
	}
	public static MAMAppState getMAMAppState(Context context, String pkgName,int applistprofileId)
	{
		MAMAppState mamAppState = new MAMAppState();
		AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
		// Installed in either of the receiver/device
		Cursor mamCursor = MobileAppManagementHelper.getMAMPackageCursor(db, pkgName);
		getMAMStateValues(context, mamCursor, mamAppState, pkgName, db, applistprofileId);
		mamCursor.close();
		db.close();
		return mamAppState;
	}

	/**
	 * Handles device check result for a given profile ID.
	 * @param context Execution context
	 * @param startingDeviceState the starting state of the device
	 * @param deviceState the new state of the device
	 */
	public static void handleDeviceCheckResult(DSClientExecutionContext context, int profileId, 
			DeviceManagementConstants.DeviceState startingDeviceState,
			DeviceManagementConstants.DeviceState deviceState,AndroidDatabaseHelper db)
	{
		try
		{
			// Wipe and lock actions run only on a change into that state. Repeating the same state
			// only logs.
			switch (deviceState)
			{
				case Wipe:
					if (startingDeviceState != DeviceManagementConstants.DeviceState.Wipe)
					{
						m_logger.e("Device state set to WIPE");
						DeviceManagementUtility.handleDeviceWipe(context, profileId, db);
					}
					else
					{
						m_logger.e("Device state still set to WIPE");
					}
					break;

				case Lock:
					if (startingDeviceState != DeviceManagementConstants.DeviceState.Lock)
					{
						m_logger.e("Device state set to LOCK");
						DeviceManagementUtility.handleDeviceLock(context, profileId, db);
					}
					else
					{
						m_logger.e("Device state still set to LOCK");
					}
					break;

				case OK:
					if (startingDeviceState != DeviceManagementConstants.DeviceState.OK)
					{
						m_logger.d("Device now OK");
						// set the apps' state to OK.
						MobileAppManagementHelper.setMAMAppLockState(db, profileId,
								DeviceManagementConstants.DeviceState.OK.ordinal());
					}
					break;

				case Unknown:
					// Nothing to do here
					break;

				default:
					// this will never happen
					m_logger.e("Unknown device state... this should never happen");
					break;
			}
		}
		catch (ProfileNotManagedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets the authorized package of the caller, setting up its entries first if it is still installing.
	 */
	public static String getAuthorizedAppPackage(Context context, AndroidDatabaseHelper db)
	{
		// The fallback below looks only at the first calling package. If the uid maps to several
		// packages, the others are not set up.
		String pkgName = MAMDBHelper.getAuthorizedPackageFromDb(context, db);
		if (pkgName == null)
		{
			m_logger.e("Got a NULL package name. Check if still installing....");

			String[] pkgs = MAMDBHelper.getCallingAppPackages(context);
			if( pkgs != null && pkgs.length > 0)
			{
				String packagename = pkgs[0];
				
				// On MDM-enrolled devices only packages installed or being installed by MDM get
				// entries. Otherwise the code tries to promote a finished MAM install.
				if(WorkUtils.isMDMEnrolled(context))
				{
					if (WorkUtils.isMDMInstalledApp(context, packagename) ||
							WorkUtils.isManagedAppInstalling(context, packagename))
					{
						m_logger.e("Checking for a MDM package");
						MAMDBHelper.setupMDMAppEntriesInDb(context, packagename);
						// Re-queried because the setup step above may have created the MAM entry
						// and installed signatures that the first lookup lacked.
						pkgName = MAMDBHelper.getAuthorizedPackageFromDb(context, db);
					}
					else
					{
						m_logger.e("Query received for package not installed by MDM: " + packagename);
					}
				}
				else
				{
					m_logger.e("Checking for a MAM installed package");
					MAMDBHelper.AppUpdateOnInstallSuccess(pkgs[0], context);
					pkgName = MAMDBHelper.getAuthorizedPackageFromDb(context, db);
				}
			}
			if (pkgName == null)
			{
				m_logger.e("Still could not find a Package name !!!!!!");
			}
		}
		
		return pkgName; 
	}
	
	
	/**
	 * This API is invoked when an MAMApplication install succeeds
	 * @param pkgRequestedForInstall Package name for which install succeeded.
	 * @param context Context of the caller
	 */
	public static synchronized void AppUpdateOnInstallSuccess(String pkgRequestedForInstall,
			Context context)
	{

		SharedPreferences sharedPref = context.getSharedPreferences("PACKAGE_BROADCAST",
				Context.MODE_PRIVATE);

		AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
		try
		{
			boolean reloadGrid = false;

			// Synchronized and transactional, so concurrent install completions cannot interleave
			// the moves between installer, signature and MAM tables.
			db.getDatabase().beginTransaction();
			{
				MAMInstallTable installTable = MamAppInstallHelper.getInstallingAppTable(db, pkgRequestedForInstall);
				if (installTable != null)
				{
					// Pending signatures are copied into the installed table before the pending
					// rows are deleted on the next line. Reversing the two loses them.
					moveSignaturesFromInstallerToInstalled(db, pkgRequestedForInstall);
					MobileAppSignaturesTableHelper.removePackageSignatures(db, pkgRequestedForInstall);

					// update or insert MobileAppManagement entry
					MobileAppManagementHelper.updateOrInsertFromInstallTable(db, installTable);

					// Now clean up the installer entry
					MamAppInstallHelper.deleteAppMAMInstallerEntry(db, installTable.m_mampkgname);

					// Params for updating in DB
					com.pelvaro.work.database.Dao.Application application = ApplicationHelper.getMAMApplication(db,
							installTable.m_profileId, pkgRequestedForInstall, installTable.m_dsResourceId);
					if (application != null)
					{
						application.m_isInstalled = true;
						application.m_isInstalling = false;

						// Every tracked download for the same package, compared
						// case-insensitively, is marked finished, and any single match triggers a
						// grid reload.
						for (AppDownloadProgressHandler value : AppDownloadTracker.map.values())
						{
							if (value.getApp().getMAMPkgName().equalsIgnoreCase(application.getMAMPkgName()))
							{
								// set to false and change the app state and reload the grid
								value.getApp().m_isInstalling = false;
								value.setDownloadState(4);
								reloadGrid = true;
							}
						}

						// The icon is filled from the PackageManager only when none is stored, so
						// an existing icon is never replaced here.
						if (application.m_icon == null)
						{
							application.m_icon = PackageManagerUtils.getApplicationIcon(context,
									application.m_mamPackage);
						}
						application.update();
						MobileAppManagementHelper.onApplicationUpdated(db, application);
					}
					else
					{
						m_logger.e("No application found for pacakge name : " + pkgRequestedForInstall);
					}

					// The temporary files and preference flags are touched only on the path that
					// marks the transaction successful. A missing installer entry leaves all of
					// them alone.
					db.getDatabase().setTransactionSuccessful();

					// Delete the tmp file and apk file
					FileUtils.deleteFiles(installTable.m_mamTmpFilePath, installTable.m_mamapkPath);

					SharedPreferences.Editor shareEditor = sharedPref.edit();
					shareEditor.putBoolean("PACKAGE_ADDED", true);
					shareEditor.putBoolean("PACKAGE_INSTALLER", false);
					shareEditor.commit();
				}
				else
				{
					m_logger.e("No installer entry found for pacakge name : " + pkgRequestedForInstall);
				}
			}

			if (reloadGrid)
			{
				m_logger.d("appUpdateOnInstallSuccess: app installed");
				// Runs on the thread that completed the install, so the grid reload is posted to
				// the UI thread of the current activity, and only when that activity is an
				// AllInOneActivity.
				Activity currAct = ActivitiesManager.getInstance().getCurrentActivity();
				if (currAct != null && currAct instanceof AllInOneActivity)
				{
					final WebstoreAndAppsGridFragment mFragment = (WebstoreAndAppsGridFragment) ((CustomFragmentPagerAdapter) ((AllInOneActivity) currAct)
							.getPagerAdapter()).getFragment(CustomFragmentPagerAdapter.WEBSTORE_LAUNCH_AND_APPGRID_FRAGMENT);
					currAct.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (mFragment != null)
							{
								mFragment.reloadGridContent();
							}
						}
					});
				}
			}
		}
		finally
		{
			db.getDatabase().endTransaction();
		}
		db.close();
	}

	private static void moveSignaturesFromInstallerToInstalled(AndroidDatabaseHelper db, String pkgRequestedForInstall) 
	{
		Cursor signatureCursor = MobileAppSignaturesTableHelper.getSignaturesForApplication(db, pkgRequestedForInstall);
		// Installed signatures are replaced only when at least one pending signature exists. With
		// zero pending rows the old installed signatures stay.
		if ( signatureCursor.moveToFirst() )
		{
			MobileAppInstalledSignaturesHelper.removeInstalledPackageSignatures(db, pkgRequestedForInstall);
			while ( !signatureCursor.isAfterLast() )
			{
				int hash = signatureCursor.getInt(signatureCursor.getColumnIndex("SignatureHash"));
				String signature = signatureCursor.getString(signatureCursor.getColumnIndex("Signature"));
				MobileAppInstalledSignaturesHelper.insertInstalledPackageSignature(db, pkgRequestedForInstall, hash, signature);
				signatureCursor.moveToNext();
			}
		}
		signatureCursor.close();
	}

	/**
	 * This API sends broadcasts to the applications with their updated App policies
	 * @param applicationContext Used to modify the VPN application list and send broadcasts.
	 * @param db Database instance
	 * @param profileId ID of the profile
	 */
	public static void updateMAMAppPolicies(Context applicationContext, AndroidDatabaseHelper db, int profileId)
	{
		// One timestamp is shared by every app updated in this pass.
		long ctime = Calendar.getInstance().getTimeInMillis();

		// get initial list of vpn supported applications from the vpn service layer
		ArrayList<String> vpnApps = null;
		String agAddress = null;
		// The before snapshot is taken only while a VPN is up and no other profile holds it. When
		// vpnApps stays null, the allowed-list update at the end is skipped entirely.
		if (VpnServiceMessenger.instance().isConnected() && !VpnServiceMessenger.instance().isAnotherProfileConnected(profileId))
		{
			// check that connected profile and profile to update are same
			agAddress = VpnServiceMessenger.instance().getAGAddress();
			// Taken before any policies are rewritten, so that the second call after the loop
			// shows what the policy update changed.
			vpnApps = getVpnAllowedApps(applicationContext, db, profileId, agAddress);
		}

		// notify all apps to this user
		Cursor mamlist = MobileAppManagementHelper.getMAMPackagesCursor(db, profileId);
		if (mamlist.moveToFirst())
		{
			while (!mamlist.isAfterLast())
			{
				// fetch the packageName from DB
				String pkgName = mamlist.getString(mamlist.getColumnIndex("appPackageName"));
				
				// get the resource ID for this app.
				String resourceId = mamlist.getString(mamlist.getColumnIndex("dsResourceId"));
				Cursor appcursor = ApplicationHelper.getApplicationByMAMPackageName(db, pkgName, profileId, resourceId);
				if (appcursor.moveToFirst())
				{
					int appId = appcursor.getInt(appcursor.getColumnIndex("_id"));

					String policies = Application.getAppPolicies(appId);
					// Only apps whose Application row has non-empty policies are updated and
					// notified. The rest keep their stored policies.
					if (!TextUtils.isEmpty(policies))
					{
						// Update DB
						MobileAppManagement.setAppPolicies(pkgName, policies);
						MobileAppManagement.setAppPolicyTime(pkgName, ctime);

						// Prepare the intent and call the service
						m_logger.i(new StringBuilder().append("Notifying ").append(pkgName)
								.append(" of policy update").toString());
						Intent intent = new Intent("PoliciesUpdated");
						intent.setClassName(pkgName, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
						applicationContext.startService(intent);
					}
				}
				appcursor.close();
				mamlist.moveToNext();
			}
		}
		mamlist.close();

		// update new vpn apps to the app's sdk
		if (vpnApps != null)
		{
			ArrayList<String> newVpnApps = getVpnAllowedApps(applicationContext, db, profileId, agAddress);
			// The old and new lists are compared only by size and membership. Example: before
			// [own, A, B] and after [own, A, C] gives a mismatch, so [A, B] is removed and [own,
			// A, C] is added.
			if (newVpnApps.size() != vpnApps.size() || !newVpnApps.containsAll(vpnApps))
			{
				// remove app's own package which we added by default
				vpnApps.remove(0);
				if (vpnApps.size() > 0)
				{
					VpnServiceMessenger.instance().removeAppsFromAllowedList(vpnApps);
				}
				if (newVpnApps.size() > 0)
				{
					VpnServiceMessenger.instance().addAppsToAllowedList(newVpnApps);
				}
			}
		}
	}

	/**
	 * This would be invoked when install of MAM app fails for an package.
	 * @param db Database instance opened by the caller.
	 * @param packagename
	 * Package Name for the matching installer entry to be deleted.
	 */
	public static void cleanupMAMInstallerEntries(AndroidDatabaseHelper db, String packagename)
	{
		Cursor installerCursor = MamAppInstallHelper.getMAMInstallerCursor(db, packagename);
		// A null cursor is tolerated, and the database rows are still cleaned up.
		if (installerCursor != null)
		{
			if (installerCursor.moveToFirst())
			{
				String tmpFilePath = installerCursor.getString(installerCursor
						.getColumnIndex("mamTmpFilePath"));
				String strapkName = installerCursor.getString(installerCursor
						.getColumnIndex("mamapkPath"));
				FileUtils.deleteFiles(tmpFilePath, strapkName);
			}
			installerCursor.close();
		}

		// Now clean up the installer entry
		try
		{
			db.getDatabase().beginTransaction();
			// The installer entry and pending signatures are removed together in one transaction.
			// The temporary files above are deleted outside it.
			MamAppInstallHelper.deleteAppMAMInstallerEntry(db, packagename);
			MobileAppSignaturesTableHelper.removePackageSignatures(db, packagename);
			db.getDatabase().setTransactionSuccessful();
		}
		finally
		{
			db.getDatabase().endTransaction();
		}
	}

	/**
	 * Called to set up MDM app entries in DB. 
	 * @param context Context of the caller
	 * @param packagename
	 * Package Name of the app to set up.
	 */
	
	public static void setupMDMAppEntriesInDb(Context context, String packagename)
	{
		AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
		Application application = null;
		
		// A pending installer entry takes priority. Otherwise the first Application row for the
		// package is used, and with neither found nothing is written.
		MAMInstallTable installTable = MamAppInstallHelper.getInstallingAppTable(db, packagename);
		if (installTable != null)
		{
			// Params for updating in DB
			application = ApplicationHelper.getMAMApplication(db,
					installTable.m_profileId, packagename, installTable.m_dsResourceId);
		}
		else
		{
			Cursor applicationCursor = ApplicationHelper.getApplicationByMAMPackageName(db, packagename);

			if (applicationCursor.moveToFirst())
			{
				application = Application.createFromCursor(db, applicationCursor);
			}
			applicationCursor.close();
		}
		if (application != null)
		{
			db.getDatabase().beginTransaction();

			try
			{
				MamAppInstallHelper.updateOrInsertMAMInstallerPackage(db, application.m_mamPackage,
						application.m_mampkgId, application.m_profileId, 3,
						application.m_dsResourceId, application.m_fName, application.m_icon,
						application.m_MAMAppDownloadUrl);

				// A non-zero stored certificate hash is used alone. Zero is treated as having no
				// stored hash, and the installed package's certificates are read from the
				// PackageManager instead.
				Integer[] sigs;
				if (application.m_mdxcertificatehash != 0)
				{
					sigs = new Integer[] { application.m_mdxcertificatehash };
				}
				else
				{
					sigs = PackageManagerUtils.getCertsFromPM(context, application.m_mamPackage);
				}

				MobileAppManagementHelper.updateOrInsertFromApplication(db, application);

				for (Integer sig : sigs)
				{
					MobileAppSignaturesTableHelper.insertPackageSignature(db, application.m_mamPackage, sig, "");
				}

				// This runs inside the transaction opened above, and Android nests it. If the
				// inner call ends without marking success, for example when it finds no installer
				// entry, the outer commit is rolled back as well. The installer entry and pending
				// signatures written above must exist first, because it returns early without
				// them.
				AppUpdateOnInstallSuccess(packagename, context);

				db.getDatabase().setTransactionSuccessful();
			}
			finally
			{
				db.getDatabase().endTransaction();
			}
		}
		db.close();
	}
	
	/**
	 * Get the Intent for the OFFLINE authenication result
	 * @param context Context of the caller
	 * @param mAppPackage package name of the application
	 * @param profileId profileID of the given service account
	 * @param helper AndroidDatabaseHelper
	 * @param authResult Authentication result for the operation
	 * @param bUserChallenged indicate user challenged or not
	 */	
	public static Intent getOfflineAuthResultIntent(Context context, String mAppPackage, int profileId, AndroidDatabaseHelper helper, 
			MAMAppInfo.AuthResult authResult, boolean bUserChallenged)
	{
		Intent it = new Intent();

		//prepare response
		Bundle bundle = new Bundle();
		bundle.putSerializable("AuthenticationType", MAMAppInfo.AuthenticationType.OFFLINE);
		bundle.putSerializable("AuthResult", authResult);
		bundle.putBoolean("userChallenged", bUserChallenged);
		// LoggedOn is set to false only for a cancelled result. For other results it is left to
		// the auth state read below.
		if (authResult == MAMAppInfo.AuthResult.CANCELLED)
			bundle.putBoolean("LoggedOn", false);

		// With an empty package name, the intent carries only the auth type, result and challenge
		// flag.
		if(!TextUtils.isEmpty(mAppPackage))
		{
			// getApplicationInfo already fills the auth state using the profile of the app's MAM
			// row. The next call overwrites it with the auth state for the profileId passed in.
			MAMDBHelper.getApplicationInfo(context, mAppPackage, helper, bundle);
			//Always read the authentication state information
			MAMDBHelper.readAuthState(context, profileId, helper, bundle);
		}
		it.putExtras(bundle);

		return it;

	}

	/**
	 * Gets programmatically the list of all SB enabled applications.
	 * @param context Instance of the caller context.
	 * @param db Instance of the DB.
	 * @param profileId Id of the profile or userid.
	 * @return mamSBEnabledApplications List of SB enabled apps configured for this user
	 */
	public static ArrayList<String> getSBEnabledApps(Context context, AndroidDatabaseHelper db, int profileId)
	{
		ArrayList<String> mamSBEnabledApplications = new ArrayList<String>();
		m_logger.d("Creating the list of allowed SB applications");

		String attr[] = new String[] { "appPackageName" };
		Cursor cursor = MobileAppManagementHelper.getMAMPackagesCursor(db, attr, profileId);
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				// Read the packageName & policy
				String pkgName = cursor.getString(cursor.getColumnIndex("appPackageName"));
				String policies = MobileAppManagement.getAppPolicies(pkgName);
				// Packages with no stored policies are skipped and never added.
				if (policies != null)
				{
					PolicyParser parser = new PolicyParser(policies);
					if (ApplicationHelper.isSBPolicyEnabled(parser, db, profileId))
					{
						m_logger.d("Adding " + pkgName + " to the list of allowed SB applications");
						mamSBEnabledApplications.add(pkgName);
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		return mamSBEnabledApplications;
	}
	

	/**
	 * Gets programmatically the list of all installed applications.
	 * @param context Instance of the caller context.
	 * @param db Instance of the DB.
	 * @param profileId Id of the profile or userid.
	 * @return mamInstalledApplications List of installed MAM apps configured for this user
	 */
	public static ArrayList<String> getAllMAMApps(Context context, AndroidDatabaseHelper db, int profileId)
	{
		ArrayList<String> mamInstalledApplications = new ArrayList<String>();
		m_logger.d("Creating the list of installed applications");

		String attr[] = new String[] { "appPackageName" };
		Cursor cursor = MobileAppManagementHelper.getMAMPackagesCursor(db, attr, profileId);
		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				String pkgName = cursor.getString(cursor.getColumnIndex("appPackageName"));
				m_logger.d("Adding " + pkgName + " to the list of installed applications");
				mamInstalledApplications.add(pkgName);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return mamInstalledApplications;
	}

	/**
	 * Get VPN configuration information.
	 * @param context	- Caller's context
	 * @param db - instance of database
	 * @param bundle - Bundle to update with the information collected
	 * @param profileId - profile ID for this session
	 */
	public static void getVPNConfigInfo(Context context, AndroidDatabaseHelper db, Bundle bundle, int profileId)
	{
	    ProfileData profileData = null;
	    AccessGatewayInformation agInfo;
	    try
		{
			profileData = ProfileManager.getProfile(db, profileId);
		}
		catch (DeliveryServicesException e)
		{
			e.printStackTrace();
		}
	    if (profileData != null)
	    {
	    	if (profileData.m_agInfo != null)
	    	{
    		    agInfo = profileData.m_agInfo;
			    // VPN configuration is read only from an authenticated gateway. Otherwise nothing
			    // is added to the bundle.
			    if (agInfo.getAGAuthInfo() != null && agInfo.getAGAuthInfo().isAuthenticated())
			    {
			    	IVPNConfiguration config = agInfo.getAGAuthInfo().getAuthResult().getVpnConfig(context);
				    if (config != null)
				    {
				    	//Populate the suffix list
				    	List<String> suffixList = config.getSuffixList();
				    	// SuffixList and RouteList are put into the bundle only when present.
				    	// Otherwise the bundle is left without those keys.
				    	if (suffixList != null)
				    	{
				    		String[] suffixArray = new String[suffixList.size()];
				    		String[] suffixResult = suffixList.toArray(suffixArray);
				    		bundle.putStringArray("SuffixList", suffixResult);
				    	}
				    	else
				    	{
				    		m_logger.e("Could not get suffix list!");
				    	}
				    	
				    	//Populate the route list
				    	List<String> routeList = config.getRoutesList();
				    	if (routeList != null)
				    	{
				    		String[] routeArray = new String[routeList.size()];
				    		String[] routeResult = routeList.toArray(routeArray);
				    		bundle.putStringArray("RouteList", routeResult);
				    	}
				    	else
				    	{
				    		m_logger.e("Could not get route list!");
				    	}
				    }				    
			    }
			    else
			    {
			    	m_logger.w("No auth info or result!");
			    }
	    	}
	    	else
	    	{
	    		m_logger.i("No AG configured for profile. Could not get config");
	    	}
	    }
	    else
	    {
	    	m_logger.e("Could not get ProfileData! profileId : " + profileId);
	    }
	}
	
	/**
	 * Notifies all MAM application that the vault is open.
	 * @param context Instance of the caller context.
	 * @param profileId Id of the profile or userid.
	 */
	public static void notifyMAMVaultUnlocked(Context context, int profileId)
	{
	    AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);

	    Cursor mamlist = MobileAppManagementHelper.getMAMPackagesCursor(db, profileId);
	    if (mamlist.moveToFirst())
	    {
			while (!mamlist.isAfterLast())
			{
				String pkgName = mamlist.getString(mamlist.getColumnIndex("appPackageName"));
				m_logger.i("Notifying "+pkgName+" of vault availability");
				// Uses the same PoliciesUpdated action as a policy change, aimed at each app's
				// CtxAppManager service.
				Intent intent = new Intent("PoliciesUpdated");
				intent.setClassName(pkgName, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
				context.startService(intent);
				mamlist.moveToNext();
			}
	    }
	    mamlist.close();
	    db.close();
	}
}
