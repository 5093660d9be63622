/*
 * Sets the XYZ value passed to setParm_XYZ and involves a GetXYZ sub-op.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_SetXYZ;

public interface Op_SetXYZ extends Op
{
    /**
     * Timeout for that sub-op, kept apart from this op's own getTimeoutSeconds.
     */
    public int getTimeoutSeconds_SubOp_GetXYZ ();
    public void setTimeoutSeconds_SubOp_GetXYZ (int timeoutSeconds);

    OpResult_SetXYZ perform ();

    public void setParm_XYZ (String xyz);
}
