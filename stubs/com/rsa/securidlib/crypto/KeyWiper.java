// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold:
// overwrites key material in place.
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Arrays;

public class KeyWiper {
    public static void wipe(byte[] key) throws EncryptFailException, InvalidParameterException {
        if (key == null) {
            throw new InvalidParameterException();
        }
        Arrays.fill(key, (byte) 0);
    }
}
