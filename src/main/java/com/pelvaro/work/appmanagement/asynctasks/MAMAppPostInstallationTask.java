/*
 * Updates the app database after an install attempt, in the background, and then reports to the
 * caller. Public store apps are recorded as installed whatever the result code is. For other apps,
 * the activity result code decides between recording the install and removing the installer
 * entries. onPostExecute chooses the success or failure callback from the result's status.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.app.Activity;
import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.appmanagement.asynctasks.params.MAMAppPostInstallationTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.results.MAMPostInstallationTaskResult;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

/**
 * 
 * This AsyncTask reconciles the DB after the install process is complete
 * doInBackground does the reconcialtion task and on onPostExecute the control is returned back to the caller
 */
public class MAMAppPostInstallationTask  
extends BaseAsyncTask<MAMAppPostInstallationTaskParams, Void, MAMPostInstallationTaskResult> {


	private static final Logger m_logger = Logger
			.getLogger(MAMAppPostInstallationTask.class);

	private MAMAppPostInstallationTaskCallback m_completionCallback;
	/**
	 * Required: onPreExecute calls it without a null check.
	 */
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;



	public MAMAppPostInstallationTask(IUIActivityCallback uiactivitycallback,
			Context applicationContext, AsyncTaskEventSinks.UIEventSink uiCallback,
			MAMAppPostInstallationTaskCallback completionCallback) {
		super(uiactivitycallback, applicationContext, new AuthCustomArgs(true));
		m_completionCallback = completionCallback;
		m_uiCallback = uiCallback;

	}

	@Override
	protected void onPreExecute() {
		m_logger.d("onPreExecute");

		// On cancel the base task is notified first, then the caller through
		// onMAMPostInstallationCancelled.
		m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
			@Override
			public void onCancelled() {
				notifyOnCancel(true);
				m_completionCallback.onMAMPostInstallationCancelled();
			}
		}, true);

	}

	/**
	 * Callbacks for the post installation task
	 *
	 */
	public interface MAMAppPostInstallationTaskCallback {

		void onMAMPostInstallationSuccess(MAMPostInstallationTaskResult result);

		void onMAMPostInstallationFailed(MAMPostInstallationTaskResult result);

		void onMAMPostInstallationCancelled();	

	}


	@Override
	protected MAMPostInstallationTaskResult doInBackground(MAMAppPostInstallationTaskParams... paramArray) {
		MAMAppPostInstallationTaskParams param = paramArray[0];
		// The result is built from the params object.
		MAMPostInstallationTaskResult result = new MAMPostInstallationTaskResult(param);
		
		// For public store apps the result code is not checked at all.
		if(param.m_application.isPublicStoreApp())
		{
			MAMDBHelper.AppUpdateOnInstallSuccess(param.m_application.m_mamPackage, param.m_applicationContext);
		}
		else
		{   
			// Only RESULT_OK records the install. RESULT_CANCELED, RESULT_FIRST_USER and every
			// other code all remove the package's installer entries and differ only in the log
			// line.
			if(param.m_resultCode == Activity.RESULT_OK)
			{
				m_logger.d("Install successfull");
				if(param.m_application!=null ){

					MAMDBHelper.AppUpdateOnInstallSuccess(param.m_application.m_mamPackage, param.m_applicationContext);


				}
			}else if(param.m_resultCode == Activity.RESULT_CANCELED){

				m_logger.d("Install cancelled");
				MAMDBHelper.cleanupMAMInstallerEntries(param.m_helper, param.m_application.m_mamPackage);

			}else if(param.m_resultCode == Activity.RESULT_FIRST_USER){

				m_logger.d("Install failed -user defined");
				MAMDBHelper.cleanupMAMInstallerEntries(param.m_helper, param.m_application.m_mamPackage);

			}	else{
				m_logger.d("Install failed");	
				MAMDBHelper.cleanupMAMInstallerEntries(param.m_helper, param.m_application.m_mamPackage);
			}	


		}

		return result;

	}


	@Override
	protected void onPostExecute(MAMPostInstallationTaskResult result) {
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());

		// Any status other than StatusSuccess goes to onMAMPostInstallationFailed.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
			this.m_completionCallback.onMAMPostInstallationSuccess(result);
		} else {
			this.m_completionCallback.onMAMPostInstallationFailed(result);
		}
	}

}
