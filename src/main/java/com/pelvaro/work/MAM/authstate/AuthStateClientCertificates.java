/*
 * Gets the client certificate named by params.certLabel and places its bundle in the auth
 * response. execute clears the previous outcome, asks the handler to start, and waits up to ten
 * seconds. executeUI answers from the profile's certificate cache when it can. Otherwise it runs a
 * DSClientCertGetTask, whose callbacks set mResult and mbSuccess and release the wait.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.clientcert.asynctask.DSClientCertGetTask;
import com.pelvaro.work.deliveryservices.clientcert.asynctask.result.DSClientCertGetTaskResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class AuthStateClientCertificates extends AuthState implements DSClientCertGetTask.DSClientCertGetTaskCallback {
	
	static private final Logger m_logger = Logger.getLogger(AuthStateClientCertificates.class);
	private static final int TIMEOUT_MS = 10000;
	private boolean mbSuccess;
	private DSClientCertGetTaskResult  mResult;

	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
		mbSuccess = false;
		mResult = null;
		m_logger.d("AuthState fetching Client Certificate");
		synchronized(mLock) {
			handler.doGetClientCertificates(thread);
			waitHere(TIMEOUT_MS);
		}
		// set Next AuthState.
		if (mResult != null) {
			if (mbSuccess) {
				ClientCertResult cc_result = mResult.mResult; 
				if (cc_result != null) {
					// A null cert result or bundle leaves the response bundle unchanged, but the
					// step still counts as a success.
					Bundle clientCert = cc_result.createCertBundle();
					if (clientCert != null) {
						thread.getParams().authInfo.wResponseBundle = clientCert; 
					}
				}
				//  remove operation from List
				thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetClientCerts);
				//  set Next AuthState.
				thread.setNextOptionalAuthState();
			} else {
				// On failure the operation is removed only when setAsyncTaskResult returns false.
				if (!thread.setAsyncTaskResult(mResult)) {
					//  remove operation from List
					thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetClientCerts);
				}
			}
		} else {
			//  remove operation from List
			thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetClientCerts);
			// On timeout the operation is removed and the next state cleared.
			thread.setNextState(null);
		}		
	}

	public void executeUI(IUIActivityCallback uiActivityCallback,
			Context appContext, AsyncTaskEventHandler callback, AndroidDatabaseHelper dbHelper,
			AuthenticateToStoreParams params) {
		ProfileData profileData = params.authInfo.wProfileData;
		String thumbPrint  = params.certLabel;   
		ClientCertResult ccResult = profileData.getClientCacheMgr().getCert(thumbPrint);
		//
		//  If we have a cached cert, return success immediately.
		//  If not, kick off async task.
		//
		if (ccResult != null) {
			// A cache hit fills the outcome and opens the condition variable directly. If this
			// happens before execute blocks, its wait returns at once.
			mbSuccess = true;
			mResult = new DSClientCertGetTaskResult();
			mResult.mResult = ccResult;
			stopWaiting();
		} else {
			DSClientCertGetTask task = new DSClientCertGetTask(uiActivityCallback, appContext, params.authCustomArgs, profileData, callback, this);
			task.execute(thumbPrint);
	    }
	}

	@Override
	public void onClientCertGetTaskCancelled(ProfileData profileData) {
		mbSuccess = false;
		// Cancellation is stored as a user-cancelled result, so execute takes the failure branch
		// rather than the timeout branch.
		mResult = new DSClientCertGetTaskResult();
		mResult.setStatus(AsyncTaskStatus.StatusUserCancelled);
		stopWaiting();
	}
	
	@Override
	public void onClientCertGetTaskFailed(DSClientCertGetTaskResult result, ProfileData profileData) {
		mResult = result;
		mbSuccess = false;
		stopWaiting();		
	}
	
	@Override
	public void onClientCertGetTaskSuccess(DSClientCertGetTaskResult result, ProfileData profileData) {
		mResult = result;
		mbSuccess = true;
		stopWaiting();
	}
}
