package com.pelvaro.work.shareddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import mgmtserver.ManagementServer;

/**
 * Checking in on a shared device from the side menu's entry: the check-in screen sends the user's
 * name and password to the management server the device is enrolled with, keeps the checked-in
 * user and closes once the user has read that it is checked in; signing on and off from the menu checks in and out.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDeviceCheckInTest extends AgentLinkTestBase
{
    private final ByteArrayOutputStream m_serverOut = new ByteArrayOutputStream();
    private ManagementServer m_server;

    @Before
    public void startServer() throws Exception
    {
        m_server = new ManagementServer(0, false, "alice", "s3cret", null, null, new PrintStream(m_serverOut, true));
        new Thread(m_server).start();
        // the server the device enrolled with, as enrolment keeps it
        RuntimeEnvironment.getApplication().getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                .putString("ip", InetAddress.getLoopbackAddress().getHostAddress()).putInt("port", m_server.getPort())
                .putString("path", "zdm").putBoolean("usePortSSL", false).commit();
    }

    @After
    public void stopServer() throws Exception
    {
        m_server.close();
    }

    private static AlertDialog waitForAlert() throws InterruptedException
    {
        // the alert after the progress dialog
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && !(alert instanceof ProgressDialog))
                return alert;
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void checkInKeepsTheUserAndCloses() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        SharedDeviceCheckInActivity checkIn = Robolectric.buildActivity(SharedDeviceCheckInActivity.class).setup().get();
        FirstRunTest.connect(checkIn);
        ((EditText) checkIn.findViewById(R.id.username_ftuaddaccount)).setText("alice");
        ((EditText) checkIn.findViewById(R.id.password_ftuaddaccount)).setText("wrong");
        checkIn.findViewById(R.id.logon_ftuaddacount).performClick();
        AlertDialog refused = waitForAlert();
        assertNotNull(m_serverOut.toString(), refused);
        assertEquals(context.getString(R.string.sharedDeviceUnauthorized), shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();

        ((EditText) checkIn.findViewById(R.id.password_ftuaddaccount)).setText("s3cret");
        checkIn.findViewById(R.id.logon_ftuaddacount).performClick();
        AlertDialog done = waitForAlert();
        assertNotNull(m_serverOut.toString(), done);
        assertTrue(m_serverOut.toString(), m_serverOut.toString().contains("doCheckin: user=alice 200 OK"));
        assertEquals("alice", SharedDevice.getCheckedInUsername(context));
        assertEquals(String.format(context.getString(R.string.sharedDeviceCheckedIn), "alice"), shadowOf(done).getMessage().toString());
        assertTrue("the message names the user", shadowOf(done).getMessage().toString().contains("alice"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checkIn.isFinishing());
    }

    /**
     * On a shared device linked to its server, which marks it free (its command 18): signing on from
     * the side menu checks in, signing off checks out, and the entry follows the status the server
     * answers each with.
     */
    @Test
    public void signOnChecksInAndSignOffChecksOut() throws Exception
    {
        AndroidDatabaseHelper.deleteDatabase(ctx);
        startServer("SECURITY 12 01 00000000", 0);
        startAgent();
        awaitStatus(SharedDevice.STATUS_CHECKED_OUT);
        Intent intent = new Intent(ctx, AllInOneActivity.class).putExtra("typeOfServerIntentKey", WorkUtils.getServerType(ctx).name());
        ActivityController<AllInOneActivity> main = Robolectric.buildActivity(AllInOneActivity.class, intent).setup();
        FirstRunTest.connect(main.get());
        Button entry = (Button) main.get().findViewById(R.id.sign_off_button);
        assertEquals(ctx.getString(R.string.signOn), entry.getText().toString());

        entry.performClick();
        Intent next = FirstRunTest.waitForStarted(main.get());
        assertEquals(SharedDeviceCheckInActivity.class.getName(), next.getComponent().getClassName());
        SharedDeviceCheckInActivity checkIn = Robolectric.buildActivity(SharedDeviceCheckInActivity.class, next).setup().get();
        ((EditText) checkIn.findViewById(R.id.username_ftuaddaccount)).setText("alice");
        ((EditText) checkIn.findViewById(R.id.password_ftuaddaccount)).setText("secret");
        checkIn.findViewById(R.id.logon_ftuaddacount).performClick();
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStatus(SharedDevice.STATUS_CHECKED_IN);
        main.pause().resume(); // back from the check-in screen
        for (int i = 0; i < 800 && !entry.getText().toString().equals(ctx.getString(R.string.signout)); i++, Thread.sleep(25))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.signout), entry.getText().toString());

        entry.performClick();
        awaitStatus(SharedDevice.STATUS_CHECKED_OUT);
        assertTrue(serverOut.toString(), serverOut.toString().contains("doCheckout: user=alice 200 OK"));
        for (int i = 0; i < 800 && !entry.getText().toString().equals(ctx.getString(R.string.signOn)); i++, Thread.sleep(25))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.signOn), entry.getText().toString());
    }

    /** Waits for the shared-device status that the server's command sets. */
    private void awaitStatus(int status) throws InterruptedException
    {
        for (int i = 0; i < 1600 && SharedDevice.getStatus(ctx) != status; i++, Thread.sleep(25))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(serverOut.toString(), status, SharedDevice.getStatus(ctx));
    }
}
