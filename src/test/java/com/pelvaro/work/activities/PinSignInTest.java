package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.webview.ShadowWebIconDatabase;

import mgmtserver.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Signing in again offline with the workspace PIN: for an account with a numeric PIN the sign-in
 * screen asks for the PIN digits and, once they match the stored PIN, answers its caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class PinSignInTest
{
    @Test
    public void numericPinSignsInOffline() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        // the first run made the account with its workspace PIN: six digits
        LoopbackStore store = LoopbackStore.withPin(true);
        ManagementServer discovery = FirstRunTest.startDiscovery();
        OfflinePasswordCreationActivity pinScreen = FirstRunTest.pinScreen(FirstRunTest.firstRun(store));
        FirstRunTest.typePin(pinScreen, "739154");
        FirstRunTest.typePin(pinScreen, "739154");
        int profileId = FirstRunTest.waitForStarted(pinScreen).getIntExtra("accountDBRowIdIntentKey", -1);
        store.stop();
        discovery.close();

        Intent intent = SignInActivity.getLaunchIntent(context, new SignInActivityParams(profileId, true, SignInActivity.SignInMode.OFFLINE_ONLY));
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        FirstRunTest.typePin(signIn, "739154");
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
