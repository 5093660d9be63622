/*
 * Builds, off the UI thread, the launch intent that LaunchIntentClient returns for a user and
 * store, and gives it to the caller on success. doInBackground stores the intent in a field that
 * onPostExecute reads, so the two calls must run in that order on the same instance. On failure
 * only the result is passed on.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.asynctasks.params.GoToLaunchPadTaskParams;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

public class GoToLaunchPadTask   extends BaseAsyncTask<GoToLaunchPadTaskParams, Void, DeliveryServicesResult>{

	private static final Logger m_logger = Logger.getLogger(GoToLaunchPadTask.class );
	
	private GoToLaunchPadTaskCallbacks m_completionCallback;
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	private Context m_context;
	/**
	 * Null from the constructor until doInBackground assigns it; onPostExecute hands it to the
	 * success callback.
	 */
	private Intent m_launchIntent;
	
	public interface GoToLaunchPadTaskCallbacks { 	
		void onGoToLaunchPadTaskSuccess(Intent launchIntent, DeliveryServicesResult result);
		void onGoToLaunchPadTaskFailure(DeliveryServicesResult result);

		/**
		 * callback when this task is cancelled by the user
		 */
		void onAppUnInstallationCancelled();
	}
	
	public GoToLaunchPadTask(IUIActivityCallback activity, Context context, GoToLaunchPadTaskCallbacks completionCallback, AsyncTaskEventSinks.UIEventSink uiCallback) {
		super(activity, context,new AuthCustomArgs(true));
		m_completionCallback = completionCallback;
		m_uiCallback = uiCallback;
		m_context = context; 
		m_launchIntent = null;
	}
	
	@Override 
	protected void onPreExecute() {
		m_logger.d( "onPreExecute" );
		
		// A cancel hook is registered only with a UI sink; on cancel the base task is notified
		// first, then the caller.
		if (m_uiCallback != null) {
			m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
				@Override
				public void onCancelled() {
					GoToLaunchPadTask.this.notifyOnCancel(true);
					m_completionCallback.onAppUnInstallationCancelled();
				}
			}, true);
		}
	}
	
	@Override
	protected DeliveryServicesResult doInBackground(
			GoToLaunchPadTaskParams... paramArray) {
		
		   m_logger.d( "doInBackground entry" );
		   
		   GoToLaunchPadTaskParams param = paramArray[0];
		   DeliveryServicesResult result = new DeliveryServicesResult();
		    try {
				DSClientExecutionContext executionContext = getExecutionContext();
				// Cancellation is checked before the intent is built, so a task that is already
				// cancelled does not do the lookup.
				executionContext.throwIfCancelled();
				
				//Launch Intent for CP App 
			    m_launchIntent = LaunchIntentClient.getLaunchIntent(param.m_helper, m_context, param.m_userId, param.m_storeId);
					
				// Success is set only after getLaunchIntent returns, so a
				// DeliveryServicesException from it skips this line and ends in processException.
				result.setStatus( AsyncTaskStatus.StatusSuccess );
				
					
			}
			 catch ( DeliveryServicesException e ) {
					result.processException( e);
	        }
			return result;

		  }
	@Override
	protected void onPostExecute(DeliveryServicesResult result) {
		 m_logger.d( "onPostExecute status: " + result.asyncTaskResult.name() );
		 
		 // Success passes the stored intent together with the result; failure passes only the
		 // result.
		 if( result.asyncTaskResult == AsyncTaskStatus.StatusSuccess ) {
			 this.m_completionCallback.onGoToLaunchPadTaskSuccess(m_launchIntent,result );
		 }
		 else {
			 this.m_completionCallback.onGoToLaunchPadTaskFailure(result );
		 }

	 }
}
