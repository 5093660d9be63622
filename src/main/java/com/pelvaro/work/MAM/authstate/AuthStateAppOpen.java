/*
 * Upgrades an app while the store authentication sequence runs. execute removes the Upgrade
 * operation, asks the handler to start the work, and waits with no timeout. executeUI picks one of
 * two paths by wrapper version. On newer wrappers it launches the worker activity and releases the
 * wait at once. Otherwise it runs an AppUpgradeTask, whose callbacks store m_result and release
 * the wait. In every case execute then moves to the next optional auth state, whatever the
 * outcome.
 */
package com.pelvaro.work.MAM.authstate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.MAM.WrapperVersionHelper;
import com.pelvaro.work.activities.AppManagementWorkerActivity;
import com.pelvaro.work.appmanagement.AppInstallerUIHandler;
import com.pelvaro.work.appmanagement.asynctasks.AppUpgradeTask;
import com.pelvaro.work.appmanagement.asynctasks.params.AppUpgradeTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.results.AppUpgradeTaskResult;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

public class AuthStateAppOpen extends AuthState implements AppUpgradeTask.AppUpgradeCallbacks {
    static private final Logger m_logger = Logger.getLogger(AuthStateAppOpen.class);
    private AppUpgradeTaskResult m_result;
    
	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
		m_logger.d("execute");
		// Removed before the upgrade runs, so the operation is gone even when the upgrade fails or
		// is cancelled.
		thread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.Upgrade);
		// Start an Upgrade task
		synchronized(mLock) {
			handler.doUpgrade(thread);
			// Blocks until stopWaiting is called by an upgrade callback or by
			// startAppManagementWorker, or until cancel is called.
			waitHere();
		}
		// Only the older-wrapper path fills m_result. On the worker path success is logged without
		// a result to check.
		if (WrapperVersionHelper.isKratosAndAbove(thread.getParams().wrapperVersion) == false) {
			if (m_result != null && m_result.isSuccess()) {
				m_logger.i("Upgrade request processed successfully for app = " + thread.getParams().pkgName);
			} else {
				m_logger.e("Failed to upgrade app = " + thread.getParams().pkgName);
			}
		} else {
			m_logger.i("Upgrade request processed successfully for app = " + thread.getParams().pkgName + " wrapper version = " + thread.getParams().wrapperVersion);
		}
		// set Next AuthState.
		thread.setNextOptionalAuthState();
	}
	
	public void executeUI(IUIActivityCallback uiCallback, Context appContext, AuthenticateToStoreParams params, AsyncTaskEventHandler callback, AndroidDatabaseHelper dbHelper, AppInstallerUIHandler handler) {
		
		if (WrapperVersionHelper.isKratosAndAbove(params.wrapperVersion) == true) {
			startAppManagementWorker(appContext, uiCallback, params, dbHelper);
		} else {
			startUpgradeTask(appContext, uiCallback, params, dbHelper, handler);
		}
	}
	
	private void startAppManagementWorker(Context applicationContext, IUIActivityCallback uiCallback, AuthenticateToStoreParams params, AndroidDatabaseHelper dbHelper) {
		// The worker activity identifies the app by store record id, user name and the
		// application's resource detail URL, all read from the database.
		Account account = AccountHelper.getAccount(dbHelper, params.profileId);
    	//Action
    	Intent intent = new Intent();
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setAction("AppInstall");
    	
    	//Intent Activity Bound to be launched
    	intent.setClass(applicationContext, AppManagementWorkerActivity.class);
    	//WorkerActivity needs host and user name details to handle intent
    	intent.putExtra("store",account.m_serviceRecordId);
    	intent.putExtra("user", account.getUserName());
    	
    	//Get application object
    	Application application = ApplicationHelper.getApplicationByResourceId(dbHelper, params.profileId, params.resourceId);
    	
    	//App details to uniquely identify app
    	intent.putExtra("appURL",application.getResourceDetailUrl());
		
    	Activity visibleActivity = uiCallback.getVisibleActivity();
    	// Without a visible, unfinished activity the intent is not sent.
    	if (visibleActivity != null && !visibleActivity.isFinishing()) {
			visibleActivity.startActivity(intent);
    	}
    	// Called on both branches, so execute never waits for the worker activity's own outcome.
    	stopWaiting();

	}
	
	private void startUpgradeTask(Context applicationContext, IUIActivityCallback uiCallback, AuthenticateToStoreParams params, AndroidDatabaseHelper dbHelper, AppInstallerUIHandler handler) {
		// Passes this state as the callback receiver so the task's results reach m_result.
		AppUpgradeTask upgradeTask = new AppUpgradeTask(uiCallback, applicationContext, this, handler);
		AppUpgradeTaskParams upgradeParams = new AppUpgradeTaskParams();
		upgradeParams.m_appDir = params.appDir;
		upgradeParams.m_appIcon = params.appIcon;
		upgradeParams.m_appName = params.appName;
		upgradeParams.m_dbHelper = dbHelper;
		upgradeParams.m_pkgName = params.pkgName;
		upgradeParams.m_profileData = params.authInfo.wProfileData;
		upgradeParams.m_resourceId = params.resourceId;
		upgradeTask.execute(upgradeParams);
	}

	public void onAppUpgradeSuccess(AppUpgradeTaskResult result) {
		m_result = result;
		stopWaiting();
	}

	public void onAppUpgradeFailue(AppUpgradeTaskResult result) {
		m_result = result;
		stopWaiting();
	}

	/**
	 * Cancellation becomes a result with user-cancelled status, so m_result is non-null when
	 * execute resumes.
	 */
	public void onAppUpgradeCancelled() {
		m_result = new AppUpgradeTaskResult();
		m_result.setStatus(AsyncTaskStatus.StatusUserCancelled);
		stopWaiting();		
	}
}
