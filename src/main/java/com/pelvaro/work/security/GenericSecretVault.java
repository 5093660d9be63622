/*
 * Holds one shared handle to the vault named GENERIC_VAULT, opened without a caller password, and
 * gives byte and UTF-8 string access to its items. Every item method opens the vault on first use
 * through openIfNeeded, so callers need not call open themselves. Failures come back as null or
 * false rather than as exceptions. The user-entropy flag read by EntropySecretVault is kept here
 * as a one-byte item.
 */
package com.pelvaro.work.security;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.VaultDoesNotExistException;

import java.io.UnsupportedEncodingException;

public class GenericSecretVault {
	private static final Logger logger = Logger.getLogger("GenericSecretVault");

	public static final String GENERIC_VAULT = "genericVault";

	public static final String KEY_USER_USERNAME = "username";
	public static final String UPDATED_TIME = "UpdatedTime";

	/*************************************
	 * Vault items
	 *************************************/

	public static final String VAULT_VERSION = "vaultVersion";
	/**
	 * This value should be set to true or false.
	 */
	public static final String KEY_USER_ENTROPY_ENABLED = "userEntropyEnabled";
	public static final String AG_USER_CERT_PASSWORD = "agUserCertPassword";

	public static final String ENTERPRISE_LOGON_REASON = "enterpriseLogonReason";

	public static final String MAM_POLICY_PREFIX = "MAM-app-policies-";
	public static final String MAM_POLICYTIME_PREFIX = "MAM-app-policy-time-";
	public static final String APP_POLICY_PREFIX = "Application-policies-";

	public static final String PASSCODE_MAX_ATTEMPTS = "PASSCODE_MAX_ATTEMPTS";

	public static final String WORXPIN_HISTORY = "worxPinHistory";

	/**
	 * open assigns the provider's result directly. An open that returns null therefore also drops
	 * an earlier handle.
	 */
	private static SecretVault vault = null;

	public static boolean exists(Context context) {
		// A true answer is cached in bExists and skips the provider afterwards. A false answer is
		// checked again on each call.
		boolean exists = bExists;
		try {
			if (!exists) {
				synchronized (openLock) {
					exists = SecretVaultProvider.exists(context, GENERIC_VAULT);
					bExists |= exists;
				}
			}
		} catch (Exception e) {
			logger.e("Failed to tell if vault exists: " + GENERIC_VAULT, e);
		}
		return exists;
	}

	public static boolean create(Context context) {
		try {
			synchronized (openLock) {
				vault = SecretVaultProvider.create(context, GENERIC_VAULT);
				bExists |= (vault != null);
			}
			return vault != null;
		} catch (Exception e) {
			logger.e("Failed to create vault: " + GENERIC_VAULT, e);
			return false;
		}
	}

	public static boolean open(Context context) {
		try {
			synchronized (openLock) {
				vault = SecretVaultProvider.open(context, GENERIC_VAULT);
				bExists |= (vault != null);
			}
			return vault != null;
		} catch (Exception e) {
			logger.e("Failed to open vault:" + GENERIC_VAULT, e);
			return false;
		}
	}

	/**
	 * Opens the vault if it isn't open yet.
	 *
	 * Returns true if the vault is now open, false otherwise.
	 */
	private static boolean openIfNeeded(Context context) {
		boolean ret = false;
		// Fast path without the lock. The repeated null check inside openLock keeps concurrent
		// first calls from opening twice.
		if (vault != null)
			ret = true;
		else {
			synchronized (openLock) {
				if (vault != null || open(context))
					ret = true;
			}
		}
		return ret;
	}

	/**
	 * Declared below the methods that use them, but static initialisation makes them ready before
	 * any call.
	 */
	private static boolean bExists = false;
	private static Object openLock = new Object();

	public static boolean wipe(Context context) {
		bExists = false;
		vault = null;
		boolean r = false;
		try {
			// Because of &&, clear runs only if the wipe returned true, and the result is true
			// only when both succeed. Only VaultDoesNotExistException is caught, so unchecked
			// exceptions reach the caller.
			r = SecretVaultProvider.wipe(context, GENERIC_VAULT) && SecretVaultProvider.clear(context);
		} catch (VaultDoesNotExistException e) {
			logger.e("Failed to wipe vault:" + GENERIC_VAULT, e);
		}
		return r;
	}

	public static boolean update(Context context, char[] oldEntropy, char[] entropy) {
		try {
			return SecretVaultProvider.update(context, GENERIC_VAULT, oldEntropy, entropy);
		} catch (Exception e) {
			logger.e("Failed to update vault:" + GENERIC_VAULT, e);
			return false;
		}
	}

	public static boolean setUserEntropyEnabled(Context context, boolean userEntropyEnabled) {
		// Stored as a single byte: 1 for true, 0 for false.
		byte val = userEntropyEnabled ? (byte) 1 : (byte) 0;
		return setValue(context, GenericSecretVault.KEY_USER_ENTROPY_ENABLED, new byte[] { val });
	}

	public static boolean getUserEntropyEnabled(Context context) {
		byte[] userEntropy = getValue(context, GenericSecretVault.KEY_USER_ENTROPY_ENABLED);
		// A missing item, an empty value or a first byte of 0 all read as false. Any other first
		// byte, such as {1} or {2}, reads as true.
		if (userEntropy == null || userEntropy.length == 0 || userEntropy[0] == 0)
			return false;
		else
			return true;
	}

	public static byte[] getValue(Context context, String itemName) {
		byte[] ret = null;
		if (openIfNeeded(context)) {
			ret = vault.getValue(itemName);
		}
		return ret;
	}

	public static boolean setValue(Context context, String itemName, byte[] data) {
		boolean ret = false;
		if (openIfNeeded(context))
			ret = vault.setValue(itemName, data);

		return ret;
	}

	public static String getStringValue(Context context, String itemName) {
		try {
			byte[] data = getValue(context, itemName);
			// A null value stays null, so a missing item and a vault that cannot be opened look
			// the same to the caller.
			return data == null ? null : new String(data, "UTF8");
		} catch (UnsupportedEncodingException e) {
			logger.e("Failed to get item " + itemName, e);
			return null;
		}
	}

	public static boolean setStringValue(Context context, String itemName, String data) {
		try {
			// A null string writes nothing, leaves any stored value unchanged and still returns
			// true.
			return (data == null) ? true : setValue(context, itemName, data.getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			logger.e("Failed to set item " + itemName, e);
			return false;
		}
	}

	public static boolean deleteItem(Context context, String itemName) {
		boolean ret = false;
		if (openIfNeeded(context))
			ret = vault.deleteItem(itemName);
		return ret;
	}
}
