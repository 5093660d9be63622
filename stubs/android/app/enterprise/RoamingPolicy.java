// Stand-in for the Samsung enterprise SDK (device firmware): RoamingPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class RoamingPolicy extends PolicyState {
    public RoamingPolicy() { super("device"); }
    public boolean setRoamingData(Boolean enable) { return set("setRoamingData", enable); }
    public boolean setRoamingPush(Boolean enable) { return set("setRoamingPush", enable); }
    public boolean setRoamingSync(Boolean enable) { return set("setRoamingSync", enable); }
    public boolean setRoamingVoiceCalls(Boolean enable) { return set("setRoamingVoiceCalls", enable); }
}
