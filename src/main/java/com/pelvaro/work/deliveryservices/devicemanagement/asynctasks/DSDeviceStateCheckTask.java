/*
 * Runs one device state check on a background thread and reports the outcome to a completion
 * callback. The subclass of the params passed to execute decides which query the device check
 * client runs: device plus app id, device id alone, or device token. onPreExecute registers a
 * cancel handler with the optional UI sink, and onPostExecute sends the result to the success or
 * the failure callback according to its status. The profile data given at construction supplies
 * the client and is passed back in every callback.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.IDeviceCheckClient;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDevicStateCheckTaskParams;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceAndAppIdParams;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceIdParams;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithTokenParams;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckTaskResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class DSDeviceStateCheckTask extends
        BaseAsyncTask<DSDevicStateCheckTaskParams, Void, DSDeviceStateCheckTaskResult> {
    private static final Logger m_logger = Logger.getLogger(DSDeviceStateCheckTask.class);

    /**
     * Optional. When it is null, no cancel handler is registered, so a user cancellation is never
     * reported.
     */
    private AsyncTaskEventSinks.UIEventSink                    m_uiCallback;
    /**
     * Must be non-null, because onPostExecute and the cancel handler call it without a check.
     */
    private DSDeviceStateCheckTaskCallback                     m_completionCallback;

    private ProfileData                                        m_profileData;

    public DSDeviceStateCheckTask(IUIActivityCallback context, Context appContext, AuthCustomArgs authCustomArgs,
            ProfileData profileData, AsyncTaskEventSinks.UIEventSink uiCallback,
            DSDeviceStateCheckTaskCallback completionCallback) {
        super(context, appContext, authCustomArgs);
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
        m_profileData = profileData;
    }

    @Override
    protected void onPreExecute() {
        m_logger.d("onPreExecute");
        if (m_uiCallback != null) {
            // The handler builds a fresh result marked StatusUserCancelled and sends it through
            // the failure callback with the same profile data a normal completion would use.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                @Override
                public void onCancelled() {
                    notifyOnCancel(true);
                    DSDeviceStateCheckTaskResult result = new DSDeviceStateCheckTaskResult();
                    result.asyncTaskResult = AsyncTaskStatus.StatusUserCancelled;
                    m_completionCallback.onDeviceStateCheckFailedOrCancelled(m_profileData, result);
                }
            }, true);
        }
    }

    @Override
    protected DSDeviceStateCheckTaskResult doInBackground(DSDevicStateCheckTaskParams... args) {
        m_logger.d("doInBackground entry");
        long startTime = System.currentTimeMillis();
        DSDeviceStateCheckTaskResult result = new DSDeviceStateCheckTaskResult();
        try {
            // Only the first argument is used, so execute needs at least one params object. An
            // empty call throws ArrayIndexOutOfBoundsException, which is not a
            // DeliveryServicesException and so is not caught below.
            DSDevicStateCheckTaskParams params = args[0];
            DSClientExecutionContext context = this.getExecutionContext();

            // A null client skips every query and leaves m_deviceCheckResult null, so the check
            // after the try marks the task failed.
            IDeviceCheckClient deviceCheckClient = m_profileData.getDeviceCheckClient(context);
            if (deviceCheckClient != null) {
                // This test must come before the DSDeviceStateCheckTaskWithDeviceIdParams test,
                // because this class extends that one. In the other order it would take the
                // device-id-only branch and drop its app id and launch flag.
                if (params instanceof DSDeviceStateCheckTaskWithDeviceAndAppIdParams) {
                    DSDeviceStateCheckTaskWithDeviceAndAppIdParams newParams = (DSDeviceStateCheckTaskWithDeviceAndAppIdParams) params;
                    result.m_deviceCheckResult = deviceCheckClient.getDeviceAndAppStatusUsingDeviceId(context,
                            newParams.appId, newParams.bFirstTimeLaunch);
                } else if (params instanceof DSDeviceStateCheckTaskWithDeviceIdParams) {
                    result.m_deviceCheckResult = deviceCheckClient.getDeviceStatusUsingDeviceId(context);
                } else if (params instanceof DSDeviceStateCheckTaskWithTokenParams) {
                    DSDeviceStateCheckTaskWithTokenParams newParams = (DSDeviceStateCheckTaskWithTokenParams) params;
                    result.m_deviceCheckResult = deviceCheckClient.getDeviceStatusUsingDeviceToken(context,
                            newParams.deviceToken);
                } else {
                    // A base params object or any other subclass runs no query.
                    m_logger.e("Invalid input param type");
                    result.setStatus(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
                }
            }
        } catch (DeliveryServicesException e) {
            // Starts from a fresh result so that nothing partly set before the exception is kept,
            // then hands the exception to processException.
            result = new DSDeviceStateCheckTaskResult();
            result.processException(e);
        }

        // Reached on every path. A path that produced no check result (no client, an unknown
        // params type or a caught exception) gets StatusErrorDeviceStateCheckFailed set here.
        if (result.m_deviceCheckResult == null) {
            result.setStatus(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        m_logger.d("doInBackground time = " + (System.currentTimeMillis() - startTime) + " ms");
        return result;
    }

    @Override
    protected void onPostExecute(DSDeviceStateCheckTaskResult result) {
        m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
        // Only StatusSuccess counts as success. Every other status, including those set in
        // doInBackground, goes to the failure callback.
        if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess) {
            m_completionCallback.onDeviceStateCheckSucceeded(m_profileData, result);
        } else {
            m_completionCallback.onDeviceStateCheckFailedOrCancelled(m_profileData, result);
        }
    }

    /**
     * Supplied by the caller. Each method receives the profile data the task was built with.
     */
    public interface DSDeviceStateCheckTaskCallback {
        public void onDeviceStateCheckSucceeded(ProfileData profileData, DSDeviceStateCheckTaskResult result);

        public void onDeviceStateCheckFailedOrCancelled(ProfileData profileData, DSDeviceStateCheckTaskResult result);
    }
}
