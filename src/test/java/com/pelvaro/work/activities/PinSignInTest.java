package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;

import mgmtserver.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Signing in again offline with the workspace PIN: once the app was left longer than the inactivity
 * timer and the device is offline, the main screen asks for the PIN digits on coming back, and once
 * they match the stored PIN the sign-in screen answers it and it shows the workspace again. A user
 * who forgot the PIN resets it after a wrong one: the reset screen asks for the password under the
 * user's name.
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
        Intent next = FirstRunTest.waitForStarted(pinScreen);
        ProfileData profile = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(context), next.getIntExtra("accountDBRowIdIntentKey", -1));
        ActivityController<AllInOneActivity> screen = Robolectric.buildActivity(AllInOneActivity.class, next);
        AllInOneActivity main = FirstRunTest.mainScreen(screen);

        // the user leaves the app longer than the inactivity timer (30 minutes); the device goes offline
        screen.pause().stop();
        store.stop();
        discovery.close();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));

        // back in the app, the main screen asks for the PIN
        ShadowActivity.IntentForResult asked = askedOnComingBack(screen);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, asked.intent).setup().get();
        FirstRunTest.typePin(signIn, "739154");
        for (int i = 0; i < 800 && !signIn.isFinishing(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("not signed in", signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        SignInActivityResult result = SignInActivity.getAuthResponseStatus(shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertTrue(String.valueOf(result.m_authStatus), result.m_authStatus == AsyncTaskStatus.StatusSuccess
                || result.m_authStatus == AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess);

        // the main screen takes the answer: it stays and shows the workspace again
        shadowOf(main).receiveResult(asked.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertFalse(main.isFinishing());
        assertFalse("the workspace is still locked", profile.shouldCheckForAuth());

        // left again past the timer, the user has forgotten the PIN: a wrong one offers the reset, whose screen asks for
        // the password under the user's name
        screen.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        SignInActivity reset = Robolectric.buildActivity(SignInActivity.class, askedOnComingBack(screen).intent).setup().get();
        FirstRunTest.typePin(reset, "000000");
        reset.findViewById(R.id.resetPin).performClick();
        EditText user = null;
        for (int i = 0; i < 800 && user == null; i++, Thread.sleep(25))
        {
            shadowOf(Looper.getMainLooper()).idle();
            user = (EditText) reset.findViewById(R.id.username);
        }
        assertNotNull("no reset screen", user);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals("alice", user.getText().toString());
        assertNull(user.getKeyListener());
        EditText password = (EditText) reset.findViewById(R.id.CollectSecondEditText);
        assertEquals(View.VISIBLE, password.getVisibility());
        assertTrue("password shown in clear", password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** The main screen that screen shows, brought back: the sign-in it asks for. */
    private static ShadowActivity.IntentForResult askedOnComingBack(ActivityController<AllInOneActivity> screen) throws InterruptedException
    {
        screen.restart().resume();
        ShadowActivity.IntentForResult asked = null;
        for (int i = 0; i < 1600 && asked == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            asked = shadowOf(screen.get()).getNextStartedActivityForResult();
            Thread.sleep(25);
        }
        assertNotNull("no sign-in asked", asked);
        assertEquals(SignInActivity.class.getName(), asked.intent.getComponent().getClassName());
        return asked;
    }
}
