/*
 * Holds the Context and source Intent that LaunchIntentTask hands to LaunchIntentClient; both can
 * be replaced through setters, and the task reads only the first instance it is given.
 */
package com.pelvaro.work.common.asynctasks.params;

import android.content.Context;
import android.content.Intent;

public class LaunchIntentTaskParams {
    private Context m_context = null;
    private Intent m_intent = null;

    public LaunchIntentTaskParams(Context context, Intent intent) {
        m_context = context;
        m_intent = intent;
    }

    public Context getContext() {
        return m_context;
    }

    public void setContext(Context context) {
        m_context = context;
    }

    public Intent getIntent() {
        return m_intent;
    }

    public void setIntent(Intent intent) {
        m_intent = intent;
    }
}
