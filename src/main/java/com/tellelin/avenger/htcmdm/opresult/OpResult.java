package com.tellelin.avenger.htcmdm.opresult;

/**
 * Common outcome queries for the result of an op.
 *
 */
public interface OpResult
{
    public boolean opFailedDueToTimeout ();
    public boolean opWasFailure ();
    /**
     * Being initiated does not tell whether the op succeeded; check opWasSuccessful separately.
     */
    public boolean opWasInitiated ();
    public boolean opWasSuccessful ();
}
