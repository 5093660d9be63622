/*
 * Queries the HTC MDM interface version, read back through getResult_Version.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_GetHtcMdmIfaceVersion;

public interface Op_GetHtcMdmIfaceVersion extends Op
{
    OpResult_GetHtcMdmIfaceVersion perform ();
}
