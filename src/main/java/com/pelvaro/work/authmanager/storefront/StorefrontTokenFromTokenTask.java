package com.pelvaro.work.authmanager.storefront;

import android.os.AsyncTask;

import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

/**
 * This is an asynchronous task for performing the token for token exchange.
 */
public class StorefrontTokenFromTokenTask extends AsyncTask<TokenFromTokenParams, Void, StorefrontAuthResult>
{
    private final static Logger m_logger = Logger.getLogger(StorefrontTokenFromTokenTask.class);

    // The callbacks for the UI.
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;

    // The callbacks for when the async-task finishes.
    private TokenFromTokenCallback m_completionCallback;

    /**
     * Our constructor having the UI pass in the callbacks that we need to perform the task.
     *
     * @param uiCallback:
     * @param completionCallback:
     */
    public StorefrontTokenFromTokenTask(
            AsyncTaskEventSinks.UIEventSink uiCallback,
            TokenFromTokenCallback completionCallback)
    {
        // Set up our internal references.
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
    }

    /**
     * The pre-execute method is called before any work is done.
     * We tell the user we are starting.
     */
    @Override
    protected void onPreExecute()
    {
        m_logger.d("onPreExecute");
        // The UI callback is optional. Without it, no cancel hook is registered and the task runs
        // to completion.
        if (m_uiCallback != null)
        {
            m_uiCallback.onAysncTaskPreExecute(this,
                    new AsyncTaskEventSinks.AsyncTaskCancelCallback()
                    {
                        @Override
                        public void onCancelled()
                        {
                            // AsyncTask does not call onPostExecute after a cancel, so the
                            // completion callback is told here instead.
                            StorefrontTokenFromTokenTask.this.cancel(true);
                            m_completionCallback.onTokenFromTokenAuthCancelled();
                        }
                    },
                    true);
        }
    }

    /**
     * Called in the background thread from AsyncTask to exchange the primary token for a secondary token.
     *
     * @param requestParams The parameters of the exchange; only the first one is used.
     * @return The secondary token we received or the error in a wrapper object.
     */
    @Override
    protected StorefrontAuthResult doInBackground(TokenFromTokenParams... requestParams)
    {
        m_logger.d("doInBackground entry");
        // The start time is used only to log how long the exchange took.
        long timeNow = System.currentTimeMillis();

        // Only the first parameter is used. Calling execute with none throws
        // ArrayIndexOutOfBoundsException.
        TokenFromTokenParams params = requestParams[0];

        StorefrontAuthResult authResult = new StorefrontAuthResult();

        // A new DSHttpClient is built for each run from the parameters.
        TokenRequestResult tokenResult = AuthFromPrimaryToken.getSecondaryToken(
                params.authChallenge,
                params.primaryToken,
                params.tokenManager,
                new DSHttpClient(params.agInfo, params.httpClient, params.m_deviceId));

        if (tokenResult.isSuccess())
        {
            // Only the secondary token is set here. The result's primary token stays unset, unlike
            // in the synchronous token path.
            authResult.secondaryToken = tokenResult.getToken();
            authResult.setStatus(AsyncTaskStatus.StatusSuccess);
        }
        else
        {
            authResult.copyResult(tokenResult);
        }

        long timeTaken = System.currentTimeMillis() - timeNow;
        m_logger.d("doInBackground exit result = " + authResult.getStatus() + " time = " + timeTaken + " ms");
        return authResult;
    }

    /**
     * Called on the UI thread to handle the successful or non-successful completion.
     *
     * @param result The result we got back from the background thread.
     */
    @Override
    protected void onPostExecute(StorefrontAuthResult result)
    {
        // Check the status to see if we were successful.
        if (result.getStatus() == AsyncTaskStatus.StatusSuccess)
        {
            // Runs on the UI thread. Every status other than StatusSuccess goes to the failure
            // callback.
            m_completionCallback.onTokenFromTokenAuthSucceeded(result);
        }
        else
        {
            m_completionCallback.onTokenFromTokenAuthFailed(result);
        }
    }
}
