package com.pelvaro.work.log.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.log.WorxHomeLogProvider;
import com.pelvaro.work.util.EmailUtils;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sending logs from the main screen's support page: the send-logs screen lists "all" and the installed managed apps;
 * choosing "all" opens the create-log screen, whose send button hands a mail with the zipped
 * logs to the mail app; with no mail app on the device, it says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class SendLogsTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    @Test
    public void allLogsGoToAMail() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        AllInOneActivity main = m_store.signedIn(context);
        // the store's managed app (Notes), installed
        m_store.installNotes(context, main.getProfileId(), 10129);

        // the support page's mail button opens the send-logs screen
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
        main.findViewById(R.id.supportMail).performClick();
        Intent start = FirstRunTest.waitForStarted(main);
        assertEquals(SendLogsActivity.class.getName(), start.getComponent().getClassName());
        SendLogsActivity sendLogs = Robolectric.buildActivity(SendLogsActivity.class, start).setup().get();
        GridView grid = (GridView) sendLogs.findViewById(R.id.gridview);
        for (int i = 0; i < 1200 && grid.getAdapter().getCount() < 2; i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, grid.getAdapter().getCount());
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, -1);
        Intent createLog = FirstRunTest.waitForStarted(sendLogs);
        assertEquals(CreateLogActivity.class.getName(), createLog.getComponent().getClassName());

        // no mail app on the device yet: the user is told so, and nothing is started
        CreateLogActivity create = Robolectric.buildActivity(CreateLogActivity.class, createLog).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        create.findViewById(R.id.sendLogsButton).performClick();
        AlertDialog told = before;
        for (int i = 0; i < 1600 && told == before; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            told = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(25);
        }
        assertNull(shadowOf(create).getNextStartedActivity());
        assertTrue("no alert", told != before);
        assertEquals(context.getString(R.string.noAppToSendLogs), shadowOf(told).getMessage().toString());

        // with the mail app installed, the create-log screen offers it and the mail goes to it
        installMailApp(context);
        create = Robolectric.buildActivity(CreateLogActivity.class, createLog).setup().get();
        assertTrue(create.findViewById(R.id.useWorxMailSwitch).isEnabled());
        create.findViewById(R.id.sendLogsButton).performClick();
        Intent mail = FirstRunTest.waitForStarted(create);
        assertNotNull("no mail was handed on", mail);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getAction(), mail.getAction().startsWith(Intent.ACTION_SEND));
        assertTrue(String.valueOf(mail.getExtras().get(Intent.EXTRA_STREAM)).contains(WorxHomeLogProvider.AUTHORITY));
    }

    /** What the mail app's installer leaves on the device: its exported compose screen, taking mails. */
    private static void installMailApp(Context context) throws Exception
    {
        PackageInfo mailApp = new PackageInfo();
        mailApp.packageName = EmailUtils.CITRIX_MAIL_PACKAGE_NAME;
        mailApp.applicationInfo = new ApplicationInfo();
        mailApp.applicationInfo.packageName = mailApp.packageName;
        ActivityInfo compose = new ActivityInfo();
        compose.packageName = mailApp.packageName;
        compose.name = "com.pelvaro.email.activity.MessageCompose";
        compose.exported = true;
        compose.applicationInfo = mailApp.applicationInfo;
        shadowOf(context.getPackageManager()).installPackage(mailApp);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(compose);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("message/rfc822");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(mailApp.packageName, compose.name), send);
    }
}
