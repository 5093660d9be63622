// Stand-in for the Samsung enterprise SDK (device firmware): PhoneRestrictionPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class PhoneRestrictionPolicy extends PolicyState {
    public PhoneRestrictionPolicy() { super("device"); }
    public boolean allowIncomingMms(Boolean allow) { return set("allowIncomingMms", allow); }
    public boolean allowIncomingSms(Boolean allow) { return set("allowIncomingSms", allow); }
    public boolean allowOutgoingMms(Boolean allow) { return set("allowOutgoingMms", allow); }
    public boolean allowOutgoingSms(Boolean allow) { return set("allowOutgoingSms", allow); }
    public boolean setDataCallLimitEnabled(Boolean enable) { return set("setDataCallLimitEnabled", enable); }
    public boolean setLimitOfDataCalls(Long day, Long week, Long month) { return set("setLimitOfDataCalls", day, week, month); }
}
