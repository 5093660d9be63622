/*
 * Implements the EMMProvider operations for an agent that runs as profile owner or device admin.
 * It drives the platform DevicePolicyManager through the AdminFunction component returned by
 * getComponentName. Provisioning sends the caller to one of two activities, lock and setPassword
 * apply password policy, and selectiveWipe removes the profile, vendor policies, certificates and
 * managed apps in a fixed order before acknowledging the server. App restrictions go from
 * saveAppRestrictions into two secret-vault entries per package, then back through
 * readFromByteArray and getRestrictionsBundle into setApplicationRestrictions. Static fields such
 * as IS_CERT_PRESENT, PIM_CERT_ALIAS and DEVICE_IDENTIFIER_VALUE are shared state that the
 * provisioning methods read and write.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvaro.work.EMM.EMMProvider;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.compatibility.Honeycomb;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.configuration.PackageDesinstallation;
import com.tellelin.avenger.configuration.Shortcut;
import com.tellelin.avenger.configuration.TouchDownActivate;
import com.tellelin.avenger.enroll.EnrollClient;
import com.tellelin.avenger.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.avenger.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.avenger.htcmdm.HtcMdmAvailabilityCheck;
import com.tellelin.avenger.monitor.Monitor;
import com.tellelin.avenger.monitor.MonitorConfParse;
import com.tellelin.avenger.samsungmdm.Apps;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.samsungmdm.Container;
import com.tellelin.avenger.samsungmdm.EnterpriseVpn;
import com.tellelin.avenger.samsungmdm.ExchangeActiveSync;
import com.tellelin.avenger.samsungmdm.Firewall;
import com.tellelin.avenger.samsungmdm.Kiosk;
import com.tellelin.avenger.samsungmdm.KnoxLicense;
import com.tellelin.avenger.samsungmdm.Password;
import com.tellelin.avenger.samsungmdm.Restriction;
import com.tellelin.avenger.samsungmdm.Security;
import com.tellelin.avenger.samsungmdm.Version;
import com.tellelin.avenger.samsungmdm.Vpn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Annotated for API 21, the level of the profile-owner, key-pair and application-restriction calls
 * used below; getInstance hands out a single shared instance.
 */
@TargetApi(21)
public class AndroidWorkProvider implements EMMProvider {

	// User Restrictions Key Names
	public static final String HOST = "Host";

	public static final String TRUST_ALL_CERTIFICATES = "TrustAllCertificates";

	public static final String IS_SSL_REQUIRED = "RequireSSL";

	public static final String USERNAME = "Username";

	public static final String EMAIL_ADDRESS = "EmailAddress";

	public static final String PASSWORD = "Password";

	public static final String EMAIL_MAX_ATTACHMENT_SIZE = "EmailMaxAttachmentSize";

	public static final String SERVER_TYPE = "ServerType";

	public static final String DEVICE_IDENTIFIER_KEY = "DeviceIdentifier";

	public static final String ENABLE_TASK = "EnableTasks";

	public static final String LOGIN_CERTIFICATE = "LoginCertificate";
	
	public static final String LOGIN_CERTIFICATE_PASSWORD = "LoginCertificatePassword";
	
	/**
	 * Filled in by provisionFromPolicy just before it is copied into the restrictions bundle, so
	 * it is null until that method has run.
	 */
	public static String DEVICE_IDENTIFIER_VALUE;

	public static final String KEY_TRUST_ALL_CERT = "TrustAllCertificates";

	public static final String DEFAULT_EMAIL_SIGNATURE = "EmailSignatureDefault";
	
	public static final int SERVER_TYPE_LOTUS = 0x20000;
	
	/**
	 * Separator between the items of an "m+" multi-value. getRestrictionsBundle wraps it in
	 * Pattern.quote so its dollar signs, dots and exclamation marks match literally and are not
	 * read as regex syntax.
	 */
	public static final String MULTI_DELMITER = "#$!.!$#";

	/**
	 * Suffix appended to a package name to form the secret-vault key of its restriction names; for
	 * package "com.example.app" the key is "com.example.appnameArray".
	 */
	private final String NAME_APPENDER = "nameArray";

	/**
	 * Companion suffix for the restriction values, so each package owns two vault entries that
	 * must be read together.
	 */
	private final String VALUE_APPENDER = "valueArray";
	
	/**
	 * Equals 0x60000, the platform's complex password quality value; setPassword compares the
	 * incoming quality against it to decide whether to downgrade.
	 */
	private static final int PASSWORD_QUALITY_COMPLEX = 393216;
	
	/**
	 * Same values as the platform's inactive and unsupported encryption statuses; setPassword
	 * treats either one as failure.
	 */
	private static final int ENCRYPTION_STATUS_INACTIVE = 1;
	
	private static final int ENCRYPTION_STATUS_UNSUPPORTED = 0;
	
	private static final String ACTION_START_ENCRYPTION = "android.app.action.START_ENCRYPTION";
	
	
	/**
	 * Created lazily by getInstance; nothing in this class resets it.
	 */
	private static AndroidWorkProvider singletonInstance = null;
	
	public static final String CERT_ALIAS = "LoginCertificateAlias";

	/**
	 * Set by installPIMCert to the alias of the private-key entry it installs, then copied into
	 * the provisioning bundle under CERT_ALIAS.
	 */
	public static String PIM_CERT_ALIAS;

	/**
	 * Must be set true from outside this class before provisionFromPolicy runs, or that method
	 * never tries to install the login certificate.
	 */
	public static boolean IS_CERT_PRESENT = false;

	private static Logger logger = Logger.getLogger("AndroidWorkProvider");

	/**
	 * Every DevicePolicyManager call in this class names this AdminFunction component. The
	 * application context is used so the name does not depend on the calling activity.
	 */
	public static ComponentName getComponentName(Context context) {
		return new ComponentName(context.getApplicationContext(), AdminFunction.class);
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AndroidWorkProvider getInstance() {
		logger.d("getInstance");
		if (singletonInstance == null) {
			singletonInstance = new AndroidWorkProvider();
		}

		return singletonInstance;
	}

	/**
	 * Checks whether this package is already profile owner. If it is not, the extras go to
	 * ManageProvisioningActivity to set up the managed profile; if it is, they go to
	 * AddAccountActivity. Either way the new activity starts in a cleared task and the calling
	 * activity is finished, so the back stack never returns to it.
	 */
	@Override
	public void provision(Activity context, String upn, String password, String token, String pin, Bundle extras) {
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!mDPM.isProfileOwnerApp(context.getApplicationContext().getPackageName())) {
        	Intent intent = new Intent(context, ManageProvisioningActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	if (extras != null) {
        		intent.putExtras(extras);
        	}
        	context.startActivity(intent);
        	context.finish();                        
        } else {
        	logger.d("Starting AddAccountActivity");
        	Intent intent = new Intent(context, AddAccountActivity.class);
        	if (extras != null) {
        		intent.putExtras(extras);
        	}
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	context.startActivity(intent);
        	context.finish();
        }

	}

	/**
	 * Removes what the agent put on the device. Most cleanup stages sit in their own try block, so
	 * a failure in one feature is logged and the next stage still runs. The order matters: the ack
	 * is sent and the connection closed before certificates are deleted, managed apps are
	 * uninstalled and awaited before settings are cleared, and admin rights are removed only after
	 * the steps that use them. When unenrolling, the stored username is removed and re-enrollment
	 * starts; otherwise the logs are cleared.
	 */
	@Override
	public void selectiveWipe(SHTP shtpSecurity, Context ctxSecurity, boolean unenrolling) {
		DevicePolicyManager mDPM;
		mDPM = (DevicePolicyManager) ctxSecurity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin;
		mDeviceAdmin = AndroidWorkProvider.getComponentName(ctxSecurity);

		// A device where the agent is not profile owner skips this block and goes straight to the
		// per-feature cleanup below.
		if (mDPM.isProfileOwnerApp(ctxSecurity.getApplicationContext().getPackageName())) {				
			// For a profile owner, wipeData removes the managed profile. The ack (code 19 for an
			// unenroll, code 6 for a wipe) is sent only while connected.
			mDPM.wipeData(0);
	        
	        if (KernelService.connectionState == ConnectionState.STATE_CONNECTED) {
	            // Send the ack without waiting for an answer
	            new Response(shtpSecurity, ServicesEnumeration.SECURITY, 0, unenrolling ? 19 : 6, false, null);
	        	// The one-second pause gives the ack time to leave before the connection is
	        	// closed.
	        	SHTP.Sleep(1000);
	            // Disconnect right after the ack
	        	shtpSecurity.disconnect();
	        } else {
				logger.w("Disconnected. Not sending selective wipe ack."); 
	        }
		}

		// Reset AppMonitor config + data
		try {
			// act like we started for the first time
			MonitorConfParse.clearAppMonPrefData(ctxSecurity);
			// Deleting the stored preferences and resetting the live Monitor handle together
			// return AppMonitor to its first-start state.
			Monitor.getHandle().reset();
		} catch (Exception e) {
			logger.w("", e);
		}

		// AppMonitor icons + app list xml
		try {
			// The icon directory sits beside the files directory, under the app's data folder. Its
			// files are deleted first because File.delete does not remove a directory that still
			// has entries.
			File directoryIcone = new File(ctxSecurity.getFilesDir().getParent() + "/icone");
			File[] children = directoryIcone.listFiles();
			// listFiles returns null when the directory is missing, and the loop guard then treats
			// it as having nothing to delete.
			for (int i = 0; (children != null) && (i < children.length); i++) {
				children[i].delete();
			}
			directoryIcone.delete();
			File fileAppList = new File(ctxSecurity.getFilesDir().getParent() + "/apkPullList.xml");
			fileAppList.delete();
		} catch (Exception e) {
			logger.w("", e);
		}

		// The MDM connection is marked as down before the vendor-specific teardown starts.
		WorkUtils.setMDMConnectionOK(ctxSecurity, false);

		try {
			Shortcut.selectiveWipe(ctxSecurity);
		} catch (Exception e) {
			logger.w("", e);
		}

		// The license and container wipes run only when their checks report the API as present,
		// and the container wipe also needs an existing container.
		if (Check.isKLMSOnDevice(ctxSecurity)) {
			KnoxLicense.selectiveWipe(ctxSecurity);
			logger.d("Samsung KNOX license selective wiped");
		}
     
		if (Check.haveKnoxAPI(ctxSecurity)) {
			try {
				if (Container.exists(ctxSecurity)) {
					Container.selectiveWipe(ctxSecurity);
				}
			} catch (Exception e) {
				logger.w("", e);
			}
		}

		// Each policy area below has its own try block, so a failure in Firewall, for example,
		// still lets the VPN, security, mail-sync and app wipes run. The Kiosk wipe also needs
		// vendor SDK version 3 or higher.
		if (Check.haveSamsungAPI(ctxSecurity)) {
			// Samsung only:
			// Wipe restrictions
			if (Version.getSdkVersionInt(ctxSecurity) >= 3) {
				try {
					Kiosk.selectiveWipe(ctxSecurity);
					logger.d("Samsung Kiosk selective wiped");
				} catch (Exception e) {
					logger.w("", e);
				}
			}

			try {
				Restriction.selectiveWipe(ctxSecurity);
				logger.d("Samsung restriction selective wiped");
			} catch (Exception e) {
				logger.w("", e);
			}

			try {
				Firewall.selectiveWipe(ctxSecurity);
				logger.d("Samsung firewall selective wiped");
			} catch (Exception e) {
				logger.w("", e);
			}

			try {
				Vpn.selectiveWipe(ctxSecurity);
				logger.d("Samsung VPN selective wiped");
			} catch (Exception e) {
				logger.w("", e);
			}

			try {
				EnterpriseVpn.selectiveWipe(ctxSecurity);
				logger.d("Samsung Enterprise VPN selective wiped");
			} catch (Exception e) {
				logger.w("", e);
			}

			try {
				Security.selectiveWipe(ctxSecurity);
				logger.d("Samsung security policy selective wiped");
			} catch (Exception e) {
				logger.w("", e);
			}

			try {
				ExchangeActiveSync.selectiveWipe(ctxSecurity);
				logger.d("Samsung Exchange ActiveSync selective wiped");
			} catch (Exception e) {
				logger.w("", e);
			}

			try {
				Apps.selectiveWipe(ctxSecurity);
				logger.d("Samsung apps selective wiped");
			} catch (Exception e) {
				logger.w("", e);
			}
		}

		// htcExec stays null unless the API check passes and the loader returns an executor, so
		// the account-removal block below is skipped when either fails.
		IZpHtcMdmExecutor htcExec = null;

		if (HtcMdmAvailabilityCheck.checkForHtcAPI()) {
			htcExec = HtcMdmExecutorLoader.load(ctxSecurity);
		}

		if (htcExec != null) {
			// Log Eas accounts + Email accounts before Selective Wipe
			htcExec.logRememberedEasAccounts(ctxSecurity);

			// Logging the remembered accounts before and after this call records in the log which
			// ones were removed.
			htcExec.deleteAllRememberedEasAccounts(ctxSecurity);

			// Log Eas accounts + Email accounts
			htcExec.logRememberedEasAccounts(ctxSecurity);
		}

		// The second vendor API follows the same pattern: VPN, restrictions and apps are wiped
		// independently of one another.
		if (com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(ctxSecurity)) {
			try {
				com.tellelin.avenger.amazonmdm.Vpn.selectiveWipe(ctxSecurity);
			} catch (Exception e) {
				logger.w("", e);
			}

			try {
				com.tellelin.avenger.amazonmdm.Restriction.selectiveWipe(ctxSecurity);
			} catch (Exception e) {
				logger.w("", e);
			}

			try {
				com.tellelin.avenger.amazonmdm.Apps.selectiveWipe(ctxSecurity);
			} catch (Exception e) {
				logger.w("", e);
			}
		}

		// Wipe the certificate inventory
		try {
			// The certificate inventory is cleared here; the certificates themselves are deleted
			// only after the ack further down.
			CertificateInventory.clear(ctxSecurity, null);
		} catch (Exception e) {
			logger.w("", e);
		}

		// The corporate wipe runs only when TouchDownActivate reports a package name. The agent
		// then polls the flag that KernelService sets, and clears it again afterwards whether or
		// not it arrived, so a later wipe never starts with a stale true.
		boolean haveTouchdown = (TouchDownActivate.getTDPackageName(ctxSecurity) != null);
		if (haveTouchdown == true) {
			// Prepare Touchdown wipe done notifier
			KernelService.touchdownWipedone = false;
			KernelService.cptXmlAndActionTDStillCurrent++;
			new TouchDownActivate(ctxSecurity, TouchDownActivate.CORP_WIPE);
			// Wait 10 sec maximum for touchdownWipedone to be noticed
			for (int i = 0; i < 20; i++) {
				SHTP.Sleep(500);
				if (KernelService.touchdownWipedone == true) break;
			}
			KernelService.touchdownWipedone = false;
		}

		if (unenrolling == true) {
			if (KernelService.connectionState == ConnectionState.STATE_CONNECTED) {
				// Send the unenroll ack without waiting for an answer
				new Response(shtpSecurity, ServicesEnumeration.SECURITY, 0, 19, false, null);
				SHTP.Sleep(1000);
				// Disconnect right after the ack
				shtpSecurity.disconnect();
			} else {
				logger.w("Disconnected. Not sending unenroll ack."); 
			}
		} else {
			if (KernelService.connectionState == ConnectionState.STATE_CONNECTED) {
				// Send the wipe ack without waiting for an answer
				new Response(shtpSecurity, ServicesEnumeration.SECURITY, 0, 6, false, null);
				SHTP.Sleep(1000);
				// Disconnect right after the ack
				shtpSecurity.disconnect();
			} else {
				logger.w("Disconnected. Not sending selective wipe ack."); 
			}
		}

		// This runs after the ack and the disconnect above, so the session is already closed when
		// the agent's certificates are removed.
		Cert.deleteCerts(ctxSecurity);

		KernelService.userService = "";

		try {
		    // Two passes go over the same list. The first asks each managed app to wipe its own
		    // data through its CtxAppManager service. The second uninstalls each app, or drops it
		    // from the managed list if it is already gone.
		    ArrayList<String> applist = PackageDesinstallation.getAppManaged(ctxSecurity);

		    PackageManager packMan = ctxSecurity.getPackageManager();
		    // Launch managed application wipe command.
		    for (int i = 0; i < applist.size(); i++) {
		    	String packageName = applist.get(i); 
		    	Intent intent = new Intent();
		    	intent.setClassName(packageName, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
		    	intent.setAction("com.pelvaro.MAM.intent.action.WIPE");
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	ctxSecurity.getApplicationContext().startService(intent);
		    }

		    // Uninstall managed applications.
		    for (int i = 0; i < applist.size(); i++) {
		    	boolean isInstalled = false;
		    	String packageName = applist.get(i); 
		    	try {
		    		// getPackageInfo throws NameNotFoundException for a package that is not
		    		// installed, and the empty catch turns that into isInstalled false.
		    		packMan.getPackageInfo(packageName, 0);
		    		// Control continues only if the package is installed.
		    		isInstalled = true;
		    	} catch (Exception ex) {
		    		// Since the package is not installed, remove it from the list.
		    	}

		    	// Ask for package uninstall if installed, else remove it from the DB since it's already uninstalled.
		    	if (isInstalled) {
		    		logger.d(applist.get(i));
		    		// Installed packages are queued for uninstall with their list index as the
		    		// request reference; missing ones are only removed from the managed record.
		    		PackageDesinstallation.request(ctxSecurity, packageName, 0L, (long) i, false);
				} else {
					PackageDesinstallation.clearManaged(ctxSecurity, packageName);
				}
		    }
		} catch (Exception e) {
			logger.w("", e);
		}

		// Wait for all package uninstalls to finish.
		while (PackageDesinstallation.getPackageDeinstallQueueSize(ctxSecurity) != 0) {
			logger.d("wait 1 sec");
			SHTP.Sleep(1000);
		}

		// The settings are cleared only after the uninstall queue is empty.
		TellelinHelper.clearZDMSettings(ctxSecurity);

		WorkUtils.clearMAMSettings(ctxSecurity);

		if (MAMHelper.isAnyMAMAccountConfigured(ctxSecurity)) {
			try {
				MAMHelper.deleteAnyMAMAccountConfigured(ctxSecurity);
				logger.d("Selectively wiped MAM account");
			} catch (Exception e) {
				logger.w("", e);
			}
		}

		// Remove ActiveAdmin privileges.
		mDPM.removeActiveAdmin(mDeviceAdmin);
		
		// The result of deleteItem is only logged; the wipe goes on whether or not the username
		// was found.
		if (unenrolling) {
			// Clear the stored username so the one entered during re-enrollment is stored.
			Boolean deleted = GenericSecretVault.deleteItem(ctxSecurity, "username");
			logger.d("Delete username before starting re-enrollment returned value: " + deleted);
		}

		try {
			// A failure here is logged and does not stop the re-enrollment or log clearing that
			// follows.
			SecretVaultUtil.wipeSecretVaults(ctxSecurity);
		} catch (Exception e) {
			logger.w("failed to wipe secret vaults", e);
		}

		// Re-enrollment starts only for an unenroll. A plain wipe clears the logs instead, and
		// does it last so that the earlier steps are still logged.
		if (unenrolling) {
			EnrollClient.startReEnrollment(ctxSecurity);
		} else {
			Logger.clearLogs(ctxSecurity);
		}
	}

	/**
	 * Locks the screen at once, raising the password quality first when one is given, and reports
	 * the outcome to the server in every case. It fails and returns false when the agent is not an
	 * active admin; the exception is logged, and the finally block still sends the report. The
	 * logger parameter shadows the static field inside this method.
	 */
	@Override
	public boolean lock(Context context, String userResponse, Logger logger, Integer quality) {
        boolean result = false;
        try {
        	DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        	ComponentName mDeviceAdmin = AndroidWorkProvider.getComponentName(context);
        	logger.d("mDeviceAdmin: " + mDeviceAdmin.toString());
        	if (!mDPM.isAdminActive(mDeviceAdmin)) {
        		throw new Exception("Could not lock (agent is not an admin)");
        	}
        	if (quality != null) {
        		mDPM.setPasswordQuality(mDeviceAdmin, quality.intValue());
        	}
        	mDPM.lockNow();
        	result=true;
		} catch (Exception e) {		
			logger.e("", e);
		} finally {
			// Create output stream
	    	ByteArrayOutputStream os;
	    	os = new ByteArrayOutputStream();

	    	SecurityCommand scRep = new SecurityCommand(3);
	    	// Success is code 0. Failure is the int 0xFFFFFFFF, which becomes the long -1 when
	    	// cast.
	    	scRep.setReturnCode((long) (result ? 0x0 : 0xFFFFFFFF));
	    		
	    	SecurityServiceHandler secSerHand;
	    	secSerHand = new SecurityServiceHandler(scRep);
	    	
	    	Packet p;
	    	p = new Packet(secSerHand);
	    	try {
	            // A write failure is only logged, and the packet is then built from whatever bytes
	            // reached the stream.
	            p.writeUncounted(os, null);
	        } catch (IOException e) {
	        	logger.e("", e);
	        }

	        ByteBuffer packetBuffer;
	        packetBuffer = ByteBuffer.wrap(os.toByteArray());

		    logger.d(p.toString()); 
		    // The report is dropped without notice when no SHTP channel exists.
		    if (KernelService.shtp != null)
		    	KernelService.shtp.postPacket(packetBuffer);
		}
        return result;
	}
	
	/**
	 * Applies a password policy from parallel name and value lists, where value.get(i) belongs to
	 * name.get(i). Unknown names are ignored. A parse error or a missing value makes the whole
	 * call return false. Returns true when the policy was applied and encryption was not reported
	 * as inactive or unsupported.
	 */
	@Override
	public boolean setPassword(Context ctx, String userResponse, ArrayList<String> name, ArrayList<String> value,
			Logger logger) {
		try {
			DevicePolicyManager mDPM;
			mDPM = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName mDeviceAdmin;
			mDeviceAdmin = AndroidWorkProvider.getComponentName(ctx);

			logger.d("setPassword");
			boolean result = false;
			boolean activationEncryption = false;
			String pwd = "";
			int passMinLength = 0;
			int maxFailedPassForWipe = 0;
			Long maxTimeToLock = null;
			int passQuality = 0;

			// Stays -1 unless storage encryption is requested in this call, and -1 counts as
			// success in the result check below.
			int encryptionStatus = -1;
			// Default is no password reset (autostart Password change activity)
			boolean startPwdActivity = false;

			long expirationTimeout = 0;
			int historyLength = 0;
			int minLetters = 0;
			int minLowerCase = 0;
			int minNonLetter = 0;
			int minNumeric = 0;
			int minSymbols = 0;
			int minUpperCase = 0;

			// When the admin is inactive, all parsing and applying is skipped, so result stays
			// false and no activity starts.
			boolean active = mDPM.isAdminActive(mDeviceAdmin);
			if (active) {
				// The key "historyLenght" is matched exactly as spelled, so the sender must use
				// that same spelling.
				for (int i = 0; i < name.size(); i++) {
					String n = name.get(i);
					String v = value.get(i);
					if (n.equals("maximumFailedPasswordsForWipe")) {
						// Integer.parseInt throws NumberFormatException on a non-numeric value; it
						// lands in the outer catch and the method returns false.
						maxFailedPassForWipe = Integer.parseInt(v);
					} else if (n.equals("maximumTimeToLock")) {
						maxTimeToLock = Long.valueOf(v);
					} else if (n.equals("passwordMinimumLength")) {
						passMinLength = Integer.parseInt(v);
					} else if (n.equals("passwordQuality")) {
						passQuality = Integer.parseInt(v);
					} else if (n.equals("expirationTimeout")) {
						expirationTimeout = Integer.parseInt(v);
					} else if (n.equals("historyLenght")) {
						historyLength = Integer.parseInt(v);
					} else if (n.equals("minLetters")) {
						minLetters = Integer.parseInt(v);
					} else if (n.equals("minLowerCase")) {
						minLowerCase = Integer.parseInt(v);
					} else if (n.equals("minNonLetter")) {
						minNonLetter = Integer.parseInt(v);
					} else if (n.equals("minNumeric")) {
						minNumeric = Integer.parseInt(v);
					} else if (n.equals("minSymbols")) {
						minSymbols = Integer.parseInt(v);
					} else if (n.equals("minUpperCase")) {
						minUpperCase = Integer.parseInt(v);
					} else if (n.equals("activationEncryption")) {
						if (Integer.parseInt(v) == 1) {
							activationEncryption = true;
						} else {
							activationEncryption = false;
						}
					} else if (n.equals("password")) {
						pwd = v;
					}
				}

				// In this method an explicit password can be pushed only through the vendor
				// Password API, so without that API the request fails before any policy is
				// changed.
				if (pwd.length() > 0 && !Check.haveSamsungAPI(ctx)) {
					throw new Exception("Password cannot be set without Samsung MDM access");
				}

				// Only the complexity fields are zeroed. maxFailedPassForWipe, maxTimeToLock and
				// expirationTimeout keep their parsed values and still apply.
				if (Check.haveSamsungAPI(ctx)) {
					if (pwd.length() > 0) {
						// Relax complexity rules so that any new password can be set
						passQuality = 0x0;
						passMinLength = 0;
						historyLength = 0;
						minLetters = 0;
						minLowerCase = 0;
						minNonLetter = 0;
						minNumeric = 0;
						minSymbols = 0;
						minUpperCase = 0;
					} else {
						// Un-restrict password
						Password.relax(ctx);
					}
				}
				// Always written, so when the list leaves out this key the value 0 is set, which
				// the platform treats as no wipe limit.
				mDPM.setMaximumFailedPasswordsForWipe(mDeviceAdmin, maxFailedPassForWipe);
				logger.d(new StringBuilder().append("").append(maxTimeToLock).toString());
				// The time to lock changes only when its key was present; otherwise the current
				// value stays, as the next log line shows.
				if (maxTimeToLock != null) mDPM.setMaximumTimeToLock(mDeviceAdmin, maxTimeToLock);

				logger.d(new StringBuilder().append("").append(mDPM.getMaximumTimeToLock(mDeviceAdmin)).toString());
				mDPM.setPasswordMinimumLength(mDeviceAdmin, passMinLength);

				// Example: quality 393216 with all six character minimums at 0 and historyLength 3
				// becomes NUMERIC. With historyLength 0 it becomes SOMETHING. Any nonzero minimum
				// keeps the complex quality.
				if (passQuality == AndroidWorkProvider.PASSWORD_QUALITY_COMPLEX) {
					// Complex quality without any character rule: fall back to a simpler quality
					if (minLetters + minLowerCase + minNonLetter + minNumeric + minSymbols + minUpperCase == 0) {
						if (historyLength > 0) {
							passQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
						} else {
							passQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
						}
					}
				}
				mDPM.setPasswordQuality(mDeviceAdmin, passQuality);

				{
					// API >= 11
					if (Util.SDK_VERSION >= 11) {
						// Expiration timeout is given in days
						Honeycomb.honeycombSetPasswordExpirationTimeout(mDPM, mDeviceAdmin, expirationTimeout * 86400 * 1000);
						// The expiration set just above converts days to milliseconds in long
						// arithmetic, so 30 days gives 2,592,000,000 ms and 0 days gives 0.
						// History and the six character minimums take the values parsed or zeroed
						// above.
						Honeycomb.honeycombSetPasswordHistoryLength(mDPM, mDeviceAdmin, historyLength);
						Honeycomb.honeycombSetPasswordMinimumLetters(mDPM, mDeviceAdmin, minLetters);
						Honeycomb.honeycombSetPasswordMinimumLowerCase(mDPM, mDeviceAdmin, minLowerCase);
						Honeycomb.honeycombSetPasswordMinimumNonLetter(mDPM, mDeviceAdmin, minNonLetter);
						Honeycomb.honeycombSetPasswordMinimumNumeric(mDPM, mDeviceAdmin, minNumeric);
						Honeycomb.honeycombSetPasswordMinimumSymbols(mDPM, mDeviceAdmin, minSymbols);
						Honeycomb.honeycombSetPasswordMinimumUpperCase(mDPM, mDeviceAdmin, minUpperCase);
					}

					// Encryption is requested only when it is not already active. The platform
					// encryption activity is started with FLAG_ACTIVITY_NEW_TASK because ctx is a
					// plain Context and need not be an activity.
					if (activationEncryption) {
						if (Util.SDK_VERSION >= 11) {
							if (!Honeycomb.honeycombIsStorageEncryptionActive(ctx)) {
								// The returned status decides the result below; when encryption is
								// already active, encryptionStatus stays -1.
								encryptionStatus = Honeycomb.honeycombSetStorageEncryption(mDPM, mDeviceAdmin, activationEncryption);

								Intent intent = new Intent(ACTION_START_ENCRYPTION);
								// Set the flag FLAG_ACTIVITY_NEW_TASK..
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ctx.startActivity(intent);
							} else {
								// Already active - skip error and activity start
								activationEncryption = false;
							}
						} else {
							throw new Exception("Encryption not supported");
						}
					}

					if (pwd.length() > 0) {
						// Set password per MDM command for Samsung only
						Password.enforce(ctx, Util.replaceVariables(ctx, pwd, false));
					} else {
						// Ask the user for a password change if the current one is not sufficient
						if (mDPM.isActivePasswordSufficient() == false) {
							startPwdActivity = true;
						} else {
							startPwdActivity = false;
						}
					}

					// Encryption inactive or unsupported
					if (encryptionStatus == ENCRYPTION_STATUS_INACTIVE || encryptionStatus == ENCRYPTION_STATUS_UNSUPPORTED) {
						result = false;
					} else {
						result = true;
					}

					if (activationEncryption && (Util.SDK_VERSION < 11)) {
						// Not-supported
						result = false;
					}
				}
			}

			// The password-change screen opens even when result is false, as long as the current
			// password was found insufficient.
			if (startPwdActivity) {
				logger.d("Requesting password change");
				Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
			return result;
		} catch (Exception e) {
			logger.e("", e);
			return false;
		}
	}

	@Override
	public void initialize(Activity context, String upn, String message) {}

	/**
	 * Builds the account bundle for a fixed work-mail package and sets it as that app's
	 * restrictions. Returns 0 on success and 7 when setApplicationRestrictions throws. The
	 * certificate alias is added only when IS_CERT_PRESENT is set and installPIMCert succeeds.
	 */
	@Override
    public int  provisionFromPolicy(Context context, String userEmail, String userId, String password, String domain, String host, String certificate, String certPwd) {      

        DevicePolicyManager mDPM;
        logger.d("provisionFromPolicy");
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mDeviceAdmin = AndroidWorkProvider.getComponentName(context);
        int ret = 0;
        AndroidWorkProvider.DEVICE_IDENTIFIER_VALUE = "DeviceIdentifier";

        // Joins domain and user with a backslash: domain "CORP" and userId "jdoe" give
        // "CORP\jdoe", and a null domain gives "null\jdoe".
        String mUsername = domain + "\\" + userId;

        Bundle bundle = new Bundle();
        bundle.putString(AndroidWorkProvider.EMAIL_ADDRESS, userEmail);
        bundle.putString(AndroidWorkProvider.PASSWORD, password);
        bundle.putString(AndroidWorkProvider.HOST, host);
        bundle.putString(AndroidWorkProvider.USERNAME, mUsername);
        bundle.putString(AndroidWorkProvider.DEVICE_IDENTIFIER_KEY, AndroidWorkProvider.DEVICE_IDENTIFIER_VALUE);
        bundle.putBoolean(AndroidWorkProvider.IS_SSL_REQUIRED, true);
        bundle.putBoolean(AndroidWorkProvider.KEY_TRUST_ALL_CERT, false);
        // 1048576 bytes is 1 MiB.
        bundle.putInt(AndroidWorkProvider.EMAIL_MAX_ATTACHMENT_SIZE, 1048576);
        bundle.putBoolean(AndroidWorkProvider.ENABLE_TASK, true);
        bundle.putBoolean(AndroidWorkProvider.KEY_TRUST_ALL_CERT, false);
        if (IS_CERT_PRESENT) {
        	if (installPIMCert(context, certificate, certPwd)) {
        		bundle.putString(AndroidWorkProvider.CERT_ALIAS, AndroidWorkProvider.PIM_CERT_ALIAS);
        	}
        }
        
        try {
            mDPM.setApplicationRestrictions(mDeviceAdmin,"com.google.android.apps.work.pim", bundle);
        }
        catch(Exception e) {
        	ret = 7;
            logger.d("setting App Restrictions error "+e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

	/**
	 * Builds the browser package's restrictions from three optional bundle strings; a key that is
	 * absent stays null and is written as null. Bookmark editing and incognito mode are set to
	 * fixed values whatever the bundle holds.
	 */
	public void setChromeRestrictions(Context ctx, Bundle bundle) {
        DevicePolicyManager manager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

        String blackListPattern = null;
        String whiteListPattern = null;
        String bookMarks = null;
        
        if (bundle.getString("Blacklist") != null)
            blackListPattern = bundle.getString("Blacklist");

        if (bundle.getString("Whitelist") != null)
            whiteListPattern = bundle.getString("Whitelist");
        
		if (bundle.getString("Bookmarks") != null) {
        	bookMarks = bundle.getString("Bookmarks");
        }
		
        // Only a whitelist given: block everything else
        if (blackListPattern != null && blackListPattern.equals("[]")
                && whiteListPattern != null && !whiteListPattern.equals("[]")) {
            // For example, Blacklist "[]" with Whitelist "[\"a.com\"]" turns the blacklist into
            // ["*"]. A null or non-empty blacklist is left as given.
            blackListPattern = "[\"*\"]";
        }

        Bundle restrictions = new Bundle();
        restrictions.putString("EditBookmarksEnabled", "false"); // enforced
        restrictions.putString("IncognitoModeAvailability", "1"); // enforced - disable incognito mode
        restrictions.putString("ManagedBookmarks", bookMarks);
        restrictions.putString("DefaultSearchProviderEnabled", "true");
        restrictions.putString("DefaultSearchProviderName", "\"LMGTFY\"");
        restrictions.putString("DefaultSearchProviderSearchURL", "\"http://lmgtfy.com/?q={searchTerms}\"");
        restrictions.putString("URLBlacklist", blackListPattern);
        restrictions.putString("URLWhitelist", whiteListPattern);
        manager.setApplicationRestrictions(AndroidWorkProvider.getComponentName(ctx), "com.android.chrome", restrictions);
	}

    /**
     * Loads a Base64 PKCS12 blob with certPwd and installs each private-key entry through
     * installKeyPair under its own alias. The return value reflects the last install attempt, and
     * PIM_CERT_ALIAS the last private-key alias seen. An empty store, a null password or any load
     * error returns false.
     */
    private boolean installPIMCert(Context context, String certificate, 
			String certPwd) {

		boolean isCertInstalled = false;
		DevicePolicyManager mDPM = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("PKCS12");
			KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(certPwd.toCharArray());

			ks.load(new ByteArrayInputStream(Base64.decode(certificate)),
					pp.getPassword());

			/**
			 * Check if Keystore is empty
			 */
			Enumeration<String> aliases = ks.aliases();
			if (!aliases.hasMoreElements()) {
				isCertInstalled = false;
			} else {
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					KeyStore.Entry entry = ks.getEntry(alias, pp);
					logger.d("extracted alias = "+alias+", entry="+entry.getClass());
					if (entry instanceof KeyStore.PrivateKeyEntry) {
						PIM_CERT_ALIAS = alias;
						PrivateKey privKey = ((KeyStore.PrivateKeyEntry) entry)
								.getPrivateKey();
						// using this certificate
						Certificate cert = ks.getCertificate(alias);
						isCertInstalled = mDPM.installKeyPair(getComponentName(context), privKey, cert, PIM_CERT_ALIAS);
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return isCertInstalled;
	}

	/**
	 * Applies the stored restrictions of one package again. Both vault entries must exist; they
	 * are decoded into parallel lists and the bundle is set through setApplicationRestrictions. A
	 * decoding failure leaves the bundle null, and that is only logged.
	 */
	@Override
	public void checkAndSetAppRestrictions(Context context, String package_name) {
		ArrayList<String> name_list = null;
		ArrayList<String> value_list = null;

		String packageNameForByteArray = package_name + NAME_APPENDER;
		String packageNameForValueArray = package_name + VALUE_APPENDER;

		byte[] readNameBytes = GenericSecretVault.getValue(context,
				packageNameForByteArray);

		byte[] readValueBytes = GenericSecretVault.getValue(context,
				packageNameForValueArray);

		if (readNameBytes != null && readValueBytes != null) {
			name_list = readFromByteArray(readNameBytes);
			value_list = readFromByteArray(readValueBytes);

			// If either list decoded to null, GetBundle.call throws on it and
			// getRestrictionsBundle returns null, which leads to the else branch below.
			Bundle bundle = getRestrictionsBundle(name_list, value_list);

			if (bundle != null) {
				DevicePolicyManager mDPM = (DevicePolicyManager) context
						.getSystemService(Context.DEVICE_POLICY_SERVICE);

				mDPM.setApplicationRestrictions(AndroidWorkProvider.getComponentName(context),package_name, bundle);

			} else {
				logger.d("Unable to apply the app restrictions");
			}
		} else {
			logger.d("No restrictions found for package: " + package_name);
		}

	}

	/**
	 * Turns parallel lists into a Bundle using a two-character type prefix on each value. "b+true"
	 * becomes a boolean, "i+42" an int, "s+", "c+" and "h+" become strings, and "m+" becomes a
	 * string array split on MULTI_DELMITER. Values with no known prefix are skipped. Any
	 * exception, such as from "i+x" or from a value list shorter than the name list, is caught and
	 * null is returned instead of a partial bundle.
	 */
	public Bundle getRestrictionsBundle(final ArrayList<String> name,
			final ArrayList<String> value) {
		Bundle bundle = null;

		class GetBundle implements Callable<Bundle> {
			final ArrayList<String> name;
			final ArrayList<String> value;

			GetBundle(ArrayList<String> name, ArrayList<String> value) {
				this.name = name;
				this.value = value;
			}

			public Bundle call() throws Exception {
				Bundle bundle = new Bundle();

				for (int index = 0; index < this.name.size(); ++index) {
					if (value.get(index).startsWith("b+")) {
						// It is a boolean..
						bundle.putBoolean(name.get(index),
								Boolean.parseBoolean(value.get(index).substring(2)));
					}
					if (value.get(index).startsWith("i+")) {
						bundle.putInt(name.get(index), 
								Integer.parseInt(value.get(index).substring(2)));
					}

					if (value.get(index).startsWith("s+")) {
						bundle.putString(name.get(index),
								value.get(index).substring(2));
					}

					if (value.get(index).startsWith("c+")) {
						bundle.putString(name.get(index),
								value.get(index).substring(2));
					}

					if (value.get(index).startsWith("h+")) {
						bundle.putString(name.get(index),
								value.get(index).substring(2));
					}

					if (value.get(index).startsWith("m+")) {
						// Example: "m+red#$!.!$#blue" gives {"red","blue"}. Pattern.split drops
						// trailing empty strings, so a value that ends with the delimiter loses
						// its empty last item.
						Pattern pattern = Pattern.compile(Pattern.quote(MULTI_DELMITER));
						String[] multiList = pattern.split((value.get(index)
								.substring(2)));
						bundle.putStringArray(name.get(index), multiList);
					}

				}
				return bundle;
			}

		}

		GetBundle gb = new GetBundle(name, value);

		try {
			bundle = gb.call();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bundle;
	}

	/**
	 * Stores restrictions sent by the server and applies them at once when the target package is
	 * installed. The first value carries the package name as "p+<package>". That first pair is
	 * removed from both caller lists, which are changed in place, and the rest is serialized into
	 * the two vault entries. The XML_CONFIG response with the reference is sent before the apply
	 * step.
	 */
	public void saveAppRestrictions(final Context context, final ArrayList<String> name,
			final ArrayList<String> value, final Long reference) {
		// Save it in the secret vault..
	

		String package_name_with_p = value.get(0);
		// replace removes every "p+" in the string, so "p+com.example.app" gives
		// "com.example.app".
		String package_name = package_name_with_p.replace("p+", "");

		String packageNameForNameArray = package_name + NAME_APPENDER;
		String packageNameForValueArray = package_name + VALUE_APPENDER;

		logger.d("packageName is: " + package_name);
		
		
		// Removing package name now..
		name.remove(0);
		value.remove(0);

		
		GenericSecretVault.setValue(context, packageNameForNameArray, writeToByteArray(name));
		GenericSecretVault.setValue(context, packageNameForValueArray, writeToByteArray(value));

		new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
		// Immediately apply the config if the package is installed...
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		logger.d ("List of packages: " +packages.toString());
		
		// Scans all installed packages for an exact name match. If none matches, the stored values
		// wait for a later call to checkAndSetAppRestrictions.
		for (PackageInfo p : packages) {
			if (package_name.equals(p.packageName)) {
				logger.d ("PackageName is: " +p.packageName);	
				
				checkAndSetAppRestrictions(context, package_name);
			}
		}	 
	}
	
	

	/**
	 * Writes each string with writeUTF as a two-byte length followed by modified UTF-8, so "ab"
	 * becomes the bytes 00 02 61 62. A string whose encoding is longer than 65535 bytes throws,
	 * and null is then returned.
	 */
	private byte[] writeToByteArray(final ArrayList<String> strings) {
		byte[] bytesForDB = null;

		final ByteArrayOutputStream baos;
		final DataOutputStream daos;

		try {
			baos = new ByteArrayOutputStream();
			daos = new DataOutputStream(baos);

			// Add elements to the byte array list..
			for (String element : strings) {
				daos.writeUTF(element);
			}

			bytesForDB = baos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytesForDB;
	}

	/**
	 * Reads writeUTF records until the stream is empty, so the input must be an exact run of such
	 * records. A truncated record throws, and null is returned instead of a partial list.
	 */
	private ArrayList<String> readFromByteArray(final byte[] bytes) {
		final ByteArrayInputStream bais;
		final DataInputStream dais;
		ArrayList<String> inputValues = new ArrayList<String>();
		try {

			bais = new ByteArrayInputStream(bytes);
			dais = new DataInputStream(bais);

			while (dais.available() > 0) {
				final String element = dais.readUTF();
				inputValues.add(element);
			}

		} catch (IOException e) {
			e.printStackTrace();
			inputValues = null;
		}
		return inputValues;
	}
}
