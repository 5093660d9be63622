// Stand-in for the Samsung Knox SDK (device firmware): ContainerVpnPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

import android.app.enterprise.PolicyState;

public class ContainerVpnPolicy extends PolicyState {
    public ContainerVpnPolicy(String scope) { super(scope); }
    public boolean addVpnProfileToApp(String packageName, String profile) { if (get("vpn." + packageName, null) != null) return false; return set("vpn." + packageName, profile) && addAll("profile." + profile, java.util.Collections.singletonList(packageName)); }
    public boolean removeVpnForApplication(String packageName) { String profile = get("vpn." + packageName, null); if (profile == null) return false; removeAll("profile." + profile, java.util.Collections.singletonList(packageName)); return clear("vpn." + packageName); }
    public String[] getAllPackagesForProfile(String profile) { return list("profile." + profile).toArray(new String[0]); }
}
