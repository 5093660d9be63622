// Stand-in for the Sony enterprise SDK (device firmware): SecureStorage, SD-card encryption.
// Plain stand-in: it keeps the encryption state that is set and answers from it.
package com.sonymobile.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

public class SecureStorage {
    /** Status values: 0 no SD card, 1 not encrypted, 2 encrypted. */
    private static boolean encrypted = false;

    private final Context context;

    public SecureStorage(Context context) {
        this.context = context;
    }

    public int getSdcardEncryptionStatus() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return 0;
        synchronized (SecureStorage.class) {
            return encrypted ? 2 : 1;
        }
    }

    /** Only an active device administrator may change it; returns 0 when nothing was changed. */
    public int setSdcardEncryption(ComponentName admin, boolean encrypt) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isAdminActive(admin))
            throw new SecurityException(admin + " is not an active device administrator");
        if (getSdcardEncryptionStatus() == 0)
            return 0;
        synchronized (SecureStorage.class) {
            encrypted = encrypt;
        }
        return 1;
    }
}
