// Stand-in for the Samsung enterprise SDK (device firmware): FirewallPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class FirewallPolicy extends PolicyState {
    public FirewallPolicy(String scope) { super(scope); }
    public boolean cleanIptablesAllowRules() { return clear("allow"); }
    public boolean cleanIptablesDenyRules() { return clear("deny"); }
    public boolean cleanIptablesProxyRules() { return clear("proxy"); }
    public boolean cleanIptablesRerouteRules() { return clear("reroute"); }
    public List<String> getIptablesAllowRules() { return new ArrayList<String>(list("allow")); }
    public List<String> getIptablesDenyRules() { return new ArrayList<String>(list("deny")); }
    public List<String> getIptablesRerouteRules() { return new ArrayList<String>(list("reroute")); }
    public List<String> getIptablesProxyRules() { return new ArrayList<String>(list("proxy")); }
    public boolean getIptablesOption() { return get("setIptablesOption", Boolean.FALSE); }
    public boolean getIptablesProxyOption() { return get("setIptablesProxyOption", Boolean.FALSE); }
    public boolean setIptablesAllowRules(List<String> rules) { return clear("allow") && addAll("allow", rules); }
    public boolean setIptablesDenyRules(List<String> rules) { return clear("deny") && addAll("deny", rules); }
    public boolean setIptablesRerouteRules(List<String> rules) { return clear("reroute") && addAll("reroute", rules); }
    public boolean setIptablesProxyRules(String host, String port) { return clear("proxy") && addAll("proxy", java.util.Collections.singletonList(host + ":" + port)); }
    public boolean setIptablesOption(boolean enable) { return set("setIptablesOption", enable); }
    public boolean setIptablesProxyOption(boolean enable) { return set("setIptablesProxyOption", enable); }
    public boolean setURLFilterList(List<String> urls) { return set("setURLFilterList", urls); }
}
