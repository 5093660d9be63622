/*
 * Runs a background job that turns a caller-supplied Intent into a launch Intent via
 * LaunchIntentClient and reports the outcome through LaunchIntentTaskCallback. onPreExecute
 * registers a cancel hook with the UI sink, doInBackground builds a LaunchIntentTaskResult on the
 * worker thread, and onPostExecute passes it to the succeeded or failed callback.
 */
package com.pelvaro.work.common.asynctasks;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.common.asynctasks.params.LaunchIntentTaskParams;
import com.pelvaro.work.common.asynctasks.results.LaunchIntentTaskResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

public class LaunchIntentTask extends BaseAsyncTask<LaunchIntentTaskParams, Void, LaunchIntentTaskResult> {

    /**
     * Optional: when null, onPreExecute registers no cancel hook with the UI.
     */
    private AsyncTaskEventSinks.UIEventSink m_uiCallback = null;
    /**
     * Receives every outcome and is called without a null check on the cancel, failure and success
     * paths, so callers must supply one.
     */
    private LaunchIntentTaskCallback m_completionCallback = null;

    private static final Logger m_logger = Logger.getLogger(LaunchIntentTask.class);

    public LaunchIntentTask(IUIActivityCallback uiActivityCallback, Context appContext, AsyncTaskEventSinks.UIEventSink uiCallback, LaunchIntentTaskCallback completionCallback)
    {
        super(uiActivityCallback, appContext);
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
    }

    @Override
    protected void onPreExecute()
    {
        m_logger.d("onPreExecute");

        if(m_uiCallback != null)
        {
            // On UI cancel, notifyOnCancel(true) runs before onLaunchIntentBuildCanceled, so the
            // task's own cancel state is set before the caller hears of it.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {
                @Override
                public void onCancelled()
                {
                    notifyOnCancel(true);
                    m_completionCallback.onLaunchIntentBuildCanceled();
                }
            },true);
        }
    }

    @Override
    protected LaunchIntentTaskResult doInBackground(LaunchIntentTaskParams... args)
    {
        m_logger.d("doInBackground");

        LaunchIntentTaskResult result = new LaunchIntentTaskResult();
        // Status starts as StatusErrorOther and becomes StatusSuccess only when a launch Intent
        // comes back, so a null from LaunchIntentClient reports as failure with no Intent set.
        result.setStatus(AsyncTaskStatus.StatusErrorOther);

        // Only the first params object is read; executing with none throws
        // ArrayIndexOutOfBoundsException.
        LaunchIntentTaskParams param = args[0];

        Intent launchIntent = LaunchIntentClient.getLaunchIntent(param.getContext(), param.getIntent());

        if (launchIntent != null) {
            result.setIntent(launchIntent);
            result.setStatus(AsyncTaskStatus.StatusSuccess);
        }

        return result;
    }

    @Override
    protected void onPostExecute(LaunchIntentTaskResult result)
    {
        m_logger.d("onPostExecute");
        // Any status other than StatusSuccess, not only StatusErrorOther, goes to the failed
        // callback.
        if(result.asyncTaskResult != AsyncTaskStatus.StatusSuccess)
        {
            m_completionCallback.onLaunchIntentBuildFailed(result);
        }
        else
        {
            m_completionCallback.onLaunchIntentBuildSucceeded(result);
        }
    }

    public interface LaunchIntentTaskCallback
    {
        void onLaunchIntentBuildSucceeded(LaunchIntentTaskResult result);
        void onLaunchIntentBuildFailed(LaunchIntentTaskResult result);
        void onLaunchIntentBuildCanceled();
    }
}
