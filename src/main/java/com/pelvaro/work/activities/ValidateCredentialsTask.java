/*
 * Runs one sign-in attempt for a stored profile on a background thread and reports the outcome to
 * the sign-in screen. The constructor takes a ValidateCredentialsInputState holding the typed
 * offline PIN, AD password, security token and the AuthState; doInBackground either logs on online
 * through ProfileController or checks the secrets against the profile's local data, depending on
 * authState.m_doOfflineValidation. Both paths then check for a missing offline password and pick a
 * result intent. Failures come back as OfflinePasswordCreationException or
 * DeliveryServicesException and are turned into a status, a follow-up intent or saved input, all
 * written to one ValidateCredentialsOutState. onPostExecute hands that object to the
 * ValidateCredentialsTaskCallbacks on the UI thread.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo.AuthResult;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.activities.SignInActivity.AuthState;
import com.pelvaro.work.activities.SignInActivity.SignInMode;
import com.pelvaro.work.activities.SignInActivity.UserInputData;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks.AsyncTaskCancelCallback;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks.UIEventSink;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.securityutils.SecurityUtil;

public class ValidateCredentialsTask extends
                                     BaseAsyncTask<Void, Void, ValidateCredentialsTask.ValidateCredentialsOutState> {
    private static final Logger m_logger = Logger.getLogger("ValidateCredentialsTask");

    /**
     * Replaced by the constructor's argument; its authState must be set before construction or the
     * super call fails.
     */
    ValidateCredentialsInputState m_inputState = new ValidateCredentialsInputState();
    /**
     * Filled in step by step by doInBackground and returned as the task result, so a later step
     * may overwrite what an earlier one wrote.
     */
    ValidateCredentialsOutState outState = new ValidateCredentialsOutState();

    ValidateCredentialsTaskCallbacks m_callbacks = null;
    private UIEventSink m_uiCallback;

    public ValidateCredentialsTask(IUIActivityCallback uiActivityCallback, Context applicationContext,
            ValidateCredentialsTaskCallbacks callback, UIEventSink uiCallback, ValidateCredentialsInputState inputState) {

        // The gateway from the input state becomes the auth args of the execution context; an
        // empty value is filled in later from the profile's own gateway address.
        super(uiActivityCallback, applicationContext,
                new AuthCustomArgs(false, inputState.authState.m_AGToAuthenticateTo));

        this.m_uiCallback = uiCallback;
        m_callbacks = callback;
        this.m_inputState = inputState;

    }

    @Override
    protected void onPreExecute() {

        m_logger.i("ValidateCredentialsTask onPreExecute");
        // The UI sink gets a cancel hook, so a cancel from the UI reaches notifyOnCancel(true) for
        // this task.
        this.m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskCancelCallback() {
            @Override
            public void onCancelled() {
                notifyOnCancel(true);
            }
        }, true);
    }

    @Override
    protected ValidateCredentialsOutState doInBackground(Void... params) {

        m_logger.i("ValidateCredentialsTask doInBackground ");
        // A fresh result object is needed because both catch blocks write their error code into
        // it.
        outState.result = new DeliveryServicesResult();
        DSClientExecutionContext executionContext = getExecutionContext();
        Context applicationContext = executionContext.getApplicationContext();
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper((applicationContext));
        UserInputData userInputData = new UserInputData();
        int profileRowId = 0;
        ProfileData profileData = null;

        // Read before the try block, so the gateway switch below uses the requested gateway even
        // if the args are changed later.
        String agtoauthenticate = executionContext.getCustomAuthArgs().getAuthenticationAGFQDN();
        try {

            if (profileRowId == 0) {
                // The profile is looked up by the row id held in AuthState; if none is found, the
                // task returns the out state with no intent and the status of a new result.
                profileData = ProfileManager.getProfile(helper, m_inputState.authState.m_profilerowId);
                outState.m_profileData = profileData;
            }
            if (profileData != null) {

                // Cancellation is checked between the slow steps so a cancelled attempt stops
                // before the next network or crypto call.
                executionContext.throwIfCancelled();

                if (!m_inputState.authState.m_doOfflineValidation) {

                    m_logger.i("ValidateCredentialsTask doing online validation");
                    // Crypto providers are set up before any PIN or password decryption in the
                    // online path.
                    SecurityUtil.initCryptoProviders();

                    /**
                     * If the profile is not configured to the AG address to authenticate to, switch the profile to
                     * that gateway.
                     */
                    if (null != profileData.m_agInfo
                            && !profileData.isConfiguredToGateway(executionContext, agtoauthenticate)) {
                        // Only done when the profile has gateway info and is not yet set to the
                        // requested gateway; profiles without gateway info stay on their current
                        // setup.
                        m_logger.i("switching to gateway " + agtoauthenticate);
                        ProfileHelper.switchToGateway(executionContext, profileData, agtoauthenticate);
                    }

                    // With no gateway requested, the profile's own gateway address becomes the one
                    // to authenticate to.
                    if (null != profileData.m_agInfo && TextUtils.isEmpty(agtoauthenticate)) {
                        executionContext.getCustomAuthArgs()
                                .setAuthenticationAGFQDN(profileData.m_agInfo.getAccessGatewayAddress());
                    }

                    executionContext.throwIfCancelled();

                    // else we will do the validation on same profile

                    // Validate user input and supply password to the profileManager if needed
                    String adPasswordExtractedFromWorxPin = null;
                    // A typed offline PIN takes precedence: it is checked first and then used to
                    // unlock the stored AD password; otherwise a typed AD password is checked
                    // against the cached one.
                    if (!TextUtils.isEmpty(m_inputState.OfflinePassword)) {
                        // Extract AD password from here
                        m_logger.i("validating offline password");
                        profileData.validateWorxPin(executionContext, m_inputState.OfflinePassword, false);
                        adPasswordExtractedFromWorxPin =
                                profileData.getADPasswordFromWorxPin(executionContext, m_inputState.OfflinePassword);

                        // Set the AD password in user input data and call ProfileController.LOG_ON
                    }
                    else if (!TextUtils.isEmpty(m_inputState.ADPassword)) {
                        // Validate ADPassword against the cached AD password
                        profileData.validateADPasswordAgainstCachedADPassword(m_inputState.ADPassword);
                    }

                    // Transferring the user input data to our internal structure before calling the ProfileControllerAPI
                    userInputData.m_worxPin =
                            (m_inputState.OfflinePassword != null) ? m_inputState.OfflinePassword.toCharArray() : null;
                    // Password precedence is the typed AD password, then the one unlocked with the
                    // PIN, then null.
                    userInputData.m_password =
                            (m_inputState.ADPassword != null) ? m_inputState.ADPassword.toCharArray()
                                    : (adPasswordExtractedFromWorxPin != null ? adPasswordExtractedFromWorxPin
                                            .toCharArray() : null);
                    userInputData.m_securityToken =
                            (m_inputState.securityToken != null) ? m_inputState.securityToken.toCharArray() : null;

                    /**
                     * retrieving context data information form previous user input. this happens during if the user is
                     * responding to the security challenges, from the dialog prompted to the user to supply password
                     * and security challenges.
                     */
                    outState.mPreviousUserInputData = m_inputState.authState.mPreviousUserInputData;
                    // When the user answers a follow-up challenge without typing the PIN, the PIN
                    // and password from the earlier attempt fill any gaps. For example, an attempt
                    // that supplies only a token reuses the earlier PIN and password. The saved
                    // input is then cleared so it is not carried into the next round.
                    if (m_inputState.authState.mPreviousUserInputData != null && userInputData.m_worxPin == null) {
                        userInputData.m_worxPin =
                                (((userInputData.m_worxPin == null) && (m_inputState.authState.mPreviousUserInputData.m_worxPin != null)) ? m_inputState.authState.mPreviousUserInputData.m_worxPin
                                        : userInputData.m_worxPin);
                        userInputData.m_password =
                                (((userInputData.m_password == null) && (m_inputState.authState.mPreviousUserInputData.m_password != null)) ? m_inputState.authState.mPreviousUserInputData.m_password
                                        : userInputData.m_password);
                        outState.mPreviousUserInputData = null;
                    }
                    // The controller is tied to the same profile row that was loaded above.
                    ProfileController profileController =
                            ProfileController.getInstance(applicationContext, m_inputState.authState.m_profilerowId);

                    // The online log-on runs with the assembled input; a DeliveryServicesException
                    // from here lands in the catch block, which may save this input for the next
                    // challenge round.
                    profileController.doOperation(executionContext, ProfileControllerConstants.LOG_ON, userInputData);
                    profileData.checkTokenAndDoRefreshAppList(executionContext, applicationContext,
                            userInputData);
                    
                    //Reset OTPAuth counter
                    SharedPreferences OTPAuthSettings = applicationContext.getSharedPreferences("OTPAuthPref", Context.MODE_PRIVATE);
                    // Reached only after a successful online log-on, so a failed attempt leaves
                    // the stored OTP state as it was.
                    SharedPreferences.Editor editor = OTPAuthSettings.edit();
                    editor.putInt("OTPAuthKey", SignInActivity.PIN_AND_OTP_DEFAULT_STATE_VAL);
                    // commit writes synchronously, which is acceptable here because this runs off
                    // the UI thread.
                    editor.commit();
                    
                    m_logger.i("Online Login Successful");

                }
                else {
                    m_logger.i("ValidateCredentialsTask doing offline validation");


                    // The offline path checks the PIN with the flag set to true. If an earlier
                    // round left an offline-password exception in AuthState, the AD password is
                    // also saved under this PIN and the vault upgraded if needed.
                    if (!TextUtils.isEmpty(this.m_inputState.OfflinePassword)) {
                        profileData.validateWorxPin(executionContext, this.m_inputState.OfflinePassword, true);
                        if (m_inputState.authState.mOfflinePasswordCreationException != null) {
                            profileData.saveADPasswordUsingExistingOfflinePasswordAndUpgradeVaultIfNeeded(
                                    executionContext, this.m_inputState.OfflinePassword,
                                    m_inputState.authState.mOfflinePasswordCreationException);
                        }
                    }
                    else {
                        // Unlike the online branch, an empty or missing AD password still
                        // reaches offline validation.
                        profileData.validateADPasswordOffline(executionContext,
                                this.m_inputState.ADPassword != null ? this.m_inputState.ADPassword : "");
                    }


                    // if the code reached here it means the login was successful.
                    profileData.setOfflineAuthValid(true);

                    // Offline auth is marked valid only after one of the checks above returns
                    // without throwing.
                    m_logger.i("Offline Auth Successful");
                }


                // Reached by both the online and offline paths.
                executionContext.throwIfCancelled();

                // An offline password is required but none has been saved yet.
                if (profileData.m_account.isOfflinePasswordFlagEnabled()) {
                    // Thrown here and caught below so the user is sent to create an offline
                    // password, carrying the account's rules and flags.
                    if (!profileData.isOfflinePasswordSaved()) {
                        throw new OfflinePasswordCreationException(
                                AsyncTaskStatus.StatusOfflinePasswordDoesNotExist, profileData
                                        .getOfflinePasswordRules().getRules(), profileData.m_account
                                        .isOfflinePasswordFlagEnabled(), profileData.m_account
                                        .isPasswordCachingFlagEnabled(), profileData.m_account
                                        .isUserEntropyFlagEnabled());

                    }
                }

                // When the caller wants a result, an offline-only request from a named package
                // gets a SUCCESSFUL offline auth intent; any other request gets a success status
                // and the attempt count. Without a result request, the app's launch intent is
                // used.
                if (m_inputState.authState.m_ReturnResult) {
                    if ((m_inputState.authState.m_requestedAuthenticationType == SignInMode.OFFLINE_ONLY)
                            && (!TextUtils.isEmpty(m_inputState.authState.m_CallingPackage))) {
                        outState.resultIntent =
                                MAMDBHelper.getOfflineAuthResultIntent(applicationContext,
                                        m_inputState.authState.m_CallingPackage, m_inputState.authState.m_profilerowId,
                                        helper, AuthResult.SUCCESSFUL, true);

                    }
                    else {
                        outState.resultIntent =
                                SignInActivity.getResultIntent(AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess,
                                        m_inputState.authState.m_NumberOfAttemptsDone);
                    }
                }
                else {
                    outState.resultIntent = LaunchIntentClient.getLaunchIntent(applicationContext, null);

                }

            }

        }

        catch (OfflinePasswordCreationException exOffline) {
            // The exception's error code always becomes the status; only the codes handled below
            // also set an intent or switch mode.
            outState.result.setStatus(exOffline.getErrorCode());

            if ((exOffline.getErrorCode() == AsyncTaskStatus.StatusOfflinePasswordDoesNotExist)
                    || (exOffline.getErrorCode() == AsyncTaskStatus.StatusOfflinePasswordCreationRequired)) {

                m_logger.i("OfflinePasswordCreationException for  offline password does not exist");

                // A new offline password is needed, so the typed AD password is passed on and the
                // offline password slot is left null.
                outState.resultIntent =
                        SignInActivity.getOfflinePasswordCreationIntent(applicationContext,
                                m_inputState.authState.m_profilerowId, m_inputState.authState.m_ReturnResult,
                                null, m_inputState.ADPassword, exOffline);
            }
            else if ((exOffline.getErrorCode() == AsyncTaskStatus.StatusOfflinePasswordExpired)
                    || (exOffline.getErrorCode() == AsyncTaskStatus.StatusOfflinePasswordChangeRequired)) {

                m_logger.i("OfflinePasswordCreationException for offline password expired or change required");

                // The existing offline password must be changed, so the current one is passed on
                // and the AD password slot is left null.
                outState.resultIntent =
                        SignInActivity.getOfflinePasswordCreationIntent(applicationContext,
                                m_inputState.authState.m_profilerowId, m_inputState.authState.m_ReturnResult,
                                m_inputState.OfflinePassword, null, exOffline);

            }
            else if (exOffline.getErrorCode() == AsyncTaskStatus.StatusExistingOfflinePasswordPromptNeeded) {

                // Offline password exception is received for promoting the user for the WorxPin in order to encrypt
                // the
                // AD password collected
                m_logger.d("OfflinePasswordCreationException for prompting for WorxPin to encrypt the AD password");

                // store the exception and switch to offline-only sign in so the WorxPin is prompted for.
                outState.mOfflinePasswordCreationException = exOffline;
                // No intent is set here; the out state carries the exception and asks for
                // offline-only sign-in. That matches the offline branch above, which saves the AD
                // password when AuthState holds such an exception.
                outState.m_currentAuthenticationType = SignInMode.OFFLINE_ONLY;
            }

        }
        catch (DeliveryServicesException e) {
            // Errors that are neither exception type, such as runtime errors, are not caught and
            // leave the task without this status.
            outState.result.setStatus(e.getErrorCode());

            /**
             * since we encountered Authentication exception, we must save the previous userinputdata. so that during a
             * subsequent failure scenario, we have application context data available with us
             */
            if ((outState.result.getStatus() == AsyncTaskStatus.StatusAGAuthenticationFailed)
                    || (outState.result.getStatus() == AsyncTaskStatus.StatusSFFormsReceived)
                    || (outState.result.getStatus() == AsyncTaskStatus.StatusSFUpdateCredentials)) {
                // These statuses mean the server wants more input, so this attempt's input is kept
                // for the merge step in the next run.
                outState.mPreviousUserInputData = userInputData;
            }

            // Without a result request, no intent is set on failure and the caller acts on the
            // status alone.
            if (m_inputState.authState.m_ReturnResult) {

                if ((m_inputState.authState.m_requestedAuthenticationType == SignInMode.OFFLINE_ONLY)
                        && (!TextUtils.isEmpty(m_inputState.authState.m_CallingPackage))) {

                    // setting offline authentication failed in the db for offline call scenarios.
                    if (profileData != null) {
                        // The profile may be null if loading it failed, hence the check before
                        // marking offline auth invalid.
                        profileData.setOfflineAuthValid(false);
                    }

                    // Propagating result into the calling application, cancelled or credential error
                    AuthResult result =
                            ((e.getErrorCode() == AsyncTaskStatus.StatusUserCancelled) ? AuthResult.CANCELLED
                                    : AuthResult.CREDENTIAL_ERROR);
                    // The calling package receives CANCELLED only for a user cancel; every other
                    // error code is reported as CREDENTIAL_ERROR, with the final flag false,
                    // unlike the success case.
                    outState.resultIntent =
                            MAMDBHelper.getOfflineAuthResultIntent(executionContext.getApplicationContext(),
                                    m_inputState.authState.m_CallingPackage, m_inputState.authState.m_profilerowId,
                                    helper, result, false);

                }
                else {
                    // For regular Login Scenarios, propagating the error to the calling activity
                    outState.resultIntent =
                            SignInActivity.getResultIntent(e.getErrorCode(),
                                    m_inputState.authState.m_NumberOfAttemptsDone);

                }

            }

        }

        m_logger.i("ValidateCredentialsTask doInBackground end");
        // This is the same instance held in the outState field.
        return outState;
    }

    @Override
    protected void onPostExecute(ValidateCredentialsOutState validateCredentialsOutState) {

        // Runs on the UI thread; the callbacks passed to the constructor must not be null.
        m_callbacks.onValidationComplete(validateCredentialsOutState);
    }

    /**
     * Implemented by the sign-in screen to receive the finished out state.
     */
    public interface ValidateCredentialsTaskCallbacks {

        void onValidationComplete(ValidateCredentialsOutState oustate);

    }

    /**
     * Any of the three strings may be null or empty; the online and offline paths both check them
     * before use.
     */
    public static class ValidateCredentialsInputState {
        public String OfflinePassword;
        public String ADPassword;
        public String securityToken;
        /**
         * Package-private and required. It supplies the profile row, gateway, mode flags, attempt
         * count, calling package and any state left over from a previous attempt.
         */
        AuthState authState = null;

    }

    /**
     * Read by the callback. resultIntent may be null when no branch picked an intent.
     */
    public static class ValidateCredentialsOutState {
        ProfileData m_profileData;
        DeliveryServicesResult result;
        Intent resultIntent;
        public UserInputData mPreviousUserInputData = null;
        public OfflinePasswordCreationException mOfflinePasswordCreationException;
        /**
         * Stays NOT_DEFINED unless the PIN-prompt error switches it to OFFLINE_ONLY.
         */
        public SignInMode m_currentAuthenticationType = SignInMode.NOT_DEFINED;


    }

}
