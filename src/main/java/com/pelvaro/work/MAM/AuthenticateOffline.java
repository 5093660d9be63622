/*
 * Activity that another app starts for a result. It runs SignInActivity in offline-only mode with
 * a single attempt, then returns the sign-in result code to the caller. The reply always carries a
 * userChallenged flag, the application info, and optionally encryption keys. The calling package
 * found in onCreate is kept for onActivityResult, which uses it for the database lookups.
 */
package com.pelvaro.work.MAM;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;

public class AuthenticateOffline extends UICallbackActivity
{
    private static final Logger m_Logger = Logger.getLogger(AuthenticateOffline.class);

    /**
     * Read from the launching intent's "GetEncryptionKeys" extra; keys are fetched only when this
     * is true and sign-in succeeded.
     */
    private boolean bGetKeys = false;
    private String m_appPackage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // getCallingPackage is null unless the activity was started with startActivityForResult.
        // In that case it finishes without setResult, so the caller receives RESULT_CANCELED.
        m_appPackage = getCallingPackage();
        if (TextUtils.isEmpty(m_appPackage))
        {
            finish();
        }
        else
        {
            m_Logger.i("AuthenticateOffline onCreate called for package : "  + m_appPackage);

            // check whether current user wants encryption keys.
            bGetKeys = getIntent().getBooleanExtra("GetEncryptionKeys", false);

            SignInActivityParams params = new SignInActivityParams(-1, true, SignInActivity.SignInMode.OFFLINE_ONLY);
            params.m_appPackage = m_appPackage;
            // With one attempt and no error shown on the last attempt, a failed offline sign-in
            // returns to this activity straight away.
            params.m_maxNumAttemptsAllowed = 1;
            params.m_showErrorOnLastAttempt = false;

            Intent intent = SignInActivity.getLaunchIntent(getApplicationContext(), params);
            // Request code 10000 is the one onActivityResult matches.
            startActivityForResult(intent, 10000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == 10000)
        {
            m_Logger.d("AuthenticateOffline onActivityResult called with resultCode : " + resultCode);
            // SignInActivity may return no data; creating an intent makes sure the userChallenged
            // flag still reaches the caller.
            if (intent == null)
                intent = new Intent();
            intent.putExtra("userChallenged", true);

            // getExtras returns a copy, which is never null here because an extra was just added.
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(this);
                MAMDBHelper.getApplicationInfo(this, m_appPackage, db, bundle);

                if (bGetKeys && resultCode == RESULT_OK) {
                    // A profile id of -1 means no profile is recorded for the package, so no keys
                    // are read.
                    int profileId = MobileAppManagementHelper.getMamAppProfileIdFromDb(db, m_appPackage);

                    if (profileId != -1)
                        MDXProvider.readEncryptionKeys(this, db, bundle, m_appPackage, profileId);
                }

                // Merges the copied bundle back into the intent, so whatever the helpers added to
                // it reaches the caller.
                intent.putExtras(bundle);
            }

            setResult(resultCode, intent);
        }

        // Finishes for any request code, even one that does not match.
        finish();
    }
}
