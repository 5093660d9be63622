/*
 * Manages the lifecycle of the secret vaults: creating them under a shared lock, wiping them, and
 * rebuilding the entropy vault. checkAndPerformSecretVaultUpgrade calls createSecretVaults and
 * moves legacy data into the vaults only when that call reports it created them. The username
 * helpers read and write the "user" key in the "FileConn" preferences, which the migration copies
 * into the generic vault and then removes. Debug helpers keep entropy text out of logs unless the
 * static flag is on.
 */
package com.pelvaro.work.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.common.AGUserCertificateClient;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.monitor.Monitor;

public class SecretVaultUtil {

	/**
	 * While false, secureVaultLog drops every message and entropyToString returns an empty string,
	 * so entropy text reaches the log only when this is set to true.
	 */
	public static boolean EnableSecretVaultDebugging = false;

    public final static Logger logger = Logger.getLogger(SecretVaultUtil.class.getSimpleName());
	/**
	 * Both createSecretVaults and wipeSecretVaults hold this lock, so one thread cannot wipe the
	 * vaults while another is checking for them or creating them.
	 */
	private static final Object openLock = new Object();

    public static void checkAndPerformSecretVaultUpgrade(Context context) {

         // Returns true only when this call created the vaults, so the migration runs once and is
         // skipped on later calls.
         if(createSecretVaults(context)){
			logger.i("Created secret vaults. Migrating now.");
			// This is upgrade scenario if we are creating new vaults.
			if (TellelinHelper.isMDMLegacyUpgrade(
					context)) { // legacy MDM upgrade: perform the migration steps

				logger.w("Upgrading cert passwords");
				// Either migrates every client certificate password and clears the flag, or
				// migrates only the AG certificate into the vault.
				if(WorkUtils.isCertPasswordMigrationRequired(context)){
					logger.w("Certificate password migration result: " + Cert.migrateClientCertificates(context));
					WorkUtils.setMigrateCertPasswordRequired(context,false);	
				}else{
					logger.w("AG certificate password migration result: " + Cert.migrateAGClientCertificateToVault(context));
				}
			}

			 //Migrate Secure Generic Information
			AccountHelper.migrateSensitiveDataToVaultsFromDb(context);

			EncryptionKeyManager.migrateStoredSecretsToVault(context);

			//Migrate Username
			String userName = getUsername(context);
			// The name is null when none was stored; once copied, clearUsername removes it from
			// both "FileConn" and "workSettings".
			if (userName != null) {
				GenericSecretVault.setStringValue(context, "username", userName);
				clearUsername(context);
			}
			logger.i("Migration is complete.");
		}else{
			logger.d("Secret vaults already exists!");
		}

		// Runs on every call, whether or not vaults were created.
		AccountHelper.migrateToAvatar(context);
	}

	public static boolean createSecretVaults(Context context) {
		boolean didCreate = false;
		logger.d("createSecretVaults: entry.");

		synchronized (openLock) {
			// We will create secret vaults unless all three vaults already exist.
			if(!(SecretVaultProvider.alreadyExist(context) && GenericSecretVault.exists(context) && EntropySecretVault.exists(context))){
				GenericSecretVault.create(context);
				EntropySecretVault.create(context);

				logger.d("createSecretVaults: created.");
				didCreate = true;
			} else {
				logger.d("createSecretVaults: Secret vaults already exist.");
			}
		}
		return didCreate;
	}

	public static void wipeSecretVaults(Context context) {
		synchronized (openLock) {
            // We will wipe secret vaults only they exist
            if(SecretVaultProvider.alreadyExist(context)){
				wipeEntropySecretVault(context);
				GenericSecretVault.wipe(context);
				SecretVaultProvider.clear(context);

				logger.d("Secret vaults wiped.");
            } else{
				logger.d("Secret vaults do not exist and may have already been wiped.");
			}
		}
	}

	/**
	 * Returns false if the wipe fails, in which case create is never tried, or if create returns
	 * false.
	 */
	public static boolean wipeAndRecreateEntropySecretVault(Context context){
		boolean returnValue;
		//Wipe Entropy secret vault
		returnValue = wipeEntropySecretVault(context);

		//If wipe is successful then only create
		if(returnValue){
			if(EntropySecretVault.create(context)){
				returnValue = true;
			}
			else{
				returnValue = false;
			}
		}

		return returnValue;
	}

	/**
	 * Secrets are fetched only after a successful rebuild, but the user entropy is stored in every
	 * case.
	 */
	public static void wipeAndRecreateEntropySecretVault(DSClientExecutionContext executionContext, char[] userEntropy, int profileId) {
		boolean wipeAndRecreatedSuccessfully = wipeAndRecreateEntropySecretVault(Monitor.getAppContext());
        if (wipeAndRecreatedSuccessfully) {
            EncryptionKeyManager.fetchEncryptionSecretsForAllInstalledApps(executionContext,profileId);
        }
		// Set the user entropy regardless of the recreate result.
		EntropySecretVault.setUserEntropy(Monitor.getAppContext(), userEntropy);
	}

	/**
	 * Get username from shared preference
	 * @param context
     * @return
     */
	public static String getUsername(Context context) {
		SharedPreferences settings = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
		return settings.getString("user", null);
	}

	/**
	 * store username in shared preferences
	 * @param context
	 * @param userName
	 */
	public static void setUserName(Context context, String userName) {

		// Null or empty names are ignored, so any name already stored is kept.
		if(!TextUtils.isEmpty(userName)){
			SharedPreferences settings = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("user", userName);
			editor.commit();
		}
	}

	/**
	 * Clear username
	 * @param context
	 */
	private static void clearUsername(Context context) {

		SharedPreferences fileConnSettings = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
		SharedPreferences.Editor fileConnEditor = fileConnSettings.edit();
		fileConnEditor.remove("user");
		fileConnEditor.commit();

		//Clear from work settings as well.
		SharedPreferences settings = context.getSharedPreferences("workSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("username");
		editor.commit();
	}

	/**
	 * The certificate is removed and user entropy disabled before the wipe, and the wipe's result
	 * alone is returned.
	 */
	private static boolean wipeEntropySecretVault(Context context){
		// Delete client certificate
		AGUserCertificateClient.deleteCertificate(context);
		// Disable user entropy.
		GenericSecretVault.setUserEntropyEnabled(context, false);

        return EntropySecretVault.wipe(context);
	}

	public static void secureVaultLog(Logger logger, String str) {
		if(EnableSecretVaultDebugging) {
			logger.d(str);
		}
	}

	/**
	 * With debugging on, a null array gives "(null)" and any other array gives its characters as a
	 * string.
	 */
	public static String entropyToString(char[] entropy) {
		String entropyString;
		if(!EnableSecretVaultDebugging) {
			entropyString = "";
		}else {
			try {
				if (entropy == null) {
					entropyString = "(null)";
				} else {
					entropyString = new String(entropy);
				}
			} catch (Exception ex) {
				entropyString = "(couldn't convert; " + ex.getMessage() + "; entropy has length " + entropy.length + ")";
			}
		}
		return entropyString;
	}
}
