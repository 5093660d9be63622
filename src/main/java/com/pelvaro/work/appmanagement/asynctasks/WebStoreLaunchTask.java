/*
 * Chooses a store profile and fetches that profile's web store launch intent in the background,
 * then gives the caller the intent and the chosen profile id. The profile comes from an explicit
 * row id, else the first profile in the database when no store id is given, else the account
 * matched by store id alone or by user and store id together. Every lookup failure is thrown as a
 * DeliveryServicesException and turned into a failure result. onPostExecute reads the intent field
 * that doInBackground set.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.appmanagement.WebStoreLaunchResult;
import com.pelvaro.work.appmanagement.asynctasks.params.WebStoreLaunchTaskParams;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

public class WebStoreLaunchTask  extends  BaseAsyncTask<WebStoreLaunchTaskParams, Void, WebStoreLaunchResult> {

	private static final Logger m_logger = Logger.getLogger(WebStoreLaunchTask.class );
	private WebStoreLaunchTaskCallbacks m_completionCallback;
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	private Context m_context; 

	/**
	 * Assigned only in doInBackground and passed to the success callback in onPostExecute.
	 */
	private Intent m_launchURLIntent;

	public interface WebStoreLaunchTaskCallbacks { 	
		void onWebStoreLaunchTaskSuccess(Intent launchUrlIntent, WebStoreLaunchResult result);
		void onWebStoreLaunchTaskFailure(WebStoreLaunchResult result);

		/**
		 * callback when this task is cancelled by the user
		 */
		void onAppUnInstallationCancelled();
	}

	public WebStoreLaunchTask(IUIActivityCallback activity, Context context, WebStoreLaunchTaskCallbacks completionCallback, AsyncTaskEventSinks.UIEventSink uiCallback) {
		super(activity, context,new AuthCustomArgs(true));
		m_completionCallback = completionCallback;
		m_uiCallback = uiCallback;
		m_context = context; 
	}

	@Override 
	protected void onPreExecute() {
		m_logger.d( "onPreExecute" );

		// A cancel hook is registered only with a UI sink; on cancel the base task is notified
		// first, then onAppUnInstallationCancelled.
		if (m_uiCallback != null) {
			m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
				@Override
				public void onCancelled() {
					WebStoreLaunchTask.this.notifyOnCancel(true);
					m_completionCallback.onAppUnInstallationCancelled();
				}
			}, true);
		}
	}


	@Override
	protected WebStoreLaunchResult doInBackground(final WebStoreLaunchTaskParams... paramArray) {
		     
		m_logger.d( "doInBackground entry" );


		final WebStoreLaunchTaskParams param = paramArray[0];
		WebStoreLaunchResult result = new WebStoreLaunchResult();


		try {
			DSClientExecutionContext executionContext = getExecutionContext();
			// The starting value is never used: each branch below either assigns a row id or
			// throws.
			int profRowId = -1;
		
			// Profile id can be provided directly
			if(!TextUtils.isEmpty(param.m_profileRowId))
			{
				// An explicit profile row id takes priority over the store and user ids and is
				// read through getProfileRowId.
				profRowId = param.getProfileRowId();
			}
			else
			{
				// With neither a profile row id nor a store id, the first profile row the cursor
				// returns is used.
				if(TextUtils.isEmpty(param.m_storeId))
				{
					// select an arbitrary profile from the DB
					final Cursor cursor = AccountHelper.getAllProfilesWithColumns(param.m_helper, new String[] {"_id"});

					if (!cursor.moveToFirst()) {
						// no Store account activated yet
						m_logger.e("No Store ID has been passed");
						// The cursor is closed before the throw, so it is released on both
						// branches.
						cursor.close();
						throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
					} else {
						m_logger.w("No Store ID has been passed. Will try launching the first profile available in DB");
						profRowId = cursor.getInt(cursor.getColumnIndex("_id"));
						cursor.close();
					}
				}
				else
				{
					// no username has been provided
					if(TextUtils.isEmpty(param.m_userId))
					{
						Account account = AccountHelper.getAccount(param.m_helper, param.m_storeId);
						if(account!=null)
						{
							profRowId = account.m_profileId;
						}
						else
						{
							m_logger.e("Store with this ID has not been found");
							// Execution stops here. The catch below turns this into a
							// StatusProfileNotFound result through processException.
							throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
						}
					}
					else
					{
						Account account = AccountHelper.getAccount(param.m_helper, param.m_userId, param.m_storeId);
						if(account!=null)
						{
							profRowId = account.m_profileId;
						}
						else
						{
							m_logger.e("Store with this ID has not been found");
							throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
						}
					}
				}
			}

			// The controller is built for the chosen profile; a null controller becomes
			// StatusErrorAppBadState.
			final AppManagementController appmgmtClient = AppManagementController.getInstance(executionContext, m_context, profRowId);
			if( appmgmtClient == null ) {
				throw new DeliveryServicesException( AsyncTaskStatus.StatusErrorAppBadState );
			}
			// The profile id is recorded before the intent lookup, so the result still carries it
			// if that lookup throws.
			result.m_profileId = profRowId;
			
			m_launchURLIntent = appmgmtClient.getWebStoreLaunchURLIntent(executionContext, m_context);

			result.setStatus( AsyncTaskStatus.StatusSuccess );
		} catch ( DeliveryServicesException e ) {
			// setStatus(StatusSuccess) is the last step in the try, so any throw above skips it
			// and the failure is recorded here instead.
			result.processException( e );
		}

		return result;
	}

	@Override
	protected void onPostExecute(WebStoreLaunchResult result) {
		m_logger.d( "onPostExecute status: " + result.asyncTaskResult.name() );

		// The failure callback gets only the result and no intent.
		if( result.asyncTaskResult == AsyncTaskStatus.StatusSuccess ) {
			this.m_completionCallback.onWebStoreLaunchTaskSuccess(m_launchURLIntent,result );
		}
		else {
			this.m_completionCallback.onWebStoreLaunchTaskFailure(result );
		}

	}

}
