package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app-management link (com.pelvaro.meatwork://AppMgmt/...): the link screen hands the action and
 * its query values to the worker screen, which for the launch pad finds the store's account (signed in
 * through the first run) and opens the main screen on it. (StoreLinkTest and ManagedAppLinksTest follow the other links.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class AppManagementLinkTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    /** What every app-management link starts with; follow and followToEnd take what comes after it. */
    public static final String LINK = "com.pelvaro.meatwork://AppMgmt/";

    /** The link through the link screen: the worker screen it starts, set up. */
    public static AppManagementWorkerActivity follow(String link)
    {
        return follow(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + link)));
    }

    /** The same for the link intent that the app started. */
    public static AppManagementWorkerActivity follow(Intent link)
    {
        AppManagementActivity handler = Robolectric.buildActivity(AppManagementActivity.class, link).setup().get();
        Intent work = shadowOf(handler).getNextStartedActivity();
        assertEquals(AppManagementWorkerActivity.class.getName(), work.getComponent().getClassName());
        assertTrue(handler.isFinishing());
        AppManagementWorkerActivity worker = Robolectric.buildActivity(AppManagementWorkerActivity.class, work).setup().get();
        FirstRunTest.connect(worker);
        return worker;
    }

    /** The same, the worker screen then run until it finishes (or the wait is over: the caller checks isFinishing where it must). */
    public static AppManagementWorkerActivity followToEnd(String link) throws InterruptedException
    {
        AppManagementWorkerActivity worker = follow(link);
        for (int i = 0; i < 1600 && !worker.isFinishing(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return worker;
    }

    @Test
    public void launchPadLinkOpensTheStoresMainScreen() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        int profileId = m_store.signIn(context);
        Account account = AccountHelper.getAccount(AndroidDatabaseHelper.getHelper(context), profileId);

        AppManagementWorkerActivity worker = follow("GoToLaunchPad?store=" + account.m_serviceRecordId + "&user=alice");
        Intent started = FirstRunTest.waitForStarted(worker);
        assertNotNull("the launch pad was not opened", started);
        assertEquals(AllInOneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(profileId, started.getIntExtra("accountDBRowIdIntentKey", -1));
        assertTrue(worker.isFinishing());
    }
}
