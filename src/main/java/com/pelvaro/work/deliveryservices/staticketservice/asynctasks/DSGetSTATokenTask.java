/*
 * Runs one ticket fetch off the UI thread for a given profile and reports through a completion
 * callback. Before running, it tells the optional UI sink that it started and hands the sink a
 * cancel hook. In the background it gets a ticket client from the profile and calls GetSTATicket
 * with the app ID from the first parameter, and a failure becomes a status on the result rather
 * than an exception. Afterwards the result goes to the success or the failure callback, according
 * to its status.
 */
package com.pelvaro.work.deliveryservices.staticketservice.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.staticketservice.STATicketServiceClient;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.callbacks.GetSTATokenCallbacks;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.parameters.DSGetSTATicketParams;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.results.DSSTATicketResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * An async task which gets a STA ticket from an DS Server.
 *
 */
public class DSGetSTATokenTask extends BaseAsyncTask<DSGetSTATicketParams, Void, DSSTATicketResult> {
    /**
     * The logger.
     */
    private static final Logger m_logger = Logger.getLogger(DSGetSTATokenTask.class);

    /**
     * Optional; when null, no pre-execute notification is sent and no cancel hook is registered.
     */
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;

    /**
     * After execution it receives exactly one of success or failure, and it receives the cancel
     * call when the UI sink fires the hook.
     */
    private GetSTATokenCallbacks m_completionCallback;

    /**
     * Passed to the UI sink as the show-progress flag; nothing in this class assigns it, so it is
     * false.
     */
    private boolean m_showUIProgress;

    /**
     * The client lookup and every callback use this same profile.
     */
    private ProfileData m_profileData;

    /**
     * Initializes a new instance of the <c>DSGetSTATokenTask</c> class.
     *
     * @param uiActivityCallback A callback into the UI activity.
     * @param appContext         The application context.
     * @param uiCallback         The UI event sinks.
     * @param completionCallback The completion callback.
     */
    public DSGetSTATokenTask(IUIActivityCallback uiActivityCallback, Context appContext, AsyncTaskEventSinks.UIEventSink uiCallback, GetSTATokenCallbacks completionCallback, ProfileData profileData) {
        super(uiActivityCallback, appContext);

        // setup params
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
        m_profileData = profileData;
    }

    @Override
    protected void onPreExecute() {
        m_logger.d("onPreExecute");

        if (m_uiCallback != null) {
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {

                @Override
                public void onCancelled() {
                    m_logger.d("onCancelled");
                    // Runs notifyOnCancel(true) on the task first, then reports cancellation with
                    // the same profile.
                    notifyOnCancel(true);
                    m_completionCallback.onGetSTATokenTaskCancelled(m_profileData);
                }
            }, m_showUIProgress);
        }
    }

    /**
     * Get STA ticket task entry point.
     */
    @Override
    protected DSSTATicketResult doInBackground(DSGetSTATicketParams... params) {
        long startTime = System.currentTimeMillis();
        m_logger.d("doInBackground Entry");
        // Only the first parameter object is read; executing with no parameters throws
        // ArrayIndexOutOfBoundsException.
        DSGetSTATicketParams taskParams = params[0];

        DSClientExecutionContext executionContext = getExecutionContext();

        // The profile supplies the client, so the server address and auth handler come from it.
        STATicketServiceClient staTicketServiceClient = m_profileData.getSTATicketServiceClient(executionContext);

        DSSTATicketResult staResult = new DSSTATicketResult();

        try
        {
            staResult.m_token = staTicketServiceClient.GetSTATicket(executionContext, taskParams.m_appId);
        }
        catch (DeliveryServicesException ex)
        {
            // Records the exception as status and error info on the result, leaving m_token null.
            staResult.processException(ex);
        }
        m_logger.d("doInBackground complete time = " + (System.currentTimeMillis() - startTime) + " ms");
        return staResult;
    }

    @Override
    protected void onPostExecute(DSSTATicketResult result) {
        // Any status other than StatusSuccess counts as failure, including statuses set by
        // processException.
        if (result.asyncTaskResult != AsyncTaskStatus.StatusSuccess) {
            m_completionCallback.onGetSTATokenTaskFailure(result, m_profileData);
        } else {
            m_completionCallback.onGetSTATokenTaskSuccess(result, m_profileData);
        }

    }
}
