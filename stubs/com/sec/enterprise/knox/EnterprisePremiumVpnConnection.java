// Stand-in for the Samsung Knox SDK (device firmware): EnterprisePremiumVpnConnection.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

import java.util.ArrayList;
import java.util.List;

public class EnterprisePremiumVpnConnection {
    public String name;
    public String type;
    public String host;
    public String username;
    public String password;
    public String psk;
    public boolean mobikeEnabled;
    public int iPSecIDType;
    public int p1DHGroup;
    public int p1Mode;
    public boolean pfs;
    public int authMethod;
    public int splitTunnelType;
    public int suiteBType;
    public int ikeVersion;
    public String groupname;
    public boolean deadPeerDetect;
    public boolean isUserAuthEnabled;
    public List<String> forwardRoutes = new ArrayList<String>();
    public boolean backupServerEnabled;
    public String backupVPNServer;
    public boolean isDefaultrouteEnabled;
}
