package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The install, launch and uninstall links (com.pelvaro.meatwork://AppMgmt/AppInstall, AppLaunch,
 * AppUnInstall) for the store's managed app: the worker screen downloads it from the store on
 * loopback and hands it to the package installer, then opens it, then asks for its removal; a hosted
 * app is installed, and launched with its launch file from the store.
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

    @Test
    public void managedAppIsInstalledLaunchedAndUninstalledByLinks() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        Account account = AccountHelper.getAccount(AndroidDatabaseHelper.getHelper(context), m_store.signIn(context));
        // install: the store's managed app is downloaded and handed to the package installer
        m_store.installNotes(context, account.m_profileId, 10129);
        ComponentName notes = new ComponentName(LoopbackStore.NOTES, LoopbackStore.NOTES + ".NotesActivity");
        Application app = ApplicationHelper.getApplicationByResourceId(AndroidDatabaseHelper.getHelper(context), account.m_profileId, "app2");
        assertTrue(app.isMAMApp());
        assertTrue("not recorded as installed", app.m_isInstalled);

        // launch: the installed app's launcher screen opens
        AppManagementWorkerActivity worker = AppManagementLinkTest.follow("AppLaunch?profileId=" + account.m_profileId + "&appRowId=" + app.m_id + "&app=app2");
        assertNotNull("the app was not launched", FirstRunTest.waitForStarted(worker, next -> notes.equals(next.getComponent())));
        assertTrue(worker.isFinishing());

        // uninstall: the package uninstaller is asked to remove it
        worker = AppManagementLinkTest.follow("AppUnInstall?profileId=" + account.m_profileId + "&appRowId=" + app.m_id);
        Intent uninstall = FirstRunTest.waitForStarted(worker);
        assertNotNull("the uninstaller was not started", uninstall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + LoopbackStore.NOTES, uninstall.getDataString());

        // a hosted app (Mail): installed from the store, then launched with the store's launch file, opened by the receiver app
        PackageInfo receiver = new PackageInfo();
        receiver.packageName = AppManagementController.AndroidReceiverPackageName;
        shadowOf(context.getPackageManager()).installPackage(receiver);
        m_store.installMail(context, account.m_profileId);
        Application mail = ApplicationHelper.getApplicationByResourceId(AndroidDatabaseHelper.getHelper(context), account.m_profileId, "app1");
        assertTrue("not recorded as installed", mail.m_isInstalled);
        worker = AppManagementLinkTest.follow("AppLaunch?profileId=" + account.m_profileId + "&appRowId=" + mail.m_id + "&app=app1");
        Intent ica = FirstRunTest.waitForStarted(worker, next -> "application/x-ica".equals(next.getType()));
        assertNotNull("the launch file was not opened", ica);
        String file = new String(Files.readAllBytes(new File(ica.getData().getPath()).toPath()));
        assertTrue(file, file.contains("InitialProgram=#Mail"));
    }
}
