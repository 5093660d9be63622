/*
 * Shows a layout, then after a 100 ms delay posts the start of LaunchIntentTask to the UI thread
 * and, on the scheduler thread, sets up crypto providers. The task builds a launch intent; on
 * success the original extras are copied onto it and it is started. Every outcome dismisses the
 * progress handler and finishes this activity.
 */
package com.pelvaro.work.common.activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.common.asynctasks.LaunchIntentTask;
import com.pelvaro.work.common.asynctasks.params.LaunchIntentTaskParams;
import com.pelvaro.work.common.asynctasks.results.LaunchIntentTaskResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.tellelin.avenger.R;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Activity that builds the launch intent and starts it
 */
public class LauncherActivity extends UICallbackActivity
{
    private static final Logger logger = Logger.getLogger("LauncherActivity");

    // Members used to support progress dialog
    private AsyncTaskEventHandler m_asynctaskHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launcher_activity_worxhome);

        final Bundle extras = getIntent().getExtras();
        // A one-thread scheduler runs the delayed job; shutdown right after scheduling still lets
        // it run, because by default a ScheduledThreadPoolExecutor carries out delayed tasks
        // already queued before shutdown.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startLauncherTask(extras);
                    }
                });

                // This runs on the scheduler thread after the UI work is posted, not on the UI
                // thread.
                SecurityUtil.initCryptoProviders();
            }
        }, 100, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    private void startLauncherTask(final Bundle extras)
    {
        // Created here, on the UI thread, so it exists before any task callback dismisses it.
        m_asynctaskHandler = new AsyncTaskEventHandler(this);

        final LaunchIntentTaskParams params = new LaunchIntentTaskParams(this, getIntent());
        final LaunchIntentTask launchIntentTask = new LaunchIntentTask(this, getApplicationContext(),
                m_asynctaskHandler, new LaunchIntentTask.LaunchIntentTaskCallback()
        {
            @Override
            public void onLaunchIntentBuildSucceeded(LaunchIntentTaskResult launchIntentResult)
            {
                logger.d("Intent build succeeded");

                final Intent launcherIntent = launchIntentResult.getIntent();
                // getExtras returns null when the Intent has no extras; otherwise they are merged
                // onto the built intent.
                if (extras != null)
                {
                    launcherIntent.putExtras(extras);
                }
                // The new screen starts before the handler is dismissed and this activity
                // finishes.
                startActivity(launcherIntent);
                m_asynctaskHandler.dismiss();
                finish();
            }

            @Override
            public void onLaunchIntentBuildFailed(LaunchIntentTaskResult launchIntentResult)
            {
                logger.d("Intent build failed: " + launchIntentResult.getStatus().name());
                m_asynctaskHandler.dismiss();
                finish();
            }

            @Override
            public void onLaunchIntentBuildCanceled()
            {
                logger.d("Intent build canceled: ");
                m_asynctaskHandler.dismiss();
                finish();
            }
        });

        launchIntentTask.execute(params);
    }
}
