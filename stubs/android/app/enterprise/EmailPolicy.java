// Stand-in for the Samsung enterprise SDK (device firmware): EmailPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class EmailPolicy extends PolicyState {
    public EmailPolicy() { super("device"); }
    public boolean allowEmailSettingsChange(boolean allow, long accountId) { return set("allowEmailSettingsChange." + accountId, allow); }
    public boolean getAllowEmailForwarding(String address) { return get("allowEmailForwarding." + address, Boolean.TRUE); }
    public boolean setAllowEmailForwarding(String address, boolean allow) { return set("allowEmailForwarding." + address, allow); }
}
