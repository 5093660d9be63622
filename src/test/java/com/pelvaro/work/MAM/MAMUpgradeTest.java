package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A managed app's upgrade: the store's Notes, installed, asks AuthenticateToStore for its update; the app downloads
 * the new APK from the store and opens the upgrade screen, which hands the APK to the package installer, and when
 * the installer reports it installed the app is recorded as installed and the user is told so.
 */
@RunWith(RobolectricTestRunner.class)
public class MAMUpgradeTest
{
    private static final int UID = 10125;
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        if (m_store != null)
            m_store.stop();
    }

    @Test
    public void installedUpgradeIsRecorded() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        int profileId = m_store.signIn(context);
        m_store.installNotes(context, profileId, UID);
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);

        // Notes (of an older wrapper) asks for its update: the app downloads it and opens the upgrade screen
        Activity auth = LoopbackStore.authenticateNotes(context, new Intent().putExtra("Update", true));
        Intent intent = shadowOf(auth).getNextStartedActivity();
        while (intent != null && !MAMUpgrade.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(auth).getNextStartedActivity();
        assertNotNull("no upgrade screen opened", intent);

        ActivityController<MAMUpgrade> screen = Robolectric.buildActivity(MAMUpgrade.class, intent).setup();
        MAMUpgrade upgrade = screen.get();
        IntentForResult install = shadowOf(upgrade).getNextStartedActivityForResult();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.intent.getAction());
        assertEquals(intent.getStringExtra("apkFile"), install.intent.getData().getPath());
        // the upgrade screen is made again while the installer shows (guards "Mend MAMUpgrade.java"): it waits on
        upgrade = screen.recreate().get();
        assertFalse(upgrade.isFinishing());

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
