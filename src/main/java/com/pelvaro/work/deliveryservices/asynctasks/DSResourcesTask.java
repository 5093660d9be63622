/*
 * Runs a background enumeration of resources for one profile and then refreshes that profile's MAM
 * app policies, reporting the outcome to a completion callback. onPreExecute registers a cancel
 * hook with the optional UI sink. doInBackground does the network and database work off the UI
 * thread and folds any DeliveryServicesException into a DeliveryServicesResult instead of
 * throwing. onPostExecute reads that result's Challenge and exception fields to pick the success
 * or failure callback. The profile and context given to the constructor are shared by all three
 * stages.
 */
package com.pelvaro.work.deliveryservices.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class DSResourcesTask extends BaseAsyncTask<Void, Void, DeliveryServicesResult>
{
	private static final Logger m_logger = Logger.getLogger(DSResourcesTask.class);

    /**
     * Receives the task's outcome; each method is also passed the profile the task was built with,
     * so the receiver can tell which profile finished.
     */
    public interface DSResourcesDownloadCallback
	{
		public void onResourcesDownloadSucceeded(DeliveryServicesResult result, ProfileData profileData);
		public void onResourcesDownloadFailed(DeliveryServicesResult result, ProfileData profileData);
		public void onResourcesDownloadCancelled(ProfileData profileData);
	}

	/**
	 * Must be non-null, because onPostExecute and the cancel hook both call it without a null
	 * check.
	 */
	private DSResourcesDownloadCallback m_completionCallback;

    /**
     * Optional; when null, onPreExecute registers no cancel hook, so this task never calls
     * onResourcesDownloadCancelled.
     */
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;

    private ProfileData m_profileData;
    private Context m_context;

    public DSResourcesTask(IUIActivityCallback mainActivity,
                           Context applicationContext, AuthCustomArgs authCustomArgs,
                           AsyncTaskEventSinks.UIEventSink uiCallback,
                           DSResourcesDownloadCallback completionCallback,
                           ProfileData profileData)
    {
        super(mainActivity, applicationContext, authCustomArgs);

        m_completionCallback = completionCallback;
        m_uiCallback = uiCallback;
        m_profileData = profileData;
        m_context = applicationContext;
    }

    @Override
    protected void onPreExecute()
    {
		m_logger.d("onPreExecute");
        if (m_uiCallback != null)
        {
            // The hook first tells the base task it was cancelled through notifyOnCancel(true),
            // then reports the cancellation to the completion callback with the same profile.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {
                @Override
                public void onCancelled()
                {
                    m_logger.d("onCancelled");
                    notifyOnCancel(true);
                    m_completionCallback.onResourcesDownloadCancelled(m_profileData);
                }
            }, true);
        }
    }

    @Override
    protected DeliveryServicesResult doInBackground(Void... params)
    {
        // The execution context comes from BaseAsyncTask and is used both to look up the
        // controller and to run the enumeration.
        DSClientExecutionContext executionContext = getExecutionContext();
        // Only processException writes to this result here, so onPostExecute's success test
        // depends on whether that call ran.
        DeliveryServicesResult result = new DeliveryServicesResult();

        try
        {
            AppManagementController.getInstance(executionContext, m_context, m_profileData.getProfileRowId()).enumerateResource(executionContext, m_context);

            // Update the MAM app management policies for this profile.
            final Context appContext = m_context.getApplicationContext();
            final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(m_context);
            final int profileId = m_profileData.getProfileRowId();

            // Reached only when enumerateResource returned normally, so a failed enumeration skips
            // the policy update.
            MAMDBHelper.updateMAMAppPolicies(appContext, dbHelper, profileId);
        }
        catch (DeliveryServicesException e)
        {
            // Only DeliveryServicesException is turned into a result; any other exception type
            // propagates out of doInBackground.
            result.processException(e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(DeliveryServicesResult result)
    {
        // A received authentication challenge counts as a failure just like an exception; success
        // needs both fields to be null.
        if (result.Challenge == null && result.exception == null) {
			m_logger.d("onPostExecute resources download succeeded");
            m_completionCallback.onResourcesDownloadSucceeded(result, m_profileData);
        }
        else {
			if (result.Challenge != null)
				m_logger.e("onPostExecute resources download failed due to challenge being received");
			else
				m_logger.e("onPostExecute resources download failed due to exception being caught");
            m_completionCallback.onResourcesDownloadFailed(result, m_profileData);
        }
    }
}
