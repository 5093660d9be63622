/*
 * Fetches a data SAML token as one step of the store authentication thread, and blocks that thread
 * until an asynchronous token task reports back. execute resets the shared result fields, asks the
 * handler to start the step and waits on mLock. executeUI launches GetSAMLTokenTask with this
 * object as its callback, or releases the wait at once when the database holds no valid device
 * management id. The three callbacks store the result and the success flag and release the wait.
 * execute then copies the token XML into the auth info or hands the failure to the thread.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.Constants;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.GetSAMLTokenTask;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.callbacks.GetSAMLTokenTaskCallback;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.parameters.GetSAMLTokenTaskParams;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.results.SAMLTokenResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class AuthStateDataSAMLToken extends AuthState implements
		GetSAMLTokenTaskCallback {
	private static final Logger m_logger = Logger
			.getLogger(AuthStateDataSAMLToken.class);
	/**
	 * Written by the task callbacks and read by execute after the wait. Null after the wait means
	 * no callback delivered a result in time, or the task was cancelled.
	 */
	private SAMLTokenResult mResult;
	private boolean mbSuccess = false;

	@Override
	public void execute(final AuthenticateToStoreThread thread,
			IAuthHandler handler) {
		// Both fields are reset so that a result from an earlier run of this state cannot be
		// mistaken for this one.
		mbSuccess = false;
		mResult = null;
		m_logger.d("AuthState fetching Data SAML Token");
		// The token request is started while mLock is held, then this thread waits up to
		// TIMEOUT_MS for one of the callbacks below to call stopWaiting.
		synchronized (mLock) {
			handler.doDataSAMLToken(thread);
			waitHere(TIMEOUT_MS);
		}
		
		// There are three outcomes. Success stores the token and moves to the next optional state.
		// A failure result goes to the thread, and the GetSAMLToken operation is dropped when
		// setAsyncTaskResult returns false. No result at all drops the operation and sets the next
		// state to null.
		if (mResult != null) {
			if (mbSuccess) {
				thread.getParams().authInfo.wSAMLTokenXML = mResult.m_tokenXML;
				thread.getParams().removeOperation(
						AuthenticateToStoreParams.AuthenticateToStoreOperations.GetSAMLToken);
				thread.setNextOptionalAuthState();
			} else {

				if (!thread.setAsyncTaskResult(mResult)) {
					thread.getParams().removeOperation(
							AuthenticateToStoreParams.AuthenticateToStoreOperations.GetSAMLToken);
				}

			}
		} else {
			thread.getParams().removeOperation(
					AuthenticateToStoreParams.AuthenticateToStoreOperations.GetSAMLToken);
			thread.setNextState(null);

		}
	}

	public void executeUI(IUIActivityCallback uiActivityCallback,
			Context appContext, AsyncTaskEventHandler handler,AndroidDatabaseHelper db, AuthenticateToStoreParams param) {
		boolean bTaskLaunched = false;
		ProfileData profileData = param.authInfo.wProfileData;

		// The token is requested only when a device management id is recorded. Otherwise no task
		// is started and the waiting thread is released with mResult still null, which execute
		// handles the same way as a timeout.
		if (DeviceManagementTableHelper.getDeviceManagementId(db)!=Constants.INVALID_DEVICE_MANAGEMENT_ID){

			GetSAMLTokenTaskParams samlparams = new GetSAMLTokenTaskParams(
					profileData, param.shareFileDeviceId);
			new GetSAMLTokenTask(uiActivityCallback, appContext,
					param.authCustomArgs, handler, true, (this),
					profileData).execute(samlparams);
			bTaskLaunched = true;
		} else {
			m_logger.e("Services information not available for this profile");
		}

		if (bTaskLaunched == false) {
			// couldn't launch the token task so just move on.
			stopWaiting();
		} 
	}
	
	@Override
	public void onDataSAMLtokenGetTaskCancelled(ProfileData profileData) {
		// Cancellation stores nothing, so mResult stays null and execute drops the operation and
		// ends the state sequence.
		stopWaiting();		
	}

	@Override
	public void onDataSAMLtokenGetTaskSucceeded(String deviceId,
			SAMLTokenResult result, ProfileData profileData) {
		// Only this callback sets mbSuccess. The failed callback stores a result with the flag
		// left false, so execute routes that result to setAsyncTaskResult.
		mbSuccess = true;
		mResult = result;
		stopWaiting();
		
	}

	@Override
	public void onDataSAMLtokenGetTaskFailed(SAMLTokenResult result,
			ProfileData profileData) {
		mResult = result;
		stopWaiting();
	}

	/**
	 * 10 000 ms, so execute waits at most ten seconds for the token before treating the step as
	 * having no result.
	 */
	private static final int TIMEOUT_MS = 10000;


}
