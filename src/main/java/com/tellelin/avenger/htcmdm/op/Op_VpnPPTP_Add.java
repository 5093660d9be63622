/*
 * Adds a PPTP VPN entry from the config id, credentials, server, encryption flag and name; it
 * takes the same parameters as Op_VpnPPTP_Low_Add and has a sub-op of that kind.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_VpnPPTP_Add;

public interface Op_VpnPPTP_Add extends Op
{
    /**
     * Timeout for the low-level sub-op, separate from this op's own timeout.
     */
    public int getTimeoutSeconds_SubOp_VpnPPTP_Low_Add ();
    public void setTimeoutSeconds_SubOp_VpnPPTP_Low_Add (int timeoutSeconds);

    OpResult_VpnPPTP_Add perform ();

    public void setParm_ConfigId (String configId);
    public void setParm_Password (String password);
    public void setParm_ServerAddress (String serverAddress);
    public void setParm_UsePppEncryption (boolean usePppEncryption);
    public void setParm_UserName (String userName);
    public void setParm_VpnName (String vpnName);

}
