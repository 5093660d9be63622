/*
 * Adds a PPTP VPN configuration by handing all the work to one VpnPPTP_Low_Add sub-op and copying
 * its outcome. Callers set the five required strings, the encryption flag and the sub-op timeout
 * while the op is in pre-performance status. On the first push, pushAlongInner creates and starts
 * the sub-op with those parameters. Later pushes wait until the sub-op has succeeded or failed,
 * then take over its vpnAdded and errorCondition fields and end this op with vpnAdded.
 */
package com.tellelin.avenger.htcmdm;

import android.annotation.TargetApi;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op_VpnPPTP_Add;
import com.tellelin.avenger.htcmdm.opresult.OpResult_VpnPPTP_Add;
import com.tellelin.avenger.htcmdm.opresult.OpResult_VpnPPTP_Low_Add;

/* package */ class OpImpl_VpnPPTP_Add
extends OpImpl
implements Op_VpnPPTP_Add , OpResult_VpnPPTP_Add {
    
    /**
     * 600 seconds for the whole op, twice the 300-second default given to the sub-op, so the
     * sub-op's limit runs out first under the defaults.
     */
    public final static int DEFAULT_TIMEOUT = 10 * 60;
    
    /*package*/ OpImpl_VpnPPTP_Add( final ZpHtcMdmExecutor exec ) {
        super( exec );
        timeoutSeconds = DEFAULT_TIMEOUT;
    }

    @Override
    public final boolean checkWhetherReadyToPerform() {
        // All five strings must have been accepted by their setters; usePppEncryption defaults to
        // false and is not required.
        return configId != null && vpnName != null && serverAddress != null
                && userName != null && password != null;
    }
    
    /**
     * 300 seconds by default, passed to the sub-op when pushAlongInner creates it.
     */
    public int timeoutSeconds_VpnPPTP_Low_Add = 5 * 60;
    
    @TargetApi( 9 )
    @Override
    public int getTimeoutSeconds_SubOp_VpnPPTP_Low_Add() {
        return timeoutSeconds_VpnPPTP_Low_Add;
    }

    @TargetApi( 9 )
    @Override
    public void setTimeoutSeconds_SubOp_VpnPPTP_Low_Add( final int t ) {
        // Non-positive values, and changes after performance has begun, are logged and dropped.
        if( ! isInPrePerformanceStatus() || t <= 0 ) {
            mdmExec.loggerOtherThread.e( "invalid sub-Op-VpnPPTP_Low_Add timeout set, current status " + status.toString() + ", timeout " + t );
            return;
        }
        timeoutSeconds_VpnPPTP_Low_Add = t;
    }
    
    /**************************************************************************/
    /*
        /*  parms of the Op.
        /*
    */
    
    String configId = null;
    
    @TargetApi( 9 )
    @Override
    public final void setParm_ConfigId( final String ci ) {
        // Each string setter follows the same rule: a null or empty value, or a call after
        // pre-performance status, is logged with the rejected value and leaves the field
        // unchanged.
        if( ! isInPrePerformanceStatus() || ci == null || ci.isEmpty() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Add set-parm-ConfigId, current status " + status.toString() + ", ci [" + ci + "]" );
            return;
        }
        configId = ci;
    }
    
    String vpnName = null;
    
    @TargetApi( 9 )
    @Override
    public final void setParm_VpnName( final String vn ) {
        if( ! isInPrePerformanceStatus() || vn == null || vn.isEmpty() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Add set-parm-VpnName, current status " + status.toString() + ", vn [" + vn + "]" );
            return;
        }
        vpnName = vn;
    }
    
    String serverAddress = null;
    
    @TargetApi( 9 )
    @Override
    public final void setParm_ServerAddress( final String sa ) {
        if( ! isInPrePerformanceStatus() || sa == null || sa.isEmpty() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Add set-parm-ServerAddress, current status " + status.toString() + ", sa [" + sa + "]" );
            return;
        }
        serverAddress = sa;
    }
    
    String userName = null;
    
    @TargetApi( 9 )
    @Override
    public final void setParm_UserName( final String un ) {
        if( ! isInPrePerformanceStatus() || un == null || un.isEmpty() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Add set-parm-UserName, current status " + status.toString() + ", un [" + un + "]" );
            return;
        }
        userName = un;
    }
    
    String password = null;
    
    @TargetApi( 9 )
    @Override
    public final void setParm_Password( final String pw ) {
        // The log shows the rejected value only when it is null or empty; any other value,
        // rejected only because of the status, appears as ***.
        if( ! isInPrePerformanceStatus() || pw == null || pw.isEmpty() ) {
            // never log the actual password
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Add set-parm-Password, current status " + status.toString() + ", pw [" + ( pw == null || pw.isEmpty() ? pw : "***" ) + "]" );
            return;
        }
        password = pw;
    }
    
    boolean usePppEncryption = false;
    
    @Override
    public final void setParm_UsePppEncryption( final boolean usePE ) {
        // A boolean cannot be null or empty, so only the status is checked.
        if( ! isInPrePerformanceStatus() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Add set-parm-UsePppEncryption, current status " + status.toString() + ", usePE [" + usePE + "]" );
            return;
        }
        usePppEncryption = usePE;
    }
    
    /**************************************************************************/
    /*
        /*  Perform the Op.
        /*
    */
    
    @Override
    public final OpResult_VpnPPTP_Add perform() { return (OpResult_VpnPPTP_Add) super.perform(); }

    /**
     * Set once the sub-op's final outcome has been copied; cleared again when a push finds the
     * sub-op still running.
     */
    boolean processedSubresult_VpnPPTP_Low_Add = false;
    
    @Override
    public final void pushAlongInner() {
        // First push builds the sub-op: it registers this op as depending on it, then copies the
        // timeout and every parameter before performInner starts it. The sub-op's setters reject
        // any change once it has left pre-performance status.
        if( subResult_VpnPPTP_Low_Add == null ) {
            subResult_VpnPPTP_Low_Add = (OpImpl_VpnPPTP_Low_Add) mdmExec.createOp_VpnPPTP_Low_Add();
            subResult_VpnPPTP_Low_Add.addDependingOp( this );
            subResult_VpnPPTP_Low_Add.setTimeoutSeconds( timeoutSeconds_VpnPPTP_Low_Add );
            subResult_VpnPPTP_Low_Add.setParm_ConfigId( configId );
            subResult_VpnPPTP_Low_Add.setParm_VpnName( vpnName );
            subResult_VpnPPTP_Low_Add.setParm_ServerAddress( serverAddress );
            subResult_VpnPPTP_Low_Add.setParm_UserName( userName );
            subResult_VpnPPTP_Low_Add.setParm_Password( password );
            subResult_VpnPPTP_Low_Add.setParm_UsePppEncryption( usePppEncryption );
            subResult_VpnPPTP_Low_Add.performInner( false );
            boolean actuallyStarted = subResult_VpnPPTP_Low_Add.opWasInitiated();
            // A sub-op that did not get initiated ends this op as failed straight away.
            if( ! actuallyStarted ) {
                endOperation( false );
            }
        } else if( ! processedSubresult_VpnPPTP_Low_Add ) {
            processedSubresult_VpnPPTP_Low_Add = true;
            // Success and failure are both final. In either case the package-private fields are
            // read straight from the sub-op, and this op ends succeeded exactly when the sub-op
            // reports vpnAdded true.
            if( subResult_VpnPPTP_Low_Add.opWasSuccessful() || subResult_VpnPPTP_Low_Add.opWasFailure() ) {
                vpnAdded = subResult_VpnPPTP_Low_Add.vpnAdded;
                errorCondition = subResult_VpnPPTP_Low_Add.errorCondition;
                endOperation( vpnAdded );
            } else {
                // Neither final state has been reached yet, so the flag is reset and the next push
                // checks again.
                processedSubresult_VpnPPTP_Low_Add = false;
            }
        } else {
            // sub-result already processed: end the operation as failed
            endOperation( false );
        }
    }
    
    /**************************************************************************/
    /*
        /*  Get the results of the Op.
        /*
    */
    
    /*package*/ boolean vpnAdded = false;
    
    @Override
    public final boolean getResult_VpnAdded() {
        return vpnAdded;
    }
    
    /*package*/ String errorCondition = null;
    
    @Override
    public final String getResult_ErrorCondition() {
        return errorCondition;
    }
    
    /**************************************************************************/
    /*
        /*  Subresults of the Op.
        /*
    */
    
    public OpImpl_VpnPPTP_Low_Add subResult_VpnPPTP_Low_Add = null;
    
    @Override
    public final OpResult_VpnPPTP_Low_Add getSubResult_VpnPPTP_Low_Add() {
        // Returns null until the first push has created the sub-op.
        return subResult_VpnPPTP_Low_Add;
    }
    
    /**************************************************************************/
    
    @Override
    protected final void dumpResultsInner( final String logPrefix, final Logger lg, final boolean knownToBeAnInternalThread ) {
        
        lg.i( logPrefix + "  config id       :  " + configId );
        lg.i( logPrefix + "  vpn name        :  " + vpnName );
        lg.i( logPrefix + "  server address  :  " + serverAddress );
        lg.i( logPrefix + "  user name       :  " + userName );
        // The password goes through hashForLog rather than being printed as is.
        lg.i( logPrefix + "  password        :  " + hashForLog( password ) );
        lg.i( logPrefix + "  use-ppe-encr    :  " + usePppEncryption );
        
        lg.i( logPrefix + "  error-condition :  " + errorCondition );
        // The vpn-added line is printed only when there is no error condition. Otherwise the
        // assertion, which runs only when Java assertions are enabled, states that vpnAdded is
        // false.
        if( errorCondition == null ) {
            lg.i( logPrefix + "  vpn-added       :  " + vpnAdded );
        } else {
            assert vpnAdded == false;
        }
        
        if( subResult_VpnPPTP_Low_Add == null ) {
            lg.i( logPrefix + "  have-low-level  :  false" );
        } else {
            subResult_VpnPPTP_Low_Add.dumpResults( "    " + logPrefix, knownToBeAnInternalThread );
        }
        
    }

    @Override
    protected final void initiateLowLevelWork_Native() throws Exception {
        // never used, should never be reached 
        throw new Exception( "*** not implemented because never used ***" );
    }

}
