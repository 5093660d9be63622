/*
 * Runs a sign-in screen that picks an input fragment from the profile's display mode, sends what
 * the user types to a background credential check, and turns each outcome into a result intent, a
 * retry dialog, a PIN reset or a re-enroll. onCreate reads the launch extras into one AuthState.
 * Each onResume starts ScreenLoadAsyncTask, whose onScreenLoadComplete either finishes with a
 * ready result intent or calls adjustDisplay to show a fragment. Fragment callbacks lead into
 * validate, which starts ValidateCredentialsTask, and onValidationComplete dispatches on the
 * returned status. A PIN-and-OTP state stored in private SharedPreferences carries across these
 * calls and can force the password-plus-passcode screen after a password-changed error.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Window;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.MAM.MAMProvider;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParserUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.fragments.AuthFragment;
import com.pelvaro.work.fragments.MultipleFieldAuthenticationFragment;
import com.pelvaro.work.fragments.NumericPinFragment;
import com.pelvaro.work.fragments.SingleAuthenticationFieldFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.AccessGatewayInformation;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.enroll.EnrollClient;
import com.tellelin.avenger.monitor.Monitor;

import java.io.Serializable;
import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;

/**
 * Serves as the callback target for the three fragment types and both async tasks. The same
 * authState instance is handed to ScreenLoadAsyncTask directly and to ValidateCredentialsTask
 * through its input state, so the activity and the tasks all see one object.
 */
public class SignInActivity extends UICallbackActivity implements NumericPinFragment.INumericPinFragmentCallbacks,
        SingleAuthenticationFieldFragment.AuthFragmentCallbacks,
        MultipleFieldAuthenticationFragment.MultipleFieldAuthenticationFragmentCallbacks,
        ScreenLoadAsyncTask.ScreenLoadAsyncTaskCallbacks,
        ValidateCredentialsTask.ValidateCredentialsTaskCallbacks {

    private static final Logger m_logger = Logger.getLogger("SignInActivity");
    /**
     * The three tags identify which fragment sits in R.id.fragmentHolder. getAuthFragment,
     * showNumericFragment and showWorxPinError look fragments up by these strings, so each
     * fragment must be added under its own tag.
     */
    private static final String NUMERIC_PASSWORD_FRAGMENT_TAG = "numericPasswordFetchFragment";
    private static final String TOKEN_FETCH_FRAGMENT_TAG = "tokenFetchFragment";
    private static final String MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG = "multipleFieldAuthenticationFragment";

    /**
     * Intent extra keys that getLaunchIntent writes and onCreate reads back; a key changed on one
     * side must be changed on the other.
     */
    private static final String PARAM_PROFILE_ROW_ID = "profileId";
    public static final String PARAM_SF_PASSWORD_REQUIRED = "sfPasswordRequired";
    public static final String PARAM_SF_TOKEN_REQUIRED = "sfTokenRequired";
    private static final String PARAM_RETURN_RESULT = "returnResult";
    private static final String PARAM_SIGN_IN_MODE = "signInMode";
    private static final String PARAM_NUMBER_OF_ATTEMPTS_ALLOWED = "attemptsAllowed";
    private static final String PARAM_AUTHENTICATE_TO_GATEWAY = "agFQDN";
    private static final String PARAM_SHOW_ERROR_FOR_LAST_ERROR = "showErrorForLastAttempt";
    /**
     * Key under which getResultIntent stores the SignInActivityResult and getAuthResponseStatus
     * reads it back.
     */
    public static final String PARAM_RESULT_SIGNIN_RESULT = "SignInResult";
    private static final String PARAM_APP_PACKAGE = "appPackage";
    private static final String PARAM_MAM_LEGACY_MAX_ATTEMPTS_ALLOWED = "mamLegacyMaxAttemptsAllowed";
    /**
     * Static, so a reset message that handleReset defers when the app wipes data on lock lives on
     * until the next onResume of any instance, which shows it once and sets it back to null.
     */
    private static String s_resetMessageToShow;
    private AndroidDatabaseHelper m_helper;
    /**
     * True from onResume until onStop.
     */
    public boolean bIsRunning = false;
    /**
     * Created in onCreate, passed to every ValidateCredentialsTask, and dismissed first thing in
     * onValidationComplete.
     */
    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    /**
     * Values stored under PIN_AND_OTP_KEY. 0 is written in onCreate and when a dialog is skipped;
     * 1 is written after a password-changed error on a domain-plus-RSA gateway; 2 replaces 1 once
     * that error dialog closes, and while 2 is stored adjustDisplay forces PASSWORD_AND_PASSCODE.
     */
    public final static int PIN_AND_OTP_DEFAULT_STATE_VAL = 0;
    public final static int PIN_AND_OTP_SHOW_ERROR_DIALOG_STATE_VAL = 1;
    public final static int PIN_AND_OTP_SHOW_OTP_STATE_VAL = 2;
    public final static String PIN_AND_OTP_PREF = "OTPAuthPref";
    public final static String PIN_AND_OTP_KEY = "OTPAuthKey";

    /**
     * Null until onCreate builds it, so no method that reads it may run before onCreate.
     */
    AuthState authState = null;
    /**
     * Set from each validation outcome and copied into authState.mPreviousUserInputData by the
     * next validate call.
     */
    private UserInputData mOldUserInputData = null;
    /**
     * True once a numeric PIN has been handed to the token fragment; showWorxPinError then
     * rebuilds the numeric fragment to show an error instead of updating a hidden one.
     */
    private boolean m_IsTokenFrag = false;

    /**
     * The requested mode comes from the launch intent and stays fixed; the current mode can change
     * during the session (to OFFLINE_ONLY or ONLINE_ONLY).
     */
    public enum SignInMode {
        NOT_DEFINED,
        OFFLINE_ONLY,
        ONLINE_ONLY
    }

    /**
     * NUMERIC_PIN_ONLY and NUMERIC_PIN_AND_PASSCODE show NumericPinFragment and all other modes
     * show MultipleFieldAuthenticationFragment. validate sends PASSWORD and PASSCODE modes as an
     * AD password and all PIN modes as an offline password.
     */
    public enum DisplayMode {
        PIN_ONLY,
        NUMERIC_PIN_ONLY,
        PASSCODE_ONLY,
        PASSWORD_ONLY,
        PASSWORD_AND_PASSCODE,
        PIN_AND_PASSCODE,
        NUMERIC_PIN_AND_PASSCODE
    }

    /**
     * Mutable sign-in state shared between the activity and its tasks. Screen load fills the
     * display and profile fields, validation outcomes update the counters and modes, and the
     * launch extras fill the rest.
     */
    public static class AuthState {
        public int m_profilerowId;
        /**
         * Stays PASSWORD_ONLY until onScreenLoadComplete copies the mode chosen by the screen
         * load.
         */
        public DisplayMode m_displayMode = DisplayMode.PASSWORD_ONLY;
        public ProfileData m_profileData = null;
        public boolean m_doOfflineValidation = false;
        public SignInMode m_requestedAuthenticationType = SignInMode.NOT_DEFINED;
        public SignInMode m_currentAuthenticationType = SignInMode.NOT_DEFINED;
        public String m_CallingPackage = null;
        public boolean m_ReturnResult = false;
        /**
         * Null when the launch intent has no limit extra; null and -1 both mean no limit in
         * showErrorDialog.
         */
        public Integer m_NumberOfAttemptsAllowed = null;
        /**
         * Counts failed attempts. Bad credentials, invalid offline or AD passwords, and server
         * form or gateway failures each add one; onResetDialogCanceled sets it back to 0.
         */
        public int m_NumberOfAttemptsDone = 0;
        public String m_AGToAuthenticateTo = null;
        public boolean m_ShowErrorForLastAttempt = true;
        /**
         * 0 means not set, so getMaxAttemptsAllowed falls back to the profile's own limit.
         */
        public int m_MAMLegacyMaxAttemptsAllowed = 0;
        /**
         * Written by switchModeOnInvalidSavedCredentials before the mode changes; the max-attempts
         * messages read it to choose numeric or alphanumeric wording.
         */
        public DisplayMode mPreviousDisplayMode = null;
        public UserInputData mPreviousUserInputData = null;
        public Bitmap m_bitmap = null;
        public OfflinePasswordCreationException mOfflinePasswordCreationException;
    }

    /**
     * Keeps entries as char arrays. In this class it is only carried between validations through
     * mOldUserInputData.
     */
    public static class UserInputData {
        public char[] m_password;
        public char[] m_worxPin;
        public char[] m_securityToken;

        public UserInputData() {
        }

        public UserInputData(char[] password) {
            m_password = password;
        }
    }

    /**
     * True only when a profile is loaded, user entropy is on, the offline password flag is off,
     * forgetting the PIN would not re-enroll, and the gateway is not RSA SecurID only. Once
     * m_profileData is set, its m_account and m_agInfo are read without checks, so both must be
     * non-null.
     */
    public boolean canRecreateVaultWithADAsUserEntropy() {

        return (authState.m_profileData != null && authState.m_profileData.m_account.m_userEntropyEnabled != 0
                && !authState.m_profileData.m_account.isOfflinePasswordFlagEnabled() && !ReEnrollOnForgetPin() && authState.m_profileData.m_agInfo.getAgAuthMode() != AccessGatewaySupport.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY);
    }

    /**
     * True when a profile with an account has neither the offline password flag nor the password
     * caching flag enabled. In that case the AD password is checked offline.
     */
    public boolean offlineAuthWithAD() {

        return (authState.m_profileData != null
                && authState.m_profileData.m_account != null
                && !authState.m_profileData.m_account.isOfflinePasswordFlagEnabled()
                && !authState.m_profileData.m_account.isPasswordCachingFlagEnabled());
    }


    /**
     * True only when the profile and its gateway info exist and the gateway needs no user input; a
     * null profile or null gateway info gives false, which leads to a reset rather than a
     * re-enroll.
     */
    public boolean ReEnrollOnForgetPin() {

        boolean retVal = false;
        if (authState.m_profileData != null && authState.m_profileData.m_agInfo != null) {
            if (!authState.m_profileData.m_agInfo.authRequiresUserInput())
                retVal = true;
            else
                retVal = false;
        }
        return (retVal);
    }


    /**
     * Fills authState from the launch extras and the caller identity, loads the profile for in-app
     * launches, resets the PIN-and-OTP state and sets the layout. The screen itself is built
     * later, by onResume.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        m_logger.i("onCreate");
        super.onCreate(savedInstanceState);
        authState = new AuthState();

        // The instanceof test turns a missing or wrongly typed extra into NOT_DEFINED; a valid
        // mode sets both the requested and the current mode to the same value.
        Serializable signInModeExtra = getIntent().getSerializableExtra(PARAM_SIGN_IN_MODE);
        if (signInModeExtra != null && signInModeExtra instanceof SignInMode)
            authState.m_currentAuthenticationType = authState.m_requestedAuthenticationType = (SignInMode) signInModeExtra;

        // Set only when the extra is present, so an absent limit stays null; a present extra is
        // boxed into the Integer.
        if (getIntent().hasExtra(PARAM_NUMBER_OF_ATTEMPTS_ALLOWED))
            authState.m_NumberOfAttemptsAllowed = getIntent().getIntExtra(PARAM_NUMBER_OF_ATTEMPTS_ALLOWED, -1);

        if (getIntent().hasExtra(PARAM_AUTHENTICATE_TO_GATEWAY))
            authState.m_AGToAuthenticateTo = getIntent().getStringExtra(PARAM_AUTHENTICATE_TO_GATEWAY);

        m_logger.i("received signInMode = " + authState.m_requestedAuthenticationType + ", NumberOfAttemptsAllowed = " + authState.m_NumberOfAttemptsAllowed + ", AGToAuthenticateTo = " + authState.m_AGToAuthenticateTo);

        authState.m_ShowErrorForLastAttempt = getIntent().getBooleanExtra(PARAM_SHOW_ERROR_FOR_LAST_ERROR, true);
        authState.m_MAMLegacyMaxAttemptsAllowed = getIntent().getIntExtra(PARAM_MAM_LEGACY_MAX_ATTEMPTS_ALLOWED, 0);

        // Android returns a non-null calling package only when the activity was started for a
        // result, so an in-app plain start falls through to the package-extra check.
        String callingPkg = getCallingPackage();

        // requestWindowFeature has to come before setContentView, which is called at the end of
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_helper = AndroidDatabaseHelper.getHelper(this.getApplicationContext());

        String appPkgInIntent = getIntent().getStringExtra(PARAM_APP_PACKAGE);
        String workPackageName = getApplicationContext().getPackageName();

        // If getCallingPackage() or the package extra differs from this app's package name, the calling package wins.
        if (callingPkg != null && !callingPkg.equalsIgnoreCase(workPackageName)) {
            // An external caller has no profile row here (-1) and always gets a result back,
            // whatever PARAM_RETURN_RESULT says.
            authState.m_profilerowId = -1;
            authState.m_CallingPackage = callingPkg;
            authState.m_ReturnResult = true;
        } else if (!TextUtils.isEmpty(appPkgInIntent) && !appPkgInIntent.equalsIgnoreCase(workPackageName)) {
            // The package extra is used only when getCallingPackage gave nothing foreign, so it
            // cannot override a real caller.
            authState.m_profilerowId = -1;
            authState.m_CallingPackage = appPkgInIntent;
            authState.m_ReturnResult = true;
        } else {
            // In-app launch: the profile comes from the intent's row id, and a result is returned
            // only if the launcher asked for one.
            authState.m_profilerowId = getProfileId(getIntent());
            authState.m_profileData = ProfileManager.getInstance().getProfile(authState.m_profilerowId);
            authState.m_ReturnResult = getIntent().getBooleanExtra(PARAM_RETURN_RESULT, false);
            authState.m_CallingPackage = null;
        }

        m_logger.i("ProfileID = " + authState.m_profilerowId + " m_CallingPackage = " + authState.m_CallingPackage + " m_ReturnResult = " + authState.m_ReturnResult);

        // Every new instance starts from the default state, so a force-OTP value left from an
        // earlier session does not carry over.
        saveOTPAuthState(PIN_AND_OTP_DEFAULT_STATE_VAL);
        setContentView(R.layout.fragmentholder);
        // Must exist before the first validate, which passes it to the task.
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(this);
    }

    /**
     * Each resume starts a fresh screen load with reset off, so returning from another activity
     * rebuilds the fragment from the current authState.
     */
    @Override
    public void onResume() {

        super.onResume();
        new ScreenLoadAsyncTask(this, this.getApplicationContext(), this, false, getIntent(),
                authState).execute();
        bIsRunning = true;

        // The message is read and set to null before the dialog, so it is shown only once even if
        // onResume runs again.
        if (s_resetMessageToShow != null) {
            String message = s_resetMessageToShow;
            s_resetMessageToShow = null;

            Utils.IOnDialogCanceled resetHandler = new Utils.IOnDialogCanceled() {
                @Override
                public void onDialogCanceled() {

                    // Clear profile data
                    onResetDialogCanceled();
                }
            };

            // Closing this dialog runs the same profile reset as the immediate path in
            // handleReset.
            Utils.showReportDialogWithReset(this, this, message, authState.m_profilerowId, resetHandler);
        }
    }

    /**
     * Copies the load results into authState before the isFinishing check, so the state is updated
     * even when the activity is already closing.
     */
    @Override
    public void onScreenLoadComplete(
            ScreenLoadAsyncTask.ScreenLoadAsyncTaskOutState screenLoadAsyncTaskOutState) {

        authState.m_displayMode = screenLoadAsyncTaskOutState.m_displayMode;
        authState.m_bitmap = screenLoadAsyncTaskOutState.m_bitmap;
        authState.m_doOfflineValidation = screenLoadAsyncTaskOutState.m_doOfflineValidation;
        authState.m_profileData = screenLoadAsyncTaskOutState.m_profileData;
        authState.m_profilerowId = screenLoadAsyncTaskOutState.m_profileRowId;

        if (isFinishing()) return;

        // A non-null result intent means no prompt is needed: it is either returned to the caller
        // or started in its place, and the activity finishes.
        if (screenLoadAsyncTaskOutState.resultIntent != null) {

            if (authState.m_ReturnResult) {
                setResult(RESULT_OK, screenLoadAsyncTaskOutState.resultIntent);
            } else {
                // CLEAR_TOP brings an existing instance of the target to the front instead of
                // stacking a new copy above it.
                screenLoadAsyncTaskOutState.resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(screenLoadAsyncTaskOutState.resultIntent);
            }
            finish();
        } else {
            // bResetPin is passed as both clear and ForgotPin, so a reload after a reset clears
            // the fields and shows the forgot-PIN state together.
            adjustDisplay(screenLoadAsyncTaskOutState.bResetPin,
                    screenLoadAsyncTaskOutState.bResetPin);
        }
    }

    /**
     * Dismisses the progress handler and resets any visible input fragment before the isFinishing
     * check, so the progress UI is closed even when nothing else runs.
     */
    @Override
    public void onValidationComplete(ValidateCredentialsTask.ValidateCredentialsOutState outState) {

        m_asyncTaskEventHandler.dismiss();
        AuthFragment authFragment = getAuthFragment();
        if (authFragment != null && authFragment.isVisible()) {
            authFragment.onAsyncTaskDismiss();
        }
        mOldUserInputData = outState.mPreviousUserInputData;

        if (isFinishing())
            return;

        m_logger.i("ValidateCredentialsTask onPostExecute " + outState.result.asyncTaskResult);

        switch (outState.result.asyncTaskResult) {
            case StatusSuccess:
                // Marks the profile visible before returning the result or starting the next
                // screen.
                if (outState.m_profileData != null) {
                    outState.m_profileData.setProfileVisible();
                }

                if (authState.m_ReturnResult)
                    setResult(RESULT_OK, outState.resultIntent);
                else {
                    outState.resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(outState.resultIntent);
                }
                finish();

                // Runs after finish, which only schedules the close, so the last-interaction time
                // is still recorded for this profile row.
                MAMProvider.updateLastUserInteraction(m_helper, authState.m_profilerowId);
                break;
            case StatusSFFormsReceived:
            case StatusAGAuthenticationFailed:
            case StatusSFUpdateCredentials:
                // A server-side failure counts as an attempt and moves a PIN mode to its password
                // mode. For example, NUMERIC_PIN_ONLY becomes PASSWORD_ONLY and wasForgotPinError
                // is true, so the dialog says the password changed on the server.
                authState.m_NumberOfAttemptsDone++;
                boolean wasForgotPinError = switchModeOnInvalidSavedCredentials();
                showErrorDialog(outState.result, outState.resultIntent, wasForgotPinError);
                break;
            case StatusOfflinePasswordDoesNotExist:
            case StatusOfflinePasswordChangeRequired:
            case StatusOfflinePasswordExpired:
            case StatusOfflinePasswordCreationRequired:
                // When a result is owed, the activity stays open so onActivityResult can relay the
                // outcome of offline password creation; otherwise it hands over to that screen and
                // closes.
                if (authState.m_ReturnResult) {
                    startActivityForResult(outState.resultIntent, com.pelvaro.work.Constants.REQUEST_CODE_OFFLINE_PASSWORD_CREATION_ACTIVITY);
                } else {
                    startActivity(outState.resultIntent);
                    finish();
                }
                break;
            // A locked account shows its error without counting an attempt.
            case StatusAccountTemporarilyLocked:
                showErrorDialog(outState.result, outState.resultIntent, false);
                break;
            case StatusOfflinePasswordMaxRetriesReached:
                try {
                    // Apps are wiped before the reset or re-enroll prompt;
                    // ProfileNotManagedException is caught so an unmanaged profile still reaches
                    // that prompt.
                    DeviceManagementUtility.wipeAppsOnLock(new DSClientExecutionContext(null,
                            getApplicationContext()), authState.m_profilerowId, AndroidDatabaseHelper.getHelper(this.getApplicationContext()));
                } catch (ProfileNotManagedException e) {
                }
                handleOfflinePasswordMaxRetriesReached(outState.result, outState.resultIntent, false);
                break;

            case StatusExistingOfflinePasswordPromptNeeded:
                // Switches to offline mode and reloads the screen so the offline password prompt
                // replaces the current one.
                authState.m_currentAuthenticationType = SignInMode.OFFLINE_ONLY;
                new ScreenLoadAsyncTask(this, this.getApplicationContext(), this, false,
                        getIntent(), authState).execute();
                break;
            case StatusUnknownHostException:
                // With a result intent the unknown-host outcome goes straight back as RESULT_OK;
                // without one it is shown as an error.
                if (outState.resultIntent != null) {
                    setResult(RESULT_OK, outState.resultIntent);
                    finish();
                } else {
                    showErrorDialog(outState.result, outState.resultIntent, false);
                }
                break;
            case StatusBadCredentials:
            case StatusOfflinePasswordInvalid:
            case StatusADPasswordOfflineValidationInvalid:
                // Count the failed attempt, then show the error
                authState.m_NumberOfAttemptsDone++;
            default:
                showErrorDialog(outState.result, outState.resultIntent, false);
                break;
        }
    }


    @Override
    public void onStop() {

        super.onStop();
        bIsRunning = false;
    }


    /**
     * Only the offline-password-creation request, and only when a result is owed, sets a result
     * here. Every request except REQUEST_CODE_SEND_EMAIL then closes this activity.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == com.pelvaro.work.Constants.REQUEST_CODE_OFFLINE_PASSWORD_CREATION_ACTIVITY && authState.m_ReturnResult) {
            if (authState.m_profileData != null && resultCode == RESULT_OK) {
                authState.m_profileData.setProfileVisible();
                m_logger.i("onActivityResult resultCode is RESULT_OK");
            }
            // An offline-only request from another app always gets RESULT_OK; success or cancel
            // travels inside the offline auth result intent.
            if (authState.m_requestedAuthenticationType == SignInMode.OFFLINE_ONLY && !TextUtils.isEmpty(authState.m_CallingPackage)) {
                m_logger.i("onActivityResult AuthenticationType is offline only for calling package " + authState.m_CallingPackage);
                Intent intent = MAMDBHelper.getOfflineAuthResultIntent(
                        getApplicationContext(), authState.m_CallingPackage,
                        authState.m_profilerowId, m_helper,
                        (resultCode == RESULT_OK) ? MAMAppInfo.AuthResult.SUCCESSFUL : MAMAppInfo.AuthResult.CANCELLED, true);
                setResult(RESULT_OK, intent);
            } else {
                // Other callers get the child's result code with a matching status: success on
                // RESULT_OK, otherwise user cancelled.
                setResult(resultCode, getResultIntent(resultCode == RESULT_OK ? AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess : AsyncTaskStatus.StatusUserCancelled));
            }
        }

        if (requestCode == com.pelvaro.work.Constants.REQUEST_CODE_SEND_EMAIL) {
            return;
        }


        finish();
    }

    /**
     * When a result is owed, Back reports a cancel in the same two forms as onActivityResult
     * before closing; otherwise the default Back handling runs.
     */
    @Override
    public void onBackPressed() {

        if (authState.m_ReturnResult) {
            if (authState.m_requestedAuthenticationType == SignInMode.OFFLINE_ONLY && !TextUtils.isEmpty(authState.m_CallingPackage)) {
                m_logger.i("onBackPressed AuthenticationType is offline only for calling package " + authState.m_CallingPackage);
                Intent intent = MAMDBHelper.getOfflineAuthResultIntent(
                        getApplicationContext(), authState.m_CallingPackage,
                        authState.m_profilerowId,
                        m_helper, MAMAppInfo.AuthResult.CANCELLED, false);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED, getResultIntent(AsyncTaskStatus.StatusUserCancelled));
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any result code other than RESULT_OK, null data, or an extra that is absent or not a
     * SignInActivityResult maps to StatusUserCancelled with 0 attempts. Only a RESULT_OK intent
     * carrying the stored result returns that result unchanged.
     */
    public static final SignInActivityResult getAuthResponseStatus(int responseCode, Intent data) {

        SignInActivityResult result;

        if (responseCode == RESULT_OK && data != null) {

            m_logger.i("Sign in activity finished with responseCode: " + responseCode);
            Serializable signInActivityResultObj = data.getSerializableExtra(PARAM_RESULT_SIGNIN_RESULT);
            if (signInActivityResultObj != null && signInActivityResultObj instanceof SignInActivityResult) {

                result = (SignInActivityResult) signInActivityResultObj;

            } else {
                m_logger.i("Sign in activity has not given a response data");
                result = new SignInActivityResult(AsyncTaskStatus.StatusUserCancelled, 0);
            }
        } else {
            m_logger.i("Sign in activity cancelled with responseCode: " + responseCode);
            result = new SignInActivityResult(AsyncTaskStatus.StatusUserCancelled, 0);
        }

        return result;
    }

    // Assumes that a non-null loginRet with a parser has information about the missing input fields.
    public static Intent getLaunchIntent(Context context, SignInActivityParams params) {

        // The profile row id, the return-result flag, the sign-in mode and the show-error flag are
        // always written. The form flags are written only when a parser exists, the attempt limit
        // only when non-null, and the gateway and package only when non-empty.
        Intent intent = new Intent();
        intent.setClass(context, SignInActivity.class);
        intent.putExtra(PARAM_PROFILE_ROW_ID, params.m_profileRowId);

        if (params.m_loginRet != null && params.m_loginRet.parser != null) {
            intent.putExtra(PARAM_SF_PASSWORD_REQUIRED, GenericFormsParserUtils.containsPassword(params.m_loginRet.parser));
            intent.putExtra(PARAM_SF_TOKEN_REQUIRED, GenericFormsParserUtils.containsPasscode(params.m_loginRet.parser));
        }

        intent.putExtra(PARAM_RETURN_RESULT, params.m_returnResult);
        intent.putExtra(PARAM_SIGN_IN_MODE, params.m_signInMode);

        if (params.m_maxNumAttemptsAllowed != null)
            intent.putExtra(PARAM_NUMBER_OF_ATTEMPTS_ALLOWED, params.m_maxNumAttemptsAllowed);

        if (!TextUtils.isEmpty(params.m_agFQDN))
            intent.putExtra(PARAM_AUTHENTICATE_TO_GATEWAY, params.m_agFQDN);

        if (!TextUtils.isEmpty(params.m_appPackage))
            intent.putExtra(PARAM_APP_PACKAGE, params.m_appPackage);

        intent.putExtra(PARAM_SHOW_ERROR_FOR_LAST_ERROR, params.m_showErrorOnLastAttempt);
        return intent;
    }

    /**
     * A visible numeric fragment is just reset. Otherwise a new one replaces the holder unless the
     * token fragment is showing and clear is false, in which case the token entry stays on screen.
     * The PIN message depends on m_doOfflineValidation, and m_profileData must be loaded to read
     * the minimum PIN length.
     */
    private void showNumericFragment(boolean clearUserEnteredText) {
        m_logger.i("showNumericFragment called with clearUserEnteredText =" + clearUserEnteredText);

        FragmentManager fragMgr = getSupportFragmentManager();

        SingleAuthenticationFieldFragment tokenFetchFragment = (SingleAuthenticationFieldFragment) fragMgr
                .findFragmentByTag(TOKEN_FETCH_FRAGMENT_TAG);
        boolean bIsTokenFetchFragVisible = false;
        if (tokenFetchFragment != null && tokenFetchFragment.isVisible())
            bIsTokenFetchFragVisible = true;

        NumericPinFragment numericFragment = (NumericPinFragment) fragMgr
                .findFragmentByTag(NUMERIC_PASSWORD_FRAGMENT_TAG);
        boolean bIsNumericFragVisible = false;
        if (numericFragment != null && numericFragment.isVisible())
            bIsNumericFragVisible = true;

        if (bIsNumericFragVisible)
            numericFragment.reset();
        else if (!bIsTokenFetchFragVisible || clearUserEnteredText) {
            // Pops the back stack before replacing, so an earlier fragment does not return on
            // Back.
            fragMgr.popBackStackImmediate();
            Fragment newFragment = null;
            if (authState.m_doOfflineValidation) {
                newFragment = NumericPinFragment.newInstance(authState.m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength(), R.string.strOfflinePinMsg);
            } else {
                newFragment = NumericPinFragment.newInstance(authState.m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength(), R.string.strOnlinePinMsg);
            }

            fragMgr.beginTransaction()
                    .replace(R.id.fragmentHolder, newFragment, NUMERIC_PASSWORD_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * A visible multi-field fragment is updated in place and keeps what it holds; otherwise a new
     * one replaces the holder, filled with the account user name when there is one.
     */
    public void showMultiLineAuthenticationFragment(DisplayMode displayMode, boolean clear, boolean ForgotPin) {
        m_logger.i("showMultiLineAuthenticationFragment called with displayMode = " + displayMode + " and clear = " + clear);

        FragmentManager fragMgr = getSupportFragmentManager();
        MultipleFieldAuthenticationFragment multipleFieldAuthenticationFragment = (MultipleFieldAuthenticationFragment) fragMgr
                .findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG);
        if (multipleFieldAuthenticationFragment != null && multipleFieldAuthenticationFragment.isVisible())
            multipleFieldAuthenticationFragment.adjustDisplay(displayMode, clear, authState.m_bitmap, ForgotPin, authState.m_doOfflineValidation);
        else {
            // An empty string is used when there is no profile, no account or no user name.
            String userName = "";
            if (authState.m_profileData != null && authState.m_profileData.m_account != null && !TextUtils.isEmpty(authState.m_profileData.m_account.getUserName())) {
                userName = authState.m_profileData.m_account.getUserName();
            }
            Fragment newFragment = MultipleFieldAuthenticationFragment.newInstance(displayMode, authState.m_bitmap, ForgotPin, userName, authState.m_doOfflineValidation);
            fragMgr.beginTransaction()
                    .replace(R.id.fragmentHolder, newFragment, MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * In NUMERIC_PIN_AND_PASSCODE the PIN is handed to a token fragment, and validation waits for
     * onCorrectTextEntered; in every other mode it is validated at once with no token.
     */
    @Override
    public void onNumericPinEntered(String userEnteredNumericPassword) {

        if (authState.m_displayMode == DisplayMode.NUMERIC_PIN_AND_PASSCODE) {
            Fragment newFragment = SingleAuthenticationFieldFragment
                    .newInstance(userEnteredNumericPassword, SingleAuthenticationFieldFragment.FragmentAuthType.SECURITY_TOKEN);
            FragmentManager fragMgr = getSupportFragmentManager();
            fragMgr.beginTransaction()
                    .replace(R.id.fragmentHolder, newFragment, TOKEN_FETCH_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
            m_IsTokenFrag = true;
        } else {
            m_IsTokenFrag = false;
            validate(userEnteredNumericPassword, null);
        }
    }

    /**
     * Looks up the multi-field, numeric and token tags in that order, moving on when a fragment is
     * absent or hidden. The last lookup is returned as found, so the result can be null or hidden,
     * and callers check isVisible.
     */
    private AuthFragment getAuthFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AuthFragment authFragment = (AuthFragment) fragmentManager
                .findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG);

        if (authFragment == null || !authFragment.isVisible())
            authFragment = (AuthFragment) fragmentManager
                    .findFragmentByTag(NUMERIC_PASSWORD_FRAGMENT_TAG);

        if (authFragment == null || !authFragment.isVisible())
            authFragment = (AuthFragment) fragmentManager
                    .findFragmentByTag(TOKEN_FETCH_FRAGMENT_TAG);

        return authFragment;
    }

    /**
     * Prompts for the security token instead of starting a validation.
     */
    @Override
    public void onEmptyTextEntered() {

        Utils.displayAlertInAgent(this, getString(R.string.enterSecurityToken));
    }

    @Override
    public void onCorrectTextEntered(String numericPin, String securityToken) {

        validate(numericPin, securityToken);
    }

    /**
     * The user name is not passed on; only the password and token reach validate.
     */
    @Override
    public void onCredentialsGathered(String username, String adPassword, String securityToken) {

        validate(adPassword, securityToken);
    }

    /**
     * While PIN_AND_OTP_KEY holds the show-OTP value, the mode is overwritten with
     * PASSWORD_AND_PASSCODE in authState itself, so later validations treat input as an AD
     * password. Each of the seven modes maps to one of the two fragment builders.
     */
    private void adjustDisplay(boolean clear, boolean ForgotPin) {

        m_logger.i("adjustDisplay with displayMode = " + authState.m_displayMode);

        SharedPreferences settings = getSharedPreferences(PIN_AND_OTP_PREF, Context.MODE_PRIVATE);
        if (settings.getInt(PIN_AND_OTP_KEY, PIN_AND_OTP_DEFAULT_STATE_VAL)
                == PIN_AND_OTP_SHOW_OTP_STATE_VAL) {
            authState.m_displayMode = DisplayMode.PASSWORD_AND_PASSCODE;
        }

        switch (authState.m_displayMode) {
            case PASSCODE_ONLY:
            case PASSWORD_ONLY:
            case PIN_ONLY: {
                showMultiLineAuthenticationFragment(authState.m_displayMode, clear, ForgotPin);
                break;
            }
            case PASSWORD_AND_PASSCODE:
            case PIN_AND_PASSCODE: {
                showMultiLineAuthenticationFragment(authState.m_displayMode, clear, ForgotPin);
                break;
            }
            case NUMERIC_PIN_ONLY:
            case NUMERIC_PIN_AND_PASSCODE: {
                showNumericFragment(clear);
                break;
            }
        }
    }

    /**
     * -1 when the launch intent has no row id.
     */
    private static int getProfileId(Intent intent) {

        return intent.getIntExtra(PARAM_PROFILE_ROW_ID, -1);
    }

    /**
     * Routes the first value by display mode. For example, in NUMERIC_PIN_AND_PASSCODE with "1234"
     * and "998877", OfflinePassword is "1234", ADPassword stays null and securityToken is
     * "998877".
     */
    private void validate(String userEnteredPassword, String userEnteredSecurityToken) {

        String ADPassword = null, correctUserEnteredPin = null;
        switch (authState.m_displayMode) {
            case PASSCODE_ONLY:
            case PASSWORD_ONLY:
            case PASSWORD_AND_PASSCODE:
                ADPassword = userEnteredPassword;
                break;
            case PIN_ONLY:
            case PIN_AND_PASSCODE:
            case NUMERIC_PIN_ONLY:
            case NUMERIC_PIN_AND_PASSCODE:
                correctUserEnteredPin = userEnteredPassword;
                break;
        }
        ValidateCredentialsTask.ValidateCredentialsInputState inputState = new ValidateCredentialsTask.ValidateCredentialsInputState();
        inputState.ADPassword = ADPassword;
        inputState.OfflinePassword = correctUserEnteredPin;
        inputState.securityToken = userEnteredSecurityToken;
        inputState.authState = authState;
        // The input state holds authState itself, so the previous input is written into the shared
        // state that the task receives.
        inputState.authState.mPreviousUserInputData = mOldUserInputData;

        new ValidateCredentialsTask(this,
                this.getApplicationContext(), this, m_asyncTaskEventHandler,
                inputState).execute();
    }


    /**
     * A non-null old offline password builds a change-password intent; a null one builds a
     * recreate intent that carries the AD password instead.
     */
    public static Intent getOfflinePasswordCreationIntent(final Context appContext, int profilerowId,
                                                          final boolean returnResult, final String oldOfflinePassword, String mADPassword, OfflinePasswordCreationException mOfflinePasswordCreationException) {
        Intent changePasswordIntent;

        if (oldOfflinePassword != null) {
            changePasswordIntent = OfflinePasswordCreationActivity.getChangeOfflinePasswordIntent(
                    appContext, profilerowId, oldOfflinePassword, returnResult, mOfflinePasswordCreationException);
        } else {
            changePasswordIntent = OfflinePasswordCreationActivity.getRecreateOfflinePasswordIntent(appContext,
                    profilerowId, returnResult, mADPassword, mOfflinePasswordCreationException);
        }

        return changePasswordIntent;


    }

    private Intent getResultIntent(AsyncTaskStatus status) {

        return getResultIntent(status, authState.m_NumberOfAttemptsDone);
    }

    /**
     * Wraps the status and attempt count in a SignInActivityResult under
     * PARAM_RESULT_SIGNIN_RESULT, the form getAuthResponseStatus expects.
     */
    public static Intent getResultIntent(AsyncTaskStatus status, int numberOfAttemptsDone) {

        Intent it = new Intent();
        Bundle bundle = new Bundle();

        bundle.putSerializable(PARAM_RESULT_SIGNIN_RESULT, new SignInActivityResult(
                status, numberOfAttemptsDone));
        it.putExtras(bundle);
        return it;
    }

    /**
     * Builds the message for a failed status. The offline-invalid branches need m_profileData to
     * be loaded. For example, with a limit of 5 and 4 failed attempts one try remains and the
     * last-attempt text is used; with 2 failed attempts the regular text is formatted with 3.
     */
    private String getErrorString(DeliveryServicesResult result, boolean wasForgotPinError) {

        String errorString;

        switch (result.getStatus()) {
            case StatusAGAuthenticationFailed:
            case StatusSFUpdateCredentials:
            case StatusSFFormsReceived:
                if (wasForgotPinError) {
                    errorString = getString(R.string.strPasswordChangedOnServer);
                    if (authState.m_profileData != null && authState.m_profileData.m_agInfo != null && authState.m_profileData.m_agInfo.getAgAuthMode() == AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID) {
                        // Records the show-error-dialog state only for domain-plus-RSA gateways;
                        // when that dialog closes the state moves on to force password and
                        // passcode entry.
                        saveOTPAuthState(PIN_AND_OTP_SHOW_ERROR_DIALOG_STATE_VAL);
                    }
                } else {
                    errorString = getString(R.string.autentFailure);
                }
                break;
            case StatusOfflinePasswordInvalid:
                int nNumberofAttemptsRemaining = getMaxAttemptsAllowed() - authState.m_profileData.getOfflinePasswordFailedAttempts();
                if (nNumberofAttemptsRemaining == 1) {
                    if (isCurrentDisplayModeNumeric()) {
                        errorString = getString(R.string.strOfflineNumericPinInvalidLastAttempt);
                    } else {
                        errorString = getString(R.string.strOfflineAlphaNumericPinInvalidLastAttempt);
                    }
                } else {
                    if (isCurrentDisplayModeNumeric())
                        errorString = getString(R.string.strOfflineNumericPinInvalid);
                    else {
                        errorString = getString(R.string.strOfflineAlphaNumericPinInvalid);
                    }
                    errorString = String.format(errorString, getMaxAttemptsAllowed() - authState.m_profileData.getOfflinePasswordFailedAttempts());
                }
                // When the vault can be rebuilt from the AD password, the count-based message is
                // replaced by a prompt to sign in online.
                if (canRecreateVaultWithADAsUserEntropy()) {
                    errorString = getString(R.string.strDoOnlineAuthError);
                }
                break;

            case StatusADPasswordOfflineValidationInvalid:
                // With neither AD condition true there is no break, so the status falls into
                // default and the server result supplies the message.
                if (canRecreateVaultWithADAsUserEntropy() || offlineAuthWithAD()) {
                    int nOfflineADPasswordNumberofAttemptsRemaining = getMaxAttemptsAllowed() - authState.m_profileData.getOfflinePasswordFailedAttempts();
                    if (nOfflineADPasswordNumberofAttemptsRemaining == 1) {
                        errorString = getString(R.string.strPasswordInvalidLastAttempt);
                    } else {
                        errorString = getString(R.string.strPasswordInvalid);
                    }
                    errorString = String.format(errorString, getMaxAttemptsAllowed() - authState.m_profileData.getOfflinePasswordFailedAttempts());
                    break;
                }
            default:
                errorString = result.getErrorString(getApplicationContext());
                break;
        }

        return errorString;
    }

    /**
     * commit writes synchronously, so a read in adjustDisplay right after sees the new value.
     */
    private void saveOTPAuthState(final int otpAuthOnAdChangedVal) {
        m_logger.d("saveOTPAuthState: " + otpAuthOnAdChangedVal);
        SharedPreferences settings = getSharedPreferences(PIN_AND_OTP_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PIN_AND_OTP_KEY, otpAuthOnAdChangedVal);
        editor.commit();
    }

    /**
     * Shows the error unless the final-attempt dialog is switched off, a limit is set and reached,
     * and the error is not a forgot-PIN case. For example, with a limit of 3, 3 attempts done and
     * the flag off, no dialog appears and the close handler runs at once.
     */
    private void showErrorDialog(final DeliveryServicesResult result, final Intent resultIntent,
                                 final boolean wasForgotPinError) {

        final String errorString = getErrorString(result, wasForgotPinError);

        final boolean bShowErrorDialog = authState.m_ShowErrorForLastAttempt ||
                authState.m_NumberOfAttemptsAllowed == null ||
                authState.m_NumberOfAttemptsAllowed == -1 ||
                authState.m_NumberOfAttemptsDone < authState.m_NumberOfAttemptsAllowed || wasForgotPinError;

        final Utils.IOnDialogCanceled dialogCanceledHandler = new Utils.IOnDialogCanceled() {
            @Override
            public void onDialogCanceled() {

                // An offline-only request from another app ends on the first error dialog and
                // returns the task's own result intent.
                if (authState.m_ReturnResult && authState.m_requestedAuthenticationType == SignInMode.OFFLINE_ONLY &&
                        !TextUtils.isEmpty(authState.m_CallingPackage)) {
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    return;
                } else if (authState.m_NumberOfAttemptsAllowed != null &&
                        authState.m_NumberOfAttemptsAllowed != -1 &&
                        authState.m_NumberOfAttemptsDone >= authState.m_NumberOfAttemptsAllowed && !wasForgotPinError) {
                    if (authState.m_ReturnResult)
                        setResult(RESULT_OK, getResultIntent(result.getStatus()));
                    finish();
                } else {
                    // Advances the show-error-dialog state to show-OTP before redrawing, so the
                    // rebuilt screen asks for password and passcode.
                    SharedPreferences settings = getSharedPreferences(PIN_AND_OTP_PREF, Context.MODE_PRIVATE);
                    if (settings.getInt(PIN_AND_OTP_KEY, PIN_AND_OTP_DEFAULT_STATE_VAL)
                            == PIN_AND_OTP_SHOW_ERROR_DIALOG_STATE_VAL) {
                        saveOTPAuthState(PIN_AND_OTP_SHOW_OTP_STATE_VAL);
                    }


                    adjustDisplay(true, false);
                }
            }
        };

        // An error shown inside the fragment replaces the dialog altogether, and the close handler
        // does not run.
        if (showWorxPinError(result, errorString, resultIntent))
            return;

        if (bShowErrorDialog)
            Utils.showReportDialogWithRetry(this, this, errorString,
                    authState.m_profilerowId, dialogCanceledHandler);
        else {
            // Clears the PIN-and-OTP state before running the close handler directly, so a skipped
            // dialog cannot force the OTP screen.
            saveOTPAuthState(PIN_AND_OTP_DEFAULT_STATE_VAL);
            dialogCanceledHandler.onDialogCanceled();
        }
    }

    /**
     * Shows the error inside the current fragment for an invalid offline password, or an invalid
     * AD password when an AD condition holds. Because && binds tighter than ||,
     * StatusOfflinePasswordInvalid always enters. Returns true only when a matching fragment
     * exists and received the error.
     */
    private boolean showWorxPinError(final DeliveryServicesResult result, final String errorString
            , Intent resultIntent) {

        FragmentManager fragMgr = getSupportFragmentManager();
        boolean bhandleError = false;
        MultipleFieldAuthenticationFragment multipleFieldAuthenticationFragment = (MultipleFieldAuthenticationFragment) fragMgr
                .findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG);
        NumericPinFragment numericFragment = (NumericPinFragment) fragMgr
                .findFragmentByTag(NUMERIC_PASSWORD_FRAGMENT_TAG);
        AccessGatewayInformation agInformation = (authState.m_profileData == null) ? null : authState.m_profileData.m_agInfo;

        if (result.getStatus() == AsyncTaskStatus.StatusOfflinePasswordInvalid ||
                result.getStatus() == AsyncTaskStatus.StatusADPasswordOfflineValidationInvalid && (canRecreateVaultWithADAsUserEntropy() ||
                        offlineAuthWithAD())) {
            // The sign-in-online link appears when the vault can be rebuilt, or when the AD
            // password is checked offline and a network is available.
            if (canRecreateVaultWithADAsUserEntropy() || (offlineAuthWithAD() && Utils.isNetworkAvailable(getApplicationContext()))) {
                final String forgotWorxPin = getString(R.string.strDoOnlineAuthLink);
                if (multipleFieldAuthenticationFragment != null) {
                    multipleFieldAuthenticationFragment.showADAsUserEntropyError(errorString, forgotWorxPin);
                    bhandleError = true;
                }
            } else {
                if (isCurrentDisplayModeNumeric()) {
                    String forgotWorxPin;
                    if (agInformation != null && ReEnrollOnForgetPin())
                        forgotWorxPin = getString(R.string.strReEnrollNumericPin);
                    else
                        forgotWorxPin = getString(R.string.strResetNumericPin);
                    // When the token fragment replaced the numeric one, a new numeric fragment
                    // carrying the error is built, since the old one is not on screen.
                    if (m_IsTokenFrag) {
                        fragMgr.popBackStackImmediate();
                        Fragment newFragment = NumericPinFragment.newInstance(authState.m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength(), R.string.strEnterWorxPin
                                , errorString, forgotWorxPin, false);
                        fragMgr.beginTransaction()
                                .replace(R.id.fragmentHolder, newFragment, NUMERIC_PASSWORD_FRAGMENT_TAG)
                                .commitAllowingStateLoss();
                        bhandleError = true;
                    } else if (numericFragment != null) {
                        numericFragment.showError(errorString, forgotWorxPin);
                        bhandleError = true;
                    }
                } else {
                    String forgotWorxPin;
                    if (agInformation != null && ReEnrollOnForgetPin())
                        forgotWorxPin = getString(R.string.strReEnrollAlphaNumericPin);
                    else
                        forgotWorxPin = getString(R.string.strResetAlphaNumericPin);

                    // With the AD password checked offline there is no reset or re-enroll link,
                    // and null is passed instead.
                    if (offlineAuthWithAD())
                        forgotWorxPin = null;

                    if (multipleFieldAuthenticationFragment != null) {
                        multipleFieldAuthenticationFragment.showError(errorString, forgotWorxPin);
                        bhandleError = true;
                    }

                }
            }
        }
        return bhandleError;
    }

    /**
     * Always records the current mode as previous. PIN modes move to their password modes and
     * return true; password and passcode modes stay as they are and return false.
     */
    private boolean switchModeOnInvalidSavedCredentials() {
        authState.mPreviousDisplayMode = authState.m_displayMode;
        boolean retVal = false;
        switch (authState.m_displayMode) {
            case PIN_ONLY:
            case NUMERIC_PIN_ONLY: {
                authState.m_displayMode = DisplayMode.PASSWORD_ONLY;
                retVal = true;
                break;
            }

            case NUMERIC_PIN_AND_PASSCODE:
            case PIN_AND_PASSCODE: {
                authState.m_displayMode = DisplayMode.PASSWORD_AND_PASSCODE;
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Re-enrolls when the gateway needs no user input; otherwise the PIN is reset right away
     * without a dialog.
     */
    @Override
    public void onForgotWorxPinClicked() {
        if (ReEnrollOnForgetPin())
            handleReEnroll(true);
        else
            handleReset(true);
    }

    /**
     * Chooses re-enroll or reset with false, meaning the retry limit was reached rather than the
     * user asking.
     */
    private void handleOfflinePasswordMaxRetriesReached(DeliveryServicesResult result, Intent resultIntent, boolean wasForgotPinError) {

        if (ReEnrollOnForgetPin()) {
            handleReEnroll(false);
        } else {
            handleReset(false);
        }

    }

    /**
     * The message wording follows the mode that was active before any switch. A user request uses
     * the custom report dialog, and a reached limit uses the re-enroll dialog; closing either one
     * runs doReEnroll.
     */
    private void handleReEnroll(boolean reEnrollInitiated) {
        final Utils.IOnDialogCanceled mReEnrollHandler = new Utils.IOnDialogCanceled() {
            public void onDialogCanceled() {
                doReEnroll();
            }
        };


        String message;
        if (isPreviousDisplayModeNumeric())
            message = getString(R.string.strOfflineNumericPwdMaxAttemptsReachedReEnroll);
        else
            message = getString(R.string.strOfflineAlphaNumericPwdMaxAttemptsReachedReEnroll);
        if (reEnrollInitiated)
            Utils.showCustomReport(this, message, mReEnrollHandler, true);
        else
            Utils.showReportDialogWithReEnroll(this, this, message, authState.m_profilerowId, mReEnrollHandler);

    }

    /**
     * Sets the attempt counters to zero, clears and saves the offline password, logs off, switches
     * to online sign-in, and reloads with reset on, so the fields are cleared and the forgot-PIN
     * state is shown.
     */
    private void onResetDialogCanceled() {
        final ProfileData pd = authState.m_profileData;

        // Start online auth after clearing offline password.
        authState.m_NumberOfAttemptsDone = 0;
        if (pd != null) {
            pd.m_account.m_OfflinePasswordFailedAttempts = 0;
            pd.clearOfflinePassword();
            pd.m_account.update();
        }

        logOff();

        authState.m_currentAuthenticationType = SignInMode.ONLINE_ONLY;

        // Reload the screen for the updated profile state, in reset mode.
        new ScreenLoadAsyncTask(this, Monitor.getAppContext(), this, true, getIntent(), authState).execute();
    }

    /**
     * true resets at once. false first shows a max-attempts message, worded for AD offline checks
     * or for numeric or alphanumeric PINs, and resets when that message closes.
     */
    private void handleReset(boolean resetPin) {

        if (resetPin) {
            onResetDialogCanceled();
        } else {
            String message;

            if (offlineAuthWithAD())
                message = getString(R.string.strOfflinePasswordMaxAttemptsReached);
            else {
                if (isPreviousDisplayModeNumeric())
                    message = getString(R.string.strOfflineNumericPwdMaxAttemptsReachedReset);
                else
                    message = getString(R.string.strOfflineAlphaNumericPwdMaxAttemptsReachedReset);
            }

            if (isAppWipeOnLock()) {
                // Defer the reset dialog until the next onResume.
                s_resetMessageToShow = message;
            } else {
                Utils.IOnDialogCanceled resetHandler = new Utils.IOnDialogCanceled() {
                    public void onDialogCanceled() {

                        // Clear profile data
                        onResetDialogCanceled();
                    }
                };

                if (offlineAuthWithAD())
                    Utils.showReportDialogWithOk(this, this, message, authState.m_profilerowId, resetHandler);
                else
                    Utils.showReportDialogWithReset(this, this, message, authState.m_profilerowId, resetHandler);
            }
        }
    }

    /**
     * Only an external caller is checked: its app policies are parsed for WipeDataOnAppLock, and
     * empty policies or no calling package give false.
     */
    private boolean isAppWipeOnLock() {

        boolean wipeOnLock = false;

        if (authState.m_CallingPackage != null) {
            String appPolicies = MobileAppManagement.getAppPolicies(this, authState.m_CallingPackage);
            if (!TextUtils.isEmpty(appPolicies)) {
                PolicyParser policyparser = new PolicyParser(appPolicies);
                wipeOnLock = policyparser.getBoolean("WipeDataOnAppLock");
            }
        }

        return wipeOnLock;
    }

    /**
     * Logs off only when a profile is loaded, then starts re-enrollment.
     */
    public void doReEnroll() {
        if (authState.m_profileData != null)
            logOff();
        EnrollClient.reEnroll(this);
    }

    /**
     * Acts only on a logged-in profile. The VPN stop runs on a new thread while LogOff runs on the
     * calling thread, so the two can overlap; a DeliveryServicesException from the stop is printed
     * and dropped.
     */
    public void logOff() {
        if (authState.m_profileData != null && authState.m_profileData.isLoggedIn()) {
            m_logger.d("Logging off from Profile as Max attempts have been reached or user clicked on re-enroll/reset pin");
            final DSClientExecutionContext DSEContext = new DSClientExecutionContext(null, getApplicationContext());
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProfileHelper.stopVPNService(DSEContext, authState.m_profileData);
                    } catch (DeliveryServicesException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            authState.m_profileData.LogOff(DSEContext);
        }
    }


    /**
     * Logs off, turns off offline validation and redraws with cleared fields, so the next screen
     * asks for online credentials.
     */
    @Override
    public void onOnlineAuthClicked() {
        logOff();
        authState.m_doOfflineValidation = false;
        adjustDisplay(true, false);
    }

    /**
     * A positive legacy limit wins; otherwise the account limit is used, which needs m_profileData
     * and its account. For example, a legacy value of 3 gives 3, and 0 reads the profile value.
     */
    private int getMaxAttemptsAllowed() {
        int attemptsAllowed;

        // MAMLegacy takes precedence if set
        if (authState.m_MAMLegacyMaxAttemptsAllowed > 0)
            attemptsAllowed = authState.m_MAMLegacyMaxAttemptsAllowed;
        else
            // If MAMLegacy is not set, get max attempts from profile
            attemptsAllowed = authState.m_profileData.m_account.getMaxAttemptsAllowed();
        return attemptsAllowed;
    }

    /**
     * True only for the two numeric PIN modes, checked on the mode saved before the last switch.
     */
    public boolean isPreviousDisplayModeNumeric() {
        return (authState.mPreviousDisplayMode != null && (authState.mPreviousDisplayMode == DisplayMode.NUMERIC_PIN_AND_PASSCODE || authState.mPreviousDisplayMode == DisplayMode.NUMERIC_PIN_ONLY));
    }

    /**
     * Same test as above, applied to the current display mode.
     */
    public boolean isCurrentDisplayModeNumeric() {
        return authState.m_displayMode != null && (authState.m_displayMode == DisplayMode.NUMERIC_PIN_AND_PASSCODE || authState.m_displayMode == DisplayMode.NUMERIC_PIN_ONLY);
    }

}
