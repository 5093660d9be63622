/*
 * Launches an application off the UI thread after working out which profile it belongs to.
 * doInBackground uses the profile row id from the params when present. Otherwise it looks up the
 * account by store id alone, or by user and store id together. It then gets that profile's
 * AppManagementController and launches by app row id or by app id. Policy and delivery failures
 * are recorded on the result, and onPostExecute uses its status to choose the success or failure
 * callback.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.appmanagement.asynctasks.params.AppLaunchTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.results.AppLaunchTaskResult;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.PolicyComplianceException;
import com.pelvaro.work.log.Logger;

/**
 * Async Task to launch an application
 */
public class AppLaunchTask extends
		BaseAsyncTask<AppLaunchTaskParams, Void, AppLaunchTaskResult>
{
	private static final Logger m_logger = 
	        Logger.getLogger(AppLaunchTask.class);
    
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    
    // Completion callbacks
	private AppLaunchTaskCallbacks m_completionCallback;
	
	// Context for this Task Execution
	private Context m_context;
	
	/**
	 * The UI sink may be null, in which case no cancel callback is registered. The completion
	 * callback is used without a null check, so it must be set.
	 */
	public AppLaunchTask(IUIActivityCallback uiActivityCallback,
	        Context appContext, AppLaunchTaskCallbacks completionCallback,
	        AsyncTaskEventSinks.UIEventSink uiCallback)
	{
		super(uiActivityCallback, appContext, new AuthCustomArgs(true));
		
		m_completionCallback = completionCallback;
		m_uiCallback = uiCallback;
		m_context = appContext;
	}
	
	@Override
    protected void onPreExecute()
	{
		m_logger.d("onPreExecute");
		
		if (m_uiCallback != null)
        {
			// On cancel, the task is marked cancelled first, then the completion callback's
			// onAppInstallationCancelled is called.
			m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
			{
				@Override
				public void onCancelled()
				{
					AppLaunchTask.this.notifyOnCancel(true);
					m_completionCallback.onAppInstallationCancelled();
				}
			}, true);
        }
	}
	
	@Override
	protected AppLaunchTaskResult doInBackground(AppLaunchTaskParams... params)
	{
		m_logger.d("doInBackground entry");
		
		// get passed in params
		AppLaunchTaskParams param = params[0];
		
		// create result object
		AppLaunchTaskResult result = new AppLaunchTaskResult();
		
		try
		{
			// get execution context
			final DSClientExecutionContext executionContext = getExecutionContext();
			
			// Every branch below either assigns this or throws, so the initial -1 is never passed
			// to getInstance.
			int profileRowId = -1;
			
			// An explicit profile row id wins: when it is set, the store and user ids are not
			// consulted.
			if (!TextUtils.isEmpty(param.m_profileRowId))
			{
			    profileRowId = param.getProfileRowId();
			}
			else
			{
			    if (TextUtils.isEmpty(param.m_storeId))
			    {
			        m_logger.e("No Store ID has been passed");
			        throw new DeliveryServicesException(
	                        AsyncTaskStatus.StatusProfileNotFound);
			    }
			    else
			    {
			        // With no user id, the account is looked up by store id alone; with one, it is
			        // looked up by both ids. If either lookup returns null, the result is
			        // StatusProfileNotFound.
			        if (TextUtils.isEmpty(param.m_userId))
	                {
	                    Account account = AccountHelper.getAccount(param.m_helper, param.m_storeId);
	                    if (account != null)
	                    {
	                        profileRowId = account.m_profileId;
	                    }
	                    else
	                    {
	                        m_logger.e("Store with this ID has not been found");
	                        throw new DeliveryServicesException(
	                                AsyncTaskStatus.StatusProfileNotFound);
	                    }
	                }
	                else
	                {
	                    Account account = AccountHelper.getAccount(param.m_helper, param.m_userId, param.m_storeId);
	                    if (account != null)
	                    {
	                        profileRowId = account.m_profileId;
	                    }
	                    else
	                    {
	                        m_logger.e("Store with this ID has not been found");
	                        throw new DeliveryServicesException(
	                                AsyncTaskStatus.StatusProfileNotFound);
	                    }
	                }
			    }
			}
			
			// Grab the singleton controller instance
			AppManagementController appmgmtClient = AppManagementController
			        .getInstance(executionContext, m_context, profileRowId);
			
			// A null controller is reported as StatusErrorAppBadState, and no launch is attempted.
			if (appmgmtClient == null)
			{
				throw new DeliveryServicesException(
				        AsyncTaskStatus.StatusErrorAppBadState);
			}
			
			// Recorded before the launch, so the result of a failed launch still carries the
			// profile row id. Failures while resolving the profile leave it unset.
			result.setProfilerowId(profileRowId);
			
			// Perform the launch
			if (!TextUtils.isEmpty(param.m_AppRowId))
            {
			    appmgmtClient.launchApplication(
	                    executionContext, m_context, param.getAppRowId(),
	                    param.m_appId);
            }
			else if (!TextUtils.isEmpty(param.m_appId))
			{
			    appmgmtClient.launchApplication(
	                    executionContext, m_context, param.m_appId);
			}
            else
            {
                throw new DeliveryServicesException (AsyncTaskStatus.StatusApplicationRemoved);
            }
			
			// Set result if no exception occurred
			result.setStatus(AsyncTaskStatus.StatusSuccess);
		} catch (PolicyComplianceException pce)
		{
			// This catch comes before the general one, so a policy failure also has its details
			// stored through setPolicyCheckFailureError on top of the usual error handling.
			result.processException(pce);
			result.setPolicyCheckFailureError(pce);
		} catch (DeliveryServicesException e)
        {
            result.processException(e);
        }
		
		return result;
	}
	
	/**
	 * Completion callback for Async task to complete after Application
	 * launch
	 */
	@Override
	protected void onPostExecute(AppLaunchTaskResult result)
	{
		// onPostExecute calls exactly one callback, and any status other than StatusSuccess goes
		// to onAppLaunchTaskFailure.
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
		
		// invoke interface function
		if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess)
		{
			m_completionCallback.onAppLaunchTaskSuccess(result);
		}
		else
		{
			m_completionCallback.onAppLaunchTaskFailure(result);
		}
	}
	
	/**
	 * Completion callback for this task
	 */
	public interface AppLaunchTaskCallbacks
	{
		void onAppLaunchTaskSuccess(AppLaunchTaskResult result);
		
		void onAppLaunchTaskFailure(AppLaunchTaskResult result);
		
		/**
		 * Reached only through the cancel callback registered in onPreExecute.
		 */
		void onAppInstallationCancelled();
	}
}
