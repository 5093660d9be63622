/*
 * Adds an Exchange ActiveSync account through mdmExec.realHtcMdmIface and reports whether the
 * account now exists. Callers fill the account fields with the setParm_ methods while the
 * operation is still before performance, and then call perform(). checkWhetherReadyToPerform lets
 * it run only once all five required strings are set. Each pushAlongInner pass asks the base class
 * to start the native add and, once a result is available, maps rawResult to accountAdded or
 * errorCondition and ends the operation. With simulation enabled that mapping is skipped, so only
 * default or injected results are reported.
 */
package com.tellelin.avenger.htcmdm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.EasAccountInfo;
import com.tellelin.avenger.htcmdm.op.Op_EasAccountAdd;
import com.tellelin.avenger.htcmdm.opresult.OpResult_EasAccountAdd;

@SuppressLint("NewApi")
class OpImpl_EasAccountAdd
extends
   OpImpl
implements
   Op_EasAccountAdd,
   OpResult_EasAccountAdd
{
   // Op_EasAccountAdd
   //
   String displayName = null;
   /**
    * Like displayName, the next three strings must be non-null before the operation counts as
    * ready to perform.
    */
   String emailAddress = null;
   String serverAddress = null;
   String domainName = null;
   String userName = null;
   /**
    * Optional: it starts as an empty string, so the readiness check never needs it and an account
    * can be added with an empty password.
    */
   String password = "";
   /**
    * Optional, defaulting to no SSL; it is passed unchanged into EasAccountInfo.
    */
   boolean useSsl = false;

   // OpResult_EasAccountAdd
   //
   boolean processedLowLevelOperationResult = false;

   /**
    * Starts at -98764 and is public, and no method in this class writes it, so the code that
    * pushAlongInner interprets is stored from outside this class.
    */
   public int rawResult = -98764;

   /**
    * Set true for result code 1 and also for -202 (account already exists), so true means the
    * account is present, not that it was newly created.
    */
   boolean accountAdded = false;

   /**
    * Stays null unless a failure code is seen; the error value embeds the raw code for
    * unrecognised results, so a code of -5 gives "..._uncategorized_other_error_-5".
    */
   String errorCondition = null;


   OpImpl_EasAccountAdd(
      ZpHtcMdmExecutor zpHtcMdmExecutorVal
   ) {
      super(zpHtcMdmExecutorVal);
   }


   @Override
   @TargetApi(9)
   public final boolean checkWhetherReadyToPerform()
   {
      // password and useSsl have defaults and are not checked, so only the five strings decide
      // readiness.
      return
            (null != displayName)
         && (null != emailAddress)
         && (null != serverAddress)
         && (null != domainName)
         && (null != userName);
   }


   @TargetApi(9)
   @Override
   public final void setParm_DisplayName(String dnVal)
   {
      // Setters take effect only before performance; a late call is logged on loggerOtherThread
      // and leaves the field as it was.
      if (!isInPrePerformanceStatus()) {
         mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-DisplayName, current status " + status.toString() + ", dn [" + dnVal + "]");
         return;
      }
      // Null and empty strings both fall through to the error log and keep the earlier value,
      // which starts as null, so readiness still fails.
      if (null == dnVal)
         {}
      else if (dnVal.isEmpty())
         {}
      else {
         //
         //    "Non-empty display name must be provided for the
         //    account."
         //
         displayName = dnVal;
         return;
      }
      mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-DisplayName, current status " + status.toString() + ", dn [" + dnVal + "]");
      return;
   }


   @Override
   public final void setParm_EmailAddress(String eaVal)
   {
      if (!isInPrePerformanceStatus()) {
         mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-EmailAddress, current status " + status.toString() + ", ea [" + eaVal + "]");
         return;
      }
      if (null == eaVal)
         {}
      else if (eaVal.isEmpty())
         {}
      else {
         // Same rule as the other string setters: only a non-empty value replaces the field.
         emailAddress = eaVal;
         return;
      }
      mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-EmailAddress, current status " + status.toString() + ", ea [" + eaVal + "]");
      return;
   }


   @TargetApi(9)
   @Override
   public final void setParm_ServerAddress(String saVal)
   {
      if (!isInPrePerformanceStatus()) {
         mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-ServerAddress, current status " + status.toString() + ", sa [" + saVal + "]");
         return;
      }
      if (null == saVal)
         {}
      else if (saVal.isEmpty())
         {}
      else {
         serverAddress = saVal;
         return;
      }
      mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-ServerAddress, current status " + status.toString() + ", sa [" + saVal + "]");
      return;
   }


   @TargetApi(9)
   @Override
   public final void setParm_DomainName(String dnVal)
   {
      if (!isInPrePerformanceStatus()) {
         mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-DomainName, current status " + status.toString() + ", dn [" + dnVal + "]");
         return;
      }
      if (null == dnVal)
         {}
      else if (dnVal.isEmpty())
         {}
      else {
         domainName = dnVal;
         return;
      }
      mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-DomainName, current status " + status.toString() + ", dn [" + dnVal + "]");
      return;
   }


   @Override
   public final void setParm_UserName(String unVal)
   {
      if (!isInPrePerformanceStatus()) {
         mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-UserName, current status " + status.toString() + ", un [" + unVal + "]");
         return;
      }
      if (null == unVal)
         {}
      else if (unVal.isEmpty())
         {}
      else {
         userName = unVal;
         return;
      }
      mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-UserName, current status " + status.toString() + ", un [" + unVal + "]");
      return;
   }


   @Override
   public final void setParm_Password(String pwVal)
   {
      if (!isInPrePerformanceStatus()) {
         // In this status-failure log a non-null password is passed through hashForLog rather than
         // written out.
         mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-Password, current status " + status.toString() + ", pw [" + ((null == pwVal) ? null : hashForLog(pwVal)) + "]");
         return;
      }
      // Only null is rejected; an empty string is accepted and overwrites the default.
      if (null == pwVal)
         {}
      else {
         //
         //    "Empty string is accepted here."
         //
         password = pwVal;
         return;
      }
      mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-Password, current status " + status.toString() + ", pw [" + pwVal + "]");
   }


   @Override
   public final void setParm_UseSsl(boolean useSslVal)
   {
      if (!isInPrePerformanceStatus()) {
         mdmExec.loggerOtherThread.e("invalid Op_EasAccountAdd set-parm-UseSsl, current status " + status.toString() + ", ssl [" + useSslVal + "]");
         return;
      }
      // A boolean cannot be null or empty, so the status check is the only guard.
      useSsl = useSslVal;
   }


   @Override
   public final OpResult_EasAccountAdd perform()
   {
      // Narrows the inherited result to the add-specific result interface, which this class also
      // implements.
      return (OpResult_EasAccountAdd) super.perform();
   }


   @Override
   public final void pushAlongInner()
   {
      // After a result has been processed, any further pass ends the operation with failure
      // instead of interpreting it again.
      if (!processedLowLevelOperationResult) {
         {
            // Passes before a low-level result is available fall through without ending the
            // operation, so the work is resumed on a later pass.
            initiateLowLevelOperationIfNotDoneAlready();
         }
         if (lowLevelOperationResultIsAvailable()) {
            //
            //    "Attempts to add an exchange account"
            //
            if (mdmExec.prefs.supportSimulationOfHtcMdmApi)
               {}
            else {
               mdmExec.logger.i("interpreting result of exchange-active-sync-acct-add");
               //
               mdmExec.logger.i("contacted HtcIfDevicePolicyManager to exchange-active-sync-acct-add, result [" + rawResult + "]");
               //
               mdmExec.logger.d("  will check against condition 'DPM_ERROR_ADD_EAS_ACCOUNT_SUCCESS'  [1]");
               mdmExec.logger.d("  will check against condition 'DPM_ERROR_EAS_ACCT_ADD_FAILED'      [-201]");
               mdmExec.logger.d("  will check against condition 'DPM_ERROR_EAS_ACCT_ALREADY_EXISTS'  [-202]");
               //
               if (1 == rawResult) {
                  mdmExec.logger.i("exchange-active-sync-acct-add operation succeeded");
                  accountAdded = true;
               }
               else if (-201 == rawResult) {
                  mdmExec.logger.e("exchange-active-sync-acct-add operation failed (other reason)");
                  //
                  errorCondition = "exchange_active_sync_acct_add_failed_other";
               }
               else if (-202 == rawResult) {
                  mdmExec.logger.w("exchange-active-sync-acct-add operation \"succeeded\", but account setting already existed and there is no recourse to change it -- password, server, etc., may have changed, no way to detect this!! assuming success and identical settings!");
                  accountAdded = true;
               }
               else {
                  mdmExec.logger.e("exchange-active-sync-acct-add operation failed, unknown result [" + rawResult + "]");
                  errorCondition = "exchange_active_sync_acct_add_failed_with_uncategorized_other_error_" + rawResult;
               }
            }
            // Set before endOperation so that a later pass reaches the else branch and does not
            // repeat the interpretation.
            processedLowLevelOperationResult = true;
            endOperation(accountAdded);
         }
      }
      else
         endOperation(false);
   }


   @Override
   public final boolean getResult_AccountAdded()
   {
      return accountAdded;
   }


   /**
    * Lets a result be stored directly, which in simulation mode is the only way accountAdded
    * becomes true.
    */
   public final void setResultInjected_AccountAdded(boolean v)
   {
      accountAdded = v;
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


   @TargetApi(9)
   @Override
   protected final void dumpResultsInner(
      String
                logPrefix,
      Logger
                lg,
      boolean
                knownToBeAnInternalThread
   ) {
      lg.i(logPrefix + "  display name    :  " + displayName);
      lg.i(logPrefix + "  email address   :  " + emailAddress);
      lg.i(logPrefix + "  server address  :  " + serverAddress);
      lg.i(logPrefix + "  domain name     :  " + domainName);
      lg.i(logPrefix + "  user name       :  " + userName);
      // In this dump the password goes through hashForLog; an empty one shows as *empty*.
      lg.i(logPrefix + "  password        :  " + (password.isEmpty() ? "*empty*" : hashForLog(password)));
      lg.i(logPrefix + "  use-ssl         :  " + useSsl);
      lg.i(logPrefix + "  rawResult       :  " + rawResult);
      lg.i(logPrefix + "  error-condition :  " + errorCondition);
      // When an error was recorded accountAdded must be false, which holds because no branch that
      // sets errorCondition sets accountAdded; the assert only runs when assertions are enabled.
      if (null == errorCondition)
         lg.i(logPrefix + "  acct-added      :  " + accountAdded);
      else
         assert !accountAdded;
   }


   @Override
   protected final void initiateLowLevelWork_Native()
      throws  Exception
   {
      try {
         // Exceptions from building or sending the request are logged and swallowed here, so the
         // caller sees only whatever rawResult later holds.
         mdmExec.logger.i("initiating low-level native exchange-active-sync-acct-add operation");
         //
         EasAccountInfo easAccountInfo =
            new EasAccountInfo(
                  displayName,
                  emailAddress,
                  serverAddress,
                  domainName,
                  userName,
                  password,
                  useSsl
         );
         //
         mdmExec.realHtcMdmIface.addEasAccount(easAccountInfo);
         //
         // The ultimate result state of the operation will be
         // available next time pushAlong() is called, so we needn't
         // be concerned with this, here.
      }
      catch  (Exception e) {
         mdmExec.logger.e("problems initiating low-level native exchange-active-sync-acct-add operation", e);
      }
   }
}
