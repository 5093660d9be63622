// Stand-in for the HTC device-management SDK (device firmware): HtcIfDevicePolicyManager, the
// HTC device-policy manager. Plain stand-in: it keeps the accounts, VPN profiles and SD-card state
// that are set, and answers the asynchronous calls as the device does, with a
// "com.htc.app.admin.dpm.action.DPM_ERROR_STATUS" broadcast to the calling app carrying the
// result code (and the ActiveSync id, storage path or VPN profile).
package android.app.admin;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.htc.app.admin.EasAccountInfo;
import com.htc.app.admin.VpnConfigInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class HtcIfDevicePolicyManager {
    public static final String ACTION_DPM_ERROR_STATUS = "com.htc.app.admin.dpm.action.DPM_ERROR_STATUS";

    private static final Map<String, EasAccountInfo> ACCOUNTS = new LinkedHashMap<String, EasAccountInfo>();
    private static final Map<String, VpnConfigInfo> VPNS = new LinkedHashMap<String, VpnConfigInfo>();
    private static boolean sdEncrypted = false;

    private final Context context;

    public HtcIfDevicePolicyManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getEdmVersion() {
        return "1.0";
    }

    /** 2: encryption active, 0: no SD card, 1: a screen-lock password is required first. */
    public int encryptSDcards() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return 0;
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!km.isDeviceSecure())
            return 1;
        synchronized (ACCOUNTS) {
            sdEncrypted = true;
        }
        return 2;
    }

    public static boolean isSdEncrypted() {
        synchronized (ACCOUNTS) {
            return sdEncrypted;
        }
    }

    public void wipeAllSDcards() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            send(result(-100));
            return;
        }
        java.io.File dir = Environment.getExternalStorageDirectory();
        boolean ok = wipe(dir);
        send(result(ok ? 0 : -101).putExtra("com.htc.app.admin.dpm.extra.STORAGE_PATH", dir.getAbsolutePath()));
    }

    private static boolean wipe(java.io.File dir) {
        boolean ok = true;
        java.io.File[] files = dir.listFiles();
        if (files != null)
            for (java.io.File f : files)
                ok &= (!f.isDirectory() || wipe(f)) && f.delete();
        return ok;
    }

    public void getActiveSyncDeviceId() {
        String id = "HTC" + Integer.toHexString(context.getPackageName().hashCode()).toUpperCase();
        send(result(3).putExtra("com.htc.app.admin.dpm.extra.ACTIVE_SYNC_DEVICE_ID", id));
    }

    /** 1: added, -202: an account with that address exists, -201: incomplete account. */
    public void addEasAccount(EasAccountInfo info) {
        int code;
        synchronized (ACCOUNTS) {
            if (info.emailAddress == null || info.serverAddress == null || info.userName == null)
                code = -201;
            else if (ACCOUNTS.containsKey(info.emailAddress))
                code = -202;
            else {
                ACCOUNTS.put(info.emailAddress, info);
                code = 1;
            }
        }
        send(result(code));
    }

    /** 2: deleted, -203: no such account. */
    public void deleteEasAccount(String emailAddress) {
        boolean removed;
        synchronized (ACCOUNTS) {
            removed = ACCOUNTS.remove(emailAddress) != null;
        }
        send(result(removed ? 2 : -203));
    }

    public static boolean hasEasAccount(String emailAddress) {
        synchronized (ACCOUNTS) {
            return ACCOUNTS.containsKey(emailAddress);
        }
    }

    /** 5: added, -411: a profile with that config id exists, -401: incomplete profile. */
    public void addVPN(VpnConfigInfo info) {
        int code;
        synchronized (VPNS) {
            if (info.getConfigId() == null || info.getVpnName() == null || info.getServerAddress() == null)
                code = -401;
            else if (VPNS.containsKey(info.getConfigId()))
                code = -411;
            else {
                VPNS.put(info.getConfigId(), info);
                code = 5;
            }
        }
        send(result(code));
    }

    /** 7 with the profile, -400: no such profile. */
    public void getVPNByConfigId(String configId) {
        VpnConfigInfo info;
        synchronized (VPNS) {
            info = VPNS.get(configId);
        }
        send(info == null ? result(-400) : result(7).putExtra("com.htc.app.admin.dpm.extra.VPN_INFO", info));
    }

    /** 6 with the profile removed (none when there was no such profile). */
    public void deleteVPN(VpnConfigInfo info) {
        VpnConfigInfo removed;
        synchronized (VPNS) {
            removed = VPNS.remove(info.getConfigId());
        }
        Intent i = result(6);
        if (removed != null)
            i.putExtra("com.htc.app.admin.dpm.extra.VPN_INFO", removed);
        send(i);
    }

    private Intent result(int code) {
        return new Intent(ACTION_DPM_ERROR_STATUS).setPackage(context.getPackageName())
                .putExtra("com.htc.app.admin.dpm.extra.ERROR_CODE", code);
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
    }
}
