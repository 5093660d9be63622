/*
 * Lets a background thread use this activity for UI work and block until it is done. The thread
 * can start an activity and wait for its result, launch one without waiting, or run work on the UI
 * thread and wait for a completion signal. Waits happen on m_synLock. Each ends when the expected
 * result or signal arrives, or when onDestroy clears the visible flag and wakes all waiters, which
 * fails the call with StatusErrorSilentAuthFailed. Interrupting a waiter ends its wait with
 * StatusUserCancelled.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.tellelin.avenger.R;

public class AppcompatActionBarActivityUICallback extends ActionBarActivity implements IUIActivityCallback
{
    /**
     * Marks results that belong to startActivityAndWaitForResult; results with other codes go to
     * the superclass.
     */
    private static final int m_requestCode = Constants.APPCOMPAT_FRAGMENT_UI_CALLBACK_ACTIVITY;
    private int m_resultCode = -1;
    private boolean m_resultReceived = false;
    private Object m_synLock = new Object();
    /**
     * Guarded by this; true from onCreate or onResume until onDestroy.
     */
    boolean m_isSafeToReturnActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setSafeToReturnActivity(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setSafeToReturnActivity(true);
        ActivitiesManager.getInstance().registerContext(this);
    }

    @Override
    protected void onDestroy()
    {
        setSafeToReturnActivity(false);
        super.onDestroy();
    }

    private void setSafeToReturnActivity(boolean val)
    {
        synchronized (this)
        {
            m_isSafeToReturnActivity = val;
        }

        // Only clearing the flag needs a wake-up: waiters re-check getVisibleActivity, see null
        // and give up.
        if (!val)
        {
            synchronized (m_synLock)
            {
                m_synLock.notifyAll();
            }
        }
    }

    public synchronized Activity getVisibleActivity()
    {
        return m_isSafeToReturnActivity ? this : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (m_requestCode != requestCode)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        synchronized (m_synLock)
        {
            // Stores the code and wakes the thread blocked in startActivityAndWaitForResult; the
            // result Intent is not kept.
            m_resultCode = resultCode;
            m_resultReceived = true;
            m_synLock.notifyAll();
        }
    }

    /**
     * Must be called off the UI thread, because onActivityResult arrives on the UI thread and
     * could not run while that thread waited here. The flag is reset before the start so that a
     * result left from an earlier call is not taken for this one.
     */
    @Override
    public int startActivityAndWaitForResult(final Intent intent) throws DeliveryServicesException
    {
        if (!m_isSafeToReturnActivity)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }

        synchronized (m_synLock)
        {
            m_resultReceived = false;
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                startActivityForResult(intent, m_requestCode);
            }
        });

        synchronized (m_synLock)
        {
            try
            {
                // The loop ends on a result or on destruction and re-checks after spurious
                // wake-ups; the check below tells a result from destruction.
                while (!m_resultReceived && getVisibleActivity() != null)
                {
                    m_synLock.wait();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // The interrupt status is restored before the cancellation is reported.
                Thread.currentThread().interrupt();
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
            }

            if (!m_resultReceived)
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
            }

            return m_resultCode;
        }
    }

    @Override
    public void launchActivity(final Intent intent) throws DeliveryServicesException
    {
        if (!m_isSafeToReturnActivity)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                startActivity(intent);
            }
        });
    }

    /**
     * The runnable receives this activity and a callback and must call
     * notifyBackgroundThreadOnCompletion. Otherwise the caller stays blocked until the activity is
     * destroyed or the thread is interrupted.
     */
    public void runOnUiThread(final IUIActivityThreadRunnable runnable) throws DeliveryServicesException
    {
        final Activity visibleActivity = getVisibleActivity();
        if ((visibleActivity == null) || (visibleActivity.isFinishing()))
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }

        // A one-element array, so the anonymous runnables can set the flag that the waiting thread
        // reads.
        final boolean[] done = new boolean[1];

        synchronized (m_synLock)
        {
            // Posting while holding m_synLock keeps the UI thread out of its synchronized blocks
            // until wait below releases the lock, so no notification is lost.
            visibleActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Re-checked on the UI thread because the activity may have begun finishing
                    // after the post; the waiter is then released without running the task.
                    final Activity visibleActivity = getVisibleActivity();
                    if ((visibleActivity == null) || (visibleActivity.isFinishing()))
                    {
                        synchronized (m_synLock)
                        {
                            done[0] = true;
                            m_synLock.notifyAll();
                        }

                        return;
                    }

                    runnable.run(AppcompatActionBarActivityUICallback.this, new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback()
                    {
                        @Override
                        public void notifyBackgroundThreadOnCompletion()
                        {
                            synchronized (m_synLock)
                            {
                                done[0] = true;
                                m_synLock.notifyAll();
                            }
                        }
                    });
                }
            });

            try
            {
                while (!done[0] && getVisibleActivity() != null)
                {
                    m_synLock.wait();
                }

                // A null activity here means the wait ended by destruction rather than completion.
                if (getVisibleActivity() == null)
                {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
                }
            }
            catch (InterruptedException e)
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
            }
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu)
    {
        // Don't create a menu here
        return true;
    }
}
