/*
 * Looks up the VPN entry matching the config id given to setParm_ConfigId.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_Vpn_GetByConfigId;

public interface Op_Vpn_GetByConfigId extends Op
{
    OpResult_Vpn_GetByConfigId perform ();

    public void setParm_ConfigId (String configId);
}
