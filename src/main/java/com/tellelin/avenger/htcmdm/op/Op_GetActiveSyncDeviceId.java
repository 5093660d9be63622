/*
 * Retrieves the ActiveSync device id, returned through OpResult_GetActiveSyncDeviceId.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_GetActiveSyncDeviceId;

public interface Op_GetActiveSyncDeviceId extends Op
{
    OpResult_GetActiveSyncDeviceId perform ();
}
