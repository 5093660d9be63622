/*
 * Queries the device management service for the device and app state of a managed app, and records
 * both on the auth info as one blocking step of the store authentication thread. execute marks
 * both states Unknown and resolves the state check URL from the profile. Only when that yields a
 * URL does it ask the handler to start the step and wait on mLock for up to 30 seconds. executeUI
 * either launches the check task with this object as callback, or, for a profile not under device
 * management, fills in a synthetic OK/Enable success. When no device id is stored it fills in a
 * not-found result instead. The callbacks and these synthetic paths set mResult and mbSuccess and
 * release the wait.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.asynctask.AsyncTaskLauncher;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.Constants;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.DSDeviceStateCheckTask;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckTaskResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class AuthStateDeviceCheck extends AuthState implements
		DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback {

	/**
	 * Used to turn epoch milliseconds into whole days; 86 400 000 ms is 24 hours.
	 */
	private final static int DAY_IN_MILLISECONDS = 86400000; // 24*60*60*1000
	private static final int TIMEOUT_MS = 30000;
	private static final Logger m_logger = Logger.getLogger(AuthStateDeviceCheck.class);
	private DSDeviceStateCheckTaskResult mResult;
	/**
	 * Set by execute before the handler is asked to run the step, and read by executeUI when it
	 * launches the check task.
	 */
	private URL deviceCheckURL;
	private boolean mbSuccess = false;

	@Override
	public void execute(final AuthenticateToStoreThread thread,
			IAuthHandler handler) {
		mResult = null;
		mbSuccess = false;
		// Both states start as Unknown and stay that way when no URL is resolved, when the URL is
		// malformed, or when the check fails. They are logged at the end in every case.
		thread.getParams().authInfo.deviceState = DeviceManagementConstants.DeviceState.Unknown;
		thread.getParams().authInfo.appState = DeviceManagementConstants.AppState.Unknown;

		try {
			this.deviceCheckURL = DeviceManagementUtility
					.getDeviceStateCheckAddress(
							thread.getParams().authInfo.wProfileData,thread.getParams().getContext());
			// With no URL the wait is skipped entirely and the DeviceCheck operation is left in
			// place.
			if (this.deviceCheckURL != null) {
				synchronized (mLock) {
					handler.doDeviceCheck(thread);
					waitHere(TIMEOUT_MS);
				}
				if( mResult != null){
					// Success needs both the success callback flag and a StatusSuccess status.
					// Anything else, including the synthetic not-found result from executeUI, goes
					// to setAsyncTaskResult, and the operation is dropped when that call returns
					// false.
					if (mbSuccess
							&& (mResult.asyncTaskResult == AsyncTaskStatus.StatusSuccess)) {

						// at this point we have the state so remove we are
						// done
						// with deviceState
						thread.getParams().removeOperation(
								AuthenticateToStoreParams.AuthenticateToStoreOperations.DeviceCheck);

						// set next step
						thread.getParams().authInfo.deviceState = mResult.m_deviceCheckResult.deviceState;
						thread.getParams().authInfo.appState = mResult.m_deviceCheckResult.appState;
						thread.setNextOptionalAuthState();

					} else {
						if (!thread.setAsyncTaskResult(mResult)) {
							thread.getParams()
									.removeOperation(
											AuthenticateToStoreParams.AuthenticateToStoreOperations.DeviceCheck);
						}

					}	
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		m_logger.d( "Device State = "+thread.getParams().authInfo.deviceState);
		m_logger.d( "AppState = "+thread.getParams().authInfo.appState);

	}

	public void executeUI(IUIActivityCallback uiActivityCallback,
			Context appContext, AsyncTaskEventHandler asyncHandler,AndroidDatabaseHelper db, AuthenticateToStoreParams param) {
		boolean bError = true;
		ProfileData profileData = param.authInfo.wProfileData;
		int deviceManagementId = param.authInfo.deviceManagementId;
		String pkgName = param.pkgName;
		String pkgId = param.resourceId;
	// Querying the service needs both a valid device management id and a resource id. Otherwise
	// the app is treated as unmanaged and allowed.
	if(deviceManagementId!=Constants.INVALID_DEVICE_MANAGEMENT_ID && pkgId!= null){

	
		String deviceId = DeviceManagementTableHelper.getDeviceId(db,deviceManagementId);
		long lLastAppLaunchTime = MobileAppManagementHelper.getMAMLastAppLaunchTime(db, pkgName);
		// Both times are divided down to whole days since the epoch, so a new day means a later
		// epoch day, not 24 hours elapsed. Example: a last launch at 172 800 000 ms is day 2 and
		// now at 259 200 001 ms is day 3, so isNewDay is true. Two launches in the same day give a
		// difference of 0 and false.
		long cal = Calendar.getInstance().getTimeInMillis();
		cal = cal / DAY_IN_MILLISECONDS;
		//use long by default
		lLastAppLaunchTime = lLastAppLaunchTime/ DAY_IN_MILLISECONDS;
		boolean isNewDay = (((cal -lLastAppLaunchTime)>0 )?true:false);
		if (isNewDay) {MobileAppManagementHelper.updateMAMLastAppLaunchTime(db, pkgName);}
		// The check task needs a stored device id. If the id is empty, bError stays true and the
		// fallback result below releases the wait.
		if (!TextUtils.isEmpty(deviceId)) {
			AsyncTaskLauncher
					.launchDSDeviceStateCheckWithDeviceAndAppIdAsyncTask(
							uiActivityCallback, appContext,
							param.authCustomArgs,
							profileData, deviceCheckURL, deviceId, pkgId, isNewDay,
							asyncHandler, this);
			bError = false;
			MobileAppManagementHelper.updateMAMLastAppLaunchTime(db, pkgName);
		
		}
		// store the time device query was done.
		profileData.getDeviceManagementInfo().m_deviceLastCheckTime = Calendar
				.getInstance().getTimeInMillis();
				}
	else 	
	{
			m_logger.d("Not under device management : profileId = "+ profileData.getProfileRowId());
			// Synthetic success result. mbSuccess is set and the status is StatusSuccess, so
			// execute records deviceState OK and appState Enable and removes the DeviceCheck
			// operation without any network call.
			mResult = new DSDeviceStateCheckTaskResult();

			mResult.m_deviceCheckResult = new DSDeviceStateCheckResult();
			mResult.asyncTaskResult = AsyncTaskStatus.StatusSuccess;
			mResult.m_deviceCheckResult.deviceState = DeviceManagementConstants.DeviceState.OK;
			mResult.m_deviceCheckResult.appState = DeviceManagementConstants.AppState.Enable;
			mbSuccess = true;
			stopWaiting();
			bError = false;
		}

		if (bError) {
			// no device id so just move on.
			m_logger.d( "an error occurred - returning unknown device and app state");

			// mbSuccess is not set here, so execute passes this
			// StatusDeliveryServicesErrorNotFound result to the thread rather than recording the
			// Unknown states.
			mResult = new DSDeviceStateCheckTaskResult();

			mResult.m_deviceCheckResult = new DSDeviceStateCheckResult();
			mResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
			mResult.m_deviceCheckResult.deviceState = DeviceManagementConstants.DeviceState.Unknown;
			mResult.m_deviceCheckResult.appState = DeviceManagementConstants.AppState.Unknown;
			stopWaiting();

		}

	}


	@Override
	public void onDeviceStateCheckSucceeded(ProfileData profileData,
			DSDeviceStateCheckTaskResult result) {
		mbSuccess = true;
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onDeviceStateCheckFailedOrCancelled(ProfileData profileData,
			DSDeviceStateCheckTaskResult result) {
		// This callback stores the result without setting mbSuccess, so even a result carrying
		// StatusSuccess is routed to setAsyncTaskResult.
		mResult = result;
		stopWaiting();
	}



}
