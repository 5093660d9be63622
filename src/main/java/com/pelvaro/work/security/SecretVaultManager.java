/*
 * Builds a two-level set of vaults. A key vault's password is a random salt kept in private
 * SharedPreferences. A generic vault's password is the device entropy from DeviceEntropy followed
 * by a second random salt stored inside the key vault. createGenericVault must run before
 * openGenericVault, because opening re-derives the same password from both stored salts and the
 * same device values. A third vault, opened with a caller's user entropy, is handled separately,
 * and wipe and update pass straight through to SecretVaultProvider.
 */
package com.pelvaro.work.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.security.exception.UnsupportedVaultException;
import com.pelvaro.work.security.exception.VaultAlreadyExistsException;
import com.pelvaro.work.security.exception.VaultDoesNotExistException;

import java.io.UnsupportedEncodingException;

import jcifs.util.Base64;

public class SecretVaultManager {
	private static final Logger logger = Logger.getLogger("SecretVaultManager");

	public static final String USER_ENTROPY_VAULT = "userEntropyVault";

	public static final String GENERIC_VAULT = "genericVault";

	/**
	 * Holds the last result of openEntropyVault and is replaced on every call, even when the open
	 * returns null.
	 */
	private static SecretVault userEntropyVault = null;

	private static final String KEY_VAULT = "keyVault";
	private static final String SHARED_PREF_DEVICE_SALT = "device";
	private static final String GENERIC_SALT_KEY = "genericSaltKey";

	private static String generateRandomSalt() {
		// Random 16-byte salt, Base64 encoded
		final byte[] salt = new byte[16];
		WorxCrypto.fillWithRandom(salt);
		return Base64.encode(salt);

	}

	private static void setDeviceEntropySalt(Context context, String vaultName, String value) {

		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putString(vaultName, value);
		// apply commits in memory at once and writes to disk in the background, so a following
		// read sees the new salt.
		prefsEditor.apply();
	}

	private static String getDeviceEntropySalt(Context context, String vaultName) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE);
		return sharedPrefs.getString(vaultName, null);

	}

	private static SecretVault createKeyVault(Context context) throws VaultAlreadyExistsException {

		String keyVaultSalt = generateRandomSalt();
		// The salt is stored only after the vault is created, so a failed create leaves any
		// earlier salt for KEY_VAULT in place.
		SecretVault keyVault = SecretVaultProvider.create(context, KEY_VAULT, keyVaultSalt.toCharArray());
		setDeviceEntropySalt(context, KEY_VAULT, keyVaultSalt);

		return keyVault;
	}

	private static SecretVault getKeyVault(Context context) throws VaultDoesNotExistException, InvalidEntropyException,
			UnsupportedVaultException {
		String keyVaultSalt = getDeviceEntropySalt(context, KEY_VAULT);
		// With no saved salt, the key vault is reported as missing without asking the provider.
		if (keyVaultSalt == null) {
			throw new VaultDoesNotExistException(KEY_VAULT);
		}
		return SecretVaultProvider.open(context, KEY_VAULT, keyVaultSalt.toCharArray());
	}

	public static SecretVault createGenericVault(Context context) throws VaultAlreadyExistsException {
		SecretVault keyVault = SecretVaultManager.createKeyVault(context);
		if (keyVault == null) {
			return null;
		}
		String genericSaltKey = generateRandomSalt();
		try {
			// The salt goes into the key vault before the generic vault is created, so
			// openGenericVault can rebuild the same password later.
			keyVault.setValue(GENERIC_SALT_KEY, genericSaltKey.getBytes("UTF8"));

			// Example: when hashing succeeds, the device part is 45 characters and the salt 24,
			// giving a 69-character password. If hashing fails, the device part is the unhashed
			// selector, name and id text.
			char[] password = DeviceEntropy.getEntropy(context, GENERIC_VAULT,
					genericSaltKey.toCharArray());
			return SecretVaultProvider.create(context, GENERIC_VAULT, password);
		} catch (UnsupportedEncodingException e) {
			logger.d("Faild to create vault: " + GENERIC_VAULT, e);
			return null;
		}
	}

	public static SecretVault openGenericVault(Context context) throws VaultDoesNotExistException, InvalidEntropyException,
			UnsupportedVaultException {
		SecretVault keyVault = getKeyVault(context);
		if (keyVault == null) {
			throw new VaultDoesNotExistException(KEY_VAULT);
		}
		try {
			byte[] genericSalt = keyVault.getValue(GENERIC_SALT_KEY);
			// A key vault without the salt item cannot yield the generic password, so the generic
			// vault is reported as missing.
			if (genericSalt == null) {
				throw new VaultDoesNotExistException(GENERIC_VAULT);
			}
			String genericSaltKey = new String(genericSalt, "UTF8");
			char[] password = DeviceEntropy.getEntropy(context, GENERIC_VAULT,
					genericSaltKey.toCharArray());
			return SecretVaultProvider.open(context, GENERIC_VAULT, password);
		} catch (UnsupportedEncodingException e) {
			logger.d("Faild to open vault:" + GENERIC_VAULT, e);
			return null;
		}
	}

	public static SecretVault createEntropyVault(Context context, char[] userEntropy) throws VaultAlreadyExistsException {
		// The user entropy is the whole password here, with no device part or salt added.
		return SecretVaultProvider.create(context, USER_ENTROPY_VAULT, userEntropy);
	}

	public static SecretVault openEntropyVault(Context context, char[] userEntropy) throws VaultDoesNotExistException,
			InvalidEntropyException, UnsupportedVaultException {
		userEntropyVault = SecretVaultProvider.open(context, USER_ENTROPY_VAULT, userEntropy);
		return userEntropyVault;
	}

	public static boolean wipe(Context context, String vaultName) throws VaultDoesNotExistException {
		return SecretVaultProvider.wipe(context, vaultName);
	}

	public static boolean update(Context context, String vaultName, char[] oldEntropy, char[] entropy)
			throws VaultDoesNotExistException, InvalidEntropyException, UnsupportedVaultException {
		return SecretVaultProvider.update(context, vaultName, oldEntropy, entropy);
	}
}
