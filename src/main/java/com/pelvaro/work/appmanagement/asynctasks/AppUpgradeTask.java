/*
 * Downloads the package for a stored application record in the background, marks the record in the
 * installer table, notes the pending package in shared preferences, then asks the visible activity
 * to open an install screen. Download progress from the download helper goes to the UI handler on
 * the visible activity's UI thread, because doInBackground runs off that thread. When a UI handler
 * is present, onPreExecute gives it a cancel hook. The completion callback hears about
 * cancellation through that hook, and about success or failure from onPostExecute.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MAMUpgrade;
import com.pelvaro.work.appmanagement.AppInstallerUIHandler;
import com.pelvaro.work.appmanagement.DSDownloadMAMFileHelper;
import com.pelvaro.work.appmanagement.IAppInstallProgressCallback;
import com.pelvaro.work.appmanagement.asynctasks.params.AppUpgradeTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.results.AppUpgradeTaskResult;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.monitor.Monitor;

import java.io.File;

/**
 * 
 * This is asyncTask for to Upgrade the application. 
 * Downloads app data and after the download 
 * starts the activity that performs the upgrade
 * 
 * onPostExecute can be intercepted to handle success/faiure response
 *
 */

public class AppUpgradeTask extends BaseAsyncTask<AppUpgradeTaskParams, Void, AppUpgradeTaskResult> {

	private static Logger m_logger = Logger.getLogger(AppUpgradeTask.class);

	/**
	 * Receives the outcome from the cancel hook and from onPostExecute, and both call it without a
	 * null check, so it must be supplied.
	 */
	private  AppUpgradeCallbacks m_completionCallback;
	/**
	 * Optional; when null, no cancel hook is registered and no progress or download events are
	 * shown.
	 */
	private AppInstallerUIHandler m_uiCallback;
	/**
	 * Handed to the download helper, while the install intent and the preferences use the
	 * monitor's app context instead.
	 */
	private Context m_context;
	/**
	 * MIME type that lets the system installer open the downloaded file on the pre-4.0 path.
	 */
	private static final String PACKAGE_ARCHIVER = "application/vnd.android.package-archive";

	/**
	 * Upgrade completion callback to be passed to upgrade task, for back end caler notification
	 */
	public interface AppUpgradeCallbacks{
		/**
		 * Call back after App upgrade task completes SUCCESSFULLY
		 * @param result - the result containing App and profile info
		 * 
		 */
		void onAppUpgradeSuccess(AppUpgradeTaskResult result);

		/**
		 * Call back after App upgrade task completes UN-SUCCESSFULLY
		 * @param result - the result containing the failure info
		 * 
		 */
		void onAppUpgradeFailue(AppUpgradeTaskResult result);

		/**
		 * Call back after App upgrade task is cancelled
		 * 
		 */
		void onAppUpgradeCancelled();


	}

	public AppUpgradeTask(IUIActivityCallback activity, Context context, AppUpgradeCallbacks completionCallback, AppInstallerUIHandler uiCallback) {
		super( activity, context );
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
		m_context = context;
	}


	@Override
	protected void onPreExecute() {
		m_logger.d( "onPreExecute" );

		// A cancel hook is registered only when there is a UI handler; on cancel the base task is
		// notified first, then the caller through onAppUpgradeCancelled.
		if (m_uiCallback != null) {

			m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
				@Override
				public void onCancelled() {
					notifyOnCancel(true);
					m_completionCallback.onAppUpgradeCancelled();
				}
			},true);
		}
	}


	@Override
	protected AppUpgradeTaskResult doInBackground(final AppUpgradeTaskParams... paramArray) {
		m_logger.d("doInBackground entry");

		// Only the first params object is read.
		final AppUpgradeTaskParams param = paramArray[0];
		final DSClientExecutionContext executionContext = getExecutionContext();
		final AppUpgradeTaskResult result = new AppUpgradeTaskResult();

		// Each forwarding method skips the call when there is no UI handler, no UI callback in the
		// execution context, or the visible activity is null or finishing; otherwise it posts the
		// call to that activity's UI thread.
		IAppInstallProgressCallback appInstallProgressCallback = new IAppInstallProgressCallback() {

			@Override
			public void onDownloadStarting( Application app) {

				if(m_uiCallback!=null && executionContext.getUICallback() != null)
				{
					final Application application = app;
					final Activity activity = executionContext.getUICallback().getVisibleActivity();
					if(activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								m_uiCallback.onDownloadStarting(application);
							}
						});
					}
				}
			}

			@Override
			public void onDownloadCompleted(boolean res) {
				if(m_uiCallback!=null && executionContext.getUICallback() != null	)
				{
					final boolean finalRes = res;
					final Activity activity = executionContext.getUICallback().getVisibleActivity();
					if(activity!=null && !activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								m_uiCallback.onDownloadCompleted(finalRes);
							}
						});
					}

				}

			}

			@Override
			public void onInstallCompleted(boolean res) {

			}

			@Override
			public void onUpdateDataProgressValue(Integer temp) {

				if(m_uiCallback!=null && executionContext.getUICallback() != null	) {
					final Integer progress = temp;
					final Activity activity = executionContext.getUICallback().getVisibleActivity();
					if(activity!=null && !activity.isFinishing()) {

						activity.runOnUiThread(new Runnable() {
							public void run() {
								m_uiCallback.onUpdateDataProgressValue(progress);
							}
						});
					}

				}

			}


		};





		// The helper reports start, progress and completion through the callback built above.
		DSDownloadMAMFileHelper downloadHelper = new DSDownloadMAMFileHelper(param.m_profileData, appInstallProgressCallback);
		// Finds the application row by profile row id, package name and resource id;
		// performDownload fetches the package for that row.
		com.pelvaro.work.database.Dao.Application applicationdao =  ApplicationHelper.getMAMApplication(param.m_dbHelper, param.m_profileData.getProfileRowId(),param.m_pkgName	, param.m_resourceId);

		String downloadedApkPath;


		try {
			// A DeliveryServicesException here skips the state update, preferences and launch, and
			// is handled by the catch below.
			downloadedApkPath = downloadHelper.performDownload(getExecutionContext(), m_context,applicationdao);

			m_logger.d("Apk downloaded");

			// An empty path or a path with no file behind it is only logged, not thrown, so the
			// result gets no apk path and no install screen opens.
			if( !TextUtils.isEmpty(downloadedApkPath) && new File(downloadedApkPath).exists()){

				// 3 marks the app as being upgraded
				MamAppInstallHelper.updateMAMInstallerAppState(param.m_dbHelper, param.m_pkgName,param.m_appDir, 3, downloadedApkPath);

				Intent mainIntent = null;
				Context mContext = Monitor.getAppContext();
				
				//Initializing shared preferences that record the pending package install
				SharedPreferences mPackageSharedPrefs = mContext.getSharedPreferences("PACKAGE_BROADCAST", Context.MODE_PRIVATE);
				// PACKAGES_LIST holds a single package name and replaces any earlier one; commit
				// writes synchronously, so the flags are stored before the install screen is
				// launched.
				SharedPreferences.Editor mPackageEditor = mPackageSharedPrefs.edit();
				mPackageEditor.putBoolean("PACKAGE_INSTALLER", true);
				mPackageEditor.putString("PACKAGES_LIST", param.m_pkgName);
				mPackageEditor.commit();

				// use the MAMUpgrade activity for OS versions 4.0 or higher
				// use the system package installer view for OS versions below 4.0 
				// The intent is launched with FLAG NEW_TASK
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					mainIntent = new Intent( Intent.ACTION_VIEW );
					// The system installer gets the apk as a file Uri.
					mainIntent.setDataAndType(Uri.fromFile( new File(downloadedApkPath)), PACKAGE_ARCHIVER);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				else // use the MAMUpgrade activity for OS versions 4.0+
				{
					mainIntent = new Intent();
					mainIntent.setClassName(mContext.getPackageName(),com.pelvaro.work.MAM.MAMUpgrade.class.getName());
					// MAMUpgrade receives the apk path, package name, icon and app name through
					// these extras.
					mainIntent.putExtra("apkFile", downloadedApkPath);
					mainIntent.putExtra("pkgname", param.m_pkgName);
					mainIntent.putExtra("icon", param.m_appIcon);
					mainIntent.putExtra("appName", param.m_appName);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// Only this path sets PACKAGE_UPGRADE; the pre-4.0 path leaves that flag as it
					// was.
					mPackageEditor = mPackageSharedPrefs.edit();
					mPackageEditor.putBoolean("PACKAGE_UPGRADE", true);
					mPackageEditor.commit();
				}

				final Activity activity  =  executionContext.getUICallback().getVisibleActivity();
				final Intent intent = mainIntent;
				// If no activity is visible or it is finishing, no install screen opens, yet the
				// apk path below is still recorded on the result.
				if(activity!=null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.startActivity(intent);
						}
					});
				}
				result.m_apkPath = downloadedApkPath;
			}
			else{
				m_logger.e("No apk downloaded exists at path = " + downloadedApkPath);
			}

		} catch (DeliveryServicesException dse) {

			m_logger.d("Upgrade failed: Problem while downlaoding the application");
			dse.printStackTrace();
			// The exception is recorded on the result, and onPostExecute chooses success or
			// failure from result.asyncTaskResult alone.
			result.processException(dse);
		}

		return result;
	}


	@Override
	protected void onPostExecute(final AppUpgradeTaskResult result) {
		m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());

		// Any status other than StatusSuccess, whatever the error, goes to onAppUpgradeFailue.
		if(result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
			this.m_completionCallback.onAppUpgradeSuccess(result);	
		}
		else {
			this.m_completionCallback.onAppUpgradeFailue(result);
		}
	}


}
