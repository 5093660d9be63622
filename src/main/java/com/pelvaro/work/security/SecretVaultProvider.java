package com.pelvaro.work.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.security.exception.UnsupportedVaultException;
import com.pelvaro.work.security.exception.VaultAlreadyExistsException;
import com.pelvaro.work.security.exception.VaultDoesNotExistException;
import com.pelvaro.work.securityutils.SecretKeySecurity;

import java.io.UnsupportedEncodingException;

/**
 * Static entry points for the vault files kept under the app files directory. Every named vault is
 * opened with entropy derived from its own generic salt, which is stored in the key vault. The key
 * vault itself is opened with a salt stored in shared preferences.
 */
public class SecretVaultProvider {

	/** The Constant KEY_VAULT is the device vault for all Vaults.
	 *  This Vault stores the generic salt of every other Vault,
	 *  and is opened with a random salt kept in shared preferences.
	 */
	private static final String KEY_VAULT="keyVault";
	private static final String GENERIC_SALT_KEY = "kid4hj5l";
	private static final String SHARED_PREF_DEVICE_SALT = "cd2ef3g";

    private final static Logger logger = Logger.getLogger(SecretVaultProvider.class.getSimpleName());

	/**
	 * Checks if vaults already exist
	 * @param context
	 * @return
	 */
	public static boolean alreadyExist(Context context) {
		// The key vault's preference salt marks the whole vault set. It is written before the key
		// vault is created and removed by clear(), so null means no vaults are set up.
		String salt =getDeviceEntropySalt(context, KEY_VAULT);
		return salt != null;
	}

	/**
	 * Clear.
	 *
	 * @param context the context
	 * @return true, if successful
	 */
	public static boolean clear(Context context) {
		boolean returnValue = false;

		try {
			returnValue = wipe(context, KEY_VAULT);
		} catch (VaultDoesNotExistException e) {
			logger.e("Failed to wipe vault:" + KEY_VAULT, e);
		}
		// Preferences are cleared even when the wipe threw or failed, so alreadyExist reports
		// false afterwards. The result is true only if both the wipe and the commit succeeded.
		SharedPreferences sPref = context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.clear();
		boolean sharedPreferenceReturnValue = editor.commit();

        // If either failed to wipe, return false
		returnValue = returnValue && sharedPreferenceReturnValue;
		return returnValue;
	}

	/**
	 * Validates if vault corresponding to input name exists or not.
	 * @param context
	 * @param name
	 * @return Boolean this is the indication of existence of vault.
	 * @throws UnsupportedVaultException
	 */
	public static boolean exists(Context context, String name) throws UnsupportedVaultException {
		SecretVault vault = null;
		boolean ret;
        try {
			// Just try to open the vault with fake entropy.
			char[] notRealEntropy = new char[4];
			// Only the outcome of open counts here. A null result or VaultDoesNotExistException
			// means absent. InvalidEntropyException means the vault is there but refused this
			// entropy.
			vault = open(context, name, notRealEntropy);
			// If returned vault is null, then it does not exist.
			if(vault == null){
				logger.d("Secret vault "+name + " does not exist; null");
				ret = false;
			} else{
				// If there was a vault, and this succeeded, close the vault and return true.
				logger.d("Secret vault "+name + " exists; opened(?)");
				ret = true;
				vault.close();
			}
		} catch (InvalidEntropyException e) {
			// If an InvalidEntropyException was thrown, then the secret vault exists, but it could not have opened.
			logger.d("Secret vault "+name + " exists; fake entropy was wrong");
			ret = true;
		} catch (VaultDoesNotExistException e) {
			// If the vault did not exist, return false.
			logger.d("Secret vault "+name + " does not exist; vaultDoesNotExistException.");

			ret = false;
        }
		return ret;
    }

	/**
	 * Creates new Vault for the input name.
	 * @param context
	 * @param name
	 * @return
	 * @throws InvalidEntropyException
	 * @throws UnsupportedVaultException
	 * @throws VaultAlreadyExistsException
	 * @throws UnsupportedEncodingException 
	 * @throws VaultDoesNotExistException 
	 */
	public static SecretVault create(Context context, String name)	throws InvalidEntropyException, UnsupportedVaultException, VaultAlreadyExistsException, UnsupportedEncodingException, VaultDoesNotExistException {
		SecretVault keyVault = getKeyVault(context);
		if (keyVault == null) throw new VaultDoesNotExistException(KEY_VAULT);
		String genericSalt = SecretKeySecurity.getRandomStringSalt();
		// The salt must be stored before the entropy is derived, because getDeviceEntropy rebuilds
		// the same entropy from this stored value. Without it the vault could not be reopened. The
		// entry key is the prefix plus the name, so creating a vault again under that name
		// overwrites its salt.
		try {
			keyVault.setValue(GENERIC_SALT_KEY +name , genericSalt.getBytes("UTF8"));
		} finally {
			keyVault.close();
		}
		char[] entropy = DeviceEntropy.getEntropy(context, name, genericSalt.toCharArray());
		return create(context,name,entropy);
	}

	public static SecretVault create(Context context, String name, char[] entropy) throws VaultAlreadyExistsException{
		Long id = WorxCrypto.createVault(getVaultRootPath(context),name, entropy);
        String entropyString = SecretVaultUtil.entropyToString(entropy);
		SecretVaultUtil.secureVaultLog(logger,"create(context,name,entropy) called with path=" + getVaultRootPath(context) + ", name=" + name + ", entropy=" + entropyString + ", and returnedFileId=" + id );
		SecretVault vault;
		// WorxCrypto reports failure as null or 0. Callers get a null vault rather than an
		// exception.
		if (id == null || id == 0) {
			logger.e("Failed to create secret vault "+name);
			vault = null;
        } else {
			logger.d("Secret vault "+name + " created with id "+id);
			vault = new SecretVault(id);
		}
		return vault;
	}

	/**
	 * Opens Vault corresponding to given name.
	 * @param context
	 * @param name
	 * @return
	 * @throws InvalidEntropyException
	 * @throws UnsupportedVaultException
	 * @throws VaultAlreadyExistsException
	 * @throws UnsupportedEncodingException
	 * @throws VaultDoesNotExistException
	 */
	public static SecretVault open(Context context, String name) throws UnsupportedEncodingException, VaultDoesNotExistException, InvalidEntropyException, UnsupportedVaultException, VaultAlreadyExistsException {
		// Fail here when there is no key vault salt, because getKeyVault would otherwise create a
		// new key vault as a side effect.
		if(!alreadyExist(context)) throw new VaultDoesNotExistException(name);
		// This is null when the key vault holds no generic salt for this name, and it is passed on
		// to WorxCrypto unchanged.
		char[] entropy = getDeviceEntropy(context, name);
		return open(context,name,entropy);
	}

	public static SecretVault open(Context context, String name, char[] entropy) throws InvalidEntropyException, VaultDoesNotExistException, UnsupportedVaultException{
		Long id =  WorxCrypto.openVault(getVaultRootPath(context),name, entropy);
        String entropyString = SecretVaultUtil.entropyToString(entropy);
		SecretVaultUtil.secureVaultLog(logger,"openVault(path,name,entropy) called with path=" + getVaultRootPath(context) + ", name=" + name + ", entropy=" + entropyString + ", and returnedFileId=" + id );

		SecretVault vault;
		if (id == null || id == 0) {
			logger.w("Failed to open secret vault "+name);
			vault = null;
        } else {
			vault = new SecretVault(id);
		}
		return vault;
	}

	/**
	 * Wipe.
	 *
	 * @param context the context
	 * @param id the id
	 * @return true, if successful
	 * @throws VaultDoesNotExistException
	 */
	public static boolean wipe(Context context, String id) throws VaultDoesNotExistException {
		boolean returnValue = WorxCrypto.wipeVault(getVaultRootPath(context), id);
		SecretVaultUtil.secureVaultLog(logger,"wipe(path,name) called with path=" + getVaultRootPath(context) + ", name=" + id + ", returnValue=" + returnValue );
		return returnValue;
	}

	/**
	 * Gets the device entropy.
	 *
	 * @param context the context
	 * @param id the id of the vault
	 * @return the device entropy
	 */
	public static char[] getDeviceEntropy(Context context, String id) throws InvalidEntropyException, UnsupportedVaultException, VaultDoesNotExistException, UnsupportedEncodingException{
		char[] entropy = null;
		// If no key vault salt is stored yet, this creates a new key vault.
		SecretVault keyVault = getKeyVault(context);
		if (keyVault == null) throw new VaultDoesNotExistException(KEY_VAULT);
		// The generic salt of the vault is kept in the key vault
		byte[] genericSaltBytes;
		try {
			genericSaltBytes = keyVault.getValue(GENERIC_SALT_KEY + id);
		} finally {
			keyVault.close();
		}
		if (genericSaltBytes != null) {
			String genericSalt = new String(genericSaltBytes, "UTF8");
			entropy = DeviceEntropy.getEntropy(context, id, genericSalt.toCharArray());
        } else {
			logger.w("Could not get device entropy for "+id+"; generic salt is missing");
		}
		return entropy;
	}

	// updates vault from device entropy to the given user entropy.
	public static boolean update(Context context, String name, char[] entropy) throws InvalidEntropyException, VaultDoesNotExistException, UnsupportedVaultException, UnsupportedEncodingException{
		// The old entropy is the device entropy rebuilt from the stored salt, so this only rekeys
		// a vault that still opens with device entropy. Later changes need the four-argument form.
		char[] deviceEntropy = getDeviceEntropy(context, name);
		boolean returnValue = WorxCrypto.updateVault(getVaultRootPath(context),name, deviceEntropy, entropy);
		String deviceEntropyString = SecretVaultUtil.entropyToString(deviceEntropy);
		String entropyString = SecretVaultUtil.entropyToString(entropy);
		SecretVaultUtil.secureVaultLog(logger, "WorxCrypto.updateVault(pathToVault, name, defaultDeviceEntropy, UserEntropyToBeSet) called with path=" + getVaultRootPath(context) + ", name=" + name + ", deviceEntropy=" + deviceEntropyString + ", entropy=" + entropyString + ", returnValue=" + returnValue);
		return returnValue;
    }

	// updates vault from oldUserEntropy to newUserEntropy.
	public static boolean update(Context context, String name, char[] oldUserEntropy, char[] newUserEntropy) throws InvalidEntropyException, UnsupportedVaultException {
		boolean returnValue = WorxCrypto.updateVault(getVaultRootPath(context), name, oldUserEntropy, newUserEntropy);
		String oldUserEntropyString = SecretVaultUtil.entropyToString(oldUserEntropy);
		String newUserEntropyString = SecretVaultUtil.entropyToString(newUserEntropy);
		SecretVaultUtil.secureVaultLog(logger, "WorxCrypto.updateVault(pathToVault, name, oldUserEntropy, newUserEntropy) called with path=" + getVaultRootPath(context) + ", name=" + name + ", oldUserEntropy=" + oldUserEntropyString + ", newUserEntropy=" + newUserEntropyString + ", returnValue=" + returnValue);
		return returnValue;
    }

	private static void setDeviceEntropySalt(Context context, String id, String salt) {
		SharedPreferences sPref = context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString(id, salt);
		// commit() writes the salt to disk before it returns, so it is saved before the key vault
		// file is created and a process killed right after does not lose it.
		editor.commit();
	}

	private static String getDeviceEntropySalt(Context context, String id) {
		SharedPreferences sPref = context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE);
		return sPref.getString(id, null);
	}

	private static SecretVault getKeyVault(Context context) throws InvalidEntropyException, UnsupportedVaultException, VaultDoesNotExistException {
		SecretVault keyVault;
		String deviceSalt = getDeviceEntropySalt(context, KEY_VAULT);
		if (deviceSalt != null) {
			// Open key vault with the deviceSalt
			keyVault = open(context,KEY_VAULT,deviceSalt.toCharArray());
		} else {
			//If key vault does not exists by salt in shared preferences, then it means it does not exist at all. Key vault should be empty then.
			//First create the salt and then use that salt to create keyVault
			deviceSalt = SecretKeySecurity.getRandomStringSalt();
			// The salt is saved before creation, so the value a later getKeyVault reads is the one
			// the vault was created with.
			setDeviceEntropySalt(context, KEY_VAULT, deviceSalt);
			try {
				keyVault = create(context,KEY_VAULT,deviceSalt.toCharArray());
			} catch (VaultAlreadyExistsException e) {
				// A vault already there was made with another salt, which is lost, so this open fails
				// and gives null.
				keyVault = open(context,KEY_VAULT,deviceSalt.toCharArray());
			}
		}
		return keyVault;
	}

	/**
	 * All vaults live under the app's internal files directory.
	 */
	private static String getVaultRootPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}
}
