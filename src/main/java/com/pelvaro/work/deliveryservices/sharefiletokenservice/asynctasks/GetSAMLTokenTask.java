/*
 * Runs the SAML token fetch off the UI thread using the profile's token service client and reports
 * success, failure or cancellation to a completion callback. onPreExecute optionally registers
 * with a UI sink that can cancel the task. doInBackground stores the device id from the
 * parameters, and any DeliveryServicesException, into the result. onPostExecute judges success
 * from that result and passes the device id along with it.
 */
package com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks.AsyncTaskCancelCallback;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks.UIEventSink;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.ShareFileTokenServiceClient;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.callbacks.GetSAMLTokenTaskCallback;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.parameters.GetSAMLTokenTaskParams;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.results.SAMLTokenResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class GetSAMLTokenTask  extends BaseAsyncTask<GetSAMLTokenTaskParams, Void, SAMLTokenResult> {
		
		private static final Logger m_logger = Logger.getLogger(GetSAMLTokenTask.class);
		GetSAMLTokenTaskCallback m_completionCallback;
		ProfileData m_profileData;
		private UIEventSink m_uiCallback;		// can be null
		private boolean m_showUIProgress;
		private String m_deviceId = "";		// caches the deviceId from the task params
		
		public GetSAMLTokenTask(IUIActivityCallback uiActivityCallback, Context applicationContext, AuthCustomArgs customAuthArgs, 
				UIEventSink uiCallback, boolean showProgress,
				GetSAMLTokenTaskCallback completionCallback, ProfileData profileData) {
			super(uiActivityCallback, applicationContext, customAuthArgs);
			m_uiCallback = uiCallback;
			m_completionCallback = completionCallback;
			m_showUIProgress = showProgress;
			m_profileData = profileData;
		}
		
		@Override
		protected void onPreExecute()
		{
			m_logger.d("onPreExecute");
			if (m_uiCallback != null)
				m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskCancelCallback() {
					// The cancel hook marks the task through notifyOnCancel(true) and reports the
					// cancellation to the completion callback together with the profile.
					@Override
					public void onCancelled() {
						m_logger.d("onCancelled");
						notifyOnCancel(true);
						m_completionCallback.onDataSAMLtokenGetTaskCancelled(m_profileData);
					}
				}, m_showUIProgress);
		}
		
		@Override
		protected SAMLTokenResult doInBackground(GetSAMLTokenTaskParams... params) {
			
			m_logger.d("doInBackground Entry");
			
			// Expects at least one parameter; only the first is read.
			GetSAMLTokenTaskParams taskParams = params[0];
			SAMLTokenResult result = new SAMLTokenResult();

			// Cached in a field because onPostExecute, which runs later, passes it to the success
			// callback.
			m_deviceId = taskParams.m_ShareFileDeviceId;

			try {
				// If the task is already cancelled, no request is made and the result keeps a null
				// token.
				if (!isCancelled()) {
					DSClientExecutionContext execContext = getExecutionContext();
					// The client comes from the profile in the task parameters, not the profile
					// given to the constructor; null means no token service is set up for that
					// profile.
					ShareFileTokenServiceClient sfTokenServiceClient = taskParams.m_profileData.getSFTokenServiceClient(execContext);
					if(sfTokenServiceClient != null){
						result.m_tokenXML = sfTokenServiceClient.getDataSAMLToken(execContext, m_deviceId);
					}
					else{
						m_logger.e("SF Token Service has not been configured for this profile");
						result.setStatus(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);
					}
					
				}
			} catch (DeliveryServicesException dse) {
				result.processException(dse);
			 }
			 return result;
			}
		
		@Override
		protected void onPostExecute(SAMLTokenResult result) {

			// Any challenge, exception or missing token counts as failure, so a null token from a
			// non-success response or from the unconfigured-service branch fails even without an
			// exception.
			if (result.Challenge != null || result.exception != null || result.m_tokenXML == null) {
				m_completionCallback.onDataSAMLtokenGetTaskFailed(result, m_profileData);
				return;
				}
			// Resources download is successful
			m_logger.d("onPostExecute resources download succeeded");
			m_completionCallback.onDataSAMLtokenGetTaskSucceeded(m_deviceId, result, m_profileData);
		}

	}
