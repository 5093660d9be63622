// Stand-in for the Samsung enterprise SDK (device firmware): VpnAdminProfile.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class VpnAdminProfile {
    public String profileName;
    public String vpnType;
    public String serverName;
    public String userName;
    public String userPassword;
    public boolean PPTPEncryptionEnable;
    public String IPSecPreSharedKey;
    public String IPSecUserCertificate;
    public String IPSecCaCertificate;
}
