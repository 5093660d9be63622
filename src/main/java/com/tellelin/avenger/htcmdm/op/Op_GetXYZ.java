/*
 * Reads the XYZ value, which the result exposes through getResult_XYZ.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_GetXYZ;

public interface Op_GetXYZ extends Op
{
    OpResult_GetXYZ perform ();
}
