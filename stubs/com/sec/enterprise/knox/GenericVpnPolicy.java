// Stand-in for the Samsung Knox SDK (device firmware): GenericVpnPolicy.
// Plain stand-in: it keeps what is set and answers from it.
// Profiles are JSON strings holding a "profile_attribute" object with a "profileName".
package com.sec.enterprise.knox;

import java.util.Collections;
import java.util.List;
import android.app.enterprise.PolicyState;

public class GenericVpnPolicy extends PolicyState {
    private final String vendor;
    public GenericVpnPolicy(String vendor, int containerId) { super("container" + containerId); this.vendor = vendor; }
    // A profile is a JSON text that names itself with a "profileName" member.
    private static String nameOf(String json) { java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"profileName\"\\s*:\\s*\"([^\"]*)\"").matcher(json); return m.find() ? m.group(1) : null; }
    public int createVpnProfile(String json) { String n = nameOf(json); if (n == null) return -1; set("profile." + n, json); addAll(vendor + ".profiles", Collections.singletonList(n)); return 0; }
    public List<String> getAllVpnProfiles() { List<String> l = new java.util.ArrayList<String>(); for (String n : list(vendor + ".profiles")) l.add(get("profile." + n, "")); return l; }
    public int removeVpnProfile(String name) { return removeAll(vendor + ".profiles", Collections.singletonList(name)) && clear("profile." + name) ? 0 : -1; }
    public int addPackagesToVpn(String[] packages, String profile) { if (!list(vendor + ".profiles").contains(profile)) return -1; addAll("apps." + profile, java.util.Arrays.asList(packages)); return 0; }
    public boolean setCACertificate(String profile, byte[] cert) { return list(vendor + ".profiles").contains(profile) && set("ca." + profile, cert.length); }
    public boolean setUserCertificate(String profile, byte[] cert, String password) { return list(vendor + ".profiles").contains(profile) && set("user." + profile, cert.length); }
}
