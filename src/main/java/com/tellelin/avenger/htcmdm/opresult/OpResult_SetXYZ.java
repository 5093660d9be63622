/*
 * Outcome of setting XYZ, including the result of its GetXYZ sub-op.
 */
package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_SetXYZ extends OpResult
{
    public OpResult_GetXYZ getSubResult_GetXYZ ();
}
