/*
 * Recalibrates the profile's network location as a blocking step of the store authentication
 * thread. execute clears mResult, asks the handler to start discovery and waits on mLock.
 * executeUI either reports a network-not-available result straight away or runs
 * NetworkDiscoveryTask. That task's background work asks the ProfileController for
 * RecalibrateNetworkLocation, and its completion or cancellation stores the outcome and releases
 * the wait. A missing or unsuccessful result sets NETWORK_LOCATION_ERROR on the auth info and ends
 * the state sequence.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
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
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.util.ConnectivityUtils;

public class AuthStateDiscovery extends AuthState {
	private static final Logger m_logger = Logger.getLogger(AuthStateDiscovery.class);
	/**
	 * Package-private. Null after the wait means the task was cancelled or nothing reported before
	 * the timeout.
	 */
	DeliveryServicesResult mResult;

	@Override
	public void execute(final AuthenticateToStoreThread thread, IAuthHandler handler) {
		
		mResult = null;
		// Do discovery on background thread
		synchronized (mLock) {
			handler.doDiscovery(thread);
			// wait for background thread to complete before continuing ie.
			// cannot fall out of this function
			waitHere(TIMEOUT_MS);
		}

		// A failed result and a missing result both end the sequence with the same
		// NETWORK_LOCATION_ERROR; only a successful result continues to the next optional state.
		if (mResult != null) {
			if (!mResult.isSuccess()) {
				thread.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.NETWORK_LOCATION_ERROR);
				thread.setNextState(null);
			} else {
				thread.setNextOptionalAuthState();
			}
		} else {
			m_logger.e( "Cancelled");
			thread.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.NETWORK_LOCATION_ERROR);
			thread.setNextState(null);
		}
	}
	
	public void executeUI(IUIActivityCallback uiActivityCallback, Context applicationContext, AsyncTaskEventHandler asyncHandler, AndroidDatabaseHelper db, AuthenticateToStoreParams param){
		// Without a connection no task is started, and the StatusNetworkNotAvailable result is
		// delivered synchronously through the same completion path the task uses.
		if(!ConnectivityUtils.isNetworkConnected(applicationContext)){
			DeliveryServicesResult result = new DeliveryServicesResult();
			result.setStatus(AsyncTaskStatus.StatusNetworkNotAvailable);
			onLocationDetectionComplete(result);
		}
		else{
			ProfileData profileData = param.authInfo.wProfileData;
			NetworkDiscoveryTask task = new NetworkDiscoveryTask(uiActivityCallback, applicationContext, param.authCustomArgs, asyncHandler, profileData);
			task.execute();
		}
	}

	/*
	 * Allow the caller to notifiy us that it is done They will pass back a
	 * result
	 */
	
	public void onLocationDetectionComplete(DeliveryServicesResult result) {
		mResult = result;
		stopWaiting();
	}

	/*
	 * Invoked if the location detection task was cancelled
	 */
	private void onLocationDetectionCancelled() {
		// Clearing the result makes execute take its cancelled branch even if a result had been
		// stored earlier.
		mResult = null;
		stopWaiting();
	}

	/**
	 * 21 s plus 10 s plus 1 s, that is 32 000 ms, the longest execute waits for discovery.
	 */
	private static final int TIMEOUT_MS = (21 * 1000) + (10 * 1000) + 1000;

	private class NetworkDiscoveryTask extends BaseAsyncTask<Void, Void, DeliveryServicesResult> {
		/**
		 * Receives the pre-execute notification together with a cancel callback. When it is null,
		 * nothing is registered and the task has no cancel hook through this sink.
		 */
		private AsyncTaskEventSinks.UIEventSink m_uiCallback;

		private ProfileData m_profileData;

		public NetworkDiscoveryTask(IUIActivityCallback uiActivityCallback, Context applicationContext, AuthCustomArgs authCustomArgs,
				AsyncTaskEventSinks.UIEventSink uiCallback, ProfileData profileData) {
			// setup the base task without knowledge of the UI
			super(uiActivityCallback, applicationContext, authCustomArgs);
			m_uiCallback = uiCallback;
			m_profileData = profileData;
		}

		protected void onPreExecute() {
			m_logger.d( "onPreExecute");
			if (m_uiCallback != null ) {
				// The cancel callback marks the task cancelled, then clears the result and
				// releases the waiting auth thread, so a user cancel ends discovery with
				// NETWORK_LOCATION_ERROR.
				m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
					@Override
					public void onCancelled() {
						m_logger.d( "onCancelled");
						NetworkDiscoveryTask.this.notifyOnCancel(true);
						onLocationDetectionCancelled();
					}
				}, true /* cancelable */);
			}
		}

		protected DeliveryServicesResult doInBackground(Void... params) {
			DSClientExecutionContext context = this.getExecutionContext();
			// A fresh result is returned whether or not the operation throws. A
			// DeliveryServicesException is recorded into it by processException rather than
			// propagated, so execute sees it through isSuccess.
			DeliveryServicesResult result = new DeliveryServicesResult();

			try {
				ProfileController profileController = ProfileController.getInstance(context.getApplicationContext(),
						m_profileData.getProfileRowId());

				profileController.doOperation(context, ProfileController.ProfileOperation.RecalibrateNetworkLocation);

			} catch (DeliveryServicesException dse) {
				result.processException(dse);
			}

			return result;
		}

		protected void onPostExecute(DeliveryServicesResult result) {
			onLocationDetectionComplete(result);			
		}
	}
}
