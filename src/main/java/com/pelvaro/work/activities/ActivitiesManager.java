package com.pelvaro.work.activities;

import android.app.Activity;

import com.pelvaro.work.IUIActivityCallback;

/**
 * Process-wide holder of the UI callback that supplies the current activity.
 */
public class ActivitiesManager {
    private static ActivitiesManager m_instance = null;

    private IUIActivityCallback m_UIActivityCallback = null;

    private ActivitiesManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static ActivitiesManager getInstance() {
        if (m_instance == null) {
            synchronized (ActivitiesManager.class) {
                if (m_instance == null) {
                    m_instance = new ActivitiesManager();
                }
            }
        }
        return m_instance;
    }

    /**
     * Register the context of the call from where the current activity can be obtained
     *
     * @param uiCallback
     *            - Interface containing a API to get the current activity
     */
    synchronized public void registerContext(IUIActivityCallback uiCallback) {
        m_UIActivityCallback = uiCallback;
    }

    /**
     * Get the current registered callback interface.
     *
     * @return
     *         UI callback interface registered from the Application UI
     */
    synchronized public IUIActivityCallback getUiCallback() {
        return m_UIActivityCallback;
    }

    /**
     * Returns the current Activity on the screen launched by the client.
     * It can be non visible / finishing from within the calling layer.
     *
     * @return
     *         Current Application Activity
     */
    synchronized public Activity getCurrentActivity() {
        // Null when no callback is registered; the returned activity may be finishing.
        return m_UIActivityCallback != null ? m_UIActivityCallback.getVisibleActivity() : null;
    }

    /***
     * Get the activity if it is visible and not finishing.
     * Don't retrieve the activity if it is being destroyed. This improves stability if the caller intends to run some UI operations on the activity.
     * Return null if visible activity is in finishing state.
     *
     * @return
     */
    synchronized public Activity getActivityIfAvailable() {
        if (m_UIActivityCallback != null) {
            Activity currentActivity = m_UIActivityCallback.getVisibleActivity();
            // A finishing activity is reported as null, so callers can run UI work on any non-null
            // result.
            if (currentActivity != null && !currentActivity.isFinishing()) {
                return currentActivity;
            }
        }
        return null;
    }
}
