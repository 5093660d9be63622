// Stand-in for the Samsung enterprise SDK (device firmware): BasePasswordPolicy.
// Plain stand-in: it keeps what is set and answers from it.
// isActivePasswordSufficient answers from the length and quality set; no password was entered on the stand-in device.
package android.app.enterprise;

import android.content.ComponentName;

public class BasePasswordPolicy extends PolicyState {
    public BasePasswordPolicy(String scope) { super(scope); }
    public boolean isActivePasswordSufficient() { return get("setPasswordMinimumLength", 0) == 0 && get("setPasswordQuality", 0) == 0; }
    public boolean setMaximumFailedPasswordsForWipe(ComponentName admin, int num) { return set("setMaximumFailedPasswordsForWipe", num); }
    public boolean setMaximumTimeToLock(ComponentName admin, int ms) { return set("setMaximumTimeToLock", ms); }
    public boolean setPasswordMinimumLength(ComponentName admin, int length) { return set("setPasswordMinimumLength", length); }
    public boolean setPasswordQuality(ComponentName admin, int quality) { return set("setPasswordQuality", quality); }
}
