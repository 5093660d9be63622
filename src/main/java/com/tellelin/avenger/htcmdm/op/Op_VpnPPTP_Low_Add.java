/*
 * Lower-level PPTP VPN add taking the same six parameters as Op_VpnPPTP_Add; its result reports an
 * added flag and error condition text.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_VpnPPTP_Low_Add;

public interface Op_VpnPPTP_Low_Add extends Op
{
    OpResult_VpnPPTP_Low_Add perform ();

    public void setParm_ConfigId (String configId);
    public void setParm_Password (String password);
    public void setParm_ServerAddress (String serverAddress);
    public void setParm_UsePppEncryption (boolean usePppEncryption);
    public void setParm_UserName (String userName);
    public void setParm_VpnName (String vpnName);

}
