package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.avenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Signing in again offline with the workspace PIN: for an account with a numeric PIN the sign-in
 * screen asks for the PIN digits and, once they match the stored PIN, answers its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class PinSignInTest
{
    @Test
    public void numericPinSignsInOffline() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        // the account the first run made with its workspace PIN: six digits
        EnumMap<PasswordRules.Rules, String> rules = new EnumMap<PasswordRules.Rules, String>(PasswordRules.Rules.class);
        rules.put(PasswordRules.Rules.ENABLE_PASSCODE_AUTH, "true");
        rules.put(PasswordRules.Rules.PASSCODE_TYPE, "Numeric");
        rules.put(PasswordRules.Rules.PASSCODE_MIN_LENGTH, "6");
        StoreInfo store = new StoreInfo("store-1", "Store", "https://127.0.0.1:1/discovery", new ArrayList(), new ArrayList());
        int profileId = (int) AccountHelper.addAccount(AndroidDatabaseHelper.getHelper(context), store, new DSServiceEndpoints(), "alice", "s3cret",
                "CORP", true, "739154", false, 0, rules, false, false, 5);

        Intent intent = SignInActivity.getLaunchIntent(context, new SignInActivityParams(profileId, true, SignInActivity.SignInMode.OFFLINE_ONLY));
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        EditText pin = null;
        for (int i = 0; i < 200 && pin == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            pin = (EditText) signIn.findViewById(R.id.hiddenEditText);
            Thread.sleep(25);
        }
        assertNotNull("no PIN asked", pin);
        pin.setText("739154");
        for (int i = 0; i < 200 && !signIn.isFinishing(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("not signed in", signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        SignInActivityResult result = SignInActivity.getAuthResponseStatus(shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertTrue(String.valueOf(result.m_authStatus), result.m_authStatus == AsyncTaskStatus.StatusSuccess
                || result.m_authStatus == AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess);
    }
}
