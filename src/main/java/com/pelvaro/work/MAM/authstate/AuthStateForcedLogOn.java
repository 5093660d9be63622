/*
 * Runs the forced log-off step of the auth flow. The auth thread in execute waits on mLock while
 * the handler drives executeUI, which either signs the profile off or first asks the user. Every
 * completion path ends in onSignOffComplete or onSignInCancelled, which set mResult and mbSuccess
 * before calling stopWaiting, so execute reads them only after its wait. A profile that is already
 * logged off counts as success without a prompt. A missing visible activity, the dialog's cancel
 * button or a cancelled SignOutTask all count as cancelled.
 */
package com.pelvaro.work.MAM.authstate;

import android.app.Activity;
import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;

public class AuthStateForcedLogOn extends AuthState {
	private static final Logger m_logger = Logger
			.getLogger(AuthStateSignIn.class);

	/**
	 * True only when onSignOffComplete got a successful result; onSignInCancelled always forces it
	 * false.
	 */
	private boolean mbSuccess;
	/**
	 * Null means no completion path ran. onSignInCancelled fills it with a StatusSuccess
	 * placeholder only so it is non-null, while mbSuccess false still routes execute to the
	 * cancelled branch.
	 */
	private DeliveryServicesResult mResult;

	/**
	 * Runs on the auth thread. It asks the handler to start the UI side, then waits while holding
	 * mLock, then reads the fields the callbacks set. Success drops ForceLogOn and moves on. No
	 * result and a failed result both end the flow as user-cancelled.
	 */
	public void execute(AuthenticateToStoreThread ta, IAuthHandler handler) {
		m_logger.d("AuthStateForcedLogOn execute called");

		// Reset both fields before the wait so a result left from an earlier pass through this
		// state is not read as this pass's result.
		mbSuccess = false;
		mResult = null;

		// The handler is called while mLock is held, and the completion paths below call
		// stopWaiting to end this wait.
		synchronized (mLock) {
			handler.doForcedLogon(ta);
			waitHere();
		}

		if (mResult != null) {
			if (mbSuccess) {
				ta.getParams().removeOperation(
						AuthenticateToStoreParams.AuthenticateToStoreOperations.ForceLogOn);
				ta.setNextOptionalAuthState();
			} else {
				ta.getParams().authInfo
						.setAuthResult(AsyncTaskStatus.StatusUserCancelled);
				ta.setNextState(null);
			}
		} else {
			ta.getParams().authInfo
					.setAuthResult(AsyncTaskStatus.StatusUserCancelled);
			ta.setNextState(null);
		}
	}

	/**
	 * Chooses the path from the profile's login state and whether a visible activity exists.
	 * startActivityCalled is never set to true here, so the caller gets false on every path.
	 */
	public boolean executeUI(IUIActivityCallback uiActivityCallback,
			final Context applicationContext, AsyncTaskEventHandler asyncHandler,
			AndroidDatabaseHelper db, AuthenticateToStoreParams param) {
		boolean startActivityCalled = false;

		ProfileData profileData = param.authInfo.wProfileData;

		// Only need to sign off if signed in
		if (!profileData.isLoggedIn()) {
			// Already logged off
			DeliveryServicesResult result = new DeliveryServicesResult();
			// Example: the profile is not logged in, so a StatusSuccess result goes to
			// onSignOffComplete, mbSuccess follows result.isSuccess(), and execute can drop
			// ForceLogOn without showing anything.
			result.setStatus(AsyncTaskStatus.StatusSuccess);
			onSignOffComplete(result);
		}

		else {
			Activity callingActivity = null;
			if (uiActivityCallback != null) {
				callingActivity = uiActivityCallback.getVisibleActivity();
			}

			// With no activity to host the dialog, the step cannot ask the user, so it ends as
			// cancelled.
			if (callingActivity == null) {
				onSignInCancelled();
			}

			else {
				final SignOutTask signOutTask = new SignOutTask(uiActivityCallback,
						applicationContext, param.authCustomArgs, asyncHandler, profileData); 

				String errorString = applicationContext.getString(R.string.gatewayForcedLogOnWarning);

				// The first callback, marked ok, starts the sign-out task and the second ends the
				// step as cancelled. Until one of them runs, the auth thread keeps waiting.
				Utils.displayAlertWithOkCancelInAgent(callingActivity, errorString,
						// ok runnable
						new Utils.IOnDialogCanceled() {
					public void onDialogCanceled() {
						signOutTask.execute();
					}
				}, 
				// cancel runnable
				new Utils.IOnDialogCanceled() {
					@Override
					public void onDialogCanceled() {
						onSignInCancelled();					 
					}
				});
			}
		}		

		return startActivityCalled;
	}

	/**
	 * The fields are set before stopWaiting so that execute sees them once its wait ends.
	 */
	private void onSignOffComplete(DeliveryServicesResult signOffResult) {
		mResult = signOffResult;
		mbSuccess = signOffResult.isSuccess();
		stopWaiting();
	}

	private void onSignInCancelled() {
		mResult = new DeliveryServicesResult();
		mResult.setStatus(AsyncTaskStatus.StatusSuccess);
		mbSuccess = false;
		stopWaiting();
	}

	private class SignOutTask extends BaseAsyncTask<Void, Void, DeliveryServicesResult> {

		/**
		 * This is the async handler passed from executeUI. It may be null, in which case no cancel
		 * callback is registered.
		 */
		private AsyncTaskEventSinks.UIEventSink m_uiCallback;
		private ProfileData m_profileData;

		public SignOutTask(IUIActivityCallback activityCallback, Context applicationContext, AuthCustomArgs authCustomArgs, AsyncTaskEventSinks.UIEventSink uiCallback, ProfileData profileData) {
			super(activityCallback, applicationContext, authCustomArgs);

			m_uiCallback = uiCallback;
			m_profileData = profileData;
		}

		@Override
		protected void onPreExecute() {
			m_logger.d("onPreExecute");

			if (m_uiCallback != null) {
				// Registers a cancel callback. On cancel it calls notifyOnCancel(true) and then
				// onSignInCancelled, which wakes the auth thread with a cancelled outcome.
				m_uiCallback.onAysncTaskPreExecute(this, 
						new AsyncTaskEventSinks.AsyncTaskCancelCallback() {

					@Override
					public void onCancelled() {

						m_logger.d("onCancelled");

						notifyOnCancel(true);

						onSignInCancelled();
					}	
				}, true) ;
			}
		}

		@Override
		protected DeliveryServicesResult doInBackground(Void... params) {
			DSClientExecutionContext ctx = this.getExecutionContext();
			// If doOperation returns normally, this freshly built result is returned unchanged. A
			// DeliveryServicesException is recorded in it by processException instead of being
			// rethrown.
			DeliveryServicesResult result = new DeliveryServicesResult();

			try {					
				ProfileController profileController = 
						ProfileController.getInstance(ctx.getApplicationContext(), m_profileData.getProfileRowId());
				profileController.doOperation(ctx, ProfileControllerConstants.LOG_OFF);
			} catch (DeliveryServicesException dse) {
				result.processException(dse); 
			}

			return result;
		}

		@Override
		protected void onPostExecute(DeliveryServicesResult result) {
			// Hands the outcome back to the outer state, which stores it and wakes execute.
			onSignOffComplete(result);
		}
	}

}
