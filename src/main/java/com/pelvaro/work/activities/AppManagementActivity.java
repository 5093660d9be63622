/*
 * Turns a deep-link URI into an explicit intent for AppManagementWorkerActivity and then finishes
 * without showing anything. The first path segment becomes the intent action, and six query
 * parameters are copied into extras under the same keys. A URI with another scheme or host, or one
 * with no path segments, is dropped.
 */
package com.pelvaro.work.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.log.Logger;

import java.util.List;

public class AppManagementActivity extends UICallbackActivity {

    private final static Logger m_logger = Logger
            .getLogger(AppManagementActivity.class);

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        m_logger.v("onCreate()");
        Intent intentReceived = getIntent();
        handleIntent(intentReceived);
    }

    private void handleIntent(Intent intentReceived) {
        if (intentReceived != null && intentReceived.getData() != null) {
            Uri data = intentReceived.getData();
            if (data != null
                    && AppManagementConstants.ME_AT_WORK_INTENT_SCHEME.equals(data.getScheme())
                    && AppManagementConstants.APP_MGMT_HOST.equals(data.getHost())) {
                List<String> pathSegments = data.getPathSegments();
                if (pathSegments != null && !pathSegments.isEmpty()) {
                    String action = pathSegments.get(0);
                    Intent intentToSend = new Intent();
                    intentToSend.setAction(action);
                    intentToSend.setClass(getApplicationContext(), AppManagementWorkerActivity.class);
                    // getQueryParameter returns null for a parameter missing from the URI, so
                    // absent values arrive as null extras.
                    intentToSend.putExtra(AppManagementConstants.PARAM_STORE_ID, data.getQueryParameter(AppManagementConstants.PARAM_STORE_ID));
                    intentToSend.putExtra(AppManagementConstants.PARAM_USER_ID, data.getQueryParameter(AppManagementConstants.PARAM_USER_ID));
                    intentToSend.putExtra(AppManagementConstants.PARAM_APP_URL, data.getQueryParameter(AppManagementConstants.PARAM_APP_URL));
                    intentToSend.putExtra(AppManagementConstants.PARAM_APP_ID, data.getQueryParameter(AppManagementConstants.PARAM_APP_ID));
                    intentToSend.putExtra(AppManagementConstants.PARAM_PROFILE_ID, data.getQueryParameter(AppManagementConstants.PARAM_PROFILE_ID));
                    intentToSend.putExtra(AppManagementConstants.PARAM_APP_ROW_ID, data.getQueryParameter(AppManagementConstants.PARAM_APP_ROW_ID));
                    startActivity(intentToSend);
                }
            }
        }
        // Runs in every case, whether or not anything was forwarded.
        finish();
    }

}
