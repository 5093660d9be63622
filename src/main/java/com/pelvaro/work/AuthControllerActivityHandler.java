/*
 * Gates a screen on the profile's authentication state each time it resumes, and pushes the
 * outcome to MAMService as a connected or disconnected state. onResume builds the progress handler
 * from the visible activity if none exists yet. It then either loads the profile on a background
 * task or goes straight to authCheck, and both paths end in authCheck. authCheck shows the profile
 * when no check is due, opens the sign-in screen at once when offline, or runs
 * AuthenticateOnResumeTask to check online, which returns a sign-in intent on failure.
 * m_WaitingForResult ties a launched sign-in to onActivityResult, which finishes the activity if
 * sign-in did not succeed.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.activities.MAMService;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;

public class AuthControllerActivityHandler {
	
	private static final Logger m_logger = Logger.getLogger(AuthControllerActivityHandler.class);
	/**
	 * Built in onResume from the visible activity and passed to AuthenticateOnResumeTask for its
	 * progress and cancel handling; stays null if no activity was visible then.
	 */
	private AsyncTaskEventHandler m_asyncTaskEventHandler = null;
	/**
	 * -1 means no profile id, and ProfileLoadAsyncTask then skips loading.
	 */
	private int m_profileRowId = -1;
	private Context m_appContext = null;
	/**
	 * May be null after construction; ProfileLoadAsyncTask fills it in the background, and each
	 * later use tests it for null first.
	 */
	private ProfileData m_profileData = null;
	/**
	 * Set only just before a sign-in launch, so onActivityResult ignores sign-in results this
	 * handler did not request.
	 */
	private boolean m_WaitingForResult = false;
	
	public AuthControllerActivityHandler(Context appContext, int profileId) {
		m_appContext = appContext;
		m_profileRowId = profileId;
		m_profileData = ProfileManager.getInstance().getProfile(profileId);
	}
	
	/**
	 * A missing profile counts as needing no auth check.
	 */
	private boolean shouldCheckForAuth(ProfileData profileData) {
		boolean returnValue = false;

		if (profileData != null) {
			returnValue = profileData.shouldCheckForAuth();
		}

		return returnValue;
	}
	
	public void onResume(IUIActivityCallback uiCallbackActivity)
	{
		// A handler is created only while none exists, so later resumes reuse the one bound to the
		// first visible activity.
		if (m_asyncTaskEventHandler == null)
		{
			if(uiCallbackActivity != null && uiCallbackActivity.getVisibleActivity() != null)
			{
				m_asyncTaskEventHandler = new AsyncTaskEventHandler(uiCallbackActivity.getVisibleActivity());
			}
		}
		
		// With no profile loaded, the check is deferred to the load task's onPostExecute, which
		// calls authCheck on the UI thread.
		if (m_profileData == null) {
			ProfileLoadAsyncTask profileLoadTask = new ProfileLoadAsyncTask(uiCallbackActivity, m_appContext);
			profileLoadTask.execute();
		}
		else {
			authCheck(uiCallbackActivity);
		}
	}
	
	public void onStop() {
		
		// Stamps the profile's background time when the screen stops, if a profile is loaded.
		if (m_profileData != null)
			m_profileData.updateProfileBackgroundTime();
	}
	
	public void onActivityResult(IUIActivityCallback uiCallbackActivity, int requestCode, int resultCode, Intent data)
	{
		// The flag is cleared before the result is read, so a repeated delivery is handled once.
		// StatusSuccess and StatusUserPromptedAuthenticationSuccess both count as signed in; any
		// other status disconnects and finishes the visible activity.
		if (requestCode == Constants.REQUEST_CODE_SIGNIN_ACTIVITY && m_WaitingForResult) {
			m_WaitingForResult = false;
			SignInActivityResult signInResult = SignInActivity.getAuthResponseStatus(resultCode, data);
			if (signInResult.m_authStatus != AsyncTaskStatus.StatusSuccess && signInResult.m_authStatus != AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess) {
				MAMService.update(ConnectionState.STATE_DISCONNECTED);
				if (uiCallbackActivity.getVisibleActivity() != null)
					uiCallbackActivity.getVisibleActivity().finish();
			}
			else if (m_profileData != null) {
				MAMService.update(ConnectionState.STATE_CONNECTED);
				m_profileData.setProfileVisible();
			}
		}
	}
	/**
	 * Does nothing without a visible activity or a loaded profile, so no state reaches MAMService
	 * in those cases.
	 */
	private void authCheck(IUIActivityCallback uiActivityCallback) {
		if (uiActivityCallback.getVisibleActivity() != null)
		{
			if (m_profileData != null) {
				boolean bCheckAuth = shouldCheckForAuth(m_profileData);
	
				if (bCheckAuth) {
					
					// No network means no server check, so the sign-in screen is launched directly
					// here on the UI thread.
					if (!com.tellelin.avenger.android.util.Utils.isNetworkAvailable(m_appContext)) {
						
							// offline: prompt for sign-in directly
							SignInActivityParams params = new SignInActivityParams(m_profileRowId, true, SignInActivity.SignInMode.NOT_DEFINED);
						    Intent intent = SignInActivity.getLaunchIntent(uiActivityCallback.getVisibleActivity(), params);
						    // The flag is set before launching so onActivityResult accepts the
						    // result.
						    m_WaitingForResult = true;
						    MAMService.update(ConnectionState.STATE_DISCONNECTED);
						    uiActivityCallback.getVisibleActivity().startActivityForResult(intent, Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
					}
					else {
						// The shared handler is passed twice because it serves both as the UI
						// event sink and as the progress handler that gets dismissed.
						AuthenticateOnResumeTask task = new AuthenticateOnResumeTask(uiActivityCallback, m_appContext, m_asyncTaskEventHandler, m_asyncTaskEventHandler, m_profileRowId);
						task.execute();
					}
	
				} else {
					// No check due: connect and show the profile right away.
					MAMService.update(ConnectionState.STATE_CONNECTED);
					m_profileData.setProfileVisible();
				}
			}
		}
	}
	
	
	
	/**
	 * Loads profile data off the UI thread through ProfileController; a DeliveryServicesException
	 * leaves m_profileData null, and authCheck then does nothing.
	 */
	private class ProfileLoadAsyncTask extends BaseAsyncTask<Void, Void, Void> {
		
		protected ProfileLoadAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext) {
			super(uiActivityCallback, applicationContext);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if(m_profileRowId != -1) {
					ProfileController profileController = ProfileController.getInstance(getExecutionContext().getApplicationContext(), m_profileRowId);
					m_profileData = profileController.getProfileData();
				}
			} catch (DeliveryServicesException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Runs on the UI thread after loading and continues the same flow onResume takes when
			// the profile is already loaded.
			authCheck(getExecutionContext().getUICallback());
		}
	}
	
	/**
	 * Checks online whether the profile still needs authentication and returns a sign-in launch
	 * intent if so, or null if not. Its fields shadow the outer handler's fields of the same
	 * names.
	 */
	private class AuthenticateOnResumeTask extends BaseAsyncTask<Void, Void, Intent> {

		private AsyncTaskEventSinks.UIEventSink m_uiCallback;
		private AsyncTaskEventHandler m_asyncTaskEventHandler = null;
		private int m_profileRowId = -1;
		public AuthenticateOnResumeTask(IUIActivityCallback uiActivityCallback, Context appContext, AsyncTaskEventSinks.UIEventSink uiCallback, AsyncTaskEventHandler asyncTaskEventHandler, int profileId) 
		{
			super(uiActivityCallback, appContext, new AuthCustomArgs(false));
			m_uiCallback = uiCallback;
			m_asyncTaskEventHandler = asyncTaskEventHandler;
			m_profileRowId = profileId;
		}

		@Override
		protected void onPreExecute() 
		{
			// Registers a cancel callback that stops the task, dismisses the progress UI and
			// finishes the visible activity.
			if (m_uiCallback != null)
			{
				m_uiCallback.onAysncTaskPreExecute(this,
					new  AsyncTaskEventSinks.AsyncTaskCancelCallback() {
						@Override
						public void onCancelled() {
							notifyOnCancel(true);
							m_asyncTaskEventHandler.dismiss();									
							Activity activity = getExecutionContext().getUICallback().getVisibleActivity();
							if (activity != null) {
								activity.finish();
							}
						}
					}, true);
			}
		}

		@Override
		protected Intent doInBackground(Void... arg0) {
			
			m_logger.i("AuthenticateOnResumeTask do inBackground");
			DSClientExecutionContext executionContext = getExecutionContext();
			
			Intent result = null;
			
			ProfileController profileController = null;
			try {
				
				profileController = ProfileController.getInstance(executionContext.getApplicationContext(), m_profileRowId);
				// A normal return leaves result null, so onPostExecute launches nothing;
				// m_profileData here is the outer handler's field.
				ProfileHelper.checkIfAuthenticationRequired(executionContext, profileController.getProfileData());
				if (m_profileData != null)
				{
					m_profileData.setProfileVisible();
				}
			}
			catch (DeliveryServicesAuthenticationException exception)
			{
				m_logger.i("Exception occured. We are not authenticated.", exception);
				// An authentication failure passes its last login result into the sign-in params.
				SignInActivityParams params = new SignInActivityParams(m_profileRowId, false, SignInActivity.SignInMode.NOT_DEFINED, exception.getLastLoginResult());
				result = SignInActivity.getLaunchIntent(executionContext.getApplicationContext(), params);
			}
			catch (DeliveryServicesException exception)
			{
				// Any other service failure first tries to log the profile off and then builds a
				// sign-in intent without a last login result; a failed log-off is only logged.
				m_logger.i("Exception occured. We are not authenticated", exception);

				// try calling Logoff here
				if(profileController != null)
				{
					try {
						profileController.doOperation(executionContext, ProfileControllerConstants.LOG_OFF);
					} catch (DeliveryServicesException e) {
						m_logger.e("Logoff before prompting user for new credentials threw exception", e);
					}
				}
				
				SignInActivityParams params = new SignInActivityParams(m_profileRowId, false, SignInActivity.SignInMode.NOT_DEFINED);
				result = SignInActivity.getLaunchIntent(executionContext.getApplicationContext(), params);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Intent result) 
		{
			// The progress UI is dismissed for both outcomes before deciding whether to prompt.
			m_asyncTaskEventHandler.dismiss();

			if (result != null)
			{
				MAMService.update(ConnectionState.STATE_DISCONNECTED);
				Activity activity = getExecutionContext().getUICallback().getVisibleActivity();
				if (activity != null) {
					// With no visible activity the intent is dropped, and the state stays
					// disconnected.
					m_WaitingForResult = true;
					activity.startActivityForResult(result, Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
				}
			}
				
		}
	};
}
