/*
 * Deletes the VPN entry whose config id is given to setParm_ConfigId.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_Vpn_DeleteByConfigId;

public interface Op_Vpn_DeleteByConfigId extends Op
{
    OpResult_Vpn_DeleteByConfigId perform ();

    public void setParm_ConfigId (String configId);

}
