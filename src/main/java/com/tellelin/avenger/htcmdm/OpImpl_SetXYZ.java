/*
 * Sets an XYZ value by first reading the current one through a GetXYZ sub-op, and skips the change
 * when the value already matches. Callers set the parameter and the sub-op timeout while the op is
 * still in pre-performance status. pushAlongInner is then called again and again and moves through
 * three stages, tracked by subResult_GetXYZ and two processed flags: start the read, judge its
 * result, then wait for the low-level result. Each stage can end the op through endOperation, as
 * failed, as succeeded, or with the low-level outcome.
 */
package com.tellelin.avenger.htcmdm;

import android.annotation.TargetApi;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op_SetXYZ;
import com.tellelin.avenger.htcmdm.opresult.OpResult_GetXYZ;
import com.tellelin.avenger.htcmdm.opresult.OpResult_SetXYZ;

/* package */ class OpImpl_SetXYZ
extends OpImpl
implements Op_SetXYZ , OpResult_SetXYZ {
    
    /**
     * Default timeout for the whole op, 10 * 60 = 600 seconds; the constructor stores it in the
     * inherited timeoutSeconds.
     */
    public static final int DEFAULT_TIMEOUT = 10 * 60;
    
    /**
     * Timeout given to the GetXYZ sub-op when pushAlongInner creates it: 300 seconds unless it is
     * changed before performance.
     */
    public int timeoutSeconds_GetXYZ = 5 * 60;
    
    /*package*/ OpImpl_SetXYZ( final ZpHtcMdmExecutor exec ) {
        super( exec );
        timeoutSeconds = DEFAULT_TIMEOUT;
    }
    
    @Override
    public final boolean checkWhetherReadyToPerform() {
        // Ready only once setParm_XYZ has accepted a value; rejected calls leave the field as it
        // was.
        return parmXyz != null;
    }
    
    @Override
    public final int getTimeoutSeconds_SubOp_GetXYZ() {
        return timeoutSeconds_GetXYZ;
    }
    
    @TargetApi( 9 )
    @Override
    public final void setTimeoutSeconds_SubOp_GetXYZ( final int t ) {
        // Zero or negative values, and any change after the op has left pre-performance status,
        // are logged and ignored, so the previous timeout stays.
        if( ! isInPrePerformanceStatus() || t <= 0 ) {
            mdmExec.loggerOtherThread.e( "invalid sub-Op-GetXYZ timeout set, current status " + status.toString() + ", timeout " + t );
            return;
        }
        timeoutSeconds_GetXYZ = t;
    }
    
    /**************************************************************************/
    
    String parmXyz = null;
    
    @TargetApi( 9 )
    @Override
    public final void setParm_XYZ( final String xyz ) {
        // String.isEmpty needs API level 9, which the annotation declares to lint; null, empty or
        // late values are logged and not stored.
        if( ! isInPrePerformanceStatus() || xyz == null || xyz.isEmpty() ) {
            mdmExec.loggerOtherThread.e( "invalid Op_SetXYZ set-parm-XYZ, current status " + status.toString() + ", xyz [" + xyz + "]" );
            return;
        }
        parmXyz = xyz;
    }
    
    /**************************************************************************/

    @Override
    public final OpResult_SetXYZ perform() { return (OpResult_SetXYZ) super.perform(); }

    /**
     * Record which result stage pushAlongInner has already handled, so later pushes move on to the
     * next stage.
     */
    boolean processedSubOpResult = false;
    boolean processedLowLevelOperationResult = false;
    
    @Override
    public final void pushAlongInner() {
        // First push: create the read sub-op, register this op as depending on it, give it its own
        // timeout and start it; if it was not initiated, the op ends failed at once.
        if( subResult_GetXYZ == null ) {
            subResult_GetXYZ = (OpImpl_GetXYZ) mdmExec.createOp_GetXYZ();
            subResult_GetXYZ.addDependingOp( this );
            subResult_GetXYZ.setTimeoutSeconds( timeoutSeconds_GetXYZ );
            subResult_GetXYZ.performInner( false );
            boolean actuallyStarted = subResult_GetXYZ.opWasInitiated();
            if( ! actuallyStarted ) {
                endOperation( false );
            }
        } else if( ! processedSubOpResult ) {
            // The flag is set before the check and cleared again below when the sub-op has neither
            // succeeded nor failed yet, so a later push looks again.
            processedSubOpResult = true;
            if( subResult_GetXYZ.opWasSuccessful() ) {
                boolean proceedWithLowerLevelOperation = false;
                String existingXyz = subResult_GetXYZ.getResult_XYZ();
                // Worked cases: current null with parameter "B" proceeds; parameter "A" with
                // current "A" ends succeeded without any low-level work; "B" against "A" goes on
                // to the low-level write.
                if( existingXyz == null && parmXyz != null ) {
                    proceedWithLowerLevelOperation = true;
                } else if( parmXyz == null ) {
                    endOperation( false );
                } else if( parmXyz.equals( existingXyz ) ) {
                    endOperation( true );
                } else {
                    proceedWithLowerLevelOperation = true;
                }
                if( proceedWithLowerLevelOperation ) {
                    initiateLowLevelOperationIfNotDoneAlready();
                }
            } else if( subResult_GetXYZ.opWasFailure() ) {
                endOperation( false );
            } else {
                processedSubOpResult = false;
            }
        } else if( ! processedLowLevelOperationResult ) {
            // The op ends only once the low-level result has arrived, and takes its success from
            // that result; earlier pushes change nothing.
            if( lowLevelOperationResultIsAvailable() ) {
                processedLowLevelOperationResult = true;
                endOperation( lowLevelOperationSucceeded() );
            }
        } else {
            // results already processed: end the operation as failed
            endOperation( false );
        }
    }
    
    /**************************************************************************/
    
    public OpImpl_GetXYZ subResult_GetXYZ = null;
    
    @Override
    public final OpResult_GetXYZ getSubResult_GetXYZ() {
        return subResult_GetXYZ;
    }
    
    /**************************************************************************/

    @Override
    protected final void dumpResultsInner( final String logPrefix, final Logger lg, final boolean knownToBeAnInternalThread ) {
        lg.i( logPrefix + "  timeout-get-xyz :  " + timeoutSeconds_GetXYZ );
        lg.i( logPrefix + "  xyz             :  " + parmXyz );
        if( subResult_GetXYZ == null ) {
            lg.i( logPrefix + "  have-get-xyz    :  false" );
        } else {
            // The sub-op prints its own results, with four extra spaces of indent in front of the
            // prefix.
            subResult_GetXYZ.dumpResults( "    " + logPrefix, knownToBeAnInternalThread );
        }
    }
    
    /**************************************************************************/
    
    @Override
    protected final void initiateLowLevelWork_Native() throws Exception {
        throw new Exception( "not implemented" );
    }

}
