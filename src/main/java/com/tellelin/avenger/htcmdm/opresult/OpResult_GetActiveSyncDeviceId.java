/*
 * Outcome of the ActiveSync device id query, carrying the id string.
 */
package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_GetActiveSyncDeviceId extends OpResult
{
    String getResult_ActiveSyncDeviceId ();
}
