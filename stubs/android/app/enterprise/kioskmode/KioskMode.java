// Stand-in for the Samsung enterprise SDK (device firmware): KioskMode.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise.kioskmode;

import android.content.Context;
import android.app.enterprise.PolicyState;

public class KioskMode extends PolicyState {
    public static final String DEFAULT_KIOSK_HOME = "com.sec.android.kiosk";
    private KioskMode() { super("device"); }
    public static KioskMode getInstance(Context context) { return new KioskMode(); }
    public void enableKioskMode() { enableKioskMode(DEFAULT_KIOSK_HOME); }
    public void enableKioskMode(String homePackage) { set("kioskHome", homePackage); }
    public void disableKioskMode() { clear("kioskHome"); }
    public boolean isKioskModeEnabled() { return get("kioskHome", null) != null; }
    public String getKioskHomePackage() { return get("kioskHome", null); }
    public boolean allowMultiWindowMode(boolean allow) { return set("allowMultiWindowMode", allow); }
    public boolean allowTaskManager(boolean allow) { return set("allowTaskManager", allow); }
    public boolean hideNavigationBar(boolean hide) { return set("hideNavigationBar", hide); }
    public boolean hideStatusBar(boolean hide) { return set("hideStatusBar", hide); }
    public boolean hideSystemBar(boolean hide) { return set("hideSystemBar", hide); }
}
