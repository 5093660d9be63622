/*
 * Obtains an STA ticket token for param.resourceId as an auth step. execute asks the handler to
 * start the request and waits on mLock. executeUI launches DSGetSTATokenTask only when a device
 * management id exists and the profile has an STA ticket service address; otherwise it releases
 * the wait itself. The token callbacks set mResult and mbSuccess and call stopWaiting. On success
 * the token is stored in authInfo.wSTATicket, a failed result goes to setAsyncTaskResult, and no
 * result skips the step.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.Constants;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.DSGetSTATokenTask;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.callbacks.GetSTATokenCallbacks;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.parameters.DSGetSTATicketParams;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.results.DSSTATicketResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * Get the STA Token
 *
 */
public class AuthStateSTATicket extends AuthState implements
GetSTATokenCallbacks {

	private static final Logger m_logger = Logger.getLogger(AuthStateSTATicket.class);

	/**
	 * 10*1000 gives 10000, the value passed to waitHere.
	 */
	private static final int TIMEOUT_MS = 10*1000;

	private boolean mbSuccess;
	/**
	 * Only the success and failure callbacks set this. After a cancel, a task that was never
	 * launched or a wait that ended early, it stays null.
	 */
	private DSSTATicketResult mResult;

	public void execute(AuthenticateToStoreThread ta, IAuthHandler handler) {
		mbSuccess = false;
		mResult = null;
		synchronized(mLock) {
			handler.doSTATicket(ta);
			waitHere(TIMEOUT_MS);
		}

		if (mResult != null) {
			if (mbSuccess) {
				ta.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetSTATicket);
				ta.getParams().authInfo.wSTATicket = mResult.m_token;
				ta.setNextOptionalAuthState();
			} else if (null != mResult) {
				// When setAsyncTaskResult returns false, GetSTATicket is dropped from the pending
				// operations; no next state is set in this branch.
				boolean bOK = ta.setAsyncTaskResult(mResult);
				if ( !bOK ) {
					// default behavior
					ta.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetSTATicket);
				}
			}
		} else {
			ta.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.GetSTATicket);
			ta.setNextOptionalAuthState();
		}	
	}


	public void executeUI(IUIActivityCallback activityCallback,
			final Context applicationContext, final AsyncTaskEventHandler asyncHandler,
			AndroidDatabaseHelper databaseHelper, AuthenticateToStoreParams param) {

		boolean bTaskLaunched = false;
		ProfileData profileData = param.authInfo.wProfileData;
		
		String resourceID = param.resourceId;

		// Example: an id equal to INVALID_DEVICE_MANAGEMENT_ID, or an empty service address,
		// leaves bTaskLaunched false.
		int deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(databaseHelper);
		m_logger.d("STATicket ResourceID="+resourceID+" deviceId="+deviceManagementId);
		if(deviceManagementId != Constants.INVALID_DEVICE_MANAGEMENT_ID) {
			final String staTicketServiceURL =  profileData.getAccountServices().m_STATicketServiceAddress;
			if(!TextUtils.isEmpty(staTicketServiceURL)) {
				DSGetSTATicketParams staparams = new DSGetSTATicketParams(resourceID);
				new DSGetSTATokenTask(activityCallback,applicationContext, asyncHandler,this,profileData).execute(staparams);
				bTaskLaunched = true;
			}
			else {
				m_logger.e("STA Ticket Service has not been configured for this profile"); //$NON-NLS-1$
			}
		}
		else {
			m_logger.e("Services information not available for this profile"); //$NON-NLS-1$
		}
		
		// With no task launched, no callback would ever run, so the wait is ended here and execute
		// sees a null mResult and skips the step.
		if (bTaskLaunched == false)
			stopWaiting();
	}

	@Override
	public void onGetSTATokenTaskSuccess(
			DSSTATicketResult result,
			ProfileData profileData) {
		
		mbSuccess = true;
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onGetSTATokenTaskFailure(DSSTATicketResult result, ProfileData profileData) {
		// mbSuccess keeps the false from the reset in execute, so a non-null result here routes to
		// the failure branch.
		mResult = result;
		stopWaiting();
    }

	@Override
	public void onGetSTATokenTaskCancelled(ProfileData profileData) {
		stopWaiting();
	}
}
