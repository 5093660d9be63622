/*
 * Manages the agent's own Knox container: creating it, wiping it, locking and unlocking it,
 * resetting its password, and applying VPN, app, browser, Exchange and password policies inside
 * it. Nearly every operation first resolves the container id through getId, where 0 means no
 * container, and then reaches the matching per-container manager through the Knox singleton.
 * Container creation, app install and app removal finish asynchronously. Two shared callbacks
 * therefore record their outcomes in static fields, and the calling methods poll those fields with
 * one-second sleeps for a bounded number of rounds. Lock, unlock and password reset return 0 for
 * success, 2 for no container and 3 for failure, and several methods pick older or 2.0-and-later
 * Knox APIs by version.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.PasswordPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.ContainerPasswordPolicy;
import com.sec.enterprise.knox.ContainerVpnPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.configuration.ReadConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Container {
	static final Logger logger = Logger.getLogger("samsungmdm.Container");

	/**
	 * Stored by create so the creation callback has a context for the policy refresh; while it is
	 * null, even code 1001 is only logged.
	 */
	private static Context context = null;

	/**
	 * Install and removal each have their own done/result pair, so results from the two kinds of
	 * operation never overwrite each other; mAppManagementCallback writes them, and appInstall and
	 * appRemove reset and poll them.
	 */
	private static boolean appInstallDone = false;
	private static boolean appInstallResult = false;
    private static boolean appRemoveDone = false;
    private static boolean appRemoveResult = false;

	/**
	 * Shared by createContainer and removeContainer; only code 1001 with a stored context triggers
	 * a policy refresh, and every other code is just logged at debug level.
	 */
	static EnterpriseContainerCallback mEnterpriseContainerCallback = 
			new EnterpriseContainerCallback(){
		public void updateStatus(int resultCode, Bundle data) {
			if( resultCode == 1001 && context!=null ) {
				logger.i("Container created");
				TellelinHelper.safeRefreshMDMPolicies(context);
			}
			else {
				logger.d("Callback code="+resultCode);
			}
		}

	};

	/**
	 * Translates the four install/remove result codes into the static flags; any other code leaves
	 * the flags untouched, so the waiting method keeps polling until it runs out of rounds. The
	 * failure branches read "pmerrorcode" from data, so they rely on a non-null bundle.
	 */
	static EnterpriseContainerCallback mAppManagementCallback = 
			new EnterpriseContainerCallback(){
		public void updateStatus(int resultCode, Bundle data) {
			logger.d("App management callback code="+resultCode);
			if(resultCode == 1007){ // install failed
				appInstallResult = false;
				appInstallDone = true;
				logger.e("app installation failed :"+ data.getInt("pmerrorcode"));
			} else if(resultCode == 1006) { // install succeeded
				appInstallResult = true;
				appInstallDone = true;
			} else if(resultCode == 1009) { // removal failed
				appRemoveResult = false;
				appRemoveDone = true;
				logger.e("app removal failed :"+ data.getInt("pmerrorcode"));
			}else if(resultCode == 1008){ // removal succeeded
				appRemoveResult = true;
				appRemoveDone = true;
			}
		}
	};

	/**
	 * The ctx argument is not used; the id comes from the first of the caller's own containers,
	 * and 0 stands for none (null or empty array), which is why callers test id against 0.
	 */
	public static int getId(Context ctx) {
			EnterpriseContainerObject[] eco = EnterpriseContainerManager.getOwnContainers();
			return( eco==null || eco.length==0 ? 0 : eco[0].getContainerId());
	}

	public static boolean exists(Context ctx) {
		// Only a positive id counts as an existing container.
		return( getId(ctx) > 0 );
	}
	
	/**
	 * Does nothing when there is no container; the outcome of the removal comes back later through
	 * mEnterpriseContainerCallback.
	 */
	public static void selectiveWipe(Context ctx) throws SecurityException {
		int id = getId(ctx);
		if(id > 0){
				EnterpriseContainerManager.removeContainer(id, mEnterpriseContainerCallback);
		}
	}

	/**
	 * Fails at once without a valid Knox license. Otherwise it polls up to five times, one second
	 * apart: status 91 returns, 95 or 90 throws, and a missing container, missing manager or any
	 * other status waits another round. After about five seconds it throws even though creation
	 * may still complete and report through the callback.
	 */
	public static synchronized void create(Context ctx) throws Exception {
		if( ! ReadConfig.isValidKLMS(ctx) )
			throw new Exception("no Knox license set");
		// Set before createContainer so the callback already sees the context if it fires quickly.
		context = ctx;
		EnterpriseContainerManager.createContainer(mEnterpriseContainerCallback);
		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		for(int i=0; i<5; i++ ) {
			int id = getId(ctx);
			if (id>0) {
				EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
				if (ecm!=null) {
					int status = ecm.getStatus();
					if (status==91) // active
						return;
					else if (status==95) // locked
						throw new Exception("Container locked");
					else if (status==90) // inactive
						throw new Exception("Container inactive");
				}
			}
			SHTP.Sleep(1000L); 
		}
		throw new Exception("Container creation in progress - not waiting for completion");
	}

	public static synchronized int getStatus(Context ctx) {
		// -1 is returned both when there is no container and when any lookup throws, for example a
		// null manager.
		int ret =-1;
		try {
				int id = getId(ctx);
				if( id!=0 ) { 
					EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
					EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
					ret = ecm.getStatus();
				}
		}
		catch (Exception e) {
			logger.e("getStatus", e);
		}
		return ret;
	}

	public static synchronized int lock(Context ctx) {
		// Starting at 3 makes an exception from getId report failure; 2 is only reached once getId
		// succeeded with id 0.
		int rc = 3; 
		try {
				int id = getId(ctx);
				rc = 2;
				if( id!=0 ) {
					// Back to 3 so that a false lock() or an exception inside still reports
					// failure.
					rc = 3;
					EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
					EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
					// An already-locked container counts as success, so repeated lock calls return
					// 0.
					if( ecm.getStatus()==95 ) // already locked
						rc = 0;
					else {
						if( ecm.lock() )
							rc = 0;
					}
				}
		}
		catch (Exception e) {
			logger.e("lock", e);
		}
		return rc;
	}

	public static synchronized int unlock(Context ctx) {
		int rc = 3; 
		try {
				int id = getId(ctx);
				rc = 2;
				if( id!=0 ) {
					rc = 3;
					EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
					// Statuses 91 and 90 are treated as already unlocked and return 0 without
					// calling unlock(); any other status, such as 95, triggers an unlock attempt.
					EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
					// neither active nor inactive
					if( ecm.getStatus()!=91  
							&& ecm.getStatus()!=90 ) {
						if( ecm.unlock() )
							rc = 0;
					}
					else
						rc = 0;
				}
		}
		catch (Exception e) {
			logger.e("unlock", e);
		}
		return rc;
	}
	
	public static synchronized int pwdReset(Context ctx) {
		int rc = 3; 
		try {
				int id = getId(ctx);
				rc = 2;
				if( id!=0 ) {
					rc = 3;
					EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
					EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
					ContainerPasswordPolicy cpp = ecm.getPasswordPolicy();
					boolean resetPwd = false;
					// Up to ten attempts, each preceded by a one-second sleep, so even an
					// immediate success takes a second and the worst case holds the class lock for
					// about ten seconds, blocking the other synchronized methods.
					for(int i=0; i<10; i++ ){
						SHTP.Sleep(1000L);
						resetPwd = cpp.resetPassword();
						if( resetPwd ) 
							break;
					}
					if( resetPwd )  {
						rc = 0;
					}
				}
		}
		catch (Exception e) {
			logger.e("password reset", e);
		}
		return rc;
	}


	public static ExchangeAccountPolicy getEAS(Context ctx) {
		// null means no container; otherwise the Exchange policy of the container's manager is
		// returned.
		ExchangeAccountPolicy ret = null;
		int id = getId(ctx);
		if( id==0 ) 
			ret = null;
		else {
			EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
			EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
			ret = ecm.getExchangeAccountPolicy();
		}
		return ret;
	}


	/**
	 * Binds every container app to the VPN profile, skipping apps already on it. An app whose
	 * binding fails has its existing VPN mapping removed and is retried once; a second failure
	 * throws and leaves the remaining apps unprocessed.
	 */
	public static void setVPN(Context ctx,String profile) throws Exception {
				int id = getId(ctx);
				if( id==0 )
					throw new Exception("No container");
					EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
					EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
					ContainerVpnPolicy cvp = ecm.getContainerVpnPolicy();
					String containerApps[] = getSoftwareInventory(ctx); //All apps in container
					List<String> vpnApps = new ArrayList<String>(); // VPN apps(specific profile)
					String [] tmp =cvp.getAllPackagesForProfile(profile);
					// Arrays.asList gives a fixed-size view, which is enough because the list is
					// only searched with contains.
					if(tmp!=null)  vpnApps = Arrays.asList(tmp);
					if(containerApps !=null) { //Map specific VPN to apps which are not already mapped
						for(String containerApp : containerApps) {
							if(vpnApps.contains(containerApp)) 	 continue;
							logger.i("Adding "+containerApp+ " to VPN "+profile);
							if(!cvp.addVpnProfileToApp(containerApp, profile)) {
								cvp.removeVpnForApplication(containerApp);
								if(!cvp.addVpnProfileToApp(containerApp, profile)) 
									throw new Exception("Could not set VPN "+profile + " for "+containerApp) ;
							}
						}
					}
					// The VPN mode switch is best effort: a false result or an exception only logs
					// a warning and does not fail setVPN.
					try {
					    if(!ekm.getEnterpriseVpnPolicy().setVpnModeOfOperation(true))
                                logger.w("Could not set FIPS mode for VPN");
					}
					catch (Exception e) {
					    logger.w("Could not set FIPS mode for VPN");
					    logger.w("", e);
					}
	}


	/**
	 * Works on the id passed in rather than calling getId; ctx is not used.
	 */
	public static boolean isAppEnabled(Context ctx,String packageName,int containerId) throws Exception {
		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(containerId);
		ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
		return cap.getApplicationStateEnabled(packageName);
	}


	public static void enableApp(Context ctx,String packageName,boolean enable) throws Exception {
			
			int id = getId(ctx);
			if( id==0 )
				throw new Exception("No container");
				EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
				EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
				ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
				if (enable ) { 
					// Reading the current state first means setEnableApplication or
					// setDisableApplication is only called on a real state change; an app already
					// in the requested state returns quietly.
					if(! isAppEnabled(ctx,packageName,id) ) { //Ensure that we enable app only once
						if(! cap.setEnableApplication(packageName)) 
							throw new Exception ("Could not enable "+packageName);
					}
				}
				else { //Disable the app
					if(isAppEnabled(ctx,packageName,id)) { //Ensure that we disable app only once
						if(! cap.setDisableApplication(packageName)) 
							throw new Exception ("Could not disable "+packageName);
					}
				}
	}

	public static boolean isAppInstalled(Context ctx, String packageName) throws Exception {
			// Throws when there is no container, returns false when the inventory is null, and
			// otherwise does a linear search; packageName must be non-null once the inventory has
			// entries.
			String [] apks = getSoftwareInventory(ctx);
			boolean ret = false;
			if (apks == null) return ret;
			for(String apk:apks) {
				if (packageName.equals(apk)) {
					ret = true;
					break;
				}
			}
		return ret;
	}
	
	/**
	 * Synchronized so concurrent installs do not share the single pair of install flags. The flags
	 * are reset before installPackage so a result left over from an earlier install is never read.
	 */
	public synchronized static void appInstall(Context ctx,String apkPath) throws Exception {

			int id = getId(ctx);
			if( id==0 ) 
				throw new Exception("No container");
				
			EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
			EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
			ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
			
			appInstallDone = false;
			appInstallResult = false;
			if(!cap.installPackage(apkPath, 503, mAppManagementCallback))
				throw new Exception("Could not install "+apkPath +" into container");
			// Waits up to 30 seconds; if no callback arrives, appInstallResult is still false, so
			// a timeout is reported as the same install failure.
			for(int i=0; i<30;i++) { //Wait for 30 iterations for app install to happen
				if(appInstallDone) 
					break;
				SHTP.Sleep(1000L);
			}
			logger.d(apkPath+" installation result: "+appInstallResult);
			if(!appInstallResult) throw new Exception("Could not install "+apkPath +" into container");
	}


	public static void appRemove(Context ctx,String packageName) throws Exception {
			int id = getId(ctx);
			if( id==0 ) 
				throw new Exception("No container");
				
			// Removing a package that is not in the container inventory is a no-op rather than an
			// error.
			if(isAppInstalled(ctx,packageName)) {
				EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
				EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
				ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
				appRemoveDone = false;
				appRemoveResult = false;
				if(!cap.uninstallPackage(packageName, mAppManagementCallback))
					throw new Exception("Could not remove "+packageName+" from container");
				for(int i=0;i<30;i++) { //Wait for 30 iterations for app remove to happen
        				// A callback result ends the wait at once: success breaks out, failure
        				// throws, and the done flag is cleared so the next removal starts fresh.
        				if(!appRemoveDone) {
        						SHTP.Sleep(1000L);
        				}
        				else {
        						appRemoveDone = false;
        						if(appRemoveResult) break;
        						else throw new Exception("Could not remove "+packageName+" from container");
        				}
				}
				// Reached on success or after 30 rounds without a callback; in the timeout case
				// the result is still false, so it throws.
				appRemoveDone = false;
				if(!appRemoveResult) throw new Exception("Could not remove "+packageName+" from container");
			}
	}
	
	public static String[] getSoftwareInventory(Context ctx) throws Exception {
		int id = getId(ctx);
		if( id==0 )
			throw new Exception("No container");

		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		String [] apks = null;
		// Below Knox 2.0 the legacy container application policy lists packages; from 2.0 the Knox
		// container manager's application policy is used. Either may yield null, which callers
		// check.
		if(Version.getKnoxVersionInt(ctx) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0) {
			EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
			ContainerApplicationPolicy cap = ecm.getContainerApplicationPolicy();
			apks = cap.getPackages();
		} else {
			KnoxContainerManager ccm = ekm.getKnoxContainerManager(ctx, id);
			ApplicationPolicy kap = ccm.getApplicationPolicy();
			apks = kap.getInstalledApplicationsIDList();
		}
		return apks;	
	}

	public static ContainerApplicationInfo getApplicationInfo(Context ctx, String packageName, int id) {
		ContainerApplicationInfo app = null;
		// No details exist below Knox 2.0, and any failure while reading them also yields null,
		// because app is reset in the catch and a half-filled object is never returned.
		if ( Version.getKnoxVersionInt(ctx) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0 )
			return app;
		try {
			EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
			KnoxContainerManager ccm = ekm.getKnoxContainerManager(ctx, id);
			ApplicationPolicy kap = ccm.getApplicationPolicy();

			app = new ContainerApplicationInfo();
			app.size = kap.getApplicationTotalSize(packageName);
			app.name = kap.getApplicationName(packageName);
			app.version = kap.getApplicationVersion(packageName);
			app.versionCode = kap.getApplicationVersionCode(packageName);
		}
		catch ( Exception e ) {
			logger.w("getApplicationInfo", e);
			app = null;
		}
		return app;
	}

	//Browser
	public static BrowserPolicy getBrowser(Context ctx) {
		// null means no container; otherwise the container's browser policy is returned.
		BrowserPolicy ret = null;
		int id = getId(ctx);
		if( id==0 ) 
			ret = null;
		else {
			EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
			EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
			ret = ecm.getBrowserPolicy();
		}
		return ret;
	}

	public static void setPasswordPolicy(
			Context ctx,
			List<String> forbiddenStrings,
			int maximumCharacterOccurrences,
			int maximumCharacterSequenceLength,
			int maximumFailedPasswordsForDeviceDisable,
			int maximumNumericSequenceLength,
			int maximumTimeToLock,
			int minPasswordComplexChars,
			int minimumCharacterChangeLength,
			int passwordExpires,
			int passwordHistory,
			boolean passwordVisibilityEnabled,
			String requiredPasswordPattern,
            int minimumLength, int maximumFailedPasswordsForWipeDevice) throws Exception {
		// Throws before changing anything if there is no container or the agent is not an active
		// device admin. Each setter that reports false then throws at once, so settings applied
		// earlier stay in place and later ones are skipped.
		int id = getId(ctx);
		if( id==0 ) 
			throw new Exception("No container");

		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		DevicePolicyManager mDPM = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(ctx, AdminFunction.class);
		if (!mDPM.isAdminActive(mDeviceAdmin))
			throw new Exception("Agent is not an admin");

		if ( Version.getKnoxVersionInt(ctx) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0 ) {
			EnterpriseContainerManager ecm = ekm.getEnterpriseContainerManager(id);
			ContainerPasswordPolicy cpp = ecm.getPasswordPolicy();

			cpp.setPasswordMinimumLength(mDeviceAdmin, minimumLength);
			if(!cpp.setMaximumCharacterOccurrences(maximumCharacterOccurrences)) 
				throw new Exception("setMaximumCharacterOccurrences");
			if(!cpp.setMaximumCharacterSequenceLength(maximumCharacterSequenceLength)) 
				throw new Exception("setMaximumCharacterSequenceLength");
			if(! (cpp.setMaximumFailedPasswordsForDeviceDisable(mDeviceAdmin, maximumFailedPasswordsForDeviceDisable) ))
				throw new Exception("setMaximumFailedPasswordsForDeviceDisable");
			if(!cpp.setMaximumNumericSequenceLength(maximumNumericSequenceLength)) 
				throw new Exception("setMaximumNumericSequenceLength");
			if(!cpp.setMaximumTimeToLock(mDeviceAdmin,maximumTimeToLock))
				throw new Exception("setMaximumTimeToLock");
			// Any complex-character requirement selects complex quality, otherwise alphanumeric: 0
			// gives alphanumeric and 2 gives complex.
			cpp.setPasswordQuality(mDeviceAdmin,(minPasswordComplexChars > 0 ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX : DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC));
			cpp.setMinPasswordComplexChars(mDeviceAdmin, minPasswordComplexChars);
			if(!cpp.setMinimumCharacterChangeLength(minimumCharacterChangeLength)) 
				throw new Exception("setMinimumCharacterChangeLength");
			cpp.setPasswordExpires(mDeviceAdmin, passwordExpires);
			cpp.setPasswordHistory(mDeviceAdmin, passwordHistory);
			if(!cpp.setPasswordVisibilityEnabled(passwordVisibilityEnabled)) 
				throw new Exception("setPasswordVisibilityEnabled");
			if(!cpp.setForbiddenStrings(forbiddenStrings)) 
				throw new Exception("setForbiddenStrings");
			// Once the new rules are set, a current password that no longer meets them forces the
			// user to change it.
			if( !cpp.isActivePasswordSufficient() ) {
				cpp.enforcePwdChange();
			}
		}
		else {
			// Targets the agent's own container id checked above.
			KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(ctx, id);
			BasePasswordPolicy bpp = containerMgr.getBasePasswordPolicy();
			PasswordPolicy pp = containerMgr.getPasswordPolicy();

			bpp.setPasswordMinimumLength(mDeviceAdmin, minimumLength);
			bpp.setPasswordQuality(mDeviceAdmin,(minPasswordComplexChars > 0 ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX : DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC));
			bpp.setMaximumFailedPasswordsForWipe(mDeviceAdmin, maximumFailedPasswordsForWipeDevice);

			if(!pp.setMaximumCharacterOccurrences(maximumCharacterOccurrences)) 
				throw new Exception("setMaximumCharacterOccurrences");
			if(!pp.setMaximumCharacterSequenceLength(maximumCharacterSequenceLength)) 
				throw new Exception("setMaximumCharacterSequenceLength");
			if(! (pp.setMaximumFailedPasswordsForDeviceDisable(maximumFailedPasswordsForDeviceDisable) ))
				throw new Exception("setMaximumFailedPasswordsForDeviceDisable");
			if(!pp.setMaximumNumericSequenceLength(maximumNumericSequenceLength)) 
				throw new Exception("setMaximumNumericSequenceLength");
			bpp.setMaximumTimeToLock(mDeviceAdmin,maximumTimeToLock);
			pp.setMinPasswordComplexChars(mDeviceAdmin, minPasswordComplexChars);
			if(!pp.setMinimumCharacterChangeLength(minimumCharacterChangeLength)) 
				throw new Exception("setMinimumCharacterChangeLength");
			pp.setPasswordExpires(mDeviceAdmin, passwordExpires);
			pp.setPasswordHistory(mDeviceAdmin, passwordHistory);
			if(!pp.setPasswordVisibilityEnabled(passwordVisibilityEnabled)) 
				throw new Exception("setPasswordVisibilityEnabled");
			if(!pp.setForbiddenStrings(forbiddenStrings)) 
				throw new Exception("setForbiddenStrings");
			if( !bpp.isActivePasswordSufficient() ) {
				pp.enforcePwdChange();
			}
		}
	}
}
