/*
 * Looks up one client certificate by thumbprint off the UI thread and reports the outcome to a
 * completion callback. onPreExecute registers the task with the optional UI event sink and hands
 * it a cancel handler. doInBackground reads the thumbprint and asks the profile's certificate
 * cache manager for the certificate, using the profile's certificate service client, and turns a
 * DeliveryServicesException into a failed result. onPostExecute routes the result to the success
 * or failure callback by its status. The profile data given to the constructor is passed back with
 * every callback.
 */
package com.pelvaro.work.deliveryservices.clientcert.asynctask;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.clientcert.asynctask.result.DSClientCertGetTaskResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ClientCertCacheMgr;
import com.pelvaro.work.profile.ProfileData;

public class DSClientCertGetTask extends BaseAsyncTask<String, Void, DSClientCertGetTaskResult> {
    private static final Logger m_logger = Logger.getLogger(DSClientCertGetTask.class);

    /**
     * Receives success, failure or cancellation; it is called without a null check, so it must be
     * non-null.
     */
    private DSClientCertGetTaskCallback m_completionCallback;
    /**
     * Optional; when null, onPreExecute registers nothing and no cancel handler is installed.
     */
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    /**
     * Handed back unchanged to each completion callback, so the receiver can tell which profile
     * the result belongs to.
     */
    private ProfileData m_profileData;

    public interface DSClientCertGetTaskCallback {
        public void onClientCertGetTaskSuccess(DSClientCertGetTaskResult certRefreshTaskResult, ProfileData profileData);

        void onClientCertGetTaskFailed(DSClientCertGetTaskResult certGetTaskResult, ProfileData profileData);

        void onClientCertGetTaskCancelled(ProfileData profileData);
    }

    public DSClientCertGetTask(
            IUIActivityCallback activityCallback,
            Context applicationContext,
            AuthCustomArgs authCustomArgs,
            ProfileData profileData,
            AsyncTaskEventSinks.UIEventSink uiCallback,
            DSClientCertGetTaskCallback completionCallback) {
        super(activityCallback, applicationContext, authCustomArgs);

        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
        m_profileData = profileData;
    }

    @Override
    protected void onPreExecute() {
        m_logger.d("onPreExecute");
        if (m_uiCallback != null) {
            // The handler runs only if the sink invokes it; it is the only path that reports
            // cancellation to the completion callback.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                @Override
                public void onCancelled() {
                    // Notify the terminate delivery service client layer
                    notifyOnCancel(true);

                    // System wide task cancelled
                    m_completionCallback.onClientCertGetTaskCancelled(m_profileData);
                }
            }, true);
        }
    }

    @Override
    protected DSClientCertGetTaskResult doInBackground(String... params) {
        m_logger.d("doInBackground entry");
        long taskStartTime = System.currentTimeMillis();

        // Only the first parameter is read; executing with no arguments throws
        // ArrayIndexOutOfBoundsException here, outside the try.
        String certThumbprint = params[0];
        DSClientCertGetTaskResult result = new DSClientCertGetTaskResult();
        try {
            DSClientExecutionContext executionContext = getExecutionContext();
            ClientCertCacheMgr certCacheMgr = m_profileData.getClientCacheMgr();
            // Both the cache manager and the service client come from the same profile, and both
            // get the execution context obtained just above.
            result.mResult = certCacheMgr.getCert(executionContext,
                    m_profileData.getClientCertificateServiceClient(executionContext), certThumbprint);
        }
        catch (DeliveryServicesException e) {
            // Records the exception in the result instead of letting it escape, so onPostExecute
            // still runs and decides by result.asyncTaskResult; other exception types are not
            // caught here.
            result.processException(e);
        }

        long taskEndTime = System.currentTimeMillis();
        // The elapsed time covers both the successful path and the caught-failure path.
        m_logger.d("doInBackground time = " + (taskEndTime - taskStartTime) + " ms");
        return result;
    }

    @Override
    protected void onPostExecute(DSClientCertGetTaskResult result) {
        m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
        // Any status other than StatusSuccess, including one recorded by processException, goes to
        // the failure callback.
        if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
            m_completionCallback.onClientCertGetTaskSuccess(result, m_profileData);
        }
        else {
            m_completionCallback.onClientCertGetTaskFailed(result, m_profileData);
        }
    }

}
