// Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android), a hosted service
// that can't be had here: start() only records that reporting was switched on for the app.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    private static Context s_context;

    public static synchronized void start(Context context) {
        s_context = context.getApplicationContext();
    }

    public static synchronized boolean isStarted() {
        return s_context != null;
    }
}
