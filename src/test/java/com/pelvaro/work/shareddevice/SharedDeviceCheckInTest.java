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
import android.widget.EditText;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import mgmtserver.ManagementServer;

/**
 * Checking in on a shared device from the side menu's entry: the check-in screen sends the user's
 * name and password to the management server the device is enrolled with, keeps the checked-in
 * user and closes once the user has read that it is checked in; signing off from the menu checks out.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDeviceCheckInTest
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

    /** The checked-in user signs off from the side menu: the device is checked out at the server. */
    @Test
    public void signOffChecksOut() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        WorkUtils.setMDMEnrolled(context, true);
        SharedDevice.setCheckedInUsername(context, "alice");
        SharedDevice.setStatus(context, SharedDevice.STATUS_CHECKED_IN);
        Intent intent = new Intent(context, AllInOneActivity.class).putExtra("typeOfServerIntentKey", WorkUtils.getServerType(context).name());
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, intent).setup().get();
        FirstRunTest.connect(main);
        main.findViewById(R.id.sign_off_button).performClick();
        for (int i = 0; i < 200 && !m_serverOut.toString().contains("doCheckout"); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(m_serverOut.toString(), m_serverOut.toString().contains("doCheckout: user=alice 200 OK"));
    }
}
