/*
 * Fetches an app's policies during store authentication. execute clears the cached policy XML and
 * result, asks the handler to start the fetch, and waits up to 60 seconds. executeUI runs a
 * DSPoliciesTask, or reports an error at once when no resource id is set. On success the XML is
 * stored in params, the fetch time is written to the secret vault, and the auth info is marked OK
 * and successful. Failures are handed to the thread. The GetPolicies operation is removed only
 * when setAsyncTaskResult returns false.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.MAM.MAMProvider;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.policyservice.asynctasks.DSPoliciesTask;
import com.pelvaro.work.deliveryservices.policyservice.asynctasks.results.PoliciesFetchResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.monitor.Monitor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Scanner;

public class AuthStateAppPolicies extends AuthState implements DSPoliciesTask.DSPoliciesTaskCallback {

	PoliciesFetchResult m_result;
	static private final Logger m_logger = Logger.getLogger(AuthStateAppPolicies.class);
	/**
	 * 60 s upper bound on the wait in execute. After it, a null m_result selects the timeout
	 * branch.
	 */
	private static final int TIMEOUT_MS = 60000;
	
	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
		// initialize cache.
		thread.getParams().policiesXML = null;
		m_result = null;
		// Start Policy Update task
		synchronized(mLock) {
			handler.doAppPolicyUpdates(thread);
			waitHere(TIMEOUT_MS);
		}
		// set Next AuthState.
		if (m_result != null) {
			// Success needs both a success status and a non-null entity. A success without an
			// entity goes to the failure branch.
			if (m_result.asyncTaskResult == AsyncTaskStatus.StatusSuccess && !m_result.m_policyResult.isEntityNull()) 
			{
				// When no policy is configured, policiesXML stays null, yet the auth is still
				// marked successful.
				if (m_result.m_policyResult.isPolicyConfigured()) {
					try {				
						thread.getParams().policiesXML = convertStreamToString(m_result.m_policyResult.getEntityContent());
						//Add latest time of successful fetch of policy in GSV
						byte [] updatedTimeinBytes = ByteBuffer.allocate(64).putLong(Calendar.getInstance().getTimeInMillis()).array();
						GenericSecretVault.setValue(Monitor.getAppContext(), "UpdatedTime", updatedTimeinBytes);
						
						MAMProvider.updateLastUserInteraction(thread.getDbHelper(), thread.getParams().profileId);
					} catch (IllegalStateException e) {
						m_logger.e("IllegalStateException getting policies");
						e.printStackTrace();
						// Returns early, so neither the success state changes nor
						// setNextOptionalAuthState are applied.
						failPolicyRead(thread);
						return;
					} catch (IOException e) {
						m_logger.e("IOException getting policies");
						failPolicyRead(thread);
						return;
					}
				}
				// remove operation from list
				thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetPolicies);
				{
					thread.getParams().authInfo.deviceState = DeviceManagementConstants.DeviceState.OK;
					thread.getParams().authInfo.appState = DeviceManagementConstants.AppState.Enable;
					thread.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.SUCCESSFUL);
				}
				// set next operation
				thread.setNextOptionalAuthState();
			} else {
				if (!thread.setAsyncTaskResult(m_result)) {
					// remove operation from list
					thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetPolicies);
				}
			}
		} else {
			// On timeout the next state is cleared and GetPolicies stays in the operation list.
			thread.setNextState(null);
		}		
	}
	
	private void failPolicyRead(AuthenticateToStoreThread thread) {
		// Turns the success status into an error before the result is handed to the thread.
		m_result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
		if (!thread.setAsyncTaskResult(m_result)) {
			thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetPolicies);
		}
	}
	
	public void executeUI(IUIActivityCallback uiCallback, Context appContext, AuthenticateToStoreParams params) {
		// With no resource id a synthetic error result is stored and the wait is released
		// immediately.
		if (params.resourceId == null) {
			// should not come here
			m_logger.e("Invalid attempt to get policies with rsrcId=" + params.resourceId);
			m_result = new PoliciesFetchResult();
			m_result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
			stopWaiting();
		} else {
			DSPoliciesTask policyTask = new DSPoliciesTask(uiCallback, appContext, params.authCustomArgs, null, this, params.authInfo.wProfileData, params.resourceId);
			policyTask.execute();
		}
	}
	
	@Override
	public void onPoliciesTaskSucceeded(PoliciesFetchResult result, ProfileData profileData) {
		m_result = result;
		stopWaiting();
	}
	
	@Override
	public void onPoliciesTaskFailed(PoliciesFetchResult result, ProfileData profileData) {
		m_result = result;
		stopWaiting();
	}
	@Override
	public void onPoliciesTaskCancelled(ProfileData profileData) {
		m_result = new PoliciesFetchResult();
		m_result.setStatus(AsyncTaskStatus.StatusUserCancelled);
		stopWaiting();
	}

    public static String convertStreamToString(final InputStream is) {
		// The start-of-input delimiter makes next return the whole stream as one token. An empty
		// stream yields "".
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
    }

}
