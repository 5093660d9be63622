// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold:
// device IDs (IMEI-like and MAC-like, taken from the device's build values) and AES encryption of a
// seed under a key derived (SHA-256) from a device ID; the random IV leads the result.
package com.rsa.securidlib.crypto.provider;

import android.os.Build;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoProvider {
    private static CryptoProvider instance;
    private final SecureRandom random = new SecureRandom();

    public static synchronized CryptoProvider getInstance() {
        if (instance == null) {
            instance = new CryptoProvider();
        }
        return instance;
    }

    /** Slot 0: IMEI device ID, slot 1: MAC device ID. */
    public Vector getDeviceIds() {
        Vector ids = new Vector(2);
        ids.add(digest("IMEI", Build.FINGERPRINT + "|" + Build.DEVICE));
        ids.add(digest("MAC", Build.FINGERPRINT + "|" + Build.MODEL));
        return ids;
    }

    public void generateSeed(byte[] seed) {
        random.nextBytes(seed);
    }

    public byte[] encrypt(byte[] data, byte[] deviceId) throws EncryptFailException {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, deviceId, iv).doFinal(data);
            byte[] out = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        } catch (Exception e) {
            throw new EncryptFailException();
        }
    }

    public byte[] decrypt(byte[] data, byte[] deviceId) throws DecryptFailException {
        try {
            return cipher(Cipher.DECRYPT_MODE, deviceId, Arrays.copyOf(data, 16))
                    .doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            throw new DecryptFailException();
        }
    }

    private static Cipher cipher(int mode, byte[] deviceId, byte[] iv) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(deviceId), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    private static byte[] digest(String kind, String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest((kind + ":" + value).getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
