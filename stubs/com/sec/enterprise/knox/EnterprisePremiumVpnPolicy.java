// Stand-in for the Samsung Knox SDK (device firmware): EnterprisePremiumVpnPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

import java.util.ArrayList;
import java.util.List;

public class EnterprisePremiumVpnPolicy {
    private static final List<EnterprisePremiumVpnConnection> CONNECTIONS = new ArrayList<EnterprisePremiumVpnConnection>();
    private static final java.util.Map<String, byte[]> CERTS = new java.util.HashMap<String, byte[]>();
    private EnterprisePremiumVpnConnection find(String type, String name) { for (EnterprisePremiumVpnConnection c : CONNECTIONS) if (c.type.equals(type) && c.name.equals(name)) return c; return null; }
    public List<EnterprisePremiumVpnConnection> getAllEnterpriseVpnConnections(String type) { synchronized (CONNECTIONS) { List<EnterprisePremiumVpnConnection> l = new ArrayList<EnterprisePremiumVpnConnection>(); for (EnterprisePremiumVpnConnection c : CONNECTIONS) if (c.type.equals(type)) l.add(c); return l; } }
    public EnterprisePremiumVpnConnection getEnterprisePremiumVpnConnection(String type, String name) { synchronized (CONNECTIONS) { return find(type, name); } }
    public boolean setEnterpriseVpnConnection(EnterprisePremiumVpnConnection c, String oldName) { synchronized (CONNECTIONS) { if (c.name == null || c.type == null || c.host == null) return false; EnterprisePremiumVpnConnection old = oldName == null ? null : find(c.type, oldName); if (oldName != null && old == null) return false; if (oldName == null && find(c.type, c.name) != null) return false; CONNECTIONS.remove(old); CONNECTIONS.add(c); return true; } }
    public boolean removeEnterpriseVpnConnection(String type, String name, EnterpriseVpnStatusCallback cb) { boolean ok; synchronized (CONNECTIONS) { ok = CONNECTIONS.remove(find(type, name)); } cb.updateStatus(name, ok ? 0 : -1, ok ? "removed" : "not found"); return ok; }
    public boolean setUserCertificate(String type, String name, byte[] cert, String password) { synchronized (CONNECTIONS) { if (find(type, name) == null) return false; CERTS.put(type + "/" + name + "/user", cert); return true; } }
    public boolean setCACertificate(String type, String name, byte[] cert, String password) { synchronized (CONNECTIONS) { if (find(type, name) == null) return false; CERTS.put(type + "/" + name + "/ca", cert); return true; } }
    public boolean setVpnModeOfOperation(boolean enable) { return true; }
}
