/*
 * Runs the offline password screen, which creates, re-creates or changes a numeric PIN or an
 * alphanumeric passcode in two steps: enter, then confirm. onCreate takes its input from one of
 * two places: pre-account data passed through a static field by startActivity, or a profile row id
 * plus extras set by the two intent builders. ScreenLoadAsyncTask turns that input into an
 * OfflinePasswordParams (title, hint, minimum length, numeric or not), and loadFragment then shows
 * the first entry fragment. The fragment callbacks store the first and re-entered values in
 * fields. On the confirm step they start OfflinePasswordValidateAsyncTask, which either builds a
 * new profile with the password or updates or recreates it on the existing profile. On success
 * that task finishes the activity, either with a result or by launching AllInOneActivity; pressing
 * back starts a background log-off of the profile.
 */
package com.pelvaro.work.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.fragments.NumericPinFragment;
import com.pelvaro.work.fragments.SingleAuthenticationFieldFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.OfflinePasswordResult;
import com.pelvaro.work.offlinepassword.PasswordRuleResultReason;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;

import java.util.EnumMap;

/**
 * Shows the fragments for creating or changing the Worx Pin.
 *
 */
public class OfflinePasswordCreationActivity extends UICallbackActivity implements SingleAuthenticationFieldFragment.AuthFragmentCallbacks, NumericPinFragment.INumericPinFragmentCallbacks
{

    /**
     * Intent extra key for a serialized OfflinePasswordCreationException; its error code picks the
     * screen title, and its rules and flags are used in place of the stored profile's.
     */
    private static final String PARAM_OFFLINE_PASSWORD_CREATION_EXCEPTION = "OfflinePasswordCreationException";
    private static final String  PARAM_PROFILE_ID         = "profileId";
    private static final String  PARAM_RETURN_RESULT      = "returnResult";
    private static final String  PARAM_OLD_OFFLINE_PASSWORD = "oldOfflinePassword";
    private static final String  PARAM_AD_PASSWORD          = "ADPassword";
    private static final String ALPHANUMERIC_PASSWORD_CREATE_FRAGMENT_TAG = "alphaNumericPasswordFetchFragment";
    private static final String ALPHANUMERIC_PASSWORD_CONFIRM_FRAGMENT_TAG = "alphaNumericPasswordConfirmFragment";
    private static final String NUMERIC_PASSWORD_CREATE_FRAGMENT_TAG = "numericPasswordFetchFragment";
    private static final String NUMERIC_PASSWORD_CONFIRM_FRAGMENT_TAG = "numericPasswordConfirmFragment";
    private static final Logger m_logger = Logger.getLogger(OfflinePasswordCreationActivity.class);
    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    /**
     * Static handoff slot set by startActivity(Activity, PreAccountCreationData) and cleared in
     * onCreate right after it is read, so each launch consumes it once.
     */
    private static PreAccountCreationData s_preAccountCreationData = null;
    /**
     * When non-null, selects the new-account path in both tasks: screen setup reads AccountInfo,
     * and validation creates a profile instead of updating one, while profileRowId stays -1.
     */
    private PreAccountCreationData m_preAccountCreationData;
    private AndroidDatabaseHelper                 m_helper;
    
    /**
     * Written on the UI thread by the fragment callbacks and read by
     * OfflinePasswordValidateAsyncTask on its background thread, which only starts after the
     * confirm entry is stored.
     */
    private String                              m_firstEnteredOfflinePassword = null;
    private String                              m_ReEnteredOfflinePassword = null;
    private boolean                               m_returnResult;
    /**
     * Non-empty only when launched through getChangeOfflinePasswordIntent; that selects
     * ProfileHelper.updateOfflinePassword over recreateOfflinePassword during validation.
     */
    private String 								m_oldOfflinePassword = null;
    /**
     * Stays -1 when the intent has no profile id extra or when pre-account data is present.
     */
    private int 								profileRowId = -1;
    private String 								m_adPassword = null;       
    /**
     * Built in ScreenLoadAsyncTask.doInBackground; loadFragment and the confirm-step callbacks
     * read it, so they depend on that task having completed with success.
     */
    private OfflinePasswordParams mOfflinePasswordParams = null;
    
    /**
     * Screen settings: titleId and hintTextId are string resources, passwordLength is the minimum
     * length from the rules, and editTextHintId is a format resource that receives passwordLength
     * for the alphanumeric field.
     */
    private static class OfflinePasswordParams {
    	int titleId;
    	int hintTextId;
    	int passwordLength;
    	boolean isNumeric;
    	int editTextHintId;
    	
    	OfflinePasswordParams() {
    		// Fragments receive Constants.INVALID_STRING_ID as the hint unless a branch of the
    		// load task assigns one; titleId is left at 0 when no branch assigns it.
    		hintTextId = Constants.INVALID_STRING_ID;
    	}
    }
    /**
     * Logs off the profile in the background.
     */
    private class LogOutAsyncTask extends BaseAsyncTask<Void, Void, Void>
    {
        public LogOutAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext)
        {
            super(uiActivityCallback, applicationContext);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Logs off the profile at the activity's current profileRowId. A
                // DeliveryServicesException is printed and the task still returns null, so nothing
                // reaches the UI.
                ProfileController profileController = ProfileController.getInstance(this.getExecutionContext().getApplicationContext(), profileRowId);
                profileController.doOperation(this.getExecutionContext(), ProfileControllerConstants.LOG_OFF);
            }catch(DeliveryServicesException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onCreate(Bundle state)
    {
    	super.onCreate(state);
    	// After a configuration change the pre-account data comes back from
    	// onRetainCustomNonConfigurationInstance. The static slot is already null by then, so the
    	// retained object is the only copy.
    	Object retained = getLastCustomNonConfigurationInstance();
    	if(retained instanceof PreAccountCreationData) {
    		m_preAccountCreationData = (PreAccountCreationData) retained;
    	} else {
    		m_preAccountCreationData = s_preAccountCreationData;
    		s_preAccountCreationData = null;
    	}
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(this);
        m_helper = AndroidDatabaseHelper.getHelper(getApplicationContext());
        m_oldOfflinePassword = getIntent().getStringExtra(PARAM_OLD_OFFLINE_PASSWORD);
        m_returnResult = getIntent().getBooleanExtra(PARAM_RETURN_RESULT, false);
        // The profile id and AD password extras are read only on the existing-profile path;
        // intents from startActivity(Activity, ...) carry neither.
        if(m_preAccountCreationData == null) {
        	  profileRowId = getIntent().getIntExtra(PARAM_PROFILE_ID, -1);
              m_adPassword = getIntent().getStringExtra(PARAM_AD_PASSWORD);
        }
        setContentView(R.layout.fragmentholder);
        // Runs on every onCreate, including recreation, rebuilding mOfflinePasswordParams before
        // any fragment is shown.
        new ScreenLoadAsyncTask(this, getApplicationContext()).execute();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Hands the pre-account data to the next instance so onCreate can recover it after the
        // static slot has been cleared.
        return m_preAccountCreationData;
    }

    /**
     * 
     *  For recreate offline password case.
     */
    public static Intent getRecreateOfflinePasswordIntent(Context context, int profileRowId, boolean bReturnResult, String adPassword, OfflinePasswordCreationException offlinePasswordCreationException)
    {
        // No old password extra is set, so validation takes the recreate branch, which is the only
        // branch that uses the AD password.
        Intent intent = new Intent(context, OfflinePasswordCreationActivity.class);
        intent.putExtra(PARAM_PROFILE_ID, profileRowId);
        intent.putExtra(PARAM_RETURN_RESULT, bReturnResult);
        intent.putExtra(PARAM_AD_PASSWORD, adPassword);
        intent.putExtra(PARAM_OFFLINE_PASSWORD_CREATION_EXCEPTION, offlinePasswordCreationException);
        return intent;
    }

    /**
     * 
     *  For change offline password case.
     */
    public static Intent getChangeOfflinePasswordIntent(Context context, int profileRowId, String oldOfflinePassword, boolean bReturnResult, OfflinePasswordCreationException offlinePasswordCreationException)
    {
        // Setting the old password makes validation call updateOfflinePassword with the old value,
        // the new one and its confirmation.
        Intent intent = new Intent(context, OfflinePasswordCreationActivity.class);
        intent.putExtra(PARAM_PROFILE_ID, profileRowId);
        intent.putExtra(PARAM_OLD_OFFLINE_PASSWORD, oldOfflinePassword);
        intent.putExtra(PARAM_RETURN_RESULT, bReturnResult);
        intent.putExtra(PARAM_OFFLINE_PASSWORD_CREATION_EXCEPTION, offlinePasswordCreationException);
        return intent;
    }

    /**
     * Passes the data through the static field instead of intent extras. m_returnResult then
     * defaults to false, so a successful save launches AllInOneActivity.
     */
    public static void startActivity(Activity context, PreAccountCreationData preAccountCreationData) {
    	Intent intent = new Intent(context, OfflinePasswordCreationActivity.class);
    	s_preAccountCreationData = preAccountCreationData;
        context.startActivity(intent);
    	

    }

    private class ScreenLoadAsyncTask extends BaseAsyncTask<Void, Void, AsyncTaskStatus> {

        public ScreenLoadAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext) {
            super(uiActivityCallback, applicationContext);
            
        }

        @Override
        protected void onPreExecute() {
        	m_logger.d("ScreenLoadAsyncTask : onPreExecute");
        }

        @Override
        protected AsyncTaskStatus doInBackground(Void... params) {
        	// Hint format used whenever the rules call for a complex password; otherwise the plain
        	// alphanumeric hint is chosen.
        	int complexHintId =  R.string.offlinePasswordCharactersComplexHint;
        	AsyncTaskStatus result = AsyncTaskStatus.StatusSuccess;
        	mOfflinePasswordParams = new OfflinePasswordParams();
            try
            {
            	
            	// New-account path: AccountInfo decides numeric versus alphanumeric, and that
            	// choice picks a matching pair of create title and hint.
            	if(m_preAccountCreationData != null) {
            		AccountInfo accountInfo = m_preAccountCreationData.getAccountInfo();
            		mOfflinePasswordParams.isNumeric = accountInfo.isOfflinePasswordNumeric();
            		if(mOfflinePasswordParams.isNumeric) { 
            			mOfflinePasswordParams.hintTextId =  R.string.strCreateWorxPinHint;
            			mOfflinePasswordParams.titleId =  R.string.strCreateWorxPin;
            		} else {
            			mOfflinePasswordParams.hintTextId =  R.string.strCreateAlphanumericWorxPinHint;
            			mOfflinePasswordParams.titleId =  R.string.strCreateAlphanumericWorxPin;
            		}
                    mOfflinePasswordParams.passwordLength = accountInfo.getOfflinePasswordMinLength();
                    mOfflinePasswordParams.editTextHintId =  !accountInfo.isOfflinePasswordComplex() ? 
                    		R.string.offlinePasswordCharactersAlphanumericHint : complexHintId;
                    
            	} else {
            		// Existing-profile path: rules carried by the exception extra are preferred;
            		// the stored profile's rules are used when the exception or its rule map is
            		// null.
            		ProfileData profileData = ProfileManager.getProfile(m_helper, profileRowId);
            		OfflinePasswordCreationException offlinePasswordCreationException = (OfflinePasswordCreationException) getIntent().getSerializableExtra(PARAM_OFFLINE_PASSWORD_CREATION_EXCEPTION);
            		
            		EnumMap<PasswordRules.Rules, String> rules = null;
            		if(offlinePasswordCreationException != null && offlinePasswordCreationException.mPasswordRules != null) {
            			rules = offlinePasswordCreationException.mPasswordRules;
            		} else {
            			rules = profileData.getOfflinePasswordRules().getRules();
            		}
                    mOfflinePasswordParams.editTextHintId =  !OfflinePasswordHelper.isOfflinePasswordComplex(rules) ? 
                    		R.string.offlinePasswordCharactersAlphanumericHint : complexHintId;
                    mOfflinePasswordParams.isNumeric = OfflinePasswordHelper.isOfflinePasswordNumeric(rules);
                    // The minimum length is stored as text in the rules map, for example "6" gives
                    // passwordLength 6; it sizes the numeric PIN fragment and fills the
                    // alphanumeric hint format.
                    mOfflinePasswordParams.passwordLength = Integer.parseInt(rules.get(PasswordRules.Rules.PASSCODE_MIN_LENGTH));
             		// Without an exception extra no title is chosen. With one, the error code
             		// picks the title and sometimes the hint; for example
             		// StatusOfflinePasswordChangeRequired with numeric rules gives the update
             		// title plus the properties-changed hint.
             		if(offlinePasswordCreationException != null) switch(offlinePasswordCreationException.getErrorCode()) {
            		case StatusOfflinePasswordCreationRequired:
            			if(mOfflinePasswordParams.isNumeric) {
            				mOfflinePasswordParams.titleId =  R.string.strCreateWorxPin;
            			} else {
            				mOfflinePasswordParams.titleId =  R.string.strCreateAlphanumericWorxPin;
            			}
            			break;
            		case StatusExistingOfflinePasswordPromptNeeded:
            			mOfflinePasswordParams.titleId =  R.string.strEnterWorxPin;
            			if(mOfflinePasswordParams.isNumeric) {
            				mOfflinePasswordParams.titleId =  R.string.strEnterWorxPin;
            			} else {
            				mOfflinePasswordParams.titleId =  R.string.strEnterAlphanumericWorxPin;
            			}
            			break;
            		case StatusOfflinePasswordDoesNotExist:
            			
            			if(mOfflinePasswordParams.isNumeric) {
            				mOfflinePasswordParams.titleId =  R.string.strCreateWorxPin;
            			} else {
            				mOfflinePasswordParams.titleId =  R.string.strCreateAlphanumericWorxPin;
            			}
            			break;
                        		case StatusOfflinePasswordChangeRequired:
                        			if(mOfflinePasswordParams.isNumeric) {
                        				mOfflinePasswordParams.titleId =  R.string.strUpdateWorxPin;
                        				mOfflinePasswordParams.hintTextId =  R.string.strWorxPinPropertiesChangedOnServer;
                        			}
                        			else {
                        				mOfflinePasswordParams.titleId =  R.string.strUpdateAlphanumericWorxPin;
                        				mOfflinePasswordParams.hintTextId =  R.string.strPasscodePropertiesChangedOnServer;
                        			}
                        			break;
                        		// An expired password is handled as a new creation, using the
                        		// create title together with an expiry hint for the numeric or
                        		// alphanumeric case.
                        		case StatusOfflinePasswordExpired:
                        			// Show to create
                        			if(mOfflinePasswordParams.isNumeric) {
                        				mOfflinePasswordParams.titleId =  R.string.strCreateWorxPin;
                        				mOfflinePasswordParams.hintTextId =  R.string.strOfflineNumericPasswordExpired;
                        			}else {
                        				mOfflinePasswordParams.titleId =  R.string.strCreateAlphanumericWorxPin;
                        				mOfflinePasswordParams.hintTextId =  R.string.strOfflineAlphaNumericPasswordExpired;
                        			}
                        			break;
                        	default:
            			break;
            		}
            }}catch(DeliveryServicesException e)
            {
            	// The error code becomes the task result, which is not StatusSuccess, so
            	// onPostExecute finishes the activity without showing a fragment.
            	result = e.getErrorCode();
            }
            return result;
        }
        @Override
        protected void onPostExecute(AsyncTaskStatus result) {
        	if(result == AsyncTaskStatus.StatusSuccess)
        		loadFragment();
        	else {
        		finish();
        	}
        }
    }

    private void loadFragment() {
        Fragment newFragment = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Numeric rules get the PIN fragment sized by passwordLength. Alphanumeric rules get the
        // single text field, with its hint built by formatting editTextHintId with passwordLength.
        if(mOfflinePasswordParams.isNumeric) {
            newFragment = NumericPinFragment.newInstance(mOfflinePasswordParams.passwordLength, mOfflinePasswordParams.titleId, mOfflinePasswordParams.hintTextId);
            // This tag is how onNumericPinEntered tells the first entry apart from the confirm
            // entry.
            ft.replace(R.id.fragmentHolder,newFragment, NUMERIC_PASSWORD_CREATE_FRAGMENT_TAG).commitAllowingStateLoss();
        } else {
        	String editHintText = this.getResources().getString(mOfflinePasswordParams.editTextHintId, mOfflinePasswordParams.passwordLength);
            newFragment = SingleAuthenticationFieldFragment.newInstance(SingleAuthenticationFieldFragment.FragmentAuthType.OFFLINE_PASSWORD, mOfflinePasswordParams.titleId, mOfflinePasswordParams.hintTextId,editHintText);
            ft.replace(R.id.fragmentHolder,newFragment, ALPHANUMERIC_PASSWORD_CREATE_FRAGMENT_TAG).commitAllowingStateLoss();
        }
    	
    }

 
    /**
     * While the create fragment is visible, stores the entered pin and shows the confirm fragment.
     * Otherwise stores the re-entered pin and validates it.
     */
    @Override
    public void onNumericPinEntered(String enteredText)
    {
        // A visible create fragment means this is the first entry. Otherwise the confirm fragment
        // is assumed and validation starts with the stored first value.
        NumericPinFragment fragment = (NumericPinFragment) getSupportFragmentManager().findFragmentByTag(NUMERIC_PASSWORD_CREATE_FRAGMENT_TAG);
        if(fragment != null && fragment.isVisible()) {
            fragment.reset();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The back stack entry lets a back press, or cancelling the error dialog, return from
            // confirm to the create fragment.
            ft.addToBackStack(null);
            ft.replace(R.id.fragmentHolder,NumericPinFragment.newInstance(mOfflinePasswordParams.passwordLength, R.string.strConfirmWorxPin), NUMERIC_PASSWORD_CONFIRM_FRAGMENT_TAG).commitAllowingStateLoss();
            m_firstEnteredOfflinePassword = enteredText;
        } else {
        	m_ReEnteredOfflinePassword = enteredText;
        	validateAndSaveOfflinePassword();
        }
    }

    /**
     * Passes m_asyncTaskEventHandler as the UI sink: the task reports to it in onPreExecute and
     * dismisses it in onPostExecute.
     */
    private void validateAndSaveOfflinePassword() {
    	OfflinePasswordValidateAsyncTask offlinePasswordValidateAsyncTask = new OfflinePasswordValidateAsyncTask(this, getApplicationContext(), m_asyncTaskEventHandler);
        offlinePasswordValidateAsyncTask.execute();    
    }
	private class OfflinePasswordValidateAsyncTask extends BaseAsyncTask<Void, Void, OfflinePasswordResult> {

		private AsyncTaskEventSinks.UIEventSink m_uiCallback;
		
		/**
		 * Set in doInBackground and read on success by onPostExecute and getLaunchIntent for the
		 * profile row id.
		 */
		ProfileData m_ProfileData = null;
       protected OfflinePasswordValidateAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext, AsyncTaskEventSinks.UIEventSink uiCallback)
        {
            super(uiActivityCallback, applicationContext);
            m_uiCallback = uiCallback;
        }
        
		@Override
		protected OfflinePasswordResult doInBackground(Void... params)
		{
            OfflinePasswordResult result = new OfflinePasswordResult();
            DSClientExecutionContext executionContext = getExecutionContext();
			try {
				if(m_preAccountCreationData != null) {
					EnumMap<PasswordRules.Rules, String> rules = m_preAccountCreationData.getAccountInfo().getPasswordRules();
					// With null or empty rules the default result is returned, and no check or
					// profile creation happens.
					if(rules == null || rules.isEmpty()) {
	                    return result;
					}

					// On this path the code checks the values itself before applying the rules: an
					// empty first value fails, then a mismatch fails, for example "1234" against
					// "1243" gives the do-not-match reason.
					if(TextUtils.isEmpty(m_firstEnteredOfflinePassword)) {
						throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed,
	                new PasswordRuleResultReason(R.string.strOfflinePasswordCannotbeEmpty));
	                
					}
					if(m_firstEnteredOfflinePassword.equals(m_ReEnteredOfflinePassword) == false) {
						throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed,
	    	                new PasswordRuleResultReason(R.string.strEnteredPasswordsDoNotMatch));
	                
					}
					
					OfflinePasswordHelper.checkPasswordRules(m_firstEnteredOfflinePassword, null, rules);
		            // Creates the profile from the pre-account data with the checked password and
		            // the same rules; the new profile is kept for the launch intent.
		            m_ProfileData = ProfileManager.getInstance().createProfile(executionContext, m_helper, m_preAccountCreationData, executionContext.getApplicationContext(), m_firstEnteredOfflinePassword, rules);
					Logger.resetLoggingAfterAccountCreation();
				}	else {
					m_ProfileData = ProfileManager.getProfile(m_helper, profileRowId);
		    		boolean newWorxPinFlag = false;
		    		boolean newPasswordCachingFlag = false;
		    		boolean newUserEntropyFlag = false;
		    		OfflinePasswordCreationException offlinePasswordCreationException = (OfflinePasswordCreationException) getIntent().getSerializableExtra(PARAM_OFFLINE_PASSWORD_CREATION_EXCEPTION);
		    		// Flags from the exception extra override the account's stored offline
		    		// password, password caching and user entropy flags.
		    		if(offlinePasswordCreationException != null) {
		    			newWorxPinFlag = offlinePasswordCreationException.mNewWorxPin;
		    			newPasswordCachingFlag = offlinePasswordCreationException.mNewPasswordCaching;
		    			newUserEntropyFlag = offlinePasswordCreationException.mUserEntropyChanged;
		    		}
		    		else {
		    			newWorxPinFlag = m_ProfileData.m_account.isOfflinePasswordFlagEnabled();
		    			newPasswordCachingFlag = m_ProfileData.m_account.isPasswordCachingFlagEnabled();
		    			newUserEntropyFlag = m_ProfileData.m_account.isUserEntropyFlagEnabled();
		    		}		
                    EnumMap<PasswordRules.Rules, String> rules = null;
                 
		    		if(offlinePasswordCreationException != null) {
		    			rules = offlinePasswordCreationException.mPasswordRules;
		    		} else {
		    			rules = m_ProfileData.getOfflinePasswordRules().getRules();
		    		}
		  			// A non-empty old password means a change; otherwise the password is
		  			// recreated, which also passes the user entropy flag, the AD password and the
		  			// execution context.
		  			if(TextUtils.isEmpty(m_oldOfflinePassword) == false) {
		  				ProfileHelper.updateOfflinePassword(m_ProfileData, newWorxPinFlag, newPasswordCachingFlag, m_oldOfflinePassword, m_firstEnteredOfflinePassword, m_ReEnteredOfflinePassword, rules);
		  			} else {
               	 	  ProfileHelper.recreateOfflinePassword(m_ProfileData, newWorxPinFlag, newPasswordCachingFlag, newUserEntropyFlag, m_firstEnteredOfflinePassword, m_ReEnteredOfflinePassword, m_adPassword, rules, executionContext);
		  			}	
				}
			} catch (OfflinePasswordException e) {
				// OfflinePasswordException supplies both a status and a localized reason.
				// DeliveryServicesException supplies only a status, so onPostExecute falls back to
				// result.getErrorString.
				result.setStatus(e.getErrorCode());
				result.m_errorString = e.getFailureReason(OfflinePasswordCreationActivity.this.getApplicationContext());
			} catch (DeliveryServicesException e)
            {
                result.setStatus(e.getErrorCode());
            }		
			
			return result;
		}
		
       /**
         * Returns the intent that launches AllInOneActivity with the profile row id and the server type.
         * 
         * @param activity
         * @param profileRowId
         * @return
         */
        private Intent getLaunchIntent(Activity activity, int profileRowId)
        {
            // The server type extra depends on MDM enrollment at launch time: MAM_MDM_TYPE if
            // enrolled, MAM_TYPE otherwise.
            Intent intent = new Intent(activity, AllInOneActivity.class);
            intent.putExtra("accountDBRowIdIntentKey", m_ProfileData.getProfileRowId());
            ServerType serverType = WorkUtils.isMDMEnrolled(activity)?ServerType.MAM_MDM_TYPE:ServerType.MAM_TYPE;
            intent.putExtra("typeOfServerIntentKey", serverType.name());
            return intent;
        }


        @Override
        protected void onPreExecute()
        {

            // Registers the task with the UI sink, and cancelling through it calls
            // notifyOnCancel(true).
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {
                @Override
                public void onCancelled()
                {
                    notifyOnCancel(true);
                }
            }, true);
        }

		@Override
		protected void onPostExecute(OfflinePasswordResult result) {
			// The sink is dismissed first, so the progress UI is gone before an error dialog or a
			// finish.
			m_asyncTaskEventHandler.dismiss();
			if(!result.isSuccess()) {
			      String errorMessage = result.m_errorString;

                    if (errorMessage == null)
                    {
                        errorMessage = result.getErrorString(OfflinePasswordCreationActivity.this);

                    }
                    // Offers retry on failure; cancelling the dialog pops the back stack
                    // immediately, taking the user from the confirm fragment back to the first
                    // entry.
                    Utils.showReportDialogWithRetry(OfflinePasswordCreationActivity.this, OfflinePasswordCreationActivity.this, errorMessage, profileRowId, new Utils.IOnDialogCanceled()
                    {
                        @Override
                        public void onDialogCanceled()
                        {
                            getSupportFragmentManager().popBackStackImmediate();
                        }
                    });
			} else {
	      // Uses whichever activity the execution context reports as visible; if none is reported,
	      // neither a result nor a launch happens and this activity stays open.
	      Activity activity = getExecutionContext().getUICallback().getVisibleActivity();
	            if(activity != null)
	            {
	            	// In return-result mode RESULT_OK is set on the visible activity; otherwise
	            	// AllInOneActivity is started for the saved profile before this activity
	            	// finishes.
	            	if (m_returnResult) {
	            		activity.setResult(Activity.RESULT_OK);
	            	} else {
		                Intent intent = getLaunchIntent(activity, m_ProfileData.getProfileRowId());
		                OfflinePasswordCreationActivity.this.startActivity(intent);
	            	}
	                OfflinePasswordCreationActivity.this.finish();
	            }
			}
		}
	}
	@Override
	public void onEmptyTextEntered()
	{
        // Shows the empty-password alert; its cancel callback does nothing, so the current
        // fragment stays as it is.
        Utils.displayAlertInAgent(this, 
        		getApplicationContext().getResources().getString(R.string.strOfflinePasswordCannotbeEmpty), new Utils.IOnDialogCanceled() {
					@Override
					public void onDialogCanceled() {
						
					}
        });
	}

	@Override
	public void onCorrectTextEntered(String numericPin, String enteredText)
	{
        // Alphanumeric counterpart of onNumericPinEntered: a visible create fragment stores the
        // first value and swaps in the confirm fragment on the back stack.
        SingleAuthenticationFieldFragment fragment = (SingleAuthenticationFieldFragment) getSupportFragmentManager()
                .findFragmentByTag(ALPHANUMERIC_PASSWORD_CREATE_FRAGMENT_TAG);
        if (fragment != null && fragment.isVisible())
        {
            fragment.reset();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.fragmentHolder,
                    SingleAuthenticationFieldFragment.newInstance(SingleAuthenticationFieldFragment.FragmentAuthType.CONFIRM_OFFLINE_PASSWORD, R.string.strConfirmAlphanumericWorxPin), ALPHANUMERIC_PASSWORD_CONFIRM_FRAGMENT_TAG).commitAllowingStateLoss();

            m_firstEnteredOfflinePassword = enteredText;
        }
        else
        {
            m_ReEnteredOfflinePassword = enteredText;

            // Validate only while the confirm fragment is showing.
            SingleAuthenticationFieldFragment confirmFragment = (SingleAuthenticationFieldFragment) getSupportFragmentManager()
                    .findFragmentByTag(ALPHANUMERIC_PASSWORD_CONFIRM_FRAGMENT_TAG);
            // The re-entered value is always stored, but validation starts only when the confirm
            // fragment is the one showing.
            if (confirmFragment != null && confirmFragment.isVisible())
            {

            	validateAndSaveOfflinePassword();
            }
        }

		
	}

	/**
	 * Left empty, so the forgot-PIN action has no effect on this screen.
	 */
	@Override
	public void onForgotWorxPinClicked() {
		
	}

	@Override
	public void onBackPressed() {

		// The log-off starts on every back press, including one that super only uses to pop the
		// confirm fragment back to the create step.
		LogOutAsyncTask logoutasync = new LogOutAsyncTask(this, getApplicationContext());
		logoutasync.execute();
		super.onBackPressed();
	}

}
