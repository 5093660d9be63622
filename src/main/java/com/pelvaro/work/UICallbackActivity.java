/*
 * Lets background threads start activities and run code on the UI thread through this activity,
 * blocking them until the UI side answers. A flag, set in onCreate and onResume and cleared in
 * onDestroy, decides whether the activity may be handed out. startActivityAndWaitForResult waits
 * on m_resultLock until onActivityResult stores a result code. runOnUiThread waits on m_synLock
 * until the posted code calls back. onDestroy clears the flag and wakes both locks, so blocked
 * threads throw instead of waiting forever, while launchActivity posts the start and returns at
 * once.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.tellelin.avenger.R;

/**
 * Activity that lets background work launch activities and run code on the
 * UI thread through the IUIActivityCallback interface.
 */
public class UICallbackActivity extends FragmentActivity
        implements IUIActivityCallback {
    /**
     * Request code passed to startActivityForResult; onActivityResult uses it to pick out its own
     * result from any other request code.
     */
    private static final int m_requestCode = Constants.UI_CALLBACK_ACTIVITY;
    /**
     * Last result code from an activity this class started; written and read under m_resultLock.
     */
    private int m_resultCode = Activity.RESULT_OK;
    /**
     * Monitor for the runOnUiThread handshake, kept apart from m_resultLock so the two kinds of
     * waiters never wake each other.
     */
    private Object m_synLock = new Object();
    private Object m_resultLock = new Object();
    /**
     * Guarded by this object's monitor; true from onCreate or onResume until onDestroy clears it.
     */
    boolean m_isSafeToReturnActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Custom app should have portrait_only bool resource inorder to lock
        // the
        // priority component orientation to portrait
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setSafeToReturnActivity(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setSafeToReturnActivity(true);
        ActivitiesManager.getInstance().registerContext(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so threads blocked in either wait wake now and find
        // getVisibleActivity null.
        setSafeToReturnActivity(false);
        super.onDestroy();
    }

    /**
     * The flag is written under this object's monitor, but the wakeups use the two separate locks,
     * so a waiter must re-check getVisibleActivity after it wakes.
     */
    private void setSafeToReturnActivity(boolean val) {
        synchronized (this) {
            m_isSafeToReturnActivity = val;
        }

        // Wake up any threads waiting on this activity once it is no longer usable.
        if (!val) {
            synchronized (m_synLock) {
                m_synLock.notifyAll();
            }
            synchronized (m_resultLock) {
                m_resultLock.notifyAll();
            }
        }
    }

    /**
     * By default it will return this Activity, if this Activity is being
     * finished it will return null
     */
    @Override
    public synchronized Activity getVisibleActivity() {
        return (m_isSafeToReturnActivity ? this : null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_requestCode != requestCode) {
            // Results for other request codes still reach FragmentActivity, which dispatches them
            // as usual.
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            synchronized (m_resultLock) {
                // Stored under the lock before notifyAll, so the waiter reads the new value once
                // it takes the lock back.
                m_resultCode = resultCode;
                m_resultLock.notifyAll();
            }
        }
    }

    @Override
    public int startActivityAndWaitForResult(final Intent intent)
            throws DeliveryServicesException {
        if (!m_isSafeToReturnActivity) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }

        // Blocks the calling background thread until onActivityResult or onDestroy notifies the
        // lock. Must not be called on the UI thread, since the result is delivered there. The lock
        // is taken before posting, so the result cannot be notified before wait().
        synchronized (m_resultLock) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UICallbackActivity.this.startActivityForResult(intent,
                            m_requestCode);
                }
            });
            try {
                // wait releases m_resultLock, which lets onActivityResult take it on the UI
                // thread.
                m_resultLock.wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports the interruption as a user cancellation.
                Thread.currentThread().interrupt();
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
            }
            // A null visible activity here means onDestroy woke this thread, so no result arrived.
            if (getVisibleActivity() == null) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
            }
            // For example, Activity.RESULT_OK is -1 and Activity.RESULT_CANCELED is 0.
            return m_resultCode;
        }
    }

    /**
     * Returns as soon as the start is posted; no result is tracked or waited for.
     */
    @Override
    public void launchActivity(final Intent intent)
            throws DeliveryServicesException {
        if (!m_isSafeToReturnActivity) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UICallbackActivity.this.startActivity(intent);
                }
            });
        }
    }

    @Override
    public void runOnUiThread(final IUIActivityThreadRunnable runnable)
            throws DeliveryServicesException {

        Activity hostActivity = getVisibleActivity();
        if (hostActivity == null || hostActivity.isFinishing()) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        } else {
            // The lock is held while posting, and the UI-side notify needs the same lock, so it
            // can only run once wait has released it.
            synchronized (m_synLock) {
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because the activity may have started
                        // finishing after the post; the waiter is released without running the
                        // runnable.
                        Activity hostActivity = getVisibleActivity();
                        if (hostActivity == null || hostActivity.isFinishing()) {
                            synchronized (m_synLock) {
                                m_synLock.notify();
                            }
                        } else {
                            // The background thread stays blocked until the runnable calls
                            // notifyBackgroundThreadOnCompletion, or until onDestroy wakes it.
                            runnable.run(
                                    UICallbackActivity.this,
                                    new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback() {
                                        @Override
                                        public void notifyBackgroundThreadOnCompletion() {
                                            synchronized (m_synLock) {
                                                m_synLock.notify();
                                            }
                                        }
                                    });
                        }
                    }
                });
                try {
                    m_synLock.wait();
                    // Null here means onDestroy cleared the flag and woke this thread.
                    if (getVisibleActivity() == null) {
                        throw new DeliveryServicesException(
                                AsyncTaskStatus.StatusErrorSilentAuthFailed);
                    }
                } catch (InterruptedException e) {
                    throw new DeliveryServicesException(
                            AsyncTaskStatus.StatusUserCancelled);
                }
            }
        }
    }
}
