package com.tellelin.avenger.htcmdm;

import android.annotation.TargetApi;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.VpnConfigInfo;
import com.tellelin.avenger.htcmdm.op.Op_Vpn_DeleteByConfigId;
import com.tellelin.avenger.htcmdm.opresult.OpResult_Vpn_DeleteByConfigId;

/*
 * 
 * methods on this op class can be called by clients;
 * that means they are executed in the context of the 'client' thread
 * (which is at least on a non-Avenger thread, and on some operating
 * systems is on the UI thread of a particular native process) -- so
 * we'd better postpone any actual work as long as possible
 * 
 */
class OpImpl_Vpn_DeleteByConfigId extends OpImpl
                                  implements Op_Vpn_DeleteByConfigId, 
                                             OpResult_Vpn_DeleteByConfigId {  
  /** parameter -- the config-id this operation should delete VPN info on */
  String configId = null;
  /**
   * Set once the result has been interpreted; any later push takes the else branch and ends the
   * operation with false without touching the HTC MDM interface again.
   */
  boolean processedLowLevelOperationResult = false;
  
  /** low-level operation result -- the result object we get from the Android low-level operation */
  public VpnConfigInfo resultInfo = null;
  /** low-level operation result -- the result code we get from the Android low-level operation */
  public int rawResultCode = -98764;
  
  /**
   * True only when the native result code is 6, or when injected while simulating.
   */
  boolean vpnInfoDeleted = false;
  /**
   * Null unless the delete failed; a failure embeds the raw code, so a result of -5 gives
   * "vpn_delete_by_config_id_failed_with_uncategorized_other_error_-5".
   */
  String errorCondition = null;
  /**
   * Config-id read back from the result object; null when no object came back or its id was empty.
   */
  public String configIdFeedback = null;

  /*
   * operation-specific work
   */

  
  @TargetApi(9)
  OpImpl_Vpn_DeleteByConfigId(ZpHtcMdmExecutor exec) { 
    super(exec);
  }
  

  // ======================================================================
  //    methods inherited from the Op interface
  // ======================================================================

  @Override
  public final boolean checkWhetherReadyToPerform() {
    // setParm_ConfigId never stores a null or empty id, so a non-null configId here is also
    // non-empty.
    return (configId != null);
  }
  
  
  // ======================================================================
  //    methods implemented from the Op_Vpn_DeleteByConfigId interface
  // ======================================================================

  @TargetApi(9)
  public final void setParm_ConfigId(String ci) { 
    // The id is accepted only before performance starts and only if non-empty; otherwise the call
    // is logged and ignored, and any earlier id stays.
    if(!isInPrePerformanceStatus() || ((ci == null) || ci.isEmpty())) {
      mdmExec.loggerOtherThread.e("invalid OpImpl_Vpn_DeleteByConfigId set-parm-ConfigId, current status " + status.toString() + ", ci [" + ci + "]");
      return;
    }

    configId = ci;
  }
  
  
  /**
   * The cast holds because this object implements the result interface itself.
   */
  public final OpResult_Vpn_DeleteByConfigId perform() { 
    return (OpResult_Vpn_DeleteByConfigId)super.perform();
  }
  
  
  // ======================================================================
  //    methods implemented from the OpResult_Vpn_DeleteByConfigId interface
  // ======================================================================
  
  public final boolean getResult_VpnInfoDeleted() {
    return vpnInfoDeleted;
  }
  public final void setResultInjected_VpnInfoDeleted(boolean v) {
    vpnInfoDeleted = v;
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
  
  
  // ======================================================================
  //    methods inherited from the avenger operation abstract base class
  // ======================================================================
  
  /*
   * first, give the abstract methods implementations that are suitable 
   * for *native* implementations of vpn-delete-by-config-id 
   */
  
  @Override
  public final void pushAlongInner() { 
    if(!processedLowLevelOperationResult) { 
      initiateLowLevelOperationIfNotDoneAlready(); 
      if(lowLevelOperationResultIsAvailable()) { 
        // While simulating, the raw code and result object are not read; results come only through
        // the setResultInjected_ methods.
        if(mdmExec.prefs.supportSimulationOfHtcMdmApi) { 
          // no-op, vpnInfoDeleted will get set via injection 
        } else { 
          mdmExec.logger.i("interpreting result of vpn-delete-by-config-id");
          
          mdmExec.logger.i("contacted HtcIfDevicePolicyManager to vpn-delete-by-config-id, result [" + rawResultCode + "]");
          
          mdmExec.logger.d("  will check against condition 'DPM_ERROR_DELETE_VPN_SUCCESS'  [6]");          
          
          // Only 6 counts as success; every other code, including the initial -98764, becomes a
          // failure.
          if(6 == rawResultCode) { 
            mdmExec.logger.i("vpn-delete-by-config-id operation succeeded");
            vpnInfoDeleted = true;          
          } else { 
            mdmExec.logger.e("vpn-delete-by-config-id operation failed, unknown result [" + rawResultCode + "]");
            errorCondition = "vpn_delete_by_config_id_failed_with_uncategorized_other_error_" + rawResultCode;
          }
          
          // Feedback is taken whenever an object came back, even on failure.
          if((resultInfo != null)) { 
            configIdFeedback = convertToNullIfEmpty(resultInfo.getConfigId());
          }
        }
        
        processedLowLevelOperationResult = true;
        // Success follows vpnInfoDeleted, which when simulating is whatever was injected.
        endOperation(getResult_VpnInfoDeleted());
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
      lg.i(logPrefix + "  vpn-info-deleted:  " + getResult_VpnInfoDeleted());
    } else { 
      // Rule kept: a set error condition implies nothing was deleted.
      assert(!getResult_VpnInfoDeleted());
    }
    
    lg.i(logPrefix + "  have-obj-back   :  " + (resultInfo != null));
    
    lg.i(logPrefix + "  config-id-back  :  " + configIdFeedback);
  }
  
 
  @Override
  protected final void initiateLowLevelWork_Native() throws Exception { 
    try { 
      mdmExec.logger.i("initiating low-level native vpn-delete-by-config-id operation");
      final VpnConfigInfo objConfigInfo = new VpnConfigInfo();
      objConfigInfo.setConfigId(configId);
      // Nothing is read back from this call; the outcome is judged later from rawResultCode and
      // resultInfo.
      mdmExec.realHtcMdmIface.deleteVPN(objConfigInfo); 
    } catch(Exception e) { 
      // Exceptions are logged and swallowed, so despite its throws clause this method does not
      // throw from the call.
      mdmExec.logger.e("problems initiating low-level native vpn-delete-by-config-id operation", e);
    }
  }
}
