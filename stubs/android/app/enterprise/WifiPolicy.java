// Stand-in for the Samsung enterprise SDK (device firmware): WifiPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class WifiPolicy extends PolicyState {
    public WifiPolicy() { super("device"); }
    public boolean setWifiStateChangeAllowed(boolean allow) { return set("setWifiStateChangeAllowed", allow); }
    public boolean setAllowUserPolicyChanges(boolean allow) { return set("setAllowUserPolicyChanges", allow); }
}
