/*
 * Reads the device MDM interface version. With simulation enabled it runs through the base class's
 * low-level machinery; otherwise it calls getEdmVersion on mdmExec.realHtcMdmIface directly in
 * pushAlongInner, succeeding only for a non-null, non-empty string. getResult_Version returns a
 * fixed placeholder when no version is stored.
 */
package com.tellelin.avenger.htcmdm;

import android.annotation.TargetApi;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op_GetHtcMdmIfaceVersion;
import com.tellelin.avenger.htcmdm.opresult.OpResult_GetHtcMdmIfaceVersion;

class OpImpl_GetHtcMdmIfaceVersion
extends
   OpImpl
implements
   Op_GetHtcMdmIfaceVersion,
   OpResult_GetHtcMdmIfaceVersion
{
   // OpResult_GetHtcMdmIfaceVersion
   //
   boolean processedLowLevelSimulatedOperationResult = false;

   /**
    * Null until a version is read or injected; getResult_Version maps null to a placeholder.
    */
   public String version = null;


   OpImpl_GetHtcMdmIfaceVersion(
      ZpHtcMdmExecutor zpHtcMdmExecutorVal
   ) {
      super(zpHtcMdmExecutorVal);
   }


   @Override
   public final boolean checkWhetherReadyToPerform()
   {
      return true;
   }


   @Override
   public final OpResult_GetHtcMdmIfaceVersion perform()
   {
      return (OpResult_GetHtcMdmIfaceVersion) super.perform();
   }


   @TargetApi(9)
   @Override
   public final void pushAlongInner()
   {
      // Only the simulated path uses the start-and-wait low-level steps; the real path finishes
      // within a single pass.
      if (mdmExec.prefs.supportSimulationOfHtcMdmApi) {
         //
         if (!processedLowLevelSimulatedOperationResult) {
            {
               initiateLowLevelOperationIfNotDoneAlready();
            }
            if (lowLevelOperationResultIsAvailable()) {
               //
               processedLowLevelSimulatedOperationResult = true;
               endOperation(lowLevelOperationSucceeded());
            }
         }
         else
            endOperation(false);
      }
      else {
         //
         if (null == mdmExec.realHtcMdmIface)
            {}
         else {
            try {
               mdmExec.logger.i("now consulting HtcIfDevicePolicyManager for HTC MDM API version");
               //
               version = mdmExec.realHtcMdmIface.getEdmVersion();
               //
               if (null == version)
                  {}
               else if (version.isEmpty())
                  {}
               else {
                  mdmExec.logger.i("consulted HtcIfDevicePolicyManager for HTC MDM API version, result [" + version + "]");
                  endOperation(true);
                  return;
               }
               // Reaching here means the version was null or empty; throwing sends control to the
               // catch, which logs the problem and ends with failure.
               throw new Exception("HtcIfDevicePolicyManager unexpected returned a null-or-empty version");
            }
            catch  (Exception e) {
               mdmExec.logger.e("there were problems consulting HtcIfDevicePolicyManager for HTC MDM API version", e);
               //
               endOperation(false);
               return;
            }
         }
      }
   }


   @Override
   public final String getResult_Version()
   {
      // Example: a null version gives "_UNKNOWN_HTC_MDM_VERSION_", but an empty string stored by a
      // failed read is returned as is.
      return
            (null == version)
         ?  "_UNKNOWN_HTC_MDM_VERSION_"
         :  version;
   }


   public final void setResultInjected_Version(String v)
   {
      version = v;
   }


   @Override
   protected final void dumpResultsInner(
      String
                logPrefix,
      Logger
                lg,
      boolean
                knownToBeAnInternalThread
   ) {
      lg.i(logPrefix + "  version         :  " + version);
   }


   @Override
   protected final void initiateLowLevelWork_Native()
      throws  Exception
   {
      throw new Exception("not implemented *** because not used ***");
   }
}
