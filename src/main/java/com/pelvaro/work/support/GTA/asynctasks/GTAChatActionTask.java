/*
 * Uploads logs in the background by passing the cookie from the first params object to
 * GTAHelper.uploadLogs, then reports the outcome through an optional callback. A
 * DeliveryServicesException is not rethrown but fed into a DeliveryServicesResult, so
 * onPostExecute picks the success or failure callback from that result. Cancellation notifies the
 * base task first and then the cancel callback.
 */
package com.pelvaro.work.support.GTA.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.Result;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.support.GTA.GTAHelper;

public class GTAChatActionTask extends BaseAsyncTask<GTAChatActionTaskParams, Void, Result> {

    public interface GTAChatActionTaskCallback {
        public void onGTAChatLogUploadTaskSuccess();

        public void onGTAChatLogUploadTaskFailed();

        public void onGTAChatLogUploadTaskCanceled();
    }

    private GTAChatActionTaskCallback m_completionCallback;

    public GTAChatActionTask(IUIActivityCallback uiActivityCallback, Context appContext, GTAChatActionTaskCallback completionCallback) {
        super(uiActivityCallback, appContext);
        this.m_completionCallback = completionCallback;
    }

    @Override
    public void onCancelled() {
        notifyOnCancel(true);
        if (m_completionCallback != null) {
            m_completionCallback.onGTAChatLogUploadTaskCanceled();
        }
    }

    @Override
    protected Result doInBackground(GTAChatActionTaskParams... params) {

        // Only the first params entry is read.
        GTAChatActionTaskParams param = params[0];
        // Only the catch below feeds this result an exception; onPostExecute then decides success
        // or failure from isSuccess.
        DeliveryServicesResult result = new DeliveryServicesResult();

        try {
            GTAHelper.uploadLogs(getExecutionContext(), param.m_cookie);
        } catch (DeliveryServicesException dse) {
            result.processException(dse);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // With a null callback the outcome is dropped without notice.
        if (m_completionCallback != null) {

            if (result.isSuccess()) {
                m_completionCallback.onGTAChatLogUploadTaskSuccess();
            } else {
                m_completionCallback.onGTAChatLogUploadTaskFailed();
            }
        }
    }
}
