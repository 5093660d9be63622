/*
 * Subscribes the current app through the delivery-services subscription task while the
 * authentication thread waits, then updates the auth parameters from the outcome. execute runs on
 * the authentication thread: it asks the handler to run the subscription, then blocks on mLock for
 * up to TIMEOUT_MS. executeUI either starts a DSSubscriptionTask with this object as its callback
 * or ends the wait at once when no app row matches. The three subscription callbacks record
 * m_result and m_isSuccess and call stopWaiting. execute then reads those two fields to decide
 * whether to drop the SubscribeApp operation and advance to the next optional state.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.asynctasks.result.DSSubscriptionParams;
import com.pelvaro.work.deliveryservices.storeservice.asynctask.DSSubscriptionTask;
import com.pelvaro.work.deliveryservices.storeservice.asynctask.result.DSSubscribeTaskResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class AuthStateSubscribe extends AuthState implements DSSubscriptionTask.DSSubscriptionCallback
{
	private static final Logger m_logger = Logger.getLogger(AuthStateSubscribe.class);

	/**
	 * Ten seconds (10 * 1000 ms); if no callback arrives in that time, m_result stays null and
	 * execute takes the no-result branch.
	 */
	private static final int TIMEOUT_MS = 10 * 1000;
	private boolean				m_isSuccess;
	private DSSubscribeTaskResult		m_result;

	public AuthStateSubscribe()
	{
	}

	@Override
	public void execute(AuthenticateToStoreThread authThread, IAuthHandler authHandler)
	{
		// Both fields are reset on every run because only the callbacks write them, so a result
		// left from an earlier run would otherwise be read as this one's.
		m_result = null;
		m_isSuccess = false;
		
		synchronized (mLock)
		{
			authHandler.doSubscriptionTask(authThread);

			waitHere(TIMEOUT_MS);
		}

		if (m_result != null)
		{
			// we got a result - let's see if it's an error
			if (m_isSuccess)
			{
				authThread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.SubscribeApp);
				authThread.getParams().subscribeProfileId = -1;
				authThread.setNextOptionalAuthState();
			}
			else
			{
				// On failure the result goes to the thread; only when setAsyncTaskResult returns
				// false is the SubscribeApp operation cleared, and in neither case does this
				// branch pick the next optional state itself.
				if (!authThread.setAsyncTaskResult(m_result))
				{
					authThread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.SubscribeApp);
					authThread.getParams().subscribeProfileId = -1;
				}
			}
		}
		else
		{
			// didn't launch since there was no cached app but not a problem
			m_logger.d("Got no result");
			// Reached when no app row matched, when the task was cancelled, or when the wait ended
			// with no callback, since none of these sets m_result; the subscription is dropped and
			// the flow moves on just as on success.
			authThread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.SubscribeApp);
			authThread.getParams().subscribeProfileId = -1;
			authThread.setNextOptionalAuthState();
		}
	}

	public void executeUI(
			IUIActivityCallback uiCallback,
			Context				appContext,
			AndroidDatabaseHelper androidDbHelper,
			AsyncTaskEventHandler asyncTaskEventHandler,
			AuthenticateToStoreParams authParams)
	{
		String resourceId = authParams.resourceId;
		String pkgName = authParams.pkgName;

		int appRowId = -1;

		// Only the first matching row's _id is used; appRowId stays -1 when the cursor is empty.
		Cursor appCsr = ApplicationHelper.getApplicationByMAMPackageName(androidDbHelper, pkgName, authParams.subscribeProfileId, resourceId);
		if (appCsr.moveToFirst())
		{
			appRowId = appCsr.getInt(appCsr.getColumnIndex("_id"));
		}
		appCsr.close();

		if (appRowId != -1)
		{
			DSSubscriptionTask subscribeTask = new DSSubscriptionTask(
					uiCallback,
					appContext,
					authParams.authCustomArgs,
					asyncTaskEventHandler,
					this,
					authParams.authInfo.wProfileData);
			
			DSSubscriptionParams subParams = new DSSubscriptionParams(appRowId, "subscribe", "merge", appContext);
			subscribeTask.execute(subParams);
		}
		else
		{
			// don't wait for an authentication response - it's never coming
			stopWaiting();
		}
	}

	@Override
	public void onSubscriptionSucceeded(DSSubscribeTaskResult result, ProfileData profile)
	{
		m_result = result;
		m_isSuccess = true;

		stopWaiting();
	}

	@Override
	public void onSubscriptionFailed(DSSubscribeTaskResult result, ProfileData profile)
	{
		// m_isSuccess keeps the false set in execute, so execute hands this result to
		// setAsyncTaskResult.
		m_result = result;

		stopWaiting();
	}

	@Override
	public void onSubscriptionCancelled(ProfileData profile)
	{
		// don't wait for an authentication response - it's never coming
		stopWaiting();
	}
}
