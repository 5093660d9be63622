/*
 * Contract for a tunnel definition: client and server host and port, protocol, which side opens
 * the connection, SSL and roaming flags, a connection limit per client, a timeout, and the target
 * operating-system family.
 */
package com.melveren.npcommon.om;

import com.melveren.npcommon.OSFamily;

import java.io.Serializable;

public interface TunnelDef extends Resource, Serializable, Cloneable {

    /**
     * Redeclared so callers can clone through this interface, since Object.clone is protected.
     */
    Object clone() throws CloneNotSupportedException;

    String getClientHost();

    int getClientPort();

    // 0 = server, 1 = device
    int getConnectionInitiative();

    int getId();

    int getMaxConnectionsPerClient();

    String getName();

    OSFamily getOsFamily();

    // 0 = TCP/IP, 1 = FTP
    int getProtocol();

    String getServerHost();

    int getServerPort();

    long getTimeout();

    boolean isNoRoaming();

    boolean isSSL();

    void setClientHost(String clientHost);

    void setClientPort(int clientPort);

    void setConnectionInitiative(int connectionInitiative);

    void setId(int id);

    void setMaxConnectionsPerClient(int maxConnectionsPerClient);

    void setName(String name);

    void setNoRoaming(boolean noRoaming);

    void setOsFamily(OSFamily osFamily);

    void setProtocol(int protocol);

    void setSSL(boolean isssl);

    void setServerHost(String serverHost);

    void setServerPort(int serverPort);

    void setTimeout(long timeout);

    /**
     * 0 means no timeout
     */
    static int NO_TIMEOUT = 0;
    /**
     * Like all interface fields, these codes are implicitly public static final.
     */
    static int PROTOCOL_GENERIC_TCP = 0;
    static int PROTOCOL_FTP = 1;
    static int INITIATIVE_SERVER = 0;
    static int INITIATIVE_DEVICE = 1;

    static int REMOTE_SUPPORT_CLIENT_PORT = 82;
}
