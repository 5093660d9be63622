// Stand-in for the Samsung enterprise SDK (device firmware): SecurityPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import android.content.ComponentName;

public class SecurityPolicy extends PolicyState {
    private final android.content.Context context;
    public SecurityPolicy(android.content.Context context, String scope) { super(scope); this.context = context; }
    // Credential storage: 1 unlocked (a secure screen lock unlocks it), 2 locked, 3 not initialised (no password).
    public int getCredentialStorageStatus() { if (((android.app.KeyguardManager) context.getSystemService(android.content.Context.KEYGUARD_SERVICE)).isDeviceSecure()) return 1; String pwd = get("credentialStoragePassword", null); return pwd == null ? 3 : get("credentialStorageUnlocked", Boolean.FALSE) ? 1 : 2; }
    public boolean setCredentialStoragePassword(String password) { return set("credentialStoragePassword", password) && set("credentialStorageUnlocked", Boolean.TRUE); }
    public boolean unlockCredentialStorage(String password) { return password != null && password.equals(get("credentialStoragePassword", null)) && set("credentialStorageUnlocked", Boolean.TRUE); }
    public boolean resetCredentialStorage() { return clear("credentialStoragePassword") && clear("credentialStorageUnlocked") && clear("certificates"); }
    public boolean installCertificate(String type, byte[] data, String name, String password) { return getCredentialStorageStatus() == 1 && addAll("certificates", java.util.Collections.singletonList(type + ":" + name)); }
    public boolean isExternalStorageEncrypted() { return get("setExternalStorageEncryption", Boolean.FALSE); }
    public boolean isInternalStorageEncrypted() { return get("setInternalStorageEncryption", Boolean.FALSE); }
    public boolean setExternalStorageEncryption(boolean enable) { return set("setExternalStorageEncryption", enable); }
    public boolean setInternalStorageEncryption(boolean enable) { return set("setInternalStorageEncryption", enable); }
    public boolean setRequireDeviceEncryption(ComponentName admin, boolean value) { return set("setRequireDeviceEncryption", value); }
    public boolean setRequireStorageCardEncryption(ComponentName admin, boolean value) { return set("setRequireStorageCardEncryption", value); }
    public boolean enableRebootBanner(Boolean enable) { return set("enableRebootBanner", enable); }
    public boolean powerOffDevice() { return set("powerOffDevice"); }
}
