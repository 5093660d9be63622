/*
 * Runs an SD card encryption request as an operation that OpImpl advances through repeated
 * pushAlongInner calls. In simulation mode it relies on the base class's low-level initiation and
 * result checks, and ends with lowLevelOperationSucceeded. Otherwise it calls encryptSDcards on
 * realHtcMdmIface, maps the returned status onto encryptionIsActive and errorCondition, and ends
 * the operation. The setResultInjected methods store results directly, and dumpResultsInner logs
 * them.
 */
package com.tellelin.avenger.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.htcmdm.op.Op_EncryptSdCards;
import com.tellelin.avenger.htcmdm.opresult.OpResult_EncryptSdCards;

/**
 * Asks the interface to encrypt SD cards. There are no parameters. Outside simulation the call and
 * its interpretation happen within a single push.
 */
class OpImpl_EncryptSdCards
extends
   OpImpl
implements
   Op_EncryptSdCards,
   OpResult_EncryptSdCards
{
   // OpResult_EncryptSdCards
   //
   boolean processedLowLevelSimulatedOperationResult = false;

   /**
    * This starting value matches none of the codes 2, 0 or 1. The real path overwrites it before
    * checking, so it survives only when encryptSDcards was not called or threw.
    */
   public int rawResult = -98764;

   boolean encryptionIsActive = false;

   String errorCondition = null;


   OpImpl_EncryptSdCards(
      ZpHtcMdmExecutor zpHtcMdmExecutorVal
   ) {
      super(zpHtcMdmExecutorVal);
   }


   @Override
   public final boolean checkWhetherReadyToPerform()
   {
      // With no parameters there is nothing to check, so the operation is always ready.
      return true;
   }


   @Override
   public final OpResult_EncryptSdCards perform()
   {
      return (OpResult_EncryptSdCards) super.perform();
   }


   @Override
   public final void pushAlongInner()
   {
      // Only simulation goes through initiateLowLevelOperationIfNotDoneAlready. The real path
      // calls encryptSDcards directly below.
      if (mdmExec.prefs.supportSimulationOfHtcMdmApi) {
         //
         if (!processedLowLevelSimulatedOperationResult) {
            {
               initiateLowLevelOperationIfNotDoneAlready();
            }
            if (lowLevelOperationResultIsAvailable()) {
               //
               processedLowLevelSimulatedOperationResult = true;
               // In simulation the outcome comes from lowLevelOperationSucceeded.
               // encryptionIsActive and errorCondition keep only what the setResultInjected
               // methods stored.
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
            // Reached only when realHtcMdmIface is non-null. When it is null, this push returns
            // without ending the operation.
            try {
               mdmExec.logger.i("now encrypting SD cards");
               //
               rawResult = mdmExec.realHtcMdmIface.encryptSDcards();
               //
               mdmExec.logger.i("contacted HtcIfDevicePolicyManager to encrypt SD cards, result [" + rawResult + "]");
               //
               mdmExec.logger.d("  will check against condition 'SD_ENCRYPTION_STATUS_ACTIVE'             [2]");
               mdmExec.logger.d("  will check against condition 'SD_ENCRYPTION_STATUS_NO_SDCARD'          [0]");
               mdmExec.logger.d("  will check against condition 'SD_ENCRYPTION_STATUS_PASSWORD_REQUIRED'  [1]");
               //
               if (2 == rawResult) {
                  mdmExec.logger.i("SD card encryption status is now active");
                  // Only status 2 sets this flag, and the flag is what endOperation receives, so
                  // statuses 0, 1 and any unknown code end the operation as failed.
                  encryptionIsActive = true;
               }
               else if (0 == rawResult) {
                  mdmExec.logger.e("could not encrypt SD cards, claim is that no SD card found");
                  errorCondition = "encrypt_sd_card_failed_with_missing_sd_card";
               }
               else if (1 == rawResult) {
                  mdmExec.logger.e("could not encrypt SD cards, claim is that password is required");
                  errorCondition = "encrypt_sd_card_failed_with_demand_for_password";
               }
               else {
                  mdmExec.logger.e("could not encrypt SD cards, unknown result [" + rawResult + "]");
                  // The raw code is appended, so a result of 5 gives
                  // encrypt_sd_card_failed_with_unknown_status_5.
                  errorCondition = "encrypt_sd_card_failed_with_unknown_status_" + rawResult;
               }
               //
               endOperation(encryptionIsActive);
            }
            catch  (Exception e) {
               mdmExec.logger.e("there were problems encrypting SD cards");
               mdmExec.logger.e("", e);
               // errorCondition is set here, so callers receive a reason with the failed result.
               errorCondition = "encrypt_sd_card_failed_with_exception";
               // rawResult is not updated when encryptSDcards throws, so the dump still shows its
               // previous value.
               endOperation(false);
               return;
            }
         }
      }
   }


   @Override
   public final boolean getResult_EncryptionIsActive()
   {
      return encryptionIsActive;
   }


   public final void setResultInjected_EncryptionIsActive(boolean v)
   {
      encryptionIsActive = v;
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
      lg.i(logPrefix + "  rawResult       :  " + rawResult);
      lg.i(logPrefix + "  error-condition :  " + errorCondition);
      // On the real path, status 2 sets the flag and leaves errorCondition null, and every other
      // outcome sets an error without the flag, so the assertion holds. Injected values must keep
      // the same rule.
      if (null == errorCondition)
         lg.i(logPrefix + "  encrypt-active  :  " + encryptionIsActive);
      else
         assert !encryptionIsActive;
   }


   @Override
   protected final void initiateLowLevelWork_Native()
      throws  Exception
   {
      throw new Exception("not implemented *** because not used ***");
   }
}
