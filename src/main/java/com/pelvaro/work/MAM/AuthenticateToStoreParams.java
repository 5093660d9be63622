/*
 * Holds the settings and gathered state for one authentication run against a store on behalf of a
 * managed app package. The caller builds it with a bitmask of requested operations, which
 * addOperation and removeOperation can widen or narrow and isOperationPresent tests.
 * initializeUIComponents reads the package's database row to fill the name, icon, URL and ids,
 * then reads the app policies for the gateway FQDN and the certificate label. getPreferredAGFQDN
 * reads that gateway value back from authCustomArgs, and loadFromDatabase fills authInfo for the
 * profile.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;

public class AuthenticateToStoreParams {
	
	/**
	 * Each flag is a separate bit, so flags are combined with OR into one long; for example
	 * GetResources with GetPolicies gives 0x6.
	 */
	public static class AuthenticateToStoreOperations 
	{
		public static long ForceLogOn        =  (long) 0x1;
		public static long GetResources      =  (long) 0x2;
    	public static long GetPolicies       =  (long) 0x4;
    	public static long Upgrade           =  (long) 0x8;
    	public static long GetSAMLToken      =  (long) 0x10;
    	public static long GetSTATicket      =  (long) 0x20;
    	public static long DeviceCheck       =  (long) 0x40;
    	public static long StartVPN          =  (long) 0x100;
    	public static long GetEncryptionKeys =  (long) 0x400;
    	public static long SubscribeApp      =  (long) 0x800;
    	public static long GetClientCerts    =  (long) 0x1000;
    	public static long GetAGOneTimeUrl   =	(long) 0x2000;
    	public static long GetSessionCheck   =	(long) 0x4000;
	}
	
	/**
	 * authCustomArgs is built last because initializeCustomAuthArgs copies attempts, which must
	 * already be assigned; attemptsAllowed already holds 1 from its field initializer, which Java
	 * runs before the constructor body.
	 */
	public AuthenticateToStoreParams(Context context, IAuthHandler authHandler, long operations, int attempts, String pkgName, int profileId)
	{
		this.authHandler = authHandler;
		this.operations = operations;
		this.attempts = attempts;
		this.pkgName = pkgName;
		isAuthenticated = false;
		startingDeviceState = DeviceManagementConstants.DeviceState.Unknown;
		startingAppState = DeviceManagementConstants.AppState.Unknown;
		this.context = context;
		this.profileId = profileId;
		authCustomArgs = initializeCustomAuthArgs();
		bVPNTrustFailed = false;
	}
	
	private AuthCustomArgs initializeCustomAuthArgs()
	{
		AuthCustomArgs authCustomArgs = new AuthCustomArgs();
		authCustomArgs.attempts = attempts;
		authCustomArgs.attemptsAllowed = attemptsAllowed;
		authCustomArgs.m_handleAuthFaliure = true;
		return authCustomArgs;
	}
	
	public void addOperation(long operation)
	{
		this.operations = this.operations | operation;
	}
	
	public void removeOperation(long operation)
	{
		// AND with the complement clears only the given bits; for example operations 0x16 minus
		// 0x4 gives 0x12, and removing a bit that is not set leaves the mask unchanged.
		long invOperation = ~operation;
		this.operations = this.operations & invOperation;
	}
	
	public boolean isOperationPresent(long operation)
	{
		// Any overlapping bit counts, so a combined argument asks whether at least one flag is
		// set, not all; for example 0x6 against operations 0x2 returns true.
		long bitResult = this.operations & operation;
		if ( (long) 0 == bitResult)
		{
			return false;
		}
		return true;
	}
	
	public void initializeUIComponents(Context context, AndroidDatabaseHelper databaseHelper)
	{
		Cursor packageCursor = MobileAppManagementHelper.getMAMPackageCursor(databaseHelper, pkgName);
		try {
		// With no matching row nothing is filled and the policies are not read, so certLabel and
		// the gateway FQDN keep their earlier values; the cursor is still closed in the finally
		// block.
		if(packageCursor.moveToFirst()) {
			appName = packageCursor.getString(packageCursor.getColumnIndex("fname"));
			byte[] icon = packageCursor.getBlob(packageCursor.getColumnIndex("icon"));
			appUrl = packageCursor.getString(packageCursor.getColumnIndex("downloadUrl"));
			pkgId = packageCursor.getString(packageCursor.getColumnIndex("packageID"));
			resourceId = packageCursor.getString(packageCursor.getColumnIndex("dsResourceId"));
			authCustomArgs.appName = appName;
			// A missing icon blob leaves appIcon and the icon in authCustomArgs unset instead of
			// decoding nothing.
			if(null != icon)
			{
				this.appIcon = BitmapFactory.decodeByteArray(icon, 0, icon.length);
				authCustomArgs.appIcon = appIcon;
			}
			if(isOperationPresent(AuthenticateToStoreOperations.Upgrade))
			{
				// record the installer package for the upgrade
				MamAppInstallHelper.updateOrInsertMAMInstallerPackage(databaseHelper, this.pkgName, pkgId, profileId, 1, resourceId,
						appName, icon, appUrl);
			}
			// Each package gets its own directory in the app's private storage, which getDir
			// creates if absent.
			appDir = context.getDir("MAM_" + pkgName, Context.MODE_PRIVATE).getPath();
	    	String policies = MobileAppManagement.getAppPolicies(pkgName);
	    	PolicyParser policyParser = new PolicyParser(policies);
	    	authCustomArgs.setAuthenticationAGFQDN(policyParser.getAuthenticationAGFQDN());
	    	// A label the caller already set wins; the policy value is used only when client
	    	// certificates are requested and the label is empty, and an empty policy value leaves
	    	// it untouched.
	    	if(isOperationPresent(AuthenticateToStoreOperations.GetClientCerts) && TextUtils.isEmpty(certLabel))
	    	{
	    		String fetchedLabel = policyParser.getString("CertificateLabel");
	    		if(!TextUtils.isEmpty(fetchedLabel))
	    		{
	    			certLabel = fetchedLabel;
	    		}
	    	}
		}
		} finally {
			packageCursor.close();
		}
	}
	
	public Context getContext()
	{
		return this.context;
	}
	
	public boolean loadFromDatabase()
	{
		// The result of authInfo is passed back unchanged, and the store description is only
		// updated when loading succeeds.
		boolean result = authInfo.loadFromDatabase(context, profileId);
		if(result)
		{
			authCustomArgs.storeDescription = authInfo.wProfileData.getProfileUserName();
		}
		return result;
	}
	
	// The AG FQDN is taken from the app policies in initializeUIComponents.
	public String getPreferredAGFQDN()
	{
		return authCustomArgs.getAuthenticationAGFQDN();
	}
	
	IAuthHandler authHandler;
	public long operations;
	public int attemptsAllowed = 1;
	public int attempts = 0;
	public String pkgName;
	public int sessionError = -1;
	public boolean isAuthenticated;
	DeviceManagementConstants.DeviceState startingDeviceState;
	DeviceManagementConstants.AppState startingAppState;
	Context context;
	public int profileId;
	public String certLabel;
	public Bitmap appIcon;
	public String appName;
	public String appUrl;
	public String appDir;
	
	//Populated by loadFromDatabase. Original caller should not pass this information. 
	public AuthInfo authInfo = new AuthInfo();
	
	///////policies///////////////////////////////////////////////
	public String policiesXML;
	public boolean isGotResources;
	public boolean secureBrowseEnabled;
	public String agUrlToBeTranslated;
	public AuthCustomArgs authCustomArgs;
	public boolean bVPNTrustFailed;
	String pkgId;
	public String resourceId;
	public long wrapperVersion;
	public String shareFileDeviceId;
	public int subscribeProfileId;
}
