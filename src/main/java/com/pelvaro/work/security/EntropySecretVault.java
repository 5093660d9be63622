/*
 * Keeps one process-wide handle to the vault named VAULT_NAME and routes item reads, writes and
 * deletes through it. The handle is opened either without a password or with an entropy the caller
 * supplies. Whether user entropy is in force is a flag stored in GenericSecretVault, so that vault
 * must be usable before most calls here. setUserEntropy moves this vault onto a user entropy and
 * downgrade moves it back to the provider's device entropy; both reopen it. Item calls open the
 * vault on demand only while no user entropy is set.
 */
package com.pelvaro.work.security;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.InvalidEntropyException;

public class EntropySecretVault {
	public static final String VAULT_NAME = "entropyVault";

	public static final String AD_PASSWORD_PLAIN_TEXT = "agPassword";
	public static final String AD_PASSWORD_ENCRYPTED_RANDOM_NUMBER = "adPasswordEncryptedRandomNumber";
	public static final String AD_PASSWORD_RANDOM_NUMBER = "adPasswordRandomNumber";
	public static final String AD_PASSWORD_RANDOM_NUMBER_LEGACY = "adPasswordRandomNumberLegacy";
	public static final String AD_PASSWORD_ENCRYPTED_WITH_WORXPIN = "agPasswordEncryptedWithWorxPin";
	public static final String AD_PASSWORD_ENCRYPTED_WITH_WORXPIN_IC = "agPasswordEncryptedWithWorxPinIterationCount";
	public static final String AD_PASSWORD_ENCRYPTED_WITH_WORXPIN_LEGACY = "agPasswordEncryptedWithWorxPinLegacy";
	public static final String WORXPIN_SALT = "worxPinSalt";
	public static final String WORXPIN_ITERATION_COUNT = "worxPinIterationCount";
	public static final String WORXPIN_HASH = "worxPinHash";
	public static final String WORXPIN_HASH_LEGACY = "worxPinHashLegacy";

	private static final Logger logger = Logger.getLogger("EntropySecretVault");

	/**
	 * Shared handle, set by create and by every successful open and cleared by wipe and update.
	 * The item methods read it without taking openLock.
	 */
	private static SecretVault vault = null;
	/**
	 * Caches a positive existence answer. create, open and exists can only raise it; only wipe
	 * lowers it, after which exists asks the provider again.
	 */
	private static boolean bExists = false;
	private static final Object openLock = new Object();

	public static boolean exists(Context context) {
		// Once the cached flag is true, no provider call is made. A false answer is not cached and
		// is checked again on every call.
		boolean exists = bExists;
		try {
			if (!exists) {
				synchronized (openLock) {
					exists = SecretVaultProvider.exists(context, VAULT_NAME);
					bExists |= exists;
				}

			}
		} catch (Exception e) {
			// A provider failure leaves exists false, so an error reads the same as a missing
			// vault.
			logger.e("Failed to tell if vault exists: " + VAULT_NAME, e);
		}
		return exists;
	}

	public static boolean create(Context context) {
		try {
			synchronized (openLock) {
				vault = SecretVaultProvider.create(context, VAULT_NAME);
				// Uses |= so a failed create never lowers an earlier true.
				bExists |= (vault != null);
			}
			return vault != null;
		} catch (Exception e) {
			logger.e("Failed to create vault: " + VAULT_NAME, e);
			return false;
		}
	}

	public static boolean open(Context context) throws InvalidEntropyException {
		// A vault keyed with user entropy cannot be opened without it. Reading the flag may itself
		// open the generic vault first.
		if (GenericSecretVault.getUserEntropyEnabled(context))
			throw new InvalidEntropyException("User entropy is in use; need entropy to open the vault.");
		try {
			synchronized (openLock) {
				SecretVault newVault = SecretVaultProvider.open(context, VAULT_NAME);
				// A null result leaves any earlier handle in place and returns false.
				if (newVault != null) {
					vault = newVault;
					bExists = true;
					return true;
				}
			}
		} catch (Exception e) {
			logger.e("Failed to open vault:" + VAULT_NAME, e);
		}
		return false;
	}

	public static boolean open(Context context, char[] entropy) {
		try {
			synchronized (openLock) {
				SecretVault newVault = SecretVaultProvider.open(context, VAULT_NAME, entropy);
				if (newVault != null) {
					vault = newVault;
					bExists = true;
					return true;
				}
			}
		} catch (Exception e) {
			logger.e("Failed to open vault:" + VAULT_NAME, e);
		}
		return false;
	}

	public static boolean isOpen() {
		return vault != null;
	}

	/**
	 * Opens the vault with device entropy if it isn't open yet.
	 * 
	 * Returns true if the vault is now open, false otherwise. Throws
	 * InvalidEntropyException if user entropy is in use.
	 */
	private static boolean openIfNeeded(Context context) throws InvalidEntropyException {
		boolean ret = false;
		// Unlocked fast path. The second null check under openLock stops two threads from both
		// opening; open takes the same lock again, which Java's reentrant monitors allow.
		if (vault != null)
			ret = true;
		else {
			synchronized (openLock) {
				// When user entropy is enabled, open throws, so item calls throw
				// InvalidEntropyException unless the vault was already opened with that entropy.
				if (vault != null || open(context))
					ret = true;
			}
		}
		return ret;
	}

	public static boolean wipe(Context context) {
		// Cached state is dropped before the provider call, so even a failed wipe leaves the class
		// closed and makes exists ask again.
		bExists = false;
		vault = null;
		boolean r = false;
		try {
			r = SecretVaultProvider.wipe(context, VAULT_NAME);
		} catch (Exception e) {
			logger.e("Failed to wipe vault:" + VAULT_NAME, e);
		}

		return r;
	}

	public static boolean update(Context context, char[] oldEntropy, char[] entropy) {
		try {
			if (SecretVaultProvider.update(context, VAULT_NAME, oldEntropy, entropy)) {
				logger.e("Changed entropy for vault:" + VAULT_NAME);
				// The old handle is dropped before reopening with the new entropy. If that reopen
				// fails, isOpen reports false and the method returns false.
				vault = null;
				return EntropySecretVault.open(context, entropy);
			} else {
				logger.e("Failed to update vault:" + VAULT_NAME);
			}
		} catch (Exception e) {
			logger.e("Failed to update vault:" + VAULT_NAME, e);

		}
		return false;
	}

	public static boolean downgrade(Context context, char[] entropy) {
		boolean downgradeSuccess = false;
		// A downgrade runs only while the user-entropy flag is set; otherwise it logs and returns
		// false.
		if (GenericSecretVault.getUserEntropyEnabled(context)) {
			// Downgrade vault from user entropy to device entropy.
			try {
				char[] deviceEntropy = SecretVaultProvider.getDeviceEntropy(context, VAULT_NAME);
				if (deviceEntropy == null)
					logger.e("Failed to downgrade vault:" + VAULT_NAME + " because device entropy is null");
				else {
					if (entropy == null)
						logger.e("Failed to downgrade vault:" + VAULT_NAME + " because user entropy is null");
					else {
						// update re-keys the vault from the user entropy to the device entropy and
						// reopens it. The flag is cleared only after that succeeds, so a failed
						// downgrade keeps the vault marked as user-keyed.
						if (EntropySecretVault.update(context, entropy, deviceEntropy)) {
							logger.w("Entropy vault downgrade succeeded.");
							GenericSecretVault.setUserEntropyEnabled(context, false);
							downgradeSuccess = true;
						} else
							logger.e("Failed to downgrade vault:" + VAULT_NAME);
					}
				}
			} catch (Exception e) {
				logger.e("Failed to downgrade vault:" + VAULT_NAME, e);
			}
		} else {
			logger.w("No downgrade needed for vault " + VAULT_NAME);
		}
		return downgradeSuccess;
	}

	public static boolean setUserEntropy(Context context, char[] entropy) {
		// When the flag is already on, no re-key happens and the call just opens with the given
		// entropy, so a wrong entropy yields false.
		boolean entropyEnabled = GenericSecretVault.getUserEntropyEnabled(context);
		if (!entropyEnabled) {
			// Upgrade the vault (pass in user entropy)
			GenericSecretVault.setUserEntropyEnabled(context, true);
			try {
				if (!SecretVaultProvider.update(context, VAULT_NAME, entropy)) {
					GenericSecretVault.setUserEntropyEnabled(context, false);
					logger.e("Failed to update vault:" + VAULT_NAME);
					return false;
				}
			} catch (Exception e) {
				GenericSecretVault.setUserEntropyEnabled(context, false);
				logger.e("Failed to update vault:" + VAULT_NAME, e);
				return false;
			}

		}
		// Now open the vault. Make sure to open it with the user's entropy.
		return EntropySecretVault.open(context, entropy);
	}

	/*************************************
	 * Vault operations
	 *************************************/

	public static byte[] getValue(Context context, String itemName) throws InvalidEntropyException {
		byte[] ret = null;
		// Returns null both for a missing item and for a vault that cannot be opened.
		if (openIfNeeded(context)) {
			ret = vault.getValue(itemName);
		}
		return ret;
	}

	public static boolean setValue(Context context, String itemName, byte[] data) throws InvalidEntropyException {
		boolean ret = false;
		if (openIfNeeded(context))
			ret = vault.setValue(itemName, data);
		return ret;
	}

	public static boolean deleteItem(Context context, String itemName) throws InvalidEntropyException {
		boolean ret = false;
		if (openIfNeeded(context))
			ret = vault.deleteItem(itemName);
		return ret;
	}

}
