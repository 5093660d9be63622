/*
 * Runs one policy fetch for a resource as an async task and reports the outcome through
 * DSPoliciesTaskCallback, together with the profile it was started for. onPreExecute registers a
 * cancel hook with the optional UI sink. doInBackground gets a PolicyServiceClient from the
 * profile, calls GetPolicy and folds any DeliveryServicesException into the result. onPostExecute
 * then picks the succeeded or failed callback from that result.
 */
package com.pelvaro.work.deliveryservices.policyservice.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.policyservice.PolicyServiceClient;
import com.pelvaro.work.deliveryservices.policyservice.asynctasks.results.PoliciesFetchResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class DSPoliciesTask extends BaseAsyncTask<Void, Void, PoliciesFetchResult> {

    private static final Logger m_logger = Logger.getLogger(DSPoliciesTask.class);

    private DSPoliciesTaskCallback m_completionCallback;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private ProfileData m_profileData;
    private String m_resourceId;

    public DSPoliciesTask(IUIActivityCallback uiActivityCallback, Context applicationContext,
                          AuthCustomArgs managedappsArgs, AsyncTaskEventSinks.UIEventSink uiCallback,
                          DSPoliciesTaskCallback completionCallback, ProfileData profileData, String resourceid) {
        super(uiActivityCallback, applicationContext, managedappsArgs);
        m_completionCallback = completionCallback;
        m_uiCallback = uiCallback;
        m_profileData = profileData;
        m_resourceId = resourceid;
    }

    @Override
    protected void onPreExecute() {
        m_logger.d("onPreExecute");

        // The UI sink is optional; without it no cancel hook is registered, and
        // onPoliciesTaskCancelled cannot be reached through this path.
        if (m_uiCallback != null) {
            m_uiCallback.onAysncTaskPreExecute(
                    this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {

                        @Override
                        public void onCancelled() {
                            m_logger.d("onCancelled");
                            // Since this task was cancelled, cancel the flow to prevent
                            // additional tasks from running.
                            notifyOnCancel(true);
                            // The completion callback is told after the flow is cancelled, and it
                            // receives the profile so it can tell which fetch ended.
                            m_completionCallback.onPoliciesTaskCancelled(m_profileData);
                        }
                    }, true);
        }
    }

    @Override
    protected PoliciesFetchResult doInBackground(Void... params) {
        DSClientExecutionContext executionContext = this.getExecutionContext();
        PoliciesFetchResult policiesResult;
        // Only DeliveryServicesException is caught; the catch builds a fresh result, so no partly
        // filled object from the try is returned.
        try {
            PolicyServiceClient policyServiceClient = m_profileData.getPolicyServiceClient(executionContext);
            policiesResult = new PoliciesFetchResult();
            // On success the DSPoliciesResult inside still holds an open response stream, which
            // whoever receives the result must read and then release with consumeContent.
            policiesResult.m_policyResult = policyServiceClient.GetPolicy(executionContext, m_resourceId);
        } catch (DeliveryServicesException dse) {
            policiesResult = new PoliciesFetchResult();
            policiesResult.processException(dse);
        }
        return policiesResult;
    }

    @Override
    protected void onPostExecute(PoliciesFetchResult policiesResult) {
        // Failure is signalled by either a Challenge or an exception on the result; a result with
        // neither set goes to onPoliciesTaskSucceeded.
        if (policiesResult.Challenge != null || policiesResult.exception != null) {
            if (policiesResult.Challenge != null) {
                m_logger.e("onPostExecute resources download failed due to challenge being received");
            } else {
                m_logger.e("onPostExecute resources download failed due to exception being caught");
            }
            m_completionCallback.onPoliciesTaskFailed(policiesResult, m_profileData);
        } else {
            m_logger.d("onPostExecute resources download succeeded");
            m_completionCallback.onPoliciesTaskSucceeded(policiesResult, m_profileData);
        }
    }

    /**
     * Implemented by the caller; every method receives the ProfileData passed to the task's
     * constructor.
     */
    public interface DSPoliciesTaskCallback {
        void onPoliciesTaskSucceeded(PoliciesFetchResult result, ProfileData profileData);

        void onPoliciesTaskFailed(PoliciesFetchResult result, ProfileData profileData);

        void onPoliciesTaskCancelled(ProfileData profileData);
    }
}
