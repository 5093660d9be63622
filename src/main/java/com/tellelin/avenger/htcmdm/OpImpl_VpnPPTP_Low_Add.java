/*
 * Adds a PPTP VPN through the HTC device-policy interface and maps its integer answer to a success
 * flag and an error-condition string. Parameters are set while the op is in pre-performance
 * status. pushAlongInner then calls the inherited initiateLowLevelOperationIfNotDoneAlready and,
 * once a result is available, interprets rawResult. When the executor's prefs ask for simulation
 * of the HTC MDM API, that interpretation is skipped, and the values stored through the
 * setResultInjected methods decide the outcome instead.
 */
package com.tellelin.avenger.htcmdm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;
import com.tellelin.avenger.htcmdm.op.Op_VpnPPTP_Low_Add;
import com.tellelin.avenger.htcmdm.opresult.OpResult_VpnPPTP_Low_Add;

/**
 * Silences lint's new-API warnings for the whole class, including members without their own
 * TargetApi annotation.
 */
@SuppressLint("NewApi")
/* package */ class OpImpl_VpnPPTP_Low_Add
        extends OpImpl
        implements Op_VpnPPTP_Low_Add , OpResult_VpnPPTP_Low_Add {

    /**
     * 300 seconds; the wrapping add op replaces it through setTimeoutSeconds with its own sub-op
     * timeout.
     */
    public final static int DEFAULT_TIMEOUT = 5 * 60;
    
    @TargetApi( 9)
    /*package*/ OpImpl_VpnPPTP_Low_Add( final ZpHtcMdmExecutor exec ) {
        super( exec );
        timeoutSeconds = DEFAULT_TIMEOUT;
    }

    @Override
    public final boolean checkWhetherReadyToPerform() {
        // The same five strings as the wrapping op must have been accepted; usePppEncryption stays
        // optional with a default of false.
        return configId != null && vpnName != null && serverAddress != null
                && userName != null && password != null;
    }


    /**************************************************************************/
    /*
     /*  parms of the Op.
     /*
     */

    String configId = null;

    @TargetApi( 9)
    @Override
    public final void setParm_ConfigId( final String ci ) {
        // Each string setter logs and ignores null, empty or late values, so a rejected call
        // leaves the earlier value in place.
        if( ! isInPrePerformanceStatus() || ci == null || ci.isEmpty() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Low_Add set-parm-ConfigId, current status " + status.toString() + ", ci [" + ci + "]" );
            return;
        }
        configId = ci;
    }

    String vpnName = null;

    @TargetApi( 9)
    @Override
    public final void setParm_VpnName( final String vn ) {
        if( ! isInPrePerformanceStatus() || vn == null || vn.isEmpty() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Low_Add set-parm-VpnName, current status " + status.toString() + ", vn [" + vn + "]" );
            return;
        }
        vpnName = vn;
    }

    String serverAddress = null;

    @TargetApi( 9)
    @Override
    public final void setParm_ServerAddress( final String sa ) {
        if( ! isInPrePerformanceStatus() || sa == null || sa.isEmpty() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Low_Add set-parm-ServerAddress, current status " + status.toString() + ", sa [" + sa + "]" );
            return;
        }
        serverAddress = sa;
    }

    String userName = null;

    @TargetApi( 9)
    @Override
    public final void setParm_UserName( final String un ) {
        if( ! isInPrePerformanceStatus() || un == null || un.isEmpty() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Low_Add set-parm-UserName, current status " + status.toString() + ", un [" + un + "]" );
            return;
        }
        userName = un;
    }

    String password = null;

    @Override
    public final void setParm_Password( final String pw ) {
        // Only a null or empty rejected value reaches the log as is; a value rejected because of
        // the status is printed as ***.
        if( ! isInPrePerformanceStatus() || pw == null || pw.isEmpty() ) {
            // never log the actual password
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Low_Add set-parm-Password, current status " + status.toString() + ", pw [" + ( pw == null || pw.isEmpty() ? pw : "***" ) + "]" );
            return;
        }
        password = pw;
    }

    boolean usePppEncryption = false;

    @Override
    public final void setParm_UsePppEncryption( final boolean usePE ) {
        // Only the status can make this boolean setter refuse a value.
        if( ! isInPrePerformanceStatus() ) {
            mdmExec.loggerOtherThread.e( "invalid OpImpl_VpnPPTP_Low_Add set-parm-UsePppEncryption, current status " + status.toString() + ", usePE [" + usePE + "]" );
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
    public final OpResult_VpnPPTP_Low_Add perform() { return (OpResult_VpnPPTP_Low_Add) super.perform(); }

    /**
     * Becomes true once the result has been interpreted and the op has ended.
     */
    boolean processedLowLevelOperationResult = false;
    
    @Override
    public final void pushAlongInner() {
        if( ! processedLowLevelOperationResult ) {
            initiateLowLevelOperationIfNotDoneAlready();
            // Until a low-level result is available, the push returns without ending the op.
            if( lowLevelOperationResultIsAvailable() ) {
                // answer was given.
                // interpret the results: only when doing the real operation.
                if( ! mdmExec.prefs.supportSimulationOfHtcMdmApi ) {
                    mdmExec.logger.i( "interpreting result of vpn-pptp-low-add" );
                    mdmExec.logger.i( "contacted HtcIfDevicePolicyManager to vpn-pptp-low-add, result [" + rawResult + "]" );
                    mdmExec.logger.d( "  will check against condition 'DPM_ERROR_ADD_VPN_SUCCESS'          [5]" );
                    mdmExec.logger.d( "  will check against condition 'DPM_ERROR_VPN_ADD_FAILED'           [-401]" );
                    mdmExec.logger.d( "  will check against condition 'DPM_ERROR_VPN_NAME_ALREADY_EXISTS'  [-411]" );
                    // Worked mapping: 5 sets vpnAdded true and leaves errorCondition null; -401
                    // and -411 each set their own condition. Any other value, say -7, yields
                    // "vpn_pptp_low_add_failed_with_uncategorized_other_error_-7" and leaves
                    // vpnAdded unchanged.
                    if( 5 == rawResult ) {
                        mdmExec.logger.i( "vpn-pptp-low-add operation succeeded" );
                        vpnAdded = true;
                    } else if( -401 == rawResult ) {
                        mdmExec.logger.e( "vpn-pptp-low-add operation failed (other reason)" );
                        errorCondition = "vpn_pptp_low_add_failed_other";
                    } else if( -411 == rawResult ) {
                        mdmExec.logger.e( "vpn-pptp-low-add operation failed, already exists" );
                        errorCondition = "vpn_pptp_low_add_failed_already_exists";
                    } else {
                        mdmExec.logger.e( "vpn-pptp-low-add operation failed, unknown result [" + rawResult + "]" );
                        errorCondition = "vpn_pptp_low_add_failed_with_uncategorized_other_error_" + rawResult;
                    }
                }
                // Reached in both real and simulated mode; in simulation, vpnAdded keeps its
                // injected value or its default of false.
                processedLowLevelOperationResult = true;
                endOperation( vpnAdded );
            }
        } else {
            // result already processed: end the operation as failed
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
    
    /**
     * Stores a result from outside; in simulated mode pushAlongInner does not overwrite it before
     * ending the op.
     */
    public final void setResultInjected_VpnAdded( final boolean v ) {
        vpnAdded = v;
    }
    
    /*package*/ String errorCondition = null;
    
    @Override
    public final String getResult_ErrorCondition() {
        return errorCondition;
    }
    
    /**
     * Stores an error condition from outside; dumpResultsInner then skips the vpn-added line and
     * asserts that vpnAdded is false.
     */
    public final void setResultInjected_ErrorCondition( final String v ) {
        errorCondition = v;
    }
    
    /**************************************************************************/
    
    @Override
    protected final void dumpResultsInner( final String logPrefix, final Logger lg, final boolean knownToBeAnInternalThread ) {

        lg.i( logPrefix + "  config id       :  " + configId );
        lg.i( logPrefix + "  vpn name        :  " + vpnName );
        lg.i( logPrefix + "  server address  :  " + serverAddress );
        lg.i( logPrefix + "  user name       :  " + userName );
        lg.i( logPrefix + "  password        :  " + hashForLog( password ) );
        lg.i( logPrefix + "  use-ppe-encr    :  " + usePppEncryption );

        // rawResult is printed even in simulated mode, where pushAlongInner never reads it.
        lg.i( logPrefix + "  rawResult       :  " + rawResult );
        lg.i( logPrefix + "  error-condition :  " + errorCondition );
        if( errorCondition == null ) {
            lg.i( logPrefix + "  vpn-added       :  " + vpnAdded );
        } else {
            assert vpnAdded == false;
        }

    }    

    /**************************************************************************/
    
    public int rawResult = -98764;
    
    /**
     * Builds a VpnConfigInfo from the stored parameters and passes it to addVPN on the executor's
     * real HTC interface. Any exception is logged here and not rethrown, so the caller does not
     * see the failure.
     */
    @Override
    protected final void initiateLowLevelWork_Native() throws Exception {
            
        try {
            mdmExec.logger.i( "initiating low-level native vpn-pptp-low-add operation" );
            VpnConfigInfo info = new VpnConfigInfo();
            info.setVpnType( 0 );
            info.setConfigId( configId );
            // Name, server address and the encryption flag go in one PPTP call; the credentials
            // and the config id are set separately.
            info.setPPTP_VPN( vpnName, serverAddress, usePppEncryption );
            info.setUsername( userName );
            info.setPassword( password );
            mdmExec.realHtcMdmIface.addVPN( info );
        } catch( Exception e ) {
            mdmExec.logger.e( "problems initiating low-level native vpn-pptp-low-add operation", e );
        }
        
    }
}
