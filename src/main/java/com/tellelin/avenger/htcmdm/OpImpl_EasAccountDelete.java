/*
 * Removes an Exchange ActiveSync account, chosen by email address alone, through
 * mdmExec.realHtcMdmIface and reports whether it was removed. The caller sets the address with
 * setParm_EmailAddress before performance and then calls perform(). Each pushAlongInner pass asks
 * the base class to start the native delete and, once a result is available, maps rawResult to
 * accountRemoved or errorCondition and ends the operation. With simulation enabled the mapping is
 * skipped, so only default or injected results are reported.
 */
package com.tellelin.avenger.htcmdm;

import android.annotation.TargetApi;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op_EasAccountDelete;
import com.tellelin.avenger.htcmdm.opresult.OpResult_EasAccountDelete;

class OpImpl_EasAccountDelete
extends
   OpImpl
implements
   Op_EasAccountDelete,
   OpResult_EasAccountDelete
{
   // Op_EasAccountDelete
   //
   String emailAddress = null;

   // OpResult_EasAccountDelete
   //
   boolean processedLowLevelOperationResult = false;

   /**
    * Public and not written by this class; the code read in pushAlongInner comes from outside.
    */
   public int rawResult = -98764;

   /**
    * True only for result code 2, or when injected.
    */
   boolean accountRemoved = false;

   /**
    * Null unless a failure code is seen; an unknown code such as -7 gives
    * "..._uncategorized_other_error_-7".
    */
   String errorCondition = null;


   OpImpl_EasAccountDelete(
      ZpHtcMdmExecutor zpHtcMdmExecutorVal
   ) {
      super(zpHtcMdmExecutorVal);
   }


   @Override
   @TargetApi(9)
   public final boolean checkWhetherReadyToPerform()
   {
      // The email address is the only required input, matching the native call, which takes
      // nothing else.
      return
            (null != emailAddress);
   }


   @TargetApi(9)
   @Override
   public final void setParm_EmailAddress(String eaVal)
   {
      // After performance has begun the address cannot change; the attempt is only logged.
      if (!isInPrePerformanceStatus()) {
         mdmExec.loggerOtherThread.e("invalid Op_EasAccountDelete set-parm-EmailAddress, current status " + status.toString() + ", ea [" + eaVal + "]");
         return;
      }
      // Null and empty values are rejected and leave emailAddress null, so the operation is not
      // ready.
      if (null == eaVal)
         {}
      else if (eaVal.isEmpty())
         {}
      else {
         emailAddress = eaVal;
         return;
      }
      mdmExec.loggerOtherThread.e("invalid Op_EasAccountDelete set-parm-EmailAddress, current status " + status.toString() + ", ea [" + eaVal + "]");
      return;
   }


   @Override
   public final OpResult_EasAccountDelete perform()
   {
      return (OpResult_EasAccountDelete) super.perform();
   }


   @Override
   public final void pushAlongInner()
   {
      // A second pass after the result has been processed ends the operation with failure.
      if (!processedLowLevelOperationResult) {
         {
            initiateLowLevelOperationIfNotDoneAlready();
         }
         if (lowLevelOperationResultIsAvailable()) {
            //
            //    "Removes an EAS account from the device.  Delete
            //    only requires email address of an EAS account as
            //    all other fields have no effect on the delete
            //    result."
            //
            if (mdmExec.prefs.supportSimulationOfHtcMdmApi)
               {}
            else {
               mdmExec.logger.i("interpreting result of exchange-active-sync-acct-delete");
               //
               mdmExec.logger.i("contacted HtcIfDevicePolicyManager to exchange-active-sync-acct-delete, result [" + rawResult + "]");
               //
               mdmExec.logger.d("  will check against condition 'DPM_ERROR_REMOVE_EAS_ACCOUNT_SUCCESS'  [2]");
               mdmExec.logger.d("  will check against condition 'DPM_ERROR_EAS_ACCT_DELETE_FAILED'      [-203]");
               //
               if (2 == rawResult) {
                  mdmExec.logger.i("exchange-active-sync-acct-delete operation succeeded");
                  accountRemoved = true;
               }
               else if (-203 == rawResult) {
                  mdmExec.logger.e("exchange-active-sync-acct-delete operation failed");
                  //
                  errorCondition = "exchange_active_sync_acct_delete_failed";
               }
               else {
                  mdmExec.logger.e("exchange-active-sync-acct-delete operation failed, unknown result [" + rawResult + "]");
                  errorCondition = "exchange_active_sync_acct_delete_failed_with_uncategorized_other_error_" + rawResult;
               }
            }
            // Marked before ending so that a later pass does not interpret the same result again.
            processedLowLevelOperationResult = true;
            endOperation(accountRemoved);
         }
      }
      else
         endOperation(false);
   }


   @Override
   public final boolean getResult_AccountRemoved()
   {
      return accountRemoved;
   }


   public final void setResultInjected_AccountRemoved(boolean v)
   {
      accountRemoved = v;
   }


   @Override
   public final String getResult_ErrorCondition()
   {
      return errorCondition;
   }


   public final void setResultInjected_ErrorCondition(String v)
   {
      errorCondition = v;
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
      lg.i(logPrefix + "  email address   :  " + emailAddress);
      lg.i(logPrefix + "  rawResult       :  " + rawResult);
      lg.i(logPrefix + "  error-condition :  " + errorCondition);
      // A recorded error implies accountRemoved is false, since no branch that sets errorCondition
      // sets it; the assert is checked only when assertions are enabled.
      if (null == errorCondition)
         lg.i(logPrefix + "  acct-deleted    :  " + accountRemoved);
      else
         assert !accountRemoved;
   }


   @Override
   protected final void initiateLowLevelWork_Native()
      throws  Exception
   {
      try {
         // Exceptions are logged and not rethrown; the result is read from rawResult on a later
         // pass.
         mdmExec.logger.i("initiating low-level native exchange-active-sync-acct-delete operation");
         //
         mdmExec.realHtcMdmIface.deleteEasAccount(
            emailAddress
         );
         //
         // The ultimate result state of the operation will be
         // available next time pushAlong() is called, so we needn't
         // be concerned with this, here.
      }
      catch  (Exception e) {
         mdmExec.logger.e("problems initiating low-level native exchange-active-sync-acct-delete operation", e);
      }
   }
}
