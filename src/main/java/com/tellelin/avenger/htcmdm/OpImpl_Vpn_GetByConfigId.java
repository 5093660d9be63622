package com.tellelin.avenger.htcmdm;

import android.annotation.TargetApi;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;
import com.tellelin.avenger.htcmdm.op.Op_Vpn_GetByConfigId;
import com.tellelin.avenger.htcmdm.opresult.OpResult_Vpn_GetByConfigId;

/*
 * 
 * methods on this op class can be called by clients;
 * that means they are executed in the context of the 'client' thread
 * (which is at least on a non-Avenger thread, and on some operating
 * systems is on the UI thread of a particular native process) -- so
 * we'd better postpone any actual work as long as possible
 * 
 */
class OpImpl_Vpn_GetByConfigId extends OpImpl
                                  implements Op_Vpn_GetByConfigId, 
                    			         OpResult_Vpn_GetByConfigId {  
  /** parameter -- the config-id this operation should get VPN info for */
  String configId = null;
  /**
   * Set once the result has been interpreted; a later push ends the operation with false without
   * calling the interface again.
   */
  boolean processedLowLevelOperationResult = false;
  
  /** low-level operation result -- the result object we get from the Android low-level operation */
  public VpnConfigInfo resultInfo = null;
  /** low-level operation result -- the result code we get from the Android low-level operation */
  public int rawResultCode = -98764;
  
  /**
   * True only for raw code 7 with a non-null result object, or when injected while simulating.
   */
  boolean vpnInfoFound = false;
  /**
   * Null on success; -400 gives "vpn_get_by_config_id_failed", any other code gets it appended,
   * e.g. -7 gives "..._uncategorized_other_error_-7".
   */
  String errorCondition = null;
  public String configIdFeedback = null;
  
  /** by 'feedback', i mean the result information we brought back from the API call */
  int vpnType = -1;
  String vpnName = null;
  String serverAddress = null;
  String userName = null;
  String password = null;
  /**
   * Backs the UsePppEncryption getter and setter.
   */
  boolean usePpeEncryption = false;
  
  
  /*
   * operation-specific work
   */

  
  @TargetApi(9)
  OpImpl_Vpn_GetByConfigId(ZpHtcMdmExecutor exec) { 
    super(exec);
  }
  

  // ======================================================================
  //    methods inherited from the Op interface
  // ======================================================================

  @Override
  public final boolean checkWhetherReadyToPerform() {
    return (configId != null);
  }
  
  
  // ======================================================================
  //    methods implemented from the Op_Vpn_GetByConfigId interface
  // ======================================================================

  @TargetApi(9)
  public final void setParm_ConfigId(String ci) { 
    // Accepted only before performance starts and only if non-empty; otherwise logged and ignored,
    // keeping any earlier id.
    if(!isInPrePerformanceStatus() || ((ci == null) || ci.isEmpty())) {
      mdmExec.loggerOtherThread.e("invalid OpImpl_Vpn_GetByConfigId set-parm-ConfigId, current status " + status.toString() + ", ci [" + ci + "]");
      return;
    }

    configId = ci;
  }
  
  
  public final OpResult_Vpn_GetByConfigId perform() { 
    // The cast holds because this object implements the result interface itself.
    return (OpResult_Vpn_GetByConfigId)super.perform();
  }
  
  
  // ======================================================================
  //    methods implemented from the OpResult_Vpn_GetByConfigId interface
  // ======================================================================
  
  public final boolean getResult_VpnInfoFound() {
    return vpnInfoFound;
  }
  public final void setResultInjected_VpnInfoFound(boolean v) {
    vpnInfoFound = v;
  }
  
  
  public final String getResult_ErrorCondition() {
    return errorCondition;
  }
  public final void setResultInjected_ErrorCondition(String v) {
    errorCondition = v;
  }
  
  
  public final String getResult_ConfigIdFeedback() {
    return configIdFeedback;
  }
  public final void setResultInjected_ConfigIdFeedback(String v) {
    configIdFeedback = v;
  }
  
  
  public final int getResult_VpnType() {
    return vpnType;
  }
  public final void setResultInjected_VpnType(int v) {
    vpnType = v;
  }
  
  
  public final String getResult_VpnName() {
    return vpnName;
  }
  public final void setResultInjected_VpnName(String v) {
    vpnName = v;
  }
  
  
  public final String getResult_ServerAddress() {
    return serverAddress;
  }
  public final void setResultInjected_ServerAddress(String v) {
    serverAddress = v;
  }
  
  
  public final String getResult_UserName() {
    return userName;
  }
  public final void setResultInjected_UserName(String v) {
    userName = v;
  }
  
  
  public final String getResult_Password() {
    return password;
  }
  public final void setResultInjected_Password(String v) {
    password = v;
  }
  
  
  public final boolean getResult_UsePppEncryption() {
    return usePpeEncryption;
  }
  public final void setResultInjected_UsePppEncryption(boolean v) {
    usePpeEncryption = v;
  }
  
  
  // ======================================================================
  //    methods inherited from the avenger operation abstract base class
  // ======================================================================
  
  /*
   * first, give the abstract methods implementations that are suitable 
   * for *native* implementations of vpn-get-by-config-id
   */
  
  @Override
  public final void pushAlongInner() { 
    if(!processedLowLevelOperationResult) { 
      initiateLowLevelOperationIfNotDoneAlready(); 
      if(lowLevelOperationResultIsAvailable()) { 
        // While simulating, every result field comes only from the setResultInjected_ methods.
        if(mdmExec.prefs.supportSimulationOfHtcMdmApi) { 
          // no-op, vpnInfoFound will get set via injection
        } else { 
          mdmExec.logger.i("interpreting result of vpn-get-by-config-id");
          
          mdmExec.logger.i("contacted HtcIfDevicePolicyManager to vpn-get-by-config-id, result [" + rawResultCode + "]");
          
          mdmExec.logger.d("  will check against condition 'DPM_ERROR_GET_VPN_SUCCESS'  [7]");
          mdmExec.logger.d("  will check against condition 'DPM_ERROR_GET_VPN_FAILED'   [-400]");
          
          // 7 is success and -400 is a known failure; anything else, including the initial -98764,
          // is uncategorized.
          if(7 == rawResultCode) { 
            mdmExec.logger.i("vpn-get-by-config-id operation succeeded");
            vpnInfoFound = true;
          } else if(-400 == rawResultCode) { 
            mdmExec.logger.e("vpn-get-by-config-id operation failed");
            errorCondition = "vpn_get_by_config_id_failed";
          } else { 
            mdmExec.logger.e("vpn-get-by-config-id operation failed, unknown result [" + rawResultCode + "]");
            errorCondition = "vpn_get_by_config_id_failed_with_uncategorized_other_error_" + rawResultCode;
          }          
          
          // After this, a found VPN in the native path always has a result object.
          if(vpnInfoFound && (resultInfo == null)) { 
            // success was reported without a result object
            mdmExec.logger.e("vpn-get-by-config-id operation supposedly succeeded, but got null back, changing to failure");
            vpnInfoFound = false;
            errorCondition = "vpn_get_by_config_id_failed_with_null_result";
          }
          
          // Fields are copied whenever an object came back, even on failure, so they can be
          // non-default while vpnInfoFound is false.
          if((resultInfo != null)) { 
            configIdFeedback = convertToNullIfEmpty(resultInfo.getConfigId());
            vpnType = resultInfo.getVpnType();
            // Empty strings become null, so callers see a single "absent" value.
            vpnName = convertToNullIfEmpty(resultInfo.getVpnName());
            serverAddress = convertToNullIfEmpty(resultInfo.getServerAddress());
            userName = convertToNullIfEmpty(resultInfo.getUsername());
            password = convertToNullIfEmpty(resultInfo.getPassword());
            usePpeEncryption = resultInfo.getPPPencryption();
          }
        }
        
        processedLowLevelOperationResult = true;
        // Success follows vpnInfoFound.
        endOperation(getResult_VpnInfoFound());
      }
    } else { 
      // operation has already been performed, will not touch the HTC MDM interface again
      endOperation(false);
    }
  }

  
  @Override
  protected final void dumpResultsInner(final String logPrefix, 
                                        final Logger lg, 
                                        boolean knownToBeAnInternalThread) {
    lg.i(logPrefix + "  config-id       :  " + configId);
    
    lg.i(logPrefix + "  rawResultCode   :  " + rawResultCode);
    
    lg.i(logPrefix + "  error-condition :  " + errorCondition);
    if(errorCondition == null) { 
      lg.i(logPrefix + "  vpn-info-found  :  " + getResult_VpnInfoFound());
    } else { 
      // Rule kept: a set error condition implies no VPN was found.
      assert(!getResult_VpnInfoFound());
    }
    
    lg.i(logPrefix + "  have-obj-back   :  " + (resultInfo != null));
    
    lg.i(logPrefix + "  config-id-back  :  " + configIdFeedback);
    
    lg.i(logPrefix + "  vpn-type-as-int :  " + vpnType);
    {
      String vpnTypeStr = null;
      // Only type 0 has a name here; other values are logged only as the integer.
      if(0 == vpnType) { 
        vpnTypeStr = "PPTP";
      }
      if(vpnTypeStr != null) { 
        lg.i(logPrefix + "  vpn-type        :  " + vpnTypeStr);
      }
    }

    lg.i(logPrefix + "  vpn-name        :  " + vpnName);
    
    lg.i(logPrefix + "  server-address  :  " + serverAddress);
    
    lg.i(logPrefix + "  user-name       :  " + userName);
    
    // The password is passed through hashForLog before it reaches the log.
    lg.i(logPrefix + "  password        :  " + hashForLog(password));
    
    lg.i(logPrefix + "  use-ppe-encr    :  " + usePpeEncryption);
  }
  
  
  @Override
  protected final void initiateLowLevelWork_Native() throws Exception { 
    try { 
      mdmExec.logger.i("initiating low-level native vpn-get-by-config-id operation");
      // The return value is not used; the outcome is judged later from rawResultCode and
      // resultInfo.
      mdmExec.realHtcMdmIface.getVPNByConfigId(configId);
    } catch(Exception e) { 
      // Exceptions are logged and swallowed, so this method does not throw from the call.
      mdmExec.logger.e("problems initiating low-level native vpn-get-by-config-id operation", e);
    }
  }

}
