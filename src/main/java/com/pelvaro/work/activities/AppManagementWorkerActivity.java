/*
 * Runs one app-management request per launch. onCreate reads the received intent's action and
 * hands it to a handler. Each handler builds task params from the intent extras and starts the
 * matching async task: install, launch, uninstall, web store or launch pad. An unknown action
 * finishes the activity at once. Each task reports back through a callback object: success and
 * cancel paths dismiss the progress UI and finish, while failures go to handleError. handleError
 * may start SignInActivity, and a successful sign-in re-runs handleIntent on the same intent
 * through onActivityResult. A MAM app install continues in onActivityResult, where a
 * post-installation task runs and a status dialog finishes the activity when the user dismisses
 * it.
 */
package com.pelvaro.work.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.MAM.MAMProvider;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.Utils;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.appmanagement.AppInstallationResult;
import com.pelvaro.work.appmanagement.AppInstallerUIHandler;
import com.pelvaro.work.appmanagement.WebStoreLaunchResult;
import com.pelvaro.work.appmanagement.asynctasks.AppInstallationTask;
import com.pelvaro.work.appmanagement.asynctasks.AppLaunchTask;
import com.pelvaro.work.appmanagement.asynctasks.AppUnInstallationTask;
import com.pelvaro.work.appmanagement.asynctasks.GoToLaunchPadTask;
import com.pelvaro.work.appmanagement.asynctasks.MAMAppPostInstallationTask;
import com.pelvaro.work.appmanagement.asynctasks.WebStoreLaunchTask;
import com.pelvaro.work.appmanagement.asynctasks.params.AppInstallationTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.AppLaunchTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.AppUnInstallationTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.GoToLaunchPadTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.MAMAppPostInstallationTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.params.WebStoreLaunchTaskParams;
import com.pelvaro.work.appmanagement.asynctasks.results.AppLaunchTaskResult;
import com.pelvaro.work.appmanagement.asynctasks.results.MAMPostInstallationTaskResult;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.InstallerUtils;
import com.tellelin.avenger.R;
import com.tellelin.avenger.monitor.Monitor;

/**
 * Android activity provides an appropriate interface to support app operations.
 * 
 * This worker activity does Application management operations Install/UnInstall/Launch, web store launch and launch pad
 * navigation by delegating work to async tasks, selected by the action of the received intent.
 * 
 */
public class AppManagementWorkerActivity extends UICallbackActivity {

	/**
	 * Only handleInstall's success callback sets this, and only for a MAM app that is not from the
	 * public store. onActivityResult reads it for request code MAM_LAUNCH_INSTALLER. If it is still null there,
	 * the generic failure dialog is shown.
	 */
	private static final Logger m_logger = Logger.getLogger(AppManagementWorkerActivity.class);

	private Application m_AppBeingInstalled = null;
	/**
	 * Obtained in onCreate and closed in onDestroy; this one helper is placed in the params of
	 * every task the activity starts.
	 */
	private AndroidDatabaseHelper m_helper = null;
	/**
	 * Progress UI for the install task and the MAM post-installation task; the other four tasks
	 * use m_asyncTaskEventHandler.
	 */
	private AppInstallerUIHandler m_appInstallUIEventHandler;
	/**
	 * Progress UI shared by the launch, uninstall, web store and launch pad tasks; handleError
	 * dismisses it before showing any error.
	 */
	private AsyncTaskEventHandler m_asyncTaskEventHandler;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		m_logger.v("onCreate()");

		// Both handlers and the helper must be set before handleIntent runs, because the handlers
		// pass them straight into task constructors and params.
		m_appInstallUIEventHandler = new AppInstallerUIHandler(AppManagementWorkerActivity.this);
		m_asyncTaskEventHandler = new AsyncTaskEventHandler(AppManagementWorkerActivity.this);
		m_helper = AndroidDatabaseHelper.getHelper(getApplicationContext());

		Intent intentReceived = getIntent();
		handleIntent(intentReceived);

	}
	/**
	 * Compares the action case-insensitively against literals, so a null action matches nothing
	 * and finishes the activity. onActivityResult re-enters this method after a successful
	 * sign-in, so each call starts a fresh task for the same intent.
	 */
	private void handleIntent(Intent intentReceived) {
		String action = intentReceived.getAction();
		if ("AppInstall".equalsIgnoreCase(action)) {
			handleInstall(intentReceived);
		}
		else if ("AppLaunch".equalsIgnoreCase(action)) {
			handleLaunch(intentReceived);
		}
		else if ("AppUnInstall".equalsIgnoreCase(action)) {
			handleUninstall(intentReceived);
		}
		else if ("LaunchWebStore".equalsIgnoreCase(action) || "OpenStore".equalsIgnoreCase(action)) {
			handleWebStoreLaunch(intentReceived);
		}
		else if ("GoToLaunchPad".equalsIgnoreCase(action)) {
			handleGoToLaunchPad(intentReceived);
		}
		else {
			finish();
		}
	}

	private void handleInstall(Intent intentReceived) {
		// Missing extras reach the task params as null.
		String storeId = intentReceived.getStringExtra("store");
		String userId = intentReceived.getStringExtra("user");
		String appUrl = intentReceived.getStringExtra("appURL");

		AppInstallationTaskParams params = new AppInstallationTaskParams(m_helper, storeId, userId, appUrl);

		m_logger.i("ACTION_INSTALL - storeId :" + params.m_storeId + " userId :" + params.m_userId + " appUrl:" + params.m_appUrl);

		AppInstallationTask.AppInstallationTaskCallbacks completionCallback = new AppInstallationTask.AppInstallationTaskCallbacks() {

			@Override
			public void onAppInstallationTaskSuccess(AppInstallationResult result) {
				// A success result with no application finishes the same way as an ordinary
				// install.
				if (null != result.m_application) {
					// MAM app that is not from the public store
					if ((result.m_application.isMAMApp()) && (!result.m_application.isPublicStoreApp())) {

						m_AppBeingInstalled = result.m_application;
						/*
						 * The installer dialog is only dismissed here when MDM enrolled; otherwise it stays until
						 * the post installation handling in onActivityResult.
						 */
						if (WorkUtils.isMDMEnrolled(Monitor.getAppContext())) {
							m_appInstallUIEventHandler.dismiss();
							finish();
						}

					}
					else {
						m_appInstallUIEventHandler.dismiss();
						finish();
					}
				}
				else {
					m_appInstallUIEventHandler.dismiss();
					finish();
				}
			}

			@Override
			public void onAppInstallationTaskFailure(AppInstallationResult result) {
				// The profile id the task placed in the result is what handleError uses if it has
				// to start a sign-in.
				handleError(result, result.m_profileId);
			}

			@Override
			public void onAppInstallationCancelled() {
				finish();
			}

		};
		AppInstallationTask installTask = new AppInstallationTask(this, getApplicationContext(), completionCallback, m_appInstallUIEventHandler);
		installTask.execute(params);

	}

	private void handleLaunch(Intent intentReceived) {

		// The five extras are copied into the params as strings, exactly as received.
		AppLaunchTaskParams param = new AppLaunchTaskParams();
		param.m_helper = m_helper;
		param.m_profileRowId = intentReceived.getStringExtra("profileId");
		param.m_AppRowId = intentReceived.getStringExtra("appRowId");
		param.m_storeId = intentReceived.getStringExtra("store");
		param.m_userId = intentReceived.getStringExtra("user");
		param.m_appId = intentReceived.getStringExtra("app");

		m_logger.i("ACTION_LAUNCH - profileRowId :" + param.m_profileRowId + " param.m_AppRowId :" + param.m_AppRowId);

		AppLaunchTask.AppLaunchTaskCallbacks callbacks = new AppLaunchTask.AppLaunchTaskCallbacks() {

			@Override
			public void onAppLaunchTaskSuccess(AppLaunchTaskResult result) {
				m_asyncTaskEventHandler.dismiss();
				finish();
			}

			@Override
			public void onAppLaunchTaskFailure(AppLaunchTaskResult result) {
				// The failure result supplies the profile row id used for a possible sign-in
				// retry.
				handleError(result, result.getProfileRowId());
			}

			@Override
			public void onAppInstallationCancelled() {
				m_asyncTaskEventHandler.dismiss();
				finish();
			}
		};
		AppLaunchTask task = new AppLaunchTask(this, getApplicationContext(), callbacks, m_asyncTaskEventHandler);
		task.execute(param);

	}

	private void handleUninstall(Intent intentReceived) {

		// Uninstall needs only the profile and app row ids, both kept as strings.
		AppUnInstallationTaskParams params = new AppUnInstallationTaskParams(m_helper, intentReceived.getStringExtra("profileId"), intentReceived.getStringExtra("appRowId"));

		m_logger.i("ACTION_UNINSTALL - profileId :" + params.m_profileRowId + " appRowId :" + params.m_AppRowId);

		AppUnInstallationTask.AppUnInstallationTaskCallbacks completionCallback = new AppUnInstallationTask.AppUnInstallationTaskCallbacks() {

			@Override
			public void onAppUnInstallationTaskSuccess(DeliveryServicesResult result) {
				m_asyncTaskEventHandler.dismiss();
				finish();
			}

			@Override
			public void onAppUnInstallationTaskFailure(DeliveryServicesResult result) {
				// The profile id for a sign-in retry is read from the intent extra, with -1 passed
				// to Utils.getInt as the default value.
				handleError(result, Utils.getInt(intentReceived.getStringExtra("profileId"), -1));
			}

			@Override
			public void onAppUnInstallationCancelled() {
				m_asyncTaskEventHandler.dismiss();
				finish();

			}
		};
		AppUnInstallationTask installTask = new AppUnInstallationTask(this, getApplicationContext(), completionCallback, m_asyncTaskEventHandler);
		installTask.execute(params);

	}

	private void handleWebStoreLaunch(Intent intentReceived) {

		// The params form depends on which extras are present: a non-empty profileId selects the
		// profile form, and otherwise the store and user pair is used.
		String profileRowId = intentReceived.getStringExtra("profileId");
		WebStoreLaunchTaskParams params;

		if (!TextUtils.isEmpty(profileRowId)) {
			params = new WebStoreLaunchTaskParams(m_helper, profileRowId);
		}
		else {
			params = new WebStoreLaunchTaskParams(m_helper, intentReceived.getStringExtra("store"), intentReceived.getStringExtra("user"));
		}

		m_logger.i("ACTION_LAUNCH_WEB_STORE - profileId :" + params.m_profileRowId);
		// Read once before the task runs; the success callback uses it to record user interaction
		// for that profile, and the anonymous class needs a final local.
		final int finalProfileRowId = params.getProfileRowId();
		WebStoreLaunchTask.WebStoreLaunchTaskCallbacks completionCallback = new WebStoreLaunchTask.WebStoreLaunchTaskCallbacks() {

			@Override
			public void onWebStoreLaunchTaskSuccess(Intent launchUrlIntent, WebStoreLaunchResult result) {
				// The store is started while this activity is still alive; only then are the UI
				// dismissed, the interaction recorded and the worker finished.
				launchWebStore(launchUrlIntent);
				m_asyncTaskEventHandler.dismiss();
				MAMProvider.updateLastUserInteraction(m_helper, finalProfileRowId);
				finish();
			}

			@Override
			public void onWebStoreLaunchTaskFailure(WebStoreLaunchResult result) {
				handleError(result, result.m_profileId);
			}

			@Override
			public void onAppUnInstallationCancelled() {
				m_asyncTaskEventHandler.dismiss();
				finish();

			}
		};
		WebStoreLaunchTask task = new WebStoreLaunchTask(this, getApplicationContext(), completionCallback, m_asyncTaskEventHandler);
		task.execute(params);

	}

	private void handleGoToLaunchPad(Intent intentReceived) {
		// The launch pad is located by store and user alone; no profile id is read.
		GoToLaunchPadTaskParams params = new GoToLaunchPadTaskParams(m_helper, intentReceived.getStringExtra("store"), intentReceived.getStringExtra("user"));

		m_logger.i("ACTION_LAUNCH_WEB_STORE - userId :" + params.m_userId + " storeID" + params.m_storeId);

		GoToLaunchPadTask.GoToLaunchPadTaskCallbacks completionCallback = new GoToLaunchPadTask.GoToLaunchPadTaskCallbacks() {

			@Override
			public void onAppUnInstallationCancelled() {
				m_asyncTaskEventHandler.dismiss();
				finish();
			}

			@Override
			public void onGoToLaunchPadTaskSuccess(Intent launchIntent, DeliveryServicesResult result) {
				// The launch intent is started from whichever activity is visible. If none is,
				// nothing is started and this activity neither dismisses its UI nor finishes.
				Activity currentActivity = getVisibleActivity();

				if (null != currentActivity) {
					currentActivity.startActivity(launchIntent);

					m_asyncTaskEventHandler.dismiss();
					finish();
				}
			}

			@Override
			public void onGoToLaunchPadTaskFailure(DeliveryServicesResult result) {
				// -1 is passed as the profile id and goes into any SignInActivityParams that
				// handleError builds.
				handleError(result, -1);

			}
		};
		GoToLaunchPadTask task = new GoToLaunchPadTask(this, getApplicationContext(), completionCallback, m_asyncTaskEventHandler);
		task.execute(params);
	}

	@Override
	protected void onDestroy() {
		// The null check covers destruction before onCreate assigned the helper.
		if (null != m_helper) {
			m_helper.close();
		}
		super.onDestroy();

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent intent) {

		// MAM_LAUNCH_INSTALLER brings the result of the MAM app installation. The post-installation task receives
		// the raw resultCode and hands it back in m_params.
		if (com.pelvaro.work.Constants.MAM_LAUNCH_INSTALLER == requestCode) {
			// Null here means this instance recorded no MAM install, so only the generic failure
			// dialog is shown.
			if (null != m_AppBeingInstalled) {
				MAMAppPostInstallationTask.MAMAppPostInstallationTaskCallback callback = new MAMAppPostInstallationTask.MAMAppPostInstallationTaskCallback() {

					@Override
					public void onMAMPostInstallationSuccess(MAMPostInstallationTaskResult result) {
						m_appInstallUIEventHandler.dismiss();

						Application app = result.m_params.m_application;
						int resResultCode = result.m_params.m_resultCode;
						int msgId;

						// Maps the installer's result code to a message: RESULT_OK gives success
						// and RESULT_CANCELED gives cancelled, while RESULT_FIRST_USER or any
						// other value gives failed.
						if (resResultCode == RESULT_OK) {

							msgId = R.string.mam_install_success;
						}
						else if (resResultCode == RESULT_CANCELED) {

							msgId = R.string.mam_install_cancelled;
						}
						else if (resResultCode == RESULT_FIRST_USER) {

							msgId = R.string.mam_install_failed;

						}
						else { // resCode is other than ok/cancelled/FailedResultCode Show installer failed
							msgId = R.string.mam_install_failed;

						}

						// The dialog's OK button finishes this activity, so the worker stays open
						// until the user acknowledges the outcome.
						MAMInstallerDialog(AppManagementWorkerActivity.this, msgId, app);

					}

					@Override
					public void onMAMPostInstallationFailed(MAMPostInstallationTaskResult result) {
						m_appInstallUIEventHandler.dismiss();

						Application app = result.m_params.m_application;

						MAMInstallerDialog(AppManagementWorkerActivity.this, R.string.mam_install_failed, app);
					}

					@Override
					public void onMAMPostInstallationCancelled() {
						// Cancelling the post-installation task finishes without a dialog.
						m_appInstallUIEventHandler.dismiss();
						finish();

					}

				};
				MAMAppPostInstallationTask task = new MAMAppPostInstallationTask(this, getApplicationContext(), m_appInstallUIEventHandler, callback);
				task.execute(new MAMAppPostInstallationTaskParams(resultCode, m_AppBeingInstalled, m_helper, getApplicationContext()));

			}
			else {
				int msgId = R.string.mam_install_failed;
				// The four-argument overload is used because there is no Application to read an
				// icon or name from; a null icon falls back to R.drawable.icon, and a null title
				// leaves the dialog untitled.
				MAMInstallerDialog(this, msgId, null, null);
			}

		}
		else if (com.pelvaro.work.Constants.REQUEST_CODE_SIGNIN_ACTIVITY == requestCode) {
			// Only StatusSuccess and StatusUserPromptedAuthenticationSuccess count as signed in,
			// and they dispatch the original intent again, repeating the operation that needed
			// authentication. Any other status finishes.
			SignInActivityResult signInResult = SignInActivity.getAuthResponseStatus(resultCode, intent);
			if (signInResult.m_authStatus == AsyncTaskStatus.StatusSuccess || signInResult.m_authStatus == AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess) {
				handleIntent(getIntent());
			}
			else {
				finish();
			}
		}
		else {
			// All other request codes go to the superclass handling.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Dialog to show the Status of App Install.
	 */

	public static void MAMInstallerDialog(final Activity activity, int msgId, Bitmap mamAppIcon, String title) {

		// msgId must be a string resource id, because it is resolved through the activity's
		// resources.
		String strMsg = activity.getResources().getString(msgId);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// With no app icon, the application's own icon is used; a null or empty title leaves the
		// dialog without a title.
		if (null == mamAppIcon) {
			builder.setIcon(activity.getResources().getDrawable(R.drawable.icon));
		}
		else {
			builder.setIcon(new BitmapDrawable(activity.getResources(), mamAppIcon));
		}
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		// The dialog is cancelable, so back or an outside touch dismisses it without finishing the
		// activity; only the positive button calls finish.
		builder.setMessage(strMsg).setCancelable(true).setPositiveButton(activity.getResources().getString(R.string.strOk), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();

				activity.finish(); // finish the activity after the installer completes or cancelled.
			}
		}).create();

		builder.show();

	}

	public static void MAMInstallerDialog(final Activity activity, int msgId, Application app) {

		// app must be non-null because its icon and name are read directly; a null icon is handled
		// by the overload.
		Bitmap mamAppIcon = app.getIcon();
		MAMInstallerDialog(activity, msgId, mamAppIcon, app.m_fName);
	}

	/**
	 * Launches the web based store.
	 * 
	 * @param launchUrlIntent
	 *            The intent to launch the web based store.
	 */
	private void launchWebStore(Intent launchUrlIntent) {
		startActivity(launchUrlIntent);
	}

	/**
	 * Turns a failed task result into UI. Authentication statuses start an online-only
	 * SignInActivity whose result returns to onActivityResult. Disabled non-market installs show
	 * an OK/Cancel alert, and every other status shows a plain alert. Nothing is shown once the
	 * activity is finishing.
	 */
	private void handleError(final DeliveryServicesResult result, final int profileId) {
		m_asyncTaskEventHandler.dismiss();

		/**
		 * The listener for Cancelling the Dialog.
		 *
		 */
		com.tellelin.avenger.android.util.Utils.IOnDialogCanceled dialogCancelledListener = new com.tellelin.avenger.android.util.Utils.IOnDialogCanceled() {

			@Override
			public void onDialogCanceled() {

				// The listener acts on the visible activity rather than this one. It does nothing
				// if no activity is visible or the visible one is finishing, and in that case this
				// activity is not finished either.
				Activity currentActivity = getVisibleActivity();

				if (null != currentActivity && !currentActivity.isFinishing()) {
					switch (result.getStatus()) {

						case StatusErrorReceiverNotInstalled:
							// Opens the market details page for the receiver package so it can be
							// installed.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(String.format("market://details?id=%s", "com.pelvaro.Receiver")));
							currentActivity.startActivity(intent);
							break;
						case StatusErrorInstallNonMarketAppsDisabled:
							// Hands the visible activity to InstallerUtils for the non-market
							// install setting.
							InstallerUtils.EnableInstallOfNonMarketApps(currentActivity);
							break;
						default:
							break;
					}
					// Finish runs after the status-specific step, for every status including the
					// default.
					finish();
				}
			}
		};

		// The error text is resolved through the application context before the finishing check.
		String errorString = result.getErrorString(this.getApplicationContext());

		if (false == isFinishing()) {
			switch (result.getStatus()) {
				case StatusErrorInstallNonMarketAppsDisabled:
					// Create an Alert with Ok and Cancel option here.
					com.tellelin.avenger.android.util.Utils.displayAlertWithOkCancelInAgent(this, errorString, dialogCancelledListener, new com.tellelin.avenger.android.util.Utils.IOnDialogCanceled() {

						@Override
						public void onDialogCanceled() {
							finish();

						}
					});
					break;
				case StatusAGAuthenticationFailed:
				case StatusAGAuthenticationCredentialsRequired:
					// Sign-in is forced online-only. Its result returns through onActivityResult
					// with code REQUEST_CODE_SIGNIN_ACTIVITY.
					SignInActivityParams params = new SignInActivityParams(profileId, true, SignInActivity.SignInMode.ONLINE_ONLY);
					Intent intent = SignInActivity.getLaunchIntent(getApplicationContext(), params);
					// The worker stays open while sign-in runs; the outcome is handled in
					// onActivityResult.
					startActivityForResult(intent, com.pelvaro.work.Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
					break;
				case StatusSFUpdateCredentials:
				case StatusSFFormsReceived:
					// When the exception is a DeliveryServicesAuthenticationException, its last
					// login result is forwarded to sign-in; otherwise sign-in starts without it,
					// as in the authentication-failure branch.
					if (null != result.getException() && result.getException() instanceof DeliveryServicesAuthenticationException) {
						DeliveryServicesAuthenticationException exception = (DeliveryServicesAuthenticationException) result.getException();
						SignInActivityParams signInParams = new SignInActivityParams(profileId, true, SignInActivity.SignInMode.ONLINE_ONLY, exception.getLastLoginResult());
						Intent signInIntent = SignInActivity.getLaunchIntent(getApplicationContext(), signInParams);
						startActivityForResult(signInIntent, com.pelvaro.work.Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
					}
					else {
						SignInActivityParams signInParams = new SignInActivityParams(profileId, true, SignInActivity.SignInMode.ONLINE_ONLY);
						Intent signInIntent = SignInActivity.getLaunchIntent(getApplicationContext(), signInParams);
						startActivityForResult(signInIntent, com.pelvaro.work.Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
					}
					break;
				default:
					// Its cancel listener runs the visible-activity handling above, which for
					// these statuses only finishes.
					com.tellelin.avenger.android.util.Utils.displayAlertInAgent(this, errorString, dialogCancelledListener);
					break;
			}
		}
	}
}
