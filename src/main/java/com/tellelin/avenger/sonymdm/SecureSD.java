package com.tellelin.avenger.sonymdm;

import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sonymobile.enterprise.SecureStorage;
import com.tellelin.avenger.configuration.AdminFunction;

public class SecureSD {

    private static Logger logger = Logger.getLogger("sonymdm.SecureSD");

    /**
     * Return true if Sony MDM SecureStorage API tells us the SD-card is encrypted.
     */
    public static boolean isEncrypted(Context ctx) {
        // Any failure, including Errors from missing SDK classes, yields false instead of
        // propagating.
        boolean result = false;
        try {
            SecureStorage ss = new SecureStorage(ctx);
            final int status = ss.getSdcardEncryptionStatus();
            // 2 is the "encrypted" status
            result = status == 2;
        } catch (Exception e) {
            logger.w("isEncrypted", e);
        } catch (Throwable t) {
            logger.d(t.getMessage());
        }
        return result;
    }

    /**
     * Enable encryption via Sony MDM SecureStorage API.
     * 
     * @throws Exception if MDM function returns failure.
     */
    public static void encrypt(Context ctx) throws Exception {
        try {
            SecureStorage ss = new SecureStorage(ctx);
            // A non-zero return from setSdcardEncryption means success.
            boolean result =
                    ss.setSdcardEncryption(new ComponentName(ctx, AdminFunction.class), true) != 0;
            if (!result) {
                throw new Exception("SD encryption failed.");
            }
        } catch (Exception e) {
            // Exceptions, including the failure thrown above, pass through unchanged.
            throw e;
        } catch (Throwable t) {
            logger.d(t.getMessage());
            throw new Exception("Missing Sony MDM method.");
        }
    }
}
