/*
 * Checks device connectivity as an auth step. execute asks the handler to run the check and then
 * waits on mLock; executeUI sets mbSuccess from ConnectivityUtils and calls stopWaiting. Success
 * moves on to the next optional state, and anything else ends the flow with NETWORK_UNAVAILABLE.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.util.ConnectivityUtils;

/**
 * Check that the network is available before authenticating
 *
 */
public class AuthStateInitialization extends AuthState {
	
	private static final Logger m_logger = Logger.getLogger(AuthStateInitialization.class);
	
	/**
	 * 90*1000 gives 90000, the value passed to waitHere. If the wait ends without executeUI
	 * setting mbSuccess, it keeps the false from the reset in execute and the flow fails.
	 */
	private static final int TIMEOUT_MS = 90*1000;
		
	private boolean mbSuccess;
		
	public AuthStateInitialization() {
		super();
	}

	public void execute(AuthenticateToStoreThread ta, IAuthHandler handler) {
		mbSuccess = false;
		
		synchronized (mLock) {
			handler.doInitialization(ta);
			waitHere(TIMEOUT_MS);
		}
		
		if (mbSuccess) {
			ta.setNextOptionalAuthState();
		} else {
			m_logger.e("Failed to perform HTTP initialization");
			ta.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.NETWORK_UNAVAILABLE);
			ta.setNextState(null);
		}
	}
	
	public void executeUI(IUIActivityCallback activityCallback,
			final Context applicationContext, ProfileData profileData, final Handler callbackHandler, 
			final AsyncTaskEventSinks.UIEventSink uiCallback) {

		// Only applicationContext is used and the other parameters are ignored. Both branches call
		// stopWaiting, so the auth thread is released either way.
		if (!ConnectivityUtils.isNetworkConnected(applicationContext)) {
			m_logger.d("Can not Initialize because not connected to Network.");
			mbSuccess = false;
			stopWaiting();
		}
		else {
			mbSuccess = true;
			stopWaiting();
		}
	}
}
