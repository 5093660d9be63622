package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult;

/**
 * The root interface for all HTC MDM operations, defining the Status enumeration values, and a
 * "Verb" method to initiate the operation. Every Op_* interface extends Op, such as
 * Op_GetHtcMdmIfaceVersion and Op_WipeAllSdCards (to name just a few).
 *
 */
public interface Op
{
    /**
     * The op's name, for example "GetXYZ", "SetXYZ" or "WipeAllSdCards".
     */
    String getOpName ();


    /**
     * Time in seconds the op may take before it counts as failed due to timeout.
     */
    int getTimeoutSeconds ();


    /**
     * Current status of this op instance.
     */
    Status getStatus ();


    void setOpName (String opName);


    /**
     * In seconds, the same unit getTimeoutSeconds reports.
     */
    void setTimeoutSeconds (int timeoutSeconds);


    /**
     * Runs the op. Each Op_* subinterface narrows this return type to its own OpResult_* type, so
     * callers need no cast.
     */
    OpResult perform ();


    /**
     * Lifecycle states of an op.
     */
    public static enum Status
    {
        NOT_INITED,
        READY_TO_PERFORM,
        PERFORMING,
        DONE,
        ERROR_INITING,
        ERROR_PERFORMING
    }

}
