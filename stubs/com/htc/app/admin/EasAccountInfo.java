// Stand-in for the HTC device-management SDK (device firmware): EasAccountInfo, an Exchange
// account to add. Plain stand-in: it keeps what is set.
package com.htc.app.admin;

public class EasAccountInfo {
    public final String displayName, emailAddress, serverAddress, domainName, userName, password;
    public final boolean useSsl;

    public EasAccountInfo(String displayName, String emailAddress, String serverAddress, String domainName,
            String userName, String password, boolean useSsl) {
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.serverAddress = serverAddress;
        this.domainName = domainName;
        this.userName = userName;
        this.password = password;
        this.useSsl = useSsl;
    }
}
