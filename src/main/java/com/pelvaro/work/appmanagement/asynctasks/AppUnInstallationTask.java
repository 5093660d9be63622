/*
 * Uninstalls one application off the UI thread. The profile and app are given directly as row ids
 * in the params, so there is no account lookup. doInBackground gets the profile's
 * AppManagementController, reports StatusErrorAppBadState if there is none, and otherwise calls
 * unInstallApplication. The result is a plain DeliveryServicesResult with no profile id attached,
 * and onPostExecute routes it to the success or failure callback.
 */
package com.pelvaro.work.appmanagement.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.appmanagement.asynctasks.params.AppUnInstallationTaskParams;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

/**
 * Async Task to uninstall an application
 */
public class AppUnInstallationTask extends
        BaseAsyncTask<AppUnInstallationTaskParams, Void, DeliveryServicesResult>
{
    private static final Logger m_logger = 
            Logger.getLogger(AppUnInstallationTask.class);
    
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    
    // Completion callbacks
    private AppUnInstallationTaskCallbacks m_completionCallback;
    
    // Context for this Task Execution
    private Context m_context;
    
    /**
     * The UI sink is optional; without it, no cancel callback is registered. The completion
     * callback is required, because it is called without a null check.
     */
    public AppUnInstallationTask(IUIActivityCallback uiActivityCallback,
            Context appContext,
            AppUnInstallationTaskCallbacks completionCallback,
            AsyncTaskEventSinks.UIEventSink uiCallback)
    {
        super(uiActivityCallback, appContext, new AuthCustomArgs(true));
        
        m_completionCallback = completionCallback;
        m_uiCallback = uiCallback;
        m_context = appContext;
    }
    
    @Override
    protected void onPreExecute()
    {
        m_logger.d("onPreExecute");
        if (m_uiCallback != null)
        {
            // The task is marked cancelled before onAppUnInstallationCancelled is called.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            { 
                @Override
                public void onCancelled()
                {
                    AppUnInstallationTask.this.notifyOnCancel(true);
                    m_completionCallback.onAppUnInstallationCancelled();
                }
            }, true);
        }
    }
    
    /**
     * Reads only the first params element and takes both row ids through its getters.
     */
    @Override
    protected DeliveryServicesResult doInBackground(
            AppUnInstallationTaskParams... params)
    {
        m_logger.d("doInBackground entry");
        // get passed in params
        AppUnInstallationTaskParams param = params[0];
        
        // create result object
        DeliveryServicesResult result = new DeliveryServicesResult();
        
        // Only DeliveryServicesException is caught, so any other exception leaves doInBackground.
        try
        {
            // get execution context
            final DSClientExecutionContext executionContext = getExecutionContext();
            
            // Grab the singleton controller instance
            AppManagementController appmgmtClient = AppManagementController
                    .getInstance(executionContext, m_context,
                            param.getProfileRowId());
            
            // If there is no controller for the profile row id, the task reports
            // StatusErrorAppBadState and attempts no uninstall.
            if (appmgmtClient == null)
            {
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorAppBadState);
            }
            
            // Perform the uninstallation
            appmgmtClient.unInstallApplication(executionContext, m_context, param.getAppRowId());
            
            // Set result if no exception occurred
            result.setStatus(AsyncTaskStatus.StatusSuccess);
        } catch (DeliveryServicesException e)
        {
            // The error is stored on the result instead of rethrown, so onPostExecute still runs
            // and picks the failure callback unless the status is StatusSuccess.
            result.processException(e);
        }
        
        return result;
    }
    
    /**
     * Completion callback for Async task to complete after Application
     * uninstallation
     */
    @Override
    protected void onPostExecute(DeliveryServicesResult result)
    {
        // onPostExecute calls exactly one completion method, and any status other than
        // StatusSuccess counts as failure.
        m_logger.d("onPostExecute status: " + result.asyncTaskResult.name());
        
        // invoke interface function
        if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess)
        {
            m_completionCallback.onAppUnInstallationTaskSuccess(result);
        }
        else
        {
            m_completionCallback.onAppUnInstallationTaskFailure(result);
        }
    }
    
    /**
     * Completion callback for this task
     */
    public interface AppUnInstallationTaskCallbacks
    {
        void onAppUnInstallationTaskSuccess(DeliveryServicesResult result);
        
        void onAppUnInstallationTaskFailure(DeliveryServicesResult result);
        
        /**
         * Reached only through the cancel callback, so it never fires when no UI sink was given.
         */
        void onAppUnInstallationCancelled();
    }
}
