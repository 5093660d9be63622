package com.pelvaro.work.log.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.log.WorxHomeLogProvider;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.avenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sending logs from the menu: the send-logs screen lists "all" and the installed managed apps;
 * choosing "all" opens the create-log screen, whose send button hands a mail with the zipped
 * logs to the mail app.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest
{
    private static Intent waitForStarted(Activity activity) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void allLogsGoToAMail() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        Account account = new Account(helper);
        account.m_profileName = "Store";
        int profileId = (int) account.create();
        Application app = new Application(helper);
        app.m_fName = "Mail";
        app.m_isMAMApp = 1;
        app.m_mamPackage = "com.example.mail";
        app.m_isInstalled = true;
        app.m_mampolicies = "<PolicyMetadata><Policies><BlockLogs>false</BlockLogs></Policies></PolicyMetadata>";
        app.create(profileId);

        Intent start = new Intent(context, SendLogsActivity.class).putExtra(SendLogsActivity.KEY_PROFILE_ID, profileId);
        SendLogsActivity sendLogs = Robolectric.buildActivity(SendLogsActivity.class, start).setup().get();
        GridView grid = (GridView) sendLogs.findViewById(R.id.gridview);
        for (int i = 0; i < 100 && grid.getAdapter().getCount() < 2; i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, grid.getAdapter().getCount());
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, -1);
        Intent createLog = waitForStarted(sendLogs);
        assertEquals(CreateLogActivity.class.getName(), createLog.getComponent().getClassName());

        CreateLogActivity create = Robolectric.buildActivity(CreateLogActivity.class, createLog).setup().get();
        create.findViewById(R.id.sendLogsButton).performClick();
        Intent mail = waitForStarted(create);
        assertNotNull("no mail was handed on", mail);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getAction(), mail.getAction().startsWith(Intent.ACTION_SEND));
        assertTrue(String.valueOf(mail.getExtras().get(Intent.EXTRA_STREAM)).contains(WorxHomeLogProvider.AUTHORITY));
    }
}
