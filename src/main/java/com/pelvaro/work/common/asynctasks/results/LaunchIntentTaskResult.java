/*
 * Output of LaunchIntentTask: the inherited status plus the built launch Intent, which is set only
 * on success.
 */
package com.pelvaro.work.common.asynctasks.results;

import android.content.Intent;

import com.pelvaro.work.Result;

public class LaunchIntentTaskResult extends Result {
    private Intent m_intent;

    public Intent getIntent() {
        return m_intent;
    }

    public void setIntent(Intent intent) { m_intent = intent; }
}
