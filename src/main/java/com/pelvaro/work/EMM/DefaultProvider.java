/*
 * Implements the device-admin flavour of the EMM provider contract, driving Android's
 * DevicePolicyManager through the AdminFunction admin component. provision either starts admin
 * activation with the user's credentials or runs enrollment in the background. selectiveWipe tears
 * down managed state in a fixed order: vendor policies, certificates, the ack to the server,
 * managed apps, settings and finally the device admin itself. lock and setPassword apply policies
 * only while the admin is active, and lock also reports its outcome over KernelService.shtp. State
 * is shared through static KernelService fields and the PREFS_PARAMS preference file.
 */
package com.pelvaro.work.EMM;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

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
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.compatibility.Honeycomb;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.configuration.AdminUtil;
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
import com.tellelin.avenger.samsungmdm.ExchangeActiveSync;
import com.tellelin.avenger.samsungmdm.Firewall;
import com.tellelin.avenger.samsungmdm.Kiosk;
import com.tellelin.avenger.samsungmdm.KnoxLicense;
import com.tellelin.avenger.samsungmdm.Password;
import com.tellelin.avenger.samsungmdm.Restriction;
import com.tellelin.avenger.samsungmdm.Security;
import com.tellelin.avenger.samsungmdm.Version;
import com.tellelin.avenger.samsungmdm.Vpn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Holds no instance state, so the single shared instance can serve every caller of the factory.
 */
public class DefaultProvider implements EMMProvider {
	
	/**
	 * Compared against the value returned when storage encryption is requested; either value makes
	 * setPassword report failure.
	 */
	private static final int ENCRYPTION_STATUS_UNSUPPORTED = 0;
	private static final int ENCRYPTION_STATUS_INACTIVE = 1;
	
	/**
	 * Raw quality values, compared against the server-supplied passwordQuality before the
	 * SDK-level checks in setPassword.
	 */
	private static final int PASSWORD_QUALITY_BIOMETRIC_WEAK = 0x00008000;
	private static final int PASSWORD_QUALITY_COMPLEX = 0x00060000;
	
	/**
	 * Action of the system screen that setPassword launches after storage encryption is requested.
	 */
	private static final String ACTION_START_ENCRYPTION = "android.app.action.START_ENCRYPTION";
	
	static final Logger logger = Logger.getLogger("DefaultProvider");
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static DefaultProvider instance = new DefaultProvider(); 

	public static DefaultProvider getInstance() {
		return instance;
	}
	
	/**
	 * When the admin is not active, the credentials are handed to the admin Controller activity as
	 * extras under the interface's key names, in a new task that clears the existing one.
	 * Otherwise enrollment runs at once.
	 */
	@Override
	public void provision(Activity context, final String upn,
			final String password, final String token, final String pin,
			Bundle params) {
		if (!AdminUtil.isAdminActive(context, logger)) {
			AdminFunction.Controller.command = 2;

			Intent intentController = new Intent(context,
					AdminFunction.Controller.class);
			intentController.putExtra(UPN, upn);
			intentController.putExtra(USER_PASSWORD, password);
			intentController.putExtra(TOKEN, token);
			intentController.putExtra(PIN, pin);
			intentController.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intentController);

		} else {
			// Enrollment runs on its own thread, so provision returns immediately and no result or
			// exception from postEnroll reaches the caller.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					EnrollClient.postEnroll(context, upn, password, token,
							pin);
				}
			});
			thread.start();
		}
	}
	
	
	
	/**
	 * Selective wipe: clears the managed data and settings, sends the ack
	 * to the server when connected, then removes the device admin
	 * 
	 * @param shtpSecurity
	 *            Security service SHTP
	 * @param ctxSecurity
	 *            Context of security service
	 * @param unenrolling
	 *            Unenroll if true, selective wipe if false
	 */
	@Override
	public void selectiveWipe(SHTP shtpSecurity, Context ctxSecurity,
			boolean unenrolling) {
		// Fetched up front but used only at the end, when the admin is removed after every other
		// cleanup step.
		DevicePolicyManager mDPM = (DevicePolicyManager) ctxSecurity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		
		ComponentName mDeviceAdmin = new ComponentName(ctxSecurity, AdminFunction.class);
	
		//clear app monitor data
		try {
			// Most cleanup steps sit in their own try/catch and only log a warning, so one failing
			// step does not stop the rest of the wipe.
			MonitorConfParse.clearAppMonPrefData(ctxSecurity);
			Monitor.getHandle().reset();// empty monitor
		} catch (Exception e) {
			logger.w("", e);
		}
	
		//delete icone
		try {
			// The icone directory sits beside the files directory, in its parent. Its entries are
			// deleted before the directory because File.delete fails on a non-empty directory.
			// listFiles returns null when the directory is missing, which the loop guard handles.
			// Only top-level entries are removed.
			File directoryIcone = new File(ctxSecurity.getFilesDir().getParent() + "/icone");
			File[] children = directoryIcone.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				children[i].delete();
			}
			directoryIcone.delete();
			File descriptionApkPullList = new File(ctxSecurity
					.getFilesDir().getParent() + "/apkPullList.xml");
			descriptionApkPullList.delete();
		} catch (Exception e) {
			logger.w("", e);
		}
		
		// Marks the MDM connection as not OK before any policy is removed.
		WorkUtils.setMDMConnectionOK(ctxSecurity, false);

		try {
			Shortcut.selectiveWipe(ctxSecurity);
		} catch (Exception e) {
			logger.w("", e);
		}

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
		if (Check.haveSamsungAPI(ctxSecurity)) {
			// Kiosk wiping runs only at Samsung SDK version 3 or later. The other Samsung modules
			// below are wiped whatever the version.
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
		
		//remove remembered EAS accounts on htc phones
		{	
			// htcExec stays null unless the HTC API check passes and the loader returns an
			// executor. The remembered accounts are logged before and after deletion, so the log
			// shows the effect.
			IZpHtcMdmExecutor htcExec = null;
			if(HtcMdmAvailabilityCheck.checkForHtcAPI())
				htcExec = HtcMdmExecutorLoader.load(ctxSecurity);
			
			if (htcExec!= null) {
				htcExec.logRememberedEasAccounts(ctxSecurity);
				htcExec.deleteAllRememberedEasAccounts(ctxSecurity);
				htcExec.logRememberedEasAccounts(ctxSecurity);
			} 
		}
		
		// amazon devices
		{
			// Fully qualified because the Samsung Check, Vpn, Restriction and Apps classes are
			// imported under the same simple names.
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
		}
		try {
			CertificateInventory.clear(ctxSecurity, null);
		} catch (Exception e) {
			logger.w("", e);
		}


		// TouchDown corporate wipe, waiting up to 10 seconds for it to finish
		boolean haveTouchdown = TouchDownActivate.getTDPackageName(ctxSecurity) != null;
		
		// The static flag is reset before the wipe is triggered, so a true value left by an
		// earlier run cannot end the wait at once. The loop polls it every 500 ms. If nothing sets
		// it, the wipe carries on after the twentieth sleep. The flag is cleared again afterwards
		// so the next wipe starts from false.
		if (haveTouchdown) {
			KernelService.touchdownWipedone = false;
			KernelService.cptXmlAndActionTDStillCurrent++;
			new TouchDownActivate(ctxSecurity, TouchDownActivate.CORP_WIPE);
			for (int i = 0; i < 20; i++) {
				SHTP.Sleep(500);
				if (KernelService.touchdownWipedone)
					break;
			}
			KernelService.touchdownWipedone = false;
		}
	
	// send an ack to confirm this unenroll or selective wipe
	if (unenrolling) {
			// The ack goes out only while connected. It is not queued for later, and the wipe
			// continues either way. In both branches the channel is disconnected after the
			// response, so every later step runs without a server link.
			if (KernelService.connectionState == ConnectionState.STATE_CONNECTED) {
				new Response(shtpSecurity, ServicesEnumeration.SECURITY, 0,
						19, false, null);
				SHTP.Sleep(1000);
				shtpSecurity.disconnect();
			} else {
				logger.w("Disconnected. Not sending unenroll ack.");
			}

	} else {
		if (KernelService.connectionState == ConnectionState.STATE_CONNECTED) {
			new Response(shtpSecurity, ServicesEnumeration.SECURITY, 0,
					6, false,
					null);
			SHTP.Sleep(1000);
			shtpSecurity.disconnect();
		} else {
			logger.w("Disconnected. Not sending selective wipe ack.");
		}
	}
	// Remove certificates
	Cert.deleteCerts(ctxSecurity);
	
	KernelService.userService="";

	// Uninstallation of all applications controlled
	try {
		// Two passes: every managed package first gets a WIPE request sent to its manager service,
		// and only then are uninstalls requested. A single try covers both loops, so an exception
		// on one package skips every package after it.
		ArrayList<String> applist = PackageDesinstallation.getAppManaged(ctxSecurity);
		PackageManager packMan = ctxSecurity.getPackageManager();

		// send the wipe request to each known ISV application
		for (int i = 0; i < applist.size(); i++) {
			String packageName = applist.get(i);
			Intent isv = new Intent();
			isv.setClassName(packageName,
					"com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
			isv.setAction("com.pelvaro.MAM.intent.action.WIPE");
			isv.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctxSecurity.getApplicationContext().startService(isv);
		}

		// now uninstall all known ISV applications
		for (int i = 0; i < applist.size(); i++) {
			String packageName = applist.get(i);
			boolean isInstalled = false;
			try {
				// getPackageInfo throws when the package is absent. In that case only the managed
				// record is cleared, and no uninstall is queued.
				packMan.getPackageInfo(packageName, 0);
				isInstalled = true;
			} catch (Exception e) {

			}
			if (isInstalled) {
				logger.d(applist.get(i));
				PackageDesinstallation.request(ctxSecurity, packageName, 0L, (long) i, false);
			}else{
				PackageDesinstallation.clearManaged(ctxSecurity,packageName);
			}
		}
	} catch (Exception e) {
		logger.w("", e);
	}
	// wait until all uninstallations are finished
	while (PackageDesinstallation.getPackageDeinstallQueueSize(ctxSecurity) != 0) {
		logger.d("wait 1 sec");
		SHTP.Sleep(1000);
	}

	// Settings are cleared only after the uninstall queue has drained.
	TellelinHelper.clearZDMSettings(ctxSecurity);
	WorkUtils.clearMAMSettings(ctxSecurity);

	// Remove MAM account
	if (MAMHelper.isAnyMAMAccountConfigured(ctxSecurity)) {
		try {
			MAMHelper.deleteAnyMAMAccountConfigured(ctxSecurity);
			logger.d("Selectively wiped MAM account");
		} catch (Exception e) {
			logger.w("", e);
		}
	}
	
	// remove device admin
	mDPM.removeActiveAdmin(mDeviceAdmin);

	if (unenrolling) {
		// Only an unenroll deletes the stored username, just before re-enrollment is started
		// below.
		Boolean deleted = GenericSecretVault
				.deleteItem(ctxSecurity, "username");
		logger.d("Delete username before starting re-enrollment returned value: "
				+ deleted);
	}

	try {
		SecretVaultUtil.wipeSecretVaults(ctxSecurity);
	} catch (Exception e) {				
		logger.w("failed to wipe secret vaults", e);
	}

	// keep a track that wiped is done
	SharedPreferences sp = ctxSecurity.getSharedPreferences(PREFS_PARAMS, 0);
	SharedPreferences.Editor ed = sp.edit();
	if (unenrolling) {
		if (sp.getBoolean(IS_SELECTIVE_WIPE_PUSHED, false)) {
			ed.putBoolean(IS_SELECTIVE_WIPE_PUSHED, false);
			ed.commit();
		}
		EnrollClient.startReEnrollment(ctxSecurity);
	} else {
		Logger.clearLogs(ctxSecurity);
		ed.putBoolean(IS_SELECTIVE_WIPE_PUSHED, true);
		ed.commit();
	}
}
	
	/**
	 * Posts a SecurityCommand(3) reply from the finally block when there is a server link, with
	 * return code 0 on success and -1 on any failure, including a missing admin.
	 */
	@Override
	public boolean lock(Context context, String password, Logger logger, Integer quality) {
		boolean result = false;		
		try {			
			DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName mDeviceAdmin = new ComponentName(context, AdminFunction.class);
			if (mDPM.isAdminActive(mDeviceAdmin)) {
				// A null quality leaves the current password quality as it is.
				if (quality != null)
					mDPM.setPasswordQuality(mDeviceAdmin, quality);

				// A null or empty password skips the reset, so the device locks with its current
				// credentials. A rejected reset throws, and the result stays false.
				if (password != null && password.length() > 0) {
					if (!mDPM.resetPassword(password,
							DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
						throw new Exception("Could not set password");
					}
				}

				mDPM.lockNow();
			} else {
				throw new Exception(
						"Could not lock (agent is not an admin)");
			}
			
			result = true;
		} catch (Exception e) {
			logger.e("", e);
		} finally {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			SecurityCommand scRep = new SecurityCommand(3);
			scRep.setReturnCode(result ? 0 : -1);
			SecurityServiceHandler secSerHand = new SecurityServiceHandler(
					scRep);
			Packet p = new Packet(secSerHand);
			try {
				// An IOException is only logged; the buffer is then built from whatever bytes were
				// written.
				p.writeUncounted(os, null);
			} catch (IOException e) {
				logger.e("", e);
			}
			ByteBuffer packetBuffer = ByteBuffer.wrap(os.toByteArray());
			logger.d(p.toString());

			// Without a live channel, the reply is built and logged but not sent.
			if (KernelService.shtp != null)
				KernelService.shtp.postPacket(packetBuffer);
		}		
		return result;
	}

	@Override
	public boolean setPassword(Context ctx, String password,
			ArrayList<String> name, ArrayList<String> value, Logger logger) {
		// Keys that are not sent keep the defaults below and are still applied, so an omitted
		// limit is reset to 0 rather than left unchanged.
		boolean result = false;
		int maxFailedPassForWipe = 0;
		// Unlike the other keys, maximumTimeToLock has no default; without it the time to lock is
		// left as it is.
		Long maxTimeToLock = null;
		int passMinLength = 0;
		int passQuality = 0;
		long expirationTimeout = 0;
		int historyLength = 0;
		int minLetters = 0;
		int minLowerCase = 0;
		int minNonLetter = 0;
		int minNumeric = 0;
		int minSymbols = 0;
		int minUpperCase = 0;
		boolean activationEncryption = false;
		int encryptionStatus = -1;
		boolean startPwdActivity = false;
		String pwd = "";

		try {
			DevicePolicyManager mDPM = (DevicePolicyManager) ctx.getSystemService(
					Context.DEVICE_POLICY_SERVICE);
			ComponentName mDeviceAdmin = new ComponentName(ctx, AdminFunction.class);
			if (mDPM.isAdminActive(mDeviceAdmin)) {

				// names and values are read as parallel lists. Unknown names are ignored, and a
				// repeated name keeps its last value. A shorter values list or a non-numeric value
				// throws, and the outer catch returns false.
				for (int i = 0; i < name.size(); i++) {
					String n = name.get(i);
					String v = value.get(i);

					if (n.equals("maximumFailedPasswordsForWipe")) {
						maxFailedPassForWipe = Integer.parseInt(v);
					} else if (n.equals("maximumTimeToLock")) {
						maxTimeToLock = Long.valueOf(v);
					} else if (n.equals("passwordMinimumLength")) {
						passMinLength = Integer.parseInt(v);
					} else if (n.equals("passwordQuality")) {
						passQuality = Integer.parseInt(v);
					} else if (n.equals("expirationTimeout")) {
						// Parsed as an int count of days, then turned into milliseconds when
						// applied.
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
						activationEncryption = (Integer.parseInt(v) == 1) ? true
								: false;
					} else if (n.equals("password")) {
						pwd = v;
					}
				}

				// An explicit password needs the Samsung API. Without it, the method fails before
				// any policy is applied.
				if (pwd.length() > 0 && !Check.haveSamsungAPI(ctx)) {
					throw new Exception("Password cannot be set without Samsung MDM access");
				}

				if (Check.haveSamsungAPI(ctx)) {
					// when the password is set explicitly through the Samsung API,
					// the complexity policies are not applied
					if (pwd.length() > 0) {
						passQuality = 0;
						passMinLength = 0;
						historyLength = 0;
						minLetters = 0;
						minLowerCase = 0;
						minNonLetter = 0;
						minNumeric = 0;
						minSymbols = 0;
						minUpperCase = 0;
					} else {
						Password.relax(ctx);
					}
				}

				// A value of 0, the default, means no wipe limit under DevicePolicyManager.
				mDPM.setMaximumFailedPasswordsForWipe(mDeviceAdmin,
						maxFailedPassForWipe);
				logger.d(maxTimeToLock + "");
				if (maxTimeToLock != null)
					mDPM.setMaximumTimeToLock(mDeviceAdmin, maxTimeToLock);
				logger.d(mDPM.getMaximumTimeToLock(mDeviceAdmin) + "");
				mDPM.setPasswordMinimumLength(mDeviceAdmin, passMinLength);

				// For example, SDK 15 with quality 32768 is lowered to PASSWORD_QUALITY_SOMETHING.
				if (Util.SDK_VERSION < 16
						&& passQuality == PASSWORD_QUALITY_BIOMETRIC_WEAK) { // 32768
					passQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
				}
				// Complex quality below SDK 11 throws, so no quality, expiry or encryption setting
				// is applied.
				if (Util.SDK_VERSION < 11
						&& passQuality == PASSWORD_QUALITY_COMPLEX) { // 393216
					throw new Exception("Password quality not supported");
				}
				// Complex quality with every minimum count at 0 is downgraded. For example,
				// quality 393216, history 5 and all minimums 0 becomes NUMERIC; with history 0 it
				// becomes SOMETHING.
				if (passQuality == PASSWORD_QUALITY_COMPLEX
						&& (minLetters + minLowerCase + minNonLetter
								+ minNumeric + minSymbols + minUpperCase) == 0) {
					if (historyLength > 0)
						passQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
					else
						passQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
				}

				mDPM.setPasswordQuality(mDeviceAdmin, passQuality);

				// Below SDK 11, expiry, history and the minimum counts are not applied at all. The
				// 86400L literal keeps the product in long arithmetic: 90 days gives 7,776,000,000
				// ms, which would overflow an int.
				if (Util.SDK_VERSION >= 11) {
					Honeycomb.honeycombSetPasswordExpirationTimeout(mDPM, mDeviceAdmin,
							86400L * expirationTimeout * 1000);
					Honeycomb.honeycombSetPasswordHistoryLength(mDPM, mDeviceAdmin,
							historyLength);
					Honeycomb.honeycombSetPasswordMinimumLetters(mDPM, mDeviceAdmin,
							minLetters);
					Honeycomb.honeycombSetPasswordMinimumLowerCase(mDPM, mDeviceAdmin,
							minLowerCase);
					Honeycomb.honeycombSetPasswordMinimumNonLetter(mDPM, mDeviceAdmin,
							minNonLetter);
					Honeycomb.honeycombSetPasswordMinimumNumeric(mDPM, mDeviceAdmin,
							minNumeric);
					Honeycomb.honeycombSetPasswordMinimumSymbols(mDPM, mDeviceAdmin,
							minSymbols);
					Honeycomb.honeycombSetPasswordMinimumUpperCase(mDPM, mDeviceAdmin,
							minUpperCase);
				}

				// If storage is already encrypted, the flag is cleared and encryptionStatus stays
				// at -1, which counts as success below. Otherwise the system encryption screen is
				// launched whatever status the request returned.
				if (activationEncryption) {
					if (Util.SDK_VERSION >= 11) {
						if (!Honeycomb.honeycombIsStorageEncryptionActive(ctx)) {
							encryptionStatus = Honeycomb.honeycombSetStorageEncryption(mDPM,
									mDeviceAdmin, true);

							Intent i = new Intent(ACTION_START_ENCRYPTION);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(i);
						} else {
							activationEncryption = false;
						}
					} else {
						throw new Exception("Encryption not supported");
					}
				}

				// An explicit password has its variables substituted before it is enforced, and it
				// counts as set. Without one, the system new-password screen is shown only when
				// the current password does not meet the policies just applied.
				if (pwd.length() > 0) {
					pwd = Util.replaceVariables(ctx, pwd, false);
					Password.enforce(ctx, pwd);
					// we assume it is set
					startPwdActivity = false;
				} else {
					if (!mDPM.isActivePasswordSufficient()) {
						startPwdActivity = true;
					} else {
						startPwdActivity = false;
					}
				}

				// Only the two encryption statuses make this false; -1, meaning not requested or
				// already active, leaves it true.
				if ((encryptionStatus == ENCRYPTION_STATUS_INACTIVE)
						|| (encryptionStatus == ENCRYPTION_STATUS_UNSUPPORTED)) {
					result =  false;
				} else {
					result =  true;
				}
				if (activationEncryption && Util.SDK_VERSION < 11)
					result = false;
			}
			// When the admin is not active, startPwdActivity stays false, so the method returns
			// false without applying, logging or reporting anything. A failure to launch the
			// screen also returns false, though the policies have already been applied.
			if (startPwdActivity) {
				try {
					Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(i);
				} catch (Exception e) {
					result =  false;
					logger.e("", e);
				}
			}
		} catch (Exception e) {
			result =  false;
			logger.e("", e);
		}
		return result;
	}
	
	/**
	 * 
	 * @param context
	 *            Current activity
	 * @param userEntity
	 *            Current user
	 * @param userToken
	 *            Current user token
	 */
	@Override
	public void initialize(Activity context, String userEntity, String userToken) {
	   // do nothing
		return;
	}
	
	
	
	@Override
	public int provisionFromPolicy(Context context, String email, String userId, String password,
								   String domain, String server, String certContent, String certPassword) {
		//Not implemented in this provider.
		return 0;
	}
	
	/**
	 * Only logs; this provider applies no per-app restrictions.
	 */
	@Override
	public void checkAndSetAppRestrictions(Context context, String packageName) {
		logger.d("Setting app restrictions is not supported for Device Admin flow");
		return;
	}
}
