/*
 * Holds two secrets in encrypted form together with the random secret that encrypts them, and
 * derives keys from plaintext secrets. The length of the random secret selects the encryption
 * version, and the random secret is sliced into an AES key and two IVs, one IV per secret.
 * createFromUnencryptedData encrypts plaintext secrets when it builds the object, while
 * createFromEncryptedData stores already-encrypted ones plus profile and vault details.
 * retrieveDecryptedSecret later reverses the encryption using the same slices. encryptOrDecrypt
 * sends version 1 to the Java AES/CBC cipher and version 2 to WorxCrypto's native library, and
 * calculateKey hashes the secrets through WorxCrypto.
 */
package com.pelvaro.work.MAM.encryption;

import com.pelvaro.work.log.Logger;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionSecrets {

	private static final Logger	m_logger = Logger.getLogger(EncryptionSecrets.class);

	/**
	 * Ciphertext of the first secret, made with the key slice and the first IV slice of
	 * randomsecret.
	 */
	private byte[]	encsecret1;
	private byte[]	encsecret2;
	/**
	 * Key bytes followed by two IVs; its length (48 or 64 bytes) is what fixes encryptionVersion.
	 */
	private byte[]	randomsecret;
	private int 	encryptionVersion;
	private int 	profileId;
	private String 	vaultName;
	
	/**
	 * Key length in bytes for each version; an unknown version gives 0.
	 */
	static int getKeyLength(int encryptionVersion) {
		int keyLength;
		switch (encryptionVersion) {
		case 1: keyLength = (128 / 8); // 16 (for 128 bit key)
			break;
		case 2: keyLength = (256 / 8); // 32 (for 256 bit key)
			break;
		default: keyLength = 0;
		}
		return keyLength;
	}
	
	static int getIvLength(int encryptionVersion) {
		int ivLength;
		switch (encryptionVersion) {
		case 1: case 2: ivLength = 16;  // both use a 16 byte IV
			break;
		default: ivLength = 0;
		}
		return ivLength;
	}
	
	/**
	 * Key plus two IVs: version 1 gives 16 + 2*16 = 48 bytes, version 2 gives 32 + 2*16 = 64.
	 */
	static int getRandomSecretLength(int encryptionVersion) {
		return getKeyLength(encryptionVersion) + (2 * getIvLength(encryptionVersion));
	}
	
	/**
	 * Infers the version from the array length alone: 64 bytes yields 2, 48 yields 1, and anything
	 * else yields 0, which both factories treat as a rejection.
	 */
	static int getRandomSecretVersion(byte[] randomsecret) {
		int retval = 0;
		if (randomsecret.length == getRandomSecretLength(2)) {
			retval = 2;
		} else if (randomsecret.length == getRandomSecretLength(1)) {
			retval = 1;
		}
		return retval;
	}

	private EncryptionSecrets(int encryptionVersion) {
		this.encryptionVersion = encryptionVersion;
	}
	
	/**
	 * Returns null when randomsecret has an unsupported length or when either encryption returns
	 * null; profileId and vaultName stay at 0 and null on this path.
	 */
	public static EncryptionSecrets createFromUnencryptedData(byte[] secret1, byte[] secret2, byte[] randomsecret) {
		EncryptionSecrets ret;
		
		int encryptionVersion = getRandomSecretVersion(randomsecret);
		if (encryptionVersion == 0) {
			ret = null;
		} else {
			int keyLength = getKeyLength(encryptionVersion);
			int ivLength = getIvLength(encryptionVersion);
			
			ret = new EncryptionSecrets(encryptionVersion);

			// Break up the random secret into a key + two ivs.
			byte[] encKey = Arrays.copyOfRange(randomsecret, 0, keyLength);
			// For version 2 this takes bytes 32..48 for iv1 and 48..64 for iv2;
			// retrieveDecryptedSecret must slice at the same offsets to recover the secrets.
			byte[] iv1 = Arrays.copyOfRange(randomsecret, keyLength, keyLength + ivLength);
			byte[] iv2 = Arrays.copyOfRange(randomsecret, keyLength + ivLength, keyLength + ivLength + ivLength);

			// Encrypt the secrets using the random secret to generate the encryption key and iv.
			// If there's a problem then invalidate the entire object.
			byte[] encSecret1 = ret.encryptOrDecrypt(secret1, Cipher.ENCRYPT_MODE, encKey, iv1);
			byte[] encSecret2 = ret.encryptOrDecrypt(secret2, Cipher.ENCRYPT_MODE, encKey, iv2);
			if (encSecret1 == null || encSecret2 == null) {
				ret = null;
			} else {
				ret.encsecret1 = encSecret1;
				ret.encsecret2 = encSecret2;
				ret.randomsecret = randomsecret;
			}
		}
		
		return ret;
	}
	
	/**
	 * Stores the given ciphertexts as they are without decrypting them, so a wrong key or damaged
	 * data only shows up later, when retrieveDecryptedSecret returns null.
	 */
	public static EncryptionSecrets createFromEncryptedData(byte[] secret1, byte[] secret2, byte[] randomsecret, int profileId, String vaultName) {
		EncryptionSecrets ret;
		
		int encryptionVersion = getRandomSecretVersion(randomsecret);
		if (encryptionVersion == 0) {
			ret = null;
		} else {
			ret = new EncryptionSecrets(encryptionVersion);
			ret.encsecret1 = secret1;
			ret.encsecret2 = secret2;
			ret.randomsecret = randomsecret;
			ret.profileId = profileId;
			ret.vaultName = vaultName;
		}
		
		return ret;
	}
	
	public byte[] getEncryptedSecret1() {
		return encsecret1;
	}

	public byte[] getEncryptedSecret2() {
		return encsecret2;
	}

	public byte[] getRandomSecret() {
		return randomsecret;
	}

	public int getEncryptionVersion() {
		return encryptionVersion;
	}

	public String getVaultName() {
		return vaultName;
	}

	public int getProfileId() {
		return profileId;
	}

	/**
	 * True when any stored array is null or randomsecret does not have the length its version
	 * requires.
	 */
	public boolean isSecretsInvalid() {
		return encsecret1 == null || encsecret2 == null || randomsecret == null ||
				randomsecret.length != getRandomSecretLength(encryptionVersion);
	}
	
	/**
	 * Returns {secret1, secret2} in plaintext, or null if either decryption returns null, so
	 * callers get both secrets or neither.
	 */
	public byte[][] retrieveDecryptedSecret() {
		byte[][] retrievedsecret = null;

		int keyLength = getKeyLength(encryptionVersion);
		int ivLength = getIvLength(encryptionVersion);
	    
		// Break up the random secret into a key + two ivs.
	    byte[] encKey = Arrays.copyOfRange(randomsecret, 0, keyLength);
	    byte[] iv1 = Arrays.copyOfRange(randomsecret, keyLength, keyLength + ivLength);
	    byte[] iv2 = Arrays.copyOfRange(randomsecret, keyLength + ivLength, keyLength + ivLength + ivLength);

		// Decrypt the secrets and only return them if they both work.
	    byte[] secret1 = encryptOrDecrypt(encsecret1, Cipher.DECRYPT_MODE, encKey, iv1);
	    byte[] secret2 = encryptOrDecrypt(encsecret2, Cipher.DECRYPT_MODE, encKey, iv2);
	    if (secret1 == null || secret2 == null) {
			m_logger.e("Encountered a problem retrieving secrets.");
	    } else {
			m_logger.i("Retrieved secrets");
			retrievedsecret = new byte[][] { secret1, secret2 };
	    }

		return retrievedsecret;
	}
	
	/**
	 * Returns null when the Java cipher throws a GeneralSecurityException (for example bad padding
	 * after a wrong key), when the native call yields null, or when the version is neither 1 nor
	 * 2.
	 */
	public byte[] encryptOrDecrypt(byte[] input, int opmode, byte[] keyBytes, byte[] ivBytes)	{
		boolean encryptFlag = true;
		byte[] encryptedordecrypteddata = null;

		// Version 1 uses the Java cipher, version 2 the native library.
		if (encryptionVersion == 1) {
			try {
				Key key = new SecretKeySpec(keyBytes, "AES");
				IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

				// Algorithm will always be AES128
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(opmode, key, ivSpec);
				encryptedordecrypteddata = cipher.doFinal(input);
			} catch (GeneralSecurityException gse)	{
				m_logger.e(gse.toString());
			}
		} else if (encryptionVersion == 2) {
			// The native call takes a boolean, so any opmode other than ENCRYPT_MODE is treated as
			// decrypt.
			if (opmode != Cipher.ENCRYPT_MODE)
				encryptFlag = false;
			encryptedordecrypteddata = WorxCrypto.encryptOrDecrypt(input, encryptFlag, keyBytes, ivBytes);
		}
	    
		return encryptedordecrypteddata;
	}
	
	
	/**
	 * Version 1 hashes secret1 followed by secret2 with SHA-1. Version 2 appends the device ID
	 * bytes in the platform default charset and uses SHA-256. Any other version, a null secret, or
	 * a null deviceId for version 2 yields null, as does a failed native hash.
	 */
	public static byte[] calculateKey(byte[] secret1, byte[] secret2, String deviceId, int version) {
		byte[] key = null;
		try {
			if(secret1 != null && secret2 != null) {
				if (version == 1) {
					byte[] secrets = combineByteArrays(secret1, secret2);
					key = WorxCrypto.performHash(WorxCrypto.SHATYPE_SHA_1, secrets);
				} else if (version == 2 && deviceId != null) {
					byte[] deviceIdBytes = deviceId.getBytes();
					byte[] secrets = combineByteArrays(secret1, secret2, deviceIdBytes);
					key = WorxCrypto.performHash(WorxCrypto.SHATYPE_SHA_256, secrets);
				}
			}
		} catch (RuntimeException e) {
			// Don't throw, expectation is that the returned key will be 
			// checked by the caller. 
		}
	    return key;
	}

	/**
	 * Joins arrays in argument order, so {1,2} and {3} give {1,2,3}. A single non-null input is
	 * returned itself rather than copied, and no input gives an empty array.
	 */
	static byte[] combineByteArrays(byte[]... inputs) {
		byte[] wholeThing;
		if (inputs == null || inputs.length == 0) {
			wholeThing = new byte[0];
		} else if (inputs.length == 1 && inputs[0] != null) {
			wholeThing = inputs[0];
		} else {
			int totalSize = 0;
			for (byte[] input : inputs) {
				totalSize += input.length;
			}
			wholeThing = new byte[totalSize];
			int destIndex = 0;
			for (byte[] input : inputs) {
				System.arraycopy(input, 0, wholeThing, destIndex, input.length);
				destIndex += input.length;
			}
		}
		return wholeThing;
	}
}
