package com.pelvaro.work.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The install, launch and uninstall links (com.pelvaro.meatwork://AppMgmt/AppInstall, AppLaunch,
 * AppUnInstall) for the store's managed app: the worker screen downloads it from the store on
 * loopback and hands it to the package installer, then opens it, then asks for its removal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class ManagedAppLinksTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    /** What the package installer does with the file: installs the package and answers OK. */
    private static ComponentName install(Activity caller, Intent request) throws Exception
    {
        PackageManager pm = caller.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(request.getData().getPath(), 0);
        shadowOf(pm).installPackage(info);
        // its launcher screen, as the package's manifest declares it
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".NotesActivity");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, null);
        return main;
    }

    @Test
    public void managedAppIsInstalledLaunchedAndUninstalledByLinks() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        Account account = AccountHelper.getAccount(AndroidDatabaseHelper.getHelper(context), m_store.signIn(context));
        // the user allowed apps from unknown sources
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);

        // install: the store's managed app is downloaded and handed to the package installer
        AppManagementWorkerActivity worker = AppManagementLinkTest.follow("AppInstall?store=" + account.m_serviceRecordId
                + "&user=alice&appURL=" + Uri.encode(m_store.base + "/Citrix/Store/resources/app2"));
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 400 && (request == null || request.requestCode == -1); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(worker).getNextStartedActivityForResult();
            Thread.sleep(25);
        }
        assertNotNull("the installer was not started", request);
        assertEquals("android.intent.action.INSTALL_PACKAGE", request.intent.getAction());
        assertArrayEquals(Files.readAllBytes(new File("stubs/storeserver/data/managed/" + LoopbackStore.NOTES + ".apk").toPath()),
                Files.readAllBytes(new File(request.intent.getData().getPath()).toPath()));
        ComponentName notes = install(worker, request.intent);
        String success = context.getString(R.string.mam_install_success);
        AlertDialog shown = null;
        for (int i = 0; i < 200 && (shown == null || !success.equals(shadowOf(shown).getMessage().toString())); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            shown = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(25);
        }
        assertEquals(success, shadowOf(shown).getMessage().toString());
        Application app = ApplicationHelper.getApplicationByResourceId(AndroidDatabaseHelper.getHelper(context), account.m_profileId, "app2");
        assertTrue(app.isMAMApp());
        assertTrue("not recorded as installed", app.m_isInstalled);

        // launch: the installed app's launcher screen opens
        worker = AppManagementLinkTest.follow("AppLaunch?profileId=" + account.m_profileId + "&appRowId=" + app.m_id + "&app=app2");
        Intent launched = null;
        StringBuilder others = new StringBuilder();
        for (int i = 0; i < 400 && launched == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(worker).getNextStartedActivity();
            if (next != null && notes.equals(next.getComponent()))
                launched = next;
            else if (next != null)
                others.append(next).append(' ');
            else
                Thread.sleep(25);
        }
        assertNotNull("the app was not launched; started instead: " + others, launched);
        assertTrue(worker.isFinishing());

        // uninstall: the package uninstaller is asked to remove it
        worker = AppManagementLinkTest.follow("AppUnInstall?profileId=" + account.m_profileId + "&appRowId=" + app.m_id);
        Intent uninstall = FirstRunTest.waitForStarted(worker);
        assertNotNull("the uninstaller was not started", uninstall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + LoopbackStore.NOTES, uninstall.getDataString());
    }
}
