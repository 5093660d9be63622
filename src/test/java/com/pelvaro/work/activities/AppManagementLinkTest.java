package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app-management link (com.pelvaro.meatwork://AppMgmt/...): the link screen hands the action and
 * its query values to the worker screen, which for the launch pad finds the store's account and opens
 * the main screen on it. (StoreLinkTest and ManagedAppLinksTest follow the other links.)
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagementLinkTest
{
    /** The link through the link screen: the worker screen it starts, set up. */
    public static AppManagementWorkerActivity follow(String link)
    {
        AppManagementActivity handler = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("com.pelvaro.meatwork://AppMgmt/" + link))).setup().get();
        Intent work = shadowOf(handler).getNextStartedActivity();
        assertEquals(AppManagementWorkerActivity.class.getName(), work.getComponent().getClassName());
        assertTrue(handler.isFinishing());
        AppManagementWorkerActivity worker = Robolectric.buildActivity(AppManagementWorkerActivity.class, work).setup().get();
        FirstRunTest.connect(worker);
        return worker;
    }

    @Test
    public void launchPadLinkOpensTheStoresMainScreen() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        Account account = new Account(AndroidDatabaseHelper.getHelper(context));
        account.m_profileName = "Store";
        account.m_hostName = "http://127.0.0.1:1/Citrix/Store";
        account.m_serviceRecordId = "sr-1";
        account.m_profileType = 2;
        int profileId = (int) account.create();

        AppManagementWorkerActivity worker = follow("GoToLaunchPad?store=sr-1&user=alice");
        Intent started = FirstRunTest.waitForStarted(worker);
        assertNotNull("the launch pad was not opened", started);
        assertEquals(AllInOneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(profileId, started.getIntExtra("accountDBRowIdIntentKey", -1));
        assertTrue(worker.isFinishing());
    }
}
