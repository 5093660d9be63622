/*
 * Switches the profile to the access gateway named in the custom auth args while the
 * authentication thread waits. execute asks the handler to start the switch and blocks on mLock
 * with no timeout. executeUI starts the inner SwitchAccessGatewayTask, whose background step does
 * the switch and whose post-execute and cancel hooks call back into the outer state. Those
 * callbacks set m_bAGSwitchSuccess and m_result and call stopWaiting. execute then either advances
 * to the next optional state or ends the flow with setNextState(null).
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;

public class AuthStateSwitchGateways extends AuthState
{
	private static final Logger m_logger = Logger.getLogger(AuthStateSwitchGateways.class);
	private boolean m_bAGSwitchSuccess;
	private AsyncTaskStatus m_result;

	public AuthStateSwitchGateways()
	{
	}

	@Override
	public void execute(AuthenticateToStoreThread authThread, IAuthHandler authHandler)
	{
		m_bAGSwitchSuccess = false;
		m_result = null;

		// This wait has no timeout, so the thread stays blocked until the task's success, failure
		// or cancel callback calls stopWaiting.
		synchronized (mLock)
		{
			authHandler.doSwitchAG(authThread);

			// Wait for the gateway switch to finish
			waitHere();
		}

		if (m_result != null)
		{
			if (m_bAGSwitchSuccess)
			{
				authThread.setNextOptionalAuthState();
			}
			else
			{
				m_logger.e("Unrecoverable AG error in switching gateways = " + m_result);
				// Only a user cancel reported as a failure status marks the auth result CANCELLED;
				// any other error code just ends the flow.
				if (m_result == AsyncTaskStatus.StatusUserCancelled)
				{
					authThread.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
				}
				authThread.setNextState(null);
			}
		}
		else
		{
			// A null result here means the task's cancel hook ran, because that callback sets no
			// status; the flow ends without setting an auth result.
			authThread.setNextState(null);
		}
	}

	public void executeUI(
			IUIActivityCallback uiCallback,
			Context applicationContext,
			AsyncTaskEventHandler asyncTaskEventHandler,
			AndroidDatabaseHelper androidDbHelper,
			AuthenticateToStoreParams authParams)
	{
		ProfileData profileData = authParams.authInfo.wProfileData;

		// The event handler is passed in as the task's UI event sink, which receives the
		// pre-execute cancel hook and progress messages.
		SwitchAccessGatewayTask sgTask = new SwitchAccessGatewayTask(
				uiCallback, 
				applicationContext, 
				authParams.authCustomArgs, 
				asyncTaskEventHandler,
				profileData);

		sgTask.execute();
	}

	void onSwitchAccessGatewayTaskSuccess(ProfileData profileData)
	{
		m_bAGSwitchSuccess = true;
		m_result = AsyncTaskStatus.StatusSuccess;

		stopWaiting();
	}

	void onSwitchAccessGatewayTaskFailure(AsyncTaskStatus error, ProfileData profileData)
	{
		m_bAGSwitchSuccess = false;
		m_result = error;

		stopWaiting();
	}

	void onSwitchAccessGatewayTaskCancelled(ProfileData profileData)
	{
		m_bAGSwitchSuccess = false;

		stopWaiting();
	}

	public class SwitchAccessGatewayTask extends BaseAsyncTask<Void, String, AsyncTaskStatus>
	{
		private AsyncTaskEventSinks.UIEventSink m_uiCallback;
		private ProfileData m_ProfileData;

		public SwitchAccessGatewayTask(
				IUIActivityCallback	uiCallback,
				Context				applicationContext,
				AuthCustomArgs		authArgs,
				AsyncTaskEventSinks.UIEventSink			uiEventSink,
				ProfileData			profileData)
		{
			super(uiCallback, applicationContext, authArgs);
			m_uiCallback = uiEventSink;
			m_ProfileData = profileData;
		}

		@Override
		protected void onPreExecute()
		{
			m_logger.v("onPreExecute");
			if (m_uiCallback != null)
			{
				// The cancel hook first notifies the base task of the cancel and then reports it
				// to the outer state, which wakes execute with no result.
				m_uiCallback.onAysncTaskPreExecute(
						this,
						new AsyncTaskEventSinks.AsyncTaskCancelCallback()
						{
							@Override
							public void onCancelled()
							{
								notifyOnCancel(true);
								onSwitchAccessGatewayTaskCancelled(m_ProfileData);
							}
						},
						true);
			}
		}

		@Override
		protected AsyncTaskStatus doInBackground(Void... params)
		{
			long	start = System.currentTimeMillis();

			AsyncTaskStatus r = AsyncTaskStatus.StatusErrorOther;
			try
			{
				DSClientExecutionContext context = getExecutionContext();
				AuthCustomArgs customAuthArgs = context.getCustomAuthArgs();
				// When no gateway is given, nothing is switched and the task still reports
				// StatusSuccess.
				if (customAuthArgs != null && customAuthArgs.isAuthenticationAGSpecified())
				{
					String gatewayToSwitchTo = customAuthArgs.getAuthenticationAGFQDN();
					ProfileHelper.switchToGateway(context, m_ProfileData, gatewayToSwitchTo);
				}
				r = AsyncTaskStatus.StatusSuccess;
			}
			catch (DeliveryServicesException e)
			{
				e.printStackTrace();
				// The exception's own error code becomes the task result; StatusErrorOther remains
				// only if the switch neither completes nor throws this exception type.
				r = e.getErrorCode();
			}
			m_logger.d("doInBackground time = " + (System.currentTimeMillis() - start) + " ms");
			return r;
		}

		@Override
		protected void onPostExecute(AsyncTaskStatus result)
		{
			m_logger.v("onPostExecute: Status = " + result);
			// Any status other than StatusSuccess, including a user cancel, goes to the failure
			// callback with that status.
			if (result == AsyncTaskStatus.StatusSuccess)
			{
				onSwitchAccessGatewayTaskSuccess(m_ProfileData);
			}
			else
			{
				onSwitchAccessGatewayTaskFailure(result, m_ProfileData);
			}
		}

		protected void onProgressUpdate(String msg)
		{
			m_uiCallback.onUpdateProgressMessage(msg);
		}
	}
}
