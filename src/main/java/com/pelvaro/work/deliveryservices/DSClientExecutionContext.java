/*
 * Carries per-operation state into delivery-service and AG clients: a UI callback for starting
 * activities, an application context, optional custom authentication arguments and a cancel flag.
 * Both constructors route the callback through setUICallback, so a null callback becomes a default
 * handler that reports no visible activity and fails every UI request with the silent-auth-failed
 * status. The cancel flag is guarded by the object's lock, so cancel can be called from one thread
 * while a request running on another checks throwIfCancelled between steps.
 */
package com.pelvaro.work.deliveryservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

// Provides an execution "context" to DeliveryServiceClient/AG Clients to "request" certain operations (such as, request for using single sign on)
// from DeliveryServiceClient.  The callback is provided in cases where handling is blocking.  More execution context specific items such as cancel signal
// can also be included in this class.
public class DSClientExecutionContext {
    /**
     * Set only by cancel and never reset, so once an operation is cancelled every later
     * throwIfCancelled on this context throws.
     */
    private boolean m_isCancelled = false;
    private IUIActivityCallback m_uiCallback = null;
    /**
     * May be null, in which case getApplicationContext falls back to the visible activity.
     */
    private Context m_applicationContext = null;

    /**
     * Null when the two-argument constructor is used; shouldHandleAuthFailure treats null as
     * "handle failures".
     */
    private AuthCustomArgs m_customAuthArgs = null;

    public DSClientExecutionContext(IUIActivityCallback uiCallback, Context applicationContext) {
        setUICallback(uiCallback);
        m_applicationContext = applicationContext;
    }

    public DSClientExecutionContext(IUIActivityCallback uiCallback, Context applicationContext, AuthCustomArgs customAuthArgs) {
        setUICallback(uiCallback);
        m_applicationContext = applicationContext;
        m_customAuthArgs = customAuthArgs;
        // Zeroing the attempts counter here means every new context starts its authentication
        // attempt count from zero, even when the same arguments object is reused.
        if (m_customAuthArgs != null)
            m_customAuthArgs.attempts = 0;
    }

    public IUIActivityCallback getUICallback() {
        return m_uiCallback;
    }

    /**
     * Returns the stored context, otherwise the visible activity's application context, otherwise
     * null; with the default callback and no stored context the result is always null.
     */
    public Context getApplicationContext() {
        Context appContext = null;
        if (m_applicationContext != null)
            appContext = m_applicationContext;
        else {
            // getUICallback cannot return null here because setUICallback replaces null with the
            // default handler.
            Activity activity = getUICallback().getVisibleActivity();
            if(activity!=null) {
                appContext = activity.getApplicationContext();
            }
        }
        return appContext;
    }

    public AuthCustomArgs getCustomAuthArgs() {
        return m_customAuthArgs;
    }

    /**
     * Both constructors call this, so m_uiCallback is never null once construction finishes.
     */
    public void setUICallback(IUIActivityCallback uiCallback) {
        if (uiCallback == null) {
            // Default handler: no visible activity, and any UI request fails with the silent-auth-failed status
            m_uiCallback = new IUIActivityCallback() {
                @Override
                public Activity getVisibleActivity() {
                    return null;
                }

                @Override
                public int startActivityAndWaitForResult(Intent intent) throws DeliveryServicesException {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                }

                @Override
                public void launchActivity(Intent intent) throws DeliveryServicesException {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                }

                @Override
                public void runOnUiThread(IUIActivityThreadRunnable iuiActivityThreadRunnable) throws DeliveryServicesException {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                }
            };
        } else {
            m_uiCallback = uiCallback;
        }
    }

    public synchronized void cancel() {
        m_isCancelled = true;
    }

    public synchronized boolean isCancelled() {
        return m_isCancelled;
    }

    /**
     * Called before and after each recovery step in the client so a cancelled operation stops with
     * the user-cancelled status instead of retrying or prompting.
     */
    public synchronized void throwIfCancelled() throws DeliveryServicesException {
        if (m_isCancelled)
            throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
    }

    /**
     * True when no custom arguments were given, or when the given arguments ask for authentication
     * failures to be handled.
     */
    public boolean shouldHandleAuthFailure() {
        return (m_customAuthArgs == null || m_customAuthArgs.m_handleAuthFaliure);
    }
}
