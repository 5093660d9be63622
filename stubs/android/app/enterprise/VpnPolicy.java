// Stand-in for the Samsung enterprise SDK (device firmware): VpnPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import java.util.LinkedHashMap;
import java.util.Map;

public class VpnPolicy extends PolicyState {
    private static final Map<String, VpnAdminProfile> PROFILES = new LinkedHashMap<String, VpnAdminProfile>();
    public VpnPolicy() { super("device"); }
    public boolean createProfile(VpnAdminProfile p) { synchronized (PROFILES) { if (p.profileName == null || PROFILES.containsKey(p.profileName)) return false; PROFILES.put(p.profileName, p); return true; } }
    public boolean deleteProfile(String name) { synchronized (PROFILES) { return PROFILES.remove(name) != null; } }
    public String[] getVpnList() { synchronized (PROFILES) { return PROFILES.keySet().toArray(new String[0]); } }
    private VpnAdminProfile p(String name) { synchronized (PROFILES) { return PROFILES.get(name); } }
    public String getId(String name) { return p(name) == null ? null : name; }
    public String getType(String name) { return p(name) == null ? null : p(name).vpnType; }
    public String getIPSecUserCertificate(String name) { return p(name) == null ? null : p(name).IPSecUserCertificate; }
    public String getIPSecCaCertificate(String name) { return p(name) == null ? null : p(name).IPSecCaCertificate; }
    public boolean setServerName(String name, String v) { VpnAdminProfile p = p(name); if (p == null) return false; p.serverName = v; return true; }
    public boolean setUserName(String name, String v) { VpnAdminProfile p = p(name); if (p == null) return false; p.userName = v; return true; }
    public boolean setUserPassword(String name, String v) { VpnAdminProfile p = p(name); if (p == null) return false; p.userPassword = v; return true; }
    public boolean setIPSecPreSharedKey(String name, String v) { VpnAdminProfile p = p(name); if (p == null) return false; p.IPSecPreSharedKey = v; return true; }
    public boolean setIPSecUserCertificate(String name, String v) { VpnAdminProfile p = p(name); if (p == null) return false; p.IPSecUserCertificate = v; return true; }
    public boolean setIPSecCaCertificate(String name, String v) { VpnAdminProfile p = p(name); if (p == null) return false; p.IPSecCaCertificate = v; return true; }
    public boolean setPPTPEncryptionEnabled(String name, boolean v) { VpnAdminProfile p = p(name); if (p == null) return false; p.PPTPEncryptionEnable = v; return true; }
    public boolean allowUserAddProfiles(Boolean allow) { return set("allowUserAddProfiles", allow); }
    public boolean allowOnlySecureConnections(Boolean allow) { return set("allowOnlySecureConnections", allow); }
}
