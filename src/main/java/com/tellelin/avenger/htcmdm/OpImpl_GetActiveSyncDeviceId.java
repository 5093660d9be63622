/*
 * Supplies the ActiveSync device ID, preferring the value cached in
 * mdmExec.knownAndCachedActiveSyncId and otherwise running the low-level operation through the
 * base class. The cache is read, and the result copied, under mdmExec.htcExecutorLock, which
 * guards that shared state. Once the low-level path has begun, committedToUsingMdmFacilities makes
 * later passes ignore the cache, so one run never mixes both sources.
 */
package com.tellelin.avenger.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op_GetActiveSyncDeviceId;
import com.tellelin.avenger.htcmdm.opresult.OpResult_GetActiveSyncDeviceId;

class OpImpl_GetActiveSyncDeviceId
extends
   OpImpl
implements
   Op_GetActiveSyncDeviceId,
   OpResult_GetActiveSyncDeviceId
{
   // OpResult_GetActiveSyncDeviceId
   //
   boolean processedLowLevelOperationResult = false;

   /**
    * Set on the first pass that finds no cached ID; from then on a cached ID that appears later is
    * not used.
    */
   boolean committedToUsingMdmFacilities = false;

   /**
    * Public, and written here only from the cache or by injection, so its value after the
    * low-level path comes from outside this class.
    */
   public String activeSyncDeviceId = null;


   OpImpl_GetActiveSyncDeviceId(
      ZpHtcMdmExecutor zpHtcMdmExecutorVal
   ) {
      super(zpHtcMdmExecutorVal);
   }


   @Override
   public final boolean checkWhetherReadyToPerform()
   {
      // No inputs are needed, so the operation is always ready.
      return true;
   }


   @Override
   public final OpResult_GetActiveSyncDeviceId perform()
   {
      return (OpResult_GetActiveSyncDeviceId) super.perform();
   }


   @Override
   public final void pushAlongInner()
   {
      {
         // Copied under the lock into a local so the later checks act on one consistent value.
         final String localCachedId;
         {
            try {
               mdmExec.htcExecutorLock.lock();
               localCachedId = mdmExec.knownAndCachedActiveSyncId;
            }
            finally {
               mdmExec.htcExecutorLock.unlock();
            }
         }
         if (null != localCachedId) {
            if (!committedToUsingMdmFacilities) {
               try {
                  mdmExec.htcExecutorLock.lock();
                  activeSyncDeviceId = localCachedId;
                  mdmExec.logger.i("using already-cached ActiveSync Device ID " + activeSyncDeviceId);
               }
               finally {
                  mdmExec.htcExecutorLock.unlock();
               }
               // A cached ID ends the operation with success without any native call.
               endOperation(true);
               return;
            }
         }
      }
      if (!processedLowLevelOperationResult) {
         //
         // once the low-level operation has been started, a cached
         // value appearing later is no longer used
         //
         committedToUsingMdmFacilities = true;
         {
            initiateLowLevelOperationIfNotDoneAlready();
         }
         if (lowLevelOperationResultIsAvailable()) {
            processedLowLevelOperationResult = true;
            // Success comes from the base class's record of the low-level outcome, not from
            // whether activeSyncDeviceId is set.
            endOperation(lowLevelOperationSucceeded());
         }
      }
      else
         endOperation(false);
   }


   @Override
   public final String getResult_ActiveSyncDeviceId()
   {
      return activeSyncDeviceId;
   }


   public final void setResultInjected_ActiveSyncDeviceId(String v)
   {
      activeSyncDeviceId = v;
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
      lg.i(logPrefix + "  a.s.-dev-id     :  " + activeSyncDeviceId);
   }


   @Override
   protected final void initiateLowLevelWork_Native()
      throws  Exception
   {
      // Exceptions are logged and swallowed; the base class reports the outcome on a later pass.
      try {
         mdmExec.logger.i("initiating low-level native get-active-sync-device-id operation");
         //
         mdmExec.realHtcMdmIface.getActiveSyncDeviceId();
         //
         // The ultimate result state of the operation will be
         // available next time pushAlong() is called, so we needn't
         // be concerned with this, here.
      }
      catch  (Exception e) {
         mdmExec.logger.e("problems initiating low-level native get-active-sync-device-id operation", e);
      }
   }
}
