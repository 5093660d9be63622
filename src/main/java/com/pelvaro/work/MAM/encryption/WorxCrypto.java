/*
 * Puts a native crypto library behind static Java methods for random bytes, SHA hashing, AES
 * encryption, password-based encryption and a named vault of items. Every public wrapper first
 * calls init, which loads the library once per process, and then calls its native counterpart only
 * if that load succeeded. Otherwise it logs and returns null or false. The vault calls return an
 * id from create or open, and that id is then passed to getItemValue, setItemValue,
 * deleteItemFromVault and closeVault.
 */
package com.pelvaro.work.MAM.encryption;

import android.util.Log;

import com.pelvaro.client.module.CPUFeatureHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.VaultAlreadyExistsException;

public class WorxCrypto {
	
	/**
	 * Values passed as shaMode to nativePerformHash.
	 */
	public static final int SHATYPE_SHA_1 = 1;
	public static final int SHATYPE_SHA_256 = 256;
	public static final int SHATYPE_SHA_384 = 384;
	public static final int SHATYPE_SHA_512 = 512;
	
	private static final String TAG = "WorxCrypto";
	private static final Logger logger = Logger.getLogger(WorxCrypto.TAG);
	
	/**
	 * Both flags change only inside the synchronized init. initAttempted is set before loading, so
	 * a failed load is not retried and initSuccessful stays false for the life of the process.
	 */
	private static boolean initAttempted = false;
	private static boolean initSuccessful = false;
	
	/**
	 * Loads the ARMv7 build of the library when the CPU reports ARMv7 and the generic build
	 * otherwise, then enables FIPS mode. An UnsatisfiedLinkError from either the load or the FIPS
	 * call leaves initSuccessful false. The FIPS result itself is only logged and does not affect
	 * initSuccessful.
	 */
	public synchronized static void init()
	{
		if (!initAttempted)
		{
			initAttempted = true;
			String libToLoad = "worxcrypto";
			if (CPUFeatureHelper.isARMv7()) {
				libToLoad = "worxcryptov7a";
			}
			try
			{
				Log.d(TAG, "Worx Home is about to load " + libToLoad + " library");
    			System.loadLibrary(libToLoad);
    			Log.d(TAG, libToLoad + " library has been loaded");
    			
    			// Enable FIPS mode as part of initialization
    			int fipsResult = nativeSetFipsMode(1);
				Log.i(TAG, "Setting FIPS mode returned result " + fipsResult);

				
    			initSuccessful = true;
			}
			catch (UnsatisfiedLinkError ule)
			{
				Log.e(TAG, "Error in loading " + libToLoad + " library", ule);
				initSuccessful = false;
			}
		}
	}
	
    /**
     * Called only from init, with 1.
     */
    private native static int nativeSetFipsMode(int isFipsMode);

	
	/**
	 * Fill a byte array with cryptographic-quality random bytes
	 * @param byteBlock the byte array that must be filled
	 * @return true if successful, false if an error occurred or we failed
	 * to initialize the library in the first place
	 */
	public static boolean fillWithRandom(byte[] byteBlock)
	{
		init();
		boolean filled = false;
		if (initSuccessful)
		{
			Log.i(TAG, "fillWithRandom: Calling nativeFillWithRandom");
			filled = nativeFillWithRandom(byteBlock);
		}
		else
		{
			Log.i(TAG, "fillWithRandom: failing because initialization failed");
		}
		return filled;
	}
	
	/**
	 * Throws SecurityException instead of returning a value when random bytes are unavailable, for
	 * example because the library failed to load.
	 */
	public static int nextRandomInt() {
		
		byte[] bytes = new byte[4];
		if (!WorxCrypto.fillWithRandom(bytes)) {
			throw new SecurityException("Could not generate 4 random bytes");
		}

		// Assemble the bytes into an int, most significant byte first
		int ret = 0;
		for (byte b : bytes)
		{
			ret <<= 8;
			ret |= b & 0xFF;
		}
		return ret;
	}
	
	/**
	 * Returns null if the library could not be loaded, and otherwise whatever the native hash
	 * returns.
	 */
	public static byte[] performHash(int shaMode, byte[] hashInput)
	{
		byte[] result = null;
		init();
		if (initSuccessful)
		{
			Log.i(TAG, "performHash: Calling nativePerformHash");
			result = nativePerformHash(shaMode, hashInput);
		}
		else
		{
			Log.i(TAG, "performHash: failing because initialization failed");
		}
		return result;
	}
	
	/**
	 * Used by encrypt, decrypt and the version 2 path of EncryptionSecrets; returns null if init
	 * failed.
	 */
	public static byte[] encryptOrDecrypt(byte[] input, boolean encryptFlag, byte[] keyBytes, byte[] ivBytes)
	{
		byte[] result = null;
		init();
		if (initSuccessful)
		{
			result = nativeEncryptOrDecrypt(input, encryptFlag, keyBytes, ivBytes);
		}
		else
		{
			Log.e(TAG, "encryptOrDecrypt: failing because initialization failed");
		}
		return result;
	}

	public static byte[] encrypt(byte[] input, byte[] keyBytes, byte[] ivBytes)
	{

		return encryptOrDecrypt(input, true, keyBytes, ivBytes);
	}
	
	public static byte[] decrypt(byte[] input, byte[] keyBytes, byte[] ivBytes)
	{
		return encryptOrDecrypt(input, false, keyBytes, ivBytes);
	}
	
	
	/**
	 * Salt, iteration count and password go straight to the native routine; returns null if the
	 * library failed to load.
	 */
	public static byte[] PBEncrypt(byte[] plaintext, byte[] salt, int iterationCount, char[] password) {
		
		byte[] result = null;
		init();
		if (initSuccessful)
		{
			result = PBEncryptNative(plaintext, salt, iterationCount, password);
		}
		else
		{
			Log.e(TAG, "PBEncrypt: failing because initialization failed");
		}
		return result;
	}
	
	public static byte[] PBDecrypt(byte[] cipherText, byte[] salt, int iterationCount, char[] password) {
		
		byte[] result = null;
		init();
		if (initSuccessful)
		{
			result = PBDecryptNative(cipherText, salt, iterationCount, password);
		}
		else
		{
			Log.e(TAG, "PBDecrypt: failing because initialization failed");
		}
		return result;
	}
	
	/**
	 * Same null-on-failed-load rule as PBDecrypt, but calls the native legacy routine.
	 */
	public static byte[] PBDecryptLegacy(byte[] cipherText, byte[] salt, int iterationCount, char[] password) {
		
		byte[] result = null;
		init();
		if (initSuccessful)
		{
			result = PBDecryptNativeLegacy(cipherText, salt, iterationCount, password);
		}
		else
		{
			Log.e(TAG, "PBDecryptLegacy: failing because initialization failed");
		}
		return result;
	}
	
	/**
	 * A null return comes only from a failed library load. Otherwise the native id is boxed and
	 * returned, for later use with the item and close calls.
	 */
	public static Long createVault(String path, String name, char[] entropy) throws VaultAlreadyExistsException
	{
		Long vaultId = null;
		init();
		if (initSuccessful)
		{
			logger.d("createVault: Calling native create");
			vaultId = create(path, name, entropy);
		}
		else
		{
			logger.d("createVault: failing because initialization failed");
		}
		return vaultId;
	}

	/**
	 * Same id contract as createVault, for a vault that already exists.
	 */
	public static Long openVault(String path, String name, char[] entropy)
	{
		Long vaultId = null;
		init();
		if (initSuccessful)
		{
			logger.d("openVault: Calling native open");
			vaultId = open(path, name, entropy);
		}
		else
		{
			logger.d("openVault: failing because initialization failed");
		}
		return vaultId;
	}

	/**
	 * Takes the boxed id from createVault or openVault and unboxes it for the native close.
	 */
	public static boolean closeVault(Long id)
	{
		boolean closed = false;
		init();
		if (initSuccessful)
		{
			logger.d("closeVault: Calling native close");
			closed = close(id);
		}
		else
		{
			logger.d("closeVault: failing because initialization failed");
		}
		return closed;
	}

	/**
	 * Identifies the vault by path and name rather than by an id.
	 */
	public static boolean wipeVault(String path, String name)
	{
		boolean wiped = false;
		init();
		if (initSuccessful)
		{
			logger.d("wipeVault: Calling native wipe");
			wiped = wipe(path, name);
		}
		else
		{
			logger.d("wipeVault: failing because initialization failed");
		}
		return wiped;
	}

	/**
	 * Passes both the old and the new entropy to the native update; returns false without a native
	 * call if the library failed to load.
	 */
	public static boolean updateVault(String path, String name, char[] oldEntropy, char[] newEntropy)
	{
		boolean wiped = false;
		init();
		if (initSuccessful)
		{
			logger.d("updateVault: Calling native update");
			wiped = update(path, name, oldEntropy, newEntropy);
		}
		else
		{
			logger.d("updateVault: failing because initialization failed");
		}
		return wiped;
	}

	/**
	 * The id must come from createVault or openVault; returns null if the library failed to load.
	 */
	public static byte[] getItemValue(long id, String itemName)
	{
		byte[] value = null;
		init();
		if (initSuccessful)
		{
			logger.d("getItemValue: Calling native getValue");
			value = getValue(id, itemName);
		}
		else
		{
			logger.d("getItemValue: failing because initialization failed");
		}
		return value;
	}

	/**
	 * Returns false without writing anything if the library failed to load.
	 */
	public static boolean setItemValue(long id, String itemName, byte[] data)
	{
		boolean valueSet = false;
		init();
		if (initSuccessful)
		{
			logger.d("setItemValue: Calling native setValue");
			valueSet = setValue(id, itemName, data);
		}
		else
		{
			logger.d("setItemValue: failing because initialization failed");
		}
		return valueSet;
	}

	/**
	 * Returns false without a native call if the library failed to load.
	 */
	public static boolean deleteItemFromVault(long id, String itemName)
	{
		boolean deleted = false;
		init();
		if (initSuccessful)
		{
			logger.d("deleteItemFromVault: Calling native deleteItem");
			deleted = deleteItem(id, itemName);
		}
		else
		{
			logger.d("deleteItemFromVault: failing because initialization failed");
		}
		return deleted;
	}

	
	
	private native static byte[] nativePerformHash(int shaMode, byte[] hashInput);
	
	
	/**
	 * Fill a byte array with random bytes from the native library.
	 */
    private native static boolean nativeFillWithRandom(byte[] byteBlock);
    
    /**
	 * AES encrypt/decrypt in the native library.
	 * @param encryptFlag if set to true, encrypt; otherwise, decrypt.
	 */
    private native static byte[] nativeEncryptOrDecrypt(byte[] input, boolean encryptFlag, byte[] keyBytes, byte[] ivBytes);
    
    /**
	 * Password-based encrypt/decrypt in the native library.
	 */
    private native static byte[] PBEncryptNative(byte[] plaintext, byte[] salt, int iterationCount, char[] password);
    private native static byte[] PBDecryptNative(byte[] cipherText, byte[] salt, int iterationCount, char[] password);
    
    /**
	 * Password-based decryption for legacy data.
	 */
    private native static byte[] PBDecryptNativeLegacy(byte[] cipherText, byte[] salt, int iterationCount, char[] password);
    
	/**
	 * Native vault primitives behind the public vault methods above; each is called only after
	 * init has succeeded.
	 */
	private native static long create(String path, String name, char[] entropy);
	private native static long open(String path, String name, char[] entropy);
	private native static boolean close(long vaultId);
	private native static boolean wipe(String path, String name);
	private native static boolean update(String path, String oldpath, char[] oldentropy, char[] newentropy);
	private native static byte[] getValue(long id, String item);
	private native static boolean setValue(long id, String item, byte[] data);
	private native static boolean deleteItem(long id, String item);
}
