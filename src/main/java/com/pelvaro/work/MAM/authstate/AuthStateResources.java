/*
 * Fetches the user's resources as an auth step. execute asks the handler to start the fetch and
 * waits on mLock. executeUI launches the delivery-services task with this object as its callback,
 * and the three download callbacks record the outcome and call stopWaiting. Success drops
 * GetResources and sets isGotResources; a failed result goes to the thread's setAsyncTaskResult;
 * no result at all skips the step.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.asynctask.AsyncTaskLauncher;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.asynctasks.DSResourcesTask;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * Get the resources for the user
 *
 */
public class AuthStateResources extends AuthState implements
		DSResourcesTask.DSResourcesDownloadCallback {
	
	private static final Logger m_logger = Logger.getLogger(AuthStateResources.class);
	
	/**
	 * 90*1000 gives 90000, the value passed to waitHere.
	 */
	private static final int TIMEOUT_MS = 90*1000;
	
	private boolean mbSuccess;
	/**
	 * Stays null after a cancel, or when no callback ran before the wait ended, and execute
	 * handles either case by skipping the step.
	 */
	private DeliveryServicesResult mResult;

	public AuthStateResources() {
		super();
	}

	public void execute(AuthenticateToStoreThread ta, IAuthHandler handler) {
		m_logger.d("Executing");
		mbSuccess = false;
		mResult = null;
		synchronized(mLock) {
			handler.doResourcesRetrieval(ta);
			waitHere(TIMEOUT_MS);
		}
		
		if (mResult != null) {
			if (mbSuccess) {
				ta.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetResources);
				ta.getParams().isGotResources = true;
				ta.setNextOptionalAuthState();
			} else if (null != mResult) {
				// setAsyncTaskResult decides what the failure means. When it returns false, the
				// step is dropped and the refresh result is marked UNAVAILABLE; no next state is
				// set in this branch.
				boolean bOK = ta.setAsyncTaskResult(mResult);
				if ( !bOK ) {
					ta.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetResources);
					ta.getParams().authInfo.wRefreshResult = MAMAppInfo.RefreshResult.UNAVAILABLE;	
				}
			}
		} else {
			ta.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetResources);
			ta.setNextOptionalAuthState();
		}	
	}
	

	public void executeUI(IUIActivityCallback activityCallback,
			final Context applicationContext, final AsyncTaskEventHandler asyncHandler, AuthenticateToStoreParams param) {

		ProfileData profileData = param.authInfo.wProfileData;

		AsyncTaskLauncher.launchGetResourcesDeliveryServicesTask(profileData, activityCallback, applicationContext, param.authCustomArgs, asyncHandler, this);
	}
	
	@Override
	public void onResourcesDownloadSucceeded(DeliveryServicesResult result, ProfileData profileData) {
		mbSuccess = true;
		mResult = result;
		stopWaiting();
	}
	
	@Override
	public void onResourcesDownloadFailed(DeliveryServicesResult result, ProfileData profileData) {
		mbSuccess = false;
		mResult = result;
		stopWaiting();
	}
	
	@Override
	public void onResourcesDownloadCancelled(ProfileData profileData) {
		mbSuccess = false;
		stopWaiting();
	}

}
