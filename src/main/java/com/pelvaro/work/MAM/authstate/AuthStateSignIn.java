package com.pelvaro.work.MAM.authstate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class AuthStateSignIn extends AuthState {
	private static final Logger m_logger = Logger
			.getLogger(AuthStateSignIn.class);

	private boolean mbSuccess;
	private SignInActivityResult mResult;

	/**
	 * A failed but recoverable result re-enters this state through getASSignIn until the attempts
	 * run out.
	 */
	public void execute(AuthenticateToStoreThread ta, IAuthHandler handler) {
		m_logger.d("AuthStateSignIn execute called");
		mbSuccess = false;
		mResult = null;

		// Only ask for credentials while sign in attempts are left
		if (ta.getParams().attempts + 1 > ta.getParams().attemptsAllowed) {
			// remove the wSFChallange info, so that no AG challenge is
			// attached to subsequent sign in requests
			ta.getParams().authInfo.wSFChallenge = null;

			// No attempts are left, so the flow ends without prompting. For example, attempts 3
			// with attemptsAllowed 3 gives 3 + 1 > 3.
			ta.setNextState(null);
		} else {

			synchronized (mLock) {
				handler.doCollectUserCredentialAndAuthenticate(ta);
				waitHere();
			}

			// Regardless of sign in success or fail, remove the wSFChallange
			// info, so that no AG challenge is attached to subsequent sign
			// in requests
			DeliveryServicesAuthenticationException sfchallenge = ta.getParams().authInfo.wSFChallenge;
			ta.getParams().authInfo.wSFChallenge = null;

			if (mResult != null) {
				// The return value of setAuthResult chooses between the retry path and the
				// unrecoverable path below.
				boolean bOK = ta.getParams().authInfo.setAuthResult(mResult.m_authStatus);
				if (mbSuccess) {
					ta.getParams().removeOperation(
							AuthenticateToStoreParams.AuthenticateToStoreOperations.ForceLogOn);
					ta.setNextOptionalAuthState();
				} else if (bOK) {
					// sign in failed
					ta.getParams().authCustomArgs.attempts += mResult.m_NumOfAttemptsDone;
					// The count accumulates in authCustomArgs and is mirrored into params. For
					// example, 1 used plus 1 reported by the dialog gives 2. With 3 allowed, the
					// sign-in is shown again.
					ta.getParams().attempts = ta.getParams().authCustomArgs.attempts;

					if (ta.getParams().attempts >= ta.getParams().attemptsAllowed) {
						ta.getParams().authInfo
								.setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
						ta.setNextState(null);
					} else {
						// restore the wSFChallange so that we display the error
						// in the sign in dialog
						ta.getParams().authInfo.wSFChallenge = sfchallenge;
						// Re-enter this state for another prompt, with the restored challenge
						// carried along.
						ta.setNextState(ta.getASSignIn());
					}
				} else {
					m_logger.e("Unrecoverable Sign In Error error = "+ mResult);
					// nothing we can do here, just fail sign in
					ta.setNextState(null);
				}
			} else {
				// no sign in result, set result of sign in to cancel
				ta.getParams().authInfo
						.setAuthResult(AsyncTaskStatus.StatusUserCancelled);
				ta.setNextState(null);
			}
		}
	}

	public boolean executeUI(IUIActivityCallback uiActivityCallback,
			final Context applicationContext, AsyncTaskEventHandler asyncHandler,
			AndroidDatabaseHelper db, AuthenticateToStoreParams param) {
		boolean startActivityCalled = false;

		ProfileData profileData = param.authInfo.wProfileData;
		DeliveryServicesAuthenticationException sfchallenge = param.authInfo.wSFChallenge;

		Activity callingActivity = null;
		if (uiActivityCallback != null) {
			callingActivity = uiActivityCallback.getVisibleActivity();
		}

		if (callingActivity == null) {
			// No visible activity to show the sign in on: fail sign in
			mbSuccess = false;
			// Zero attempts are reported, so the failure does not consume a sign-in attempt.
			mResult = new SignInActivityResult(
					AsyncTaskStatus.StatusErrorSilentAuthFailed, 0);
			param.authInfo.wSFChallenge = null;
			stopWaiting();
		} else {
			Integer maxAttemptsAllowed;
			if (param.authCustomArgs != null) {
				// The dialog receives the remaining attempts, for example 3 allowed minus 1 used
				// gives 2. Without custom args no limit is passed.
				maxAttemptsAllowed = Integer.valueOf(param.authCustomArgs.attemptsAllowed
						- param.attempts);
			} else {
				maxAttemptsAllowed = null;
			}

			String agFQDN = null;
			if (param.authCustomArgs != null)
				agFQDN = param.authCustomArgs.getAuthenticationAGFQDN();

			SignInActivityParams params = null;

			if (sfchallenge != null) {
				// pass the last login result so its error can be shown
				params = new SignInActivityParams(
						profileData.getProfileRowId(), true,
						SignInActivity.SignInMode.ONLINE_ONLY, sfchallenge
								.getLastLoginResult(), maxAttemptsAllowed, agFQDN);
			} else {
				params = new SignInActivityParams(
						profileData.getProfileRowId(), true,
						SignInActivity.SignInMode.ONLINE_ONLY,
						maxAttemptsAllowed, agFQDN);
			}

			// Don't show an error on the last login attempt
			params.m_showErrorOnLastAttempt = false;

			Intent intent = SignInActivity.getLaunchIntent(applicationContext, params);
			// In this class, after this launch, stopWaiting is called from onSignInComplete and
			// onSignInCancelled.
			callingActivity.startActivityForResult(intent,
					10000);

			startActivityCalled = true;
		}

		return startActivityCalled;
	}

	public void onSignInComplete(SignInActivityResult signInResult) {
		mResult = signInResult;
		// Both a plain success and a user-prompted success count as signed in.
		mbSuccess = (signInResult.m_authStatus == AsyncTaskStatus.StatusSuccess || signInResult.m_authStatus == AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess);
		stopWaiting();
	}

	/**
	 * The result is non-null with mbSuccess false, so the outcome depends on whether setAuthResult
	 * accepts StatusUserCancelled.
	 */
	public void onSignInCancelled() {
		mResult = new SignInActivityResult(
				AsyncTaskStatus.StatusUserCancelled, 0);
		mbSuccess = false;
		stopWaiting();
	}
}
