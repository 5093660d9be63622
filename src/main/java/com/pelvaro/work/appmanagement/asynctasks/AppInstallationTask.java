/*
 * Installs one application off the UI thread and reports the outcome through
 * AppInstallationTaskCallbacks. doInBackground finds the account for the given user and store ids,
 * gets the AppManagementController for that account's profile, and calls installApplication. It
 * passes a progress callback that forwards download events to the UI handler on the visible
 * activity's UI thread. A DeliveryServicesException is recorded on the result instead of thrown,
 * and onPostExecute uses the result's status to choose the success or failure callback.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppInstallationResult;
import com.pelvaro.work.appmanagement.AppInstallerUIHandler;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.appmanagement.IAppInstallProgressCallback;
import com.pelvaro.work.appmanagement.asynctasks.params.AppInstallationTaskParams;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

/**
 * Async Task to install an application
 */
public class AppInstallationTask extends
        BaseAsyncTask<AppInstallationTaskParams, Void, AppInstallationResult>
{
	private static final Logger m_logger = 
	        Logger.getLogger(AppInstallationTask.class);

	// UI Callbacks
	private AppInstallerUIHandler m_uiCallback;

	// Completion callbacks
	private AppInstallationTaskCallbacks m_completionCallback;

	// Context for this Task Execution
	private Context m_context;

	/**
	 * The completion callback is used without a null check in onPostExecute and on cancel, so it
	 * must be set. The UI handler may be null, which turns off both the cancel wiring and progress
	 * forwarding.
	 */
	public AppInstallationTask(IUIActivityCallback uiActivityCallback,
	        Context appContext, AppInstallationTaskCallbacks completionCallback,
	        AppInstallerUIHandler uiCallback)
	{
		super(uiActivityCallback, appContext, new AuthCustomArgs(true));

		m_completionCallback = completionCallback;
		m_uiCallback = uiCallback;
		m_context = appContext;
	}

	@Override
	protected void onPreExecute()
	{
		m_logger.i("onPreExecute");

		// let the UI know the task starts and hand it a cancel callback
		if (m_uiCallback != null)
		{
			// The cancel callback marks this task cancelled before telling the completion
			// callback, so the cancellation is recorded before any listener reacts.
			m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
			{
				@Override
				public void onCancelled()
				{
					AppInstallationTask.this.notifyOnCancel(true);
					m_completionCallback.onAppInstallationCancelled();
				}
			}, true);
		}
	}

	@Override
	protected AppInstallationResult doInBackground(
	        AppInstallationTaskParams... params)
	{
		m_logger.i("doInBackground entry");

		// get passed in params
		AppInstallationTaskParams param = params[0];

		// create result object
		AppInstallationResult result = new AppInstallationResult();

		// Only DeliveryServicesException is caught here, so any other exception leaves this
		// method.
		try
		{
			// get execution context
			final DSClientExecutionContext executionContext = getExecutionContext();

			// A missing store id is reported as StatusProfileNotFound, the same status as a failed
			// account lookup, before any lookup is tried.
			if (TextUtils.isEmpty(param.m_storeId))
			{
				// throw appropriate exception. No store found!
				throw new DeliveryServicesException(
				        AsyncTaskStatus.StatusProfileNotFound);
			}

			// fetch the account using the given parameters
			Account account = AccountHelper.getAccount(param.m_helper,
			        param.m_userId, param.m_storeId);
			if (account == null)
			{
				m_logger.e("Failed to get Account before installation! StoreID : "
				        + param.m_storeId + " UserId : " + param.m_userId);
				// throw appropriate exception. No store found!
				throw new DeliveryServicesException(
				        AsyncTaskStatus.StatusProfileNotFound);
			}

			// Callback to be used to deliver progress to UI
			final IAppInstallProgressCallback appInstallProgressCallback = new IAppInstallProgressCallback()
			{

				// The progress methods check for a UI handler, a UI callback on the execution
				// context, and a visible activity that is not finishing. If any of these is
				// missing, the event is dropped silently.
				@Override
				public void onUpdateDataProgressValue(
				        final Integer updateProgress)
				{
					if (m_uiCallback != null
					        && executionContext.getUICallback() != null)
					{
						Activity act = executionContext.getUICallback()
						        .getVisibleActivity();
						if (act != null && !act.isFinishing())
						{
							// Posted with runOnUiThread so the UI handler always runs on the
							// activity's UI thread.
							act.runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									m_uiCallback
									        .onUpdateDataProgressValue(updateProgress);
								}
							});
						}
					}
				}

				@Override
				public void onDownloadStarting(final Application app)
				{
					if (m_uiCallback != null
					        && executionContext.getUICallback() != null)
					{
						Activity act = executionContext.getUICallback()
						        .getVisibleActivity();
						if (act != null && !act.isFinishing())
						{
							act.runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									m_uiCallback.onDownloadStarting(app);
								}
							});
						}
					}
				}

				@Override
				public void onDownloadCompleted(final boolean res)
				{
					if (m_uiCallback != null
					        && executionContext.getUICallback() != null)
					{
						Activity act = executionContext.getUICallback()
						        .getVisibleActivity();
						if (act != null && !act.isFinishing())
						{
							act.runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									m_uiCallback.onDownloadCompleted(res);
								}
							});
						}
					}
				}

				// Install completion is not forwarded here; callers get the outcome through
				// onPostExecute.
				@Override
				public void onInstallCompleted(boolean res)
				{
				}
			};

			// Grab the singleton controller instance
			AppManagementController appmgmtClient = AppManagementController
			        .getInstance(executionContext, m_context,
			                account.m_profileId);

			// Set the Profile iD on the result
			result.m_profileId = account.m_profileId;

			// Perform the install. Returned object has the installed app state
			result.m_application = appmgmtClient.installApplication(
			        executionContext, m_context, param.m_appId,
			        param.m_appUrl, appInstallProgressCallback);

			// Set result if no exception occurred
			result.setStatus(AsyncTaskStatus.StatusSuccess);
		} catch (DeliveryServicesException e)
		{
			// The profile id was set on the result before installApplication ran, so a failed
			// install still carries it.
			m_logger.e("Error during app install =" + e.getErrorCode());
			// The error is recorded on the result instead of rethrown, so onPostExecute still runs
			// with it.
			result.processException(e);
		}

		return result;
	}

	/**
	 * Completion callback for Async task to complete after Application
	 * installation
	 */
	@Override
	protected void onPostExecute(AppInstallationResult result)
	{
		// onPostExecute calls exactly one of the success or failure callbacks, and any status
		// other than StatusSuccess counts as failure.
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());

		// invoke interface function
		if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess)
		{
			m_completionCallback.onAppInstallationTaskSuccess(result);
		}
		else
		{
			m_completionCallback.onAppInstallationTaskFailure(result);
		}
	}

	/**
	 * Completion callback for this task
	 */
	public interface AppInstallationTaskCallbacks
	{
		void onAppInstallationTaskSuccess(AppInstallationResult result);

		void onAppInstallationTaskFailure(AppInstallationResult result);

		/**
		 * Called only from the cancel callback registered in onPreExecute, so it never fires when
		 * no UI handler was given.
		 */
		void onAppInstallationCancelled();
	}
}
