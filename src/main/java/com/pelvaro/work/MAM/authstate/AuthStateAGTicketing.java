/*
 * Fetches a one-time URL for the requested address and stores it, with the gateway's host, port
 * and scheme, in the auth response bundle. execute runs on the auth thread. It clears the previous
 * outcome, asks the handler to start the fetch, and waits up to ten seconds. executeUI runs an
 * AGTicketingTask. The task's cancel, failure and success paths write mResult and mbSuccess and
 * release that wait. execute then reads those two fields to pick the next state.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;
import android.os.Bundle;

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
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.util.httputilities.UserAgentHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class AuthStateAGTicketing extends AuthState {

	static private final Logger m_logger = Logger.getLogger(AuthStateAGTicketing.class);
	/**
	 * Upper bound on the wait in execute. If no callback arrives within 10000 ms, mResult is still
	 * null and the timeout branch runs.
	 */
	private static final int TIMEOUT_MS = 10000;
	private boolean mbSuccess;
	private AGTicketingUrlResult mResult;

	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
		// Reset first so an outcome left from an earlier run is not read as this run's result.
		mbSuccess = false;
		mResult = null;
		m_logger.d("AuthState fetching Client Certificate");
		synchronized (mLock) {
			handler.doGetAGTicketingUrl(thread);
			// Returns when a task callback calls stopWaiting or when the timeout expires,
			// whichever comes first.
			waitHere(TIMEOUT_MS);
		}
		if (mResult != null) {
			if (mbSuccess) {
				URL retUrl = mResult.mTranslatedUrl;
				if (retUrl != null){
					ProfileData profileData = thread.getParams().authInfo.wProfileData;
					try {
						Bundle result = new Bundle();
						// The bundle describes the profile's gateway address, not the translated
						// URL. getPort gives -1 when that address names no explicit port.
						URI newUri = new URI(profileData.m_agInfo.getAccessGatewayAddress());
						result.putString("ADDRESS", newUri.getHost());
						result.putInt   ("PORT",    newUri.getPort());
						result.putString("SCHEME",  newUri.getScheme());
						result.putString("USERAGENT", UserAgentHelper.getUserAgentString());
						result.putString("translatedurl", retUrl.toExternalForm());
						thread.getParams().authInfo.wResponseBundle=result;
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
				//  remove operation from List
				thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetAGOneTimeUrl);
				//  set Next AuthState.
				thread.setNextOptionalAuthState();
			} else {
				// A failed fetch clears the next state instead of advancing to the next optional
				// one.
				thread.setNextState(null);
				//  remove operation from List
				thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetAGOneTimeUrl);
			}
		} else {
			//  remove operation from List
			thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetAGOneTimeUrl);
			thread.setNextState(null);
		}		
	}

	/**
	 * Builds the task from the profile plus the URL to translate and the secure-browse flag
	 * carried in params.
	 */
	public void executeUI(IUIActivityCallback uiActivityCallback,
			Context appContext, AsyncTaskEventHandler callback, AndroidDatabaseHelper dbHelper,
			AuthenticateToStoreParams params) {
		ProfileData profileData = params.authInfo.wProfileData;
		AGTicketingTask task = new AGTicketingTask(uiActivityCallback, appContext, params.authCustomArgs, profileData, callback);
		AGTicketingTaskParam param = new AGTicketingTaskParam(params.agUrlToBeTranslated, params.secureBrowseEnabled); 
		task.execute(param);		
	}

	/**
	 * Records cancellation as a non-null result with user-cancelled status. execute then takes the
	 * failure branch rather than the timeout branch.
	 */
	public void onAGTicketingTaskCancelled(ProfileData profileData) {
		mbSuccess = false;
		mResult = new AGTicketingUrlResult();
		mResult.setStatus(AsyncTaskStatus.StatusUserCancelled);
		stopWaiting();		
	}
	
	public void onAGTicketingTaskFailed(AGTicketingUrlResult result, ProfileData profileData) {
		mResult = result;
		mbSuccess = false;
		stopWaiting();			
	}
	
	public void onAGTicketingTaskSuccess(AGTicketingUrlResult result, ProfileData profileData) {
		mResult = result;
		mbSuccess = true;
		stopWaiting();			
	}


	/**
	 * Adds the translated URL to the status that the base result carries.
	 */
	class AGTicketingUrlResult extends DeliveryServicesResult {
		public URL mTranslatedUrl;
	}
	
	class AGTicketingTaskParam {
		String               mRequestURL;
		boolean		         mSecureBrowseEnabled;
		public AGTicketingTaskParam(String url, boolean secureBrowse)
		{
			mRequestURL = url;
			mSecureBrowseEnabled = secureBrowse;
		}
	}

	/**
	 * An inner class, so its callbacks reach the enclosing state's fields and stopWaiting
	 * directly.
	 */
	class AGTicketingTask extends BaseAsyncTask<AGTicketingTaskParam, Void, AGTicketingUrlResult> {
		
		private AsyncTaskEventSinks.UIEventSink m_uiCallback;
		private ProfileData m_profileData;
		
		public AGTicketingTask(IUIActivityCallback uiActivityCallback, Context applicationContext,
				AuthCustomArgs customArgs, ProfileData profileData, AsyncTaskEventSinks.UIEventSink callback) {
			super(uiActivityCallback, applicationContext, customArgs);
			m_uiCallback = callback;
			m_profileData = profileData;
		}
		
		@Override
		protected void onPreExecute() {
            m_logger.d("onPreExecute");
            // Registers a cancel hook with the UI sink. On cancel it notifies the base task and
            // reports the cancellation to the outer state, which releases the wait.
            if (m_uiCallback != null)
				m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
					@Override public void onCancelled() {
						notifyOnCancel(true);
						onAGTicketingTaskCancelled(m_profileData);
					}
				}, true); 
		}

		@Override
		protected AGTicketingUrlResult doInBackground(AGTicketingTaskParam... params) {
			m_logger.d("doInBackground entry");
			long before = System.currentTimeMillis();
			// Only the first parameter is used.
			AGTicketingTaskParam param = params[0];
			AGTicketingUrlResult result = new AGTicketingUrlResult();
			try {
				DSClientExecutionContext context = getExecutionContext();
				result.mTranslatedUrl = m_profileData.getAGTicketingServiceClient(context).getOnetimeUrl(
						context, param.mRequestURL, param.mSecureBrowseEnabled);
			} catch (DeliveryServicesException dse) {
				result.processException(dse);
			}
			long after = System.currentTimeMillis();
			m_logger.d("doInBackground time = " + (after - before) + " ms");
			return result;
		}

		@Override
		protected void onPostExecute(AGTicketingUrlResult result) {
			m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
			// Only StatusSuccess counts as success. Every other status is routed to the failure
			// callback.
			if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
				onAGTicketingTaskSuccess(result, m_profileData);
			} else {
				onAGTicketingTaskFailed(result, m_profileData);
			}							
		}
	}
}
