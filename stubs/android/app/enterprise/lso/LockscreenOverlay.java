// Stand-in for the Samsung enterprise SDK (device firmware): LockscreenOverlay.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise.lso;

import android.content.Context;
import android.app.enterprise.PolicyState;

public class LockscreenOverlay extends PolicyState {
    private LockscreenOverlay() { super("device"); }
    public static LockscreenOverlay getInstance(Context context) { return new LockscreenOverlay(); }
    public int setEmergencyPhone(String phone) { return set("emergencyPhone", phone) ? 0 : -1; }
    public void removeEmergencyPhone() { clear("emergencyPhone"); }
    public int setWallpaper(String path) { return new java.io.File(path).isFile() && set("wallpaper", path) ? 0 : -1; }
    public void resetWallpaper() { clear("wallpaper"); }
    public void resetAll() { clear("emergencyPhone"); clear("wallpaper"); }
}
