package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.tellelin.avenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * A managed app's upgrade once its new APK is downloaded: the upgrade screen hands the APK to the
 * package installer, and when the installer reports it installed the app is recorded as installed
 * and the user is told so.
 */
@RunWith(RobolectricTestRunner.class)
public class MAMUpgradeTest
{
    @Test
    public void installedUpgradeIsRecorded() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
        Account account = new Account(db);
        account.m_profileName = "Store";
        int profileId = (int) account.create();
        Application app = new Application(db);
        app.m_fName = "Notes";
        app.m_isMAMApp = 1;
        app.m_mamPackage = LoopbackStore.NOTES;
        app.m_mampkgId = "app2";
        app.m_dsResourceId = "app2";
        app.create(profileId);
        // what the upgrade task leaves once the APK is downloaded: the installer entry in state 3, its flags
        File apk = new File(context.getCacheDir(), "app2.apk");
        Files.copy(new File("stubs/storeserver/data/managed/" + LoopbackStore.NOTES + ".apk").toPath(), apk.toPath());
        MamAppInstallHelper.updateOrInsertMAMInstallerPackage(db, LoopbackStore.NOTES, "app2", profileId, 3, "app2", null, null, null);
        MamAppInstallHelper.updateMAMInstallerAppState(db, LoopbackStore.NOTES, context.getCacheDir().getPath(), 3, apk.getPath());
        context.getSharedPreferences("PACKAGE_BROADCAST", 0).edit().putBoolean("PACKAGE_INSTALLER", true)
                .putString("PACKAGES_LIST", LoopbackStore.NOTES).putBoolean("PACKAGE_UPGRADE", true).commit();
        Intent intent = new Intent().setClassName(context.getPackageName(), MAMUpgrade.class.getName())
                .putExtra("apkFile", apk.getPath()).putExtra("pkgname", LoopbackStore.NOTES).putExtra("appName", "Notes");

        MAMUpgrade upgrade = Robolectric.buildActivity(MAMUpgrade.class, intent).setup().get();
        IntentForResult install = shadowOf(upgrade).getNextStartedActivityForResult();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.intent.getAction());
        assertEquals(apk.getPath(), install.intent.getData().getPath());

        assertTrue(MamAppInstallHelper.isAppInstalling(db, LoopbackStore.NOTES));
        // the installer reports the package installed
        shadowOf(upgrade).receiveResult(install.intent, Activity.RESULT_OK, null);
        assertFalse(MamAppInstallHelper.isAppInstalling(db, LoopbackStore.NOTES));
        assertTrue(ApplicationHelper.getApplicationByResourceId(db, profileId, "app2").m_isInstalled);
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.mam_install_success), shadowOf(told).getMessage().toString());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(upgrade.isFinishing());
    }
}
