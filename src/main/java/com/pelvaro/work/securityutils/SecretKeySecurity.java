package com.pelvaro.work.securityutils;

import android.util.Base64;

import java.security.SecureRandom;

import com.pelvaro.work.MAM.encryption.WorxCrypto;

public abstract class SecretKeySecurity 
{	
    public static final int ARTEMIS_KEY_ITERATION_COUNT = 10000;

    public static final int LEGACY_KEY_ITERATION_COUNT = 1024;

    public static final int DEFAULT_KEY_ITERATION_COUNT = 10000;

    /**
     * Fixed salt returned by getSalt(), so it is the same on every call.
     */
    private static final byte[] DEFAULT_SECRET_KEY_SALT = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00 };

    /**
     * Returns 512 random bytes.
     */
    public static byte[] getRandomSalt()
    {
    	// Generate a random salt code to use for secret-key encryption 
		// Create Salt
    	byte[] secretKeySalt = new byte[512];
		boolean success = WorxCrypto.fillWithRandom(secretKeySalt);		
		if (!success)
		{			
			// Fall back to the platform random source on failure
			new SecureRandom().nextBytes(secretKeySalt);
		}		
		
		return secretKeySalt;
    }

	/**
	 * Get a 16 byte long random salt encoded as a Base64 string
	 * @return Random Salt
	 */
	public static String getRandomStringSalt() {
		// Generate a random salt code to use for secret-key encryption
		// Create Salt
		byte[] secretKeySalt = new byte[16];
		boolean success = WorxCrypto.fillWithRandom(secretKeySalt);
		if (!success) {
			// Fall back to the platform random source on failure
			new SecureRandom().nextBytes(secretKeySalt);
		}
		// Base64.DEFAULT appends a newline, hence trim(). 16 bytes encode to 24 characters.
		return Base64.encodeToString(secretKeySalt, Base64.DEFAULT).trim();
	}

    protected byte[] getSalt()
    {
        return DEFAULT_SECRET_KEY_SALT;
    }
}
