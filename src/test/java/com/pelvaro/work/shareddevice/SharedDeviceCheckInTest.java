package com.pelvaro.work.shareddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A shared device enrolled from the app's start with the management server, which marks it free (its
 * command 18) before the certificate that ends the enrolment: the main screen that enrolment opens
 * offers signing on from the side menu; the check-in screen refuses a wrong password, checks the user
 * in with the right one, keeps the checked-in user and closes once the user has read that it is
 * checked in; signing off checks out, and the entry follows the status the server answers each with.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDeviceCheckInTest extends AgentLinkTestBase
{
    @Test
    public void signOnChecksInAndSignOffChecksOut() throws Exception
    {
        shared = true;
        ActivityController<AllInOneActivity> main = Robolectric.buildActivity(AllInOneActivity.class, enrolOverTls(null)).setup();
        FirstRunTest.connect(main.get());
        assertEquals(SharedDevice.STATUS_CHECKED_OUT, SharedDevice.getStatus(ctx));
        Button entry = (Button) main.get().findViewById(R.id.sign_off_button);
        assertEquals(ctx.getString(R.string.signOn), entry.getText().toString());

        entry.performClick();
        SharedDeviceCheckInActivity checkIn = next(main.get(), SharedDeviceCheckInActivity.class);
        ((EditText) checkIn.findViewById(R.id.username_ftuaddaccount)).setText("alice");
        ((EditText) checkIn.findViewById(R.id.password_ftuaddaccount)).setText("wrong");
        checkIn.findViewById(R.id.logon_ftuaddacount).performClick();
        AlertDialog refused = FirstRunTest.waitForAlert();
        assertNotNull(serverOut.toString(), refused);
        assertEquals(ctx.getString(R.string.sharedDeviceUnauthorized), shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) checkIn.findViewById(R.id.password_ftuaddaccount)).setText("secret");
        checkIn.findViewById(R.id.logon_ftuaddacount).performClick();
        AlertDialog done = FirstRunTest.waitForAlert();
        assertNotNull(serverOut.toString(), done);
        assertTrue(serverOut.toString(), serverOut.toString().contains("doCheckin: user=alice 200 OK"));
        assertEquals("alice", SharedDevice.getCheckedInUsername(ctx));
        assertEquals(String.format(ctx.getString(R.string.sharedDeviceCheckedIn), "alice"), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checkIn.isFinishing());
        awaitStatus(SharedDevice.STATUS_CHECKED_IN);
        main.pause().resume(); // back from the check-in screen
        awaitEntry(entry, R.string.signout);

        entry.performClick();
        awaitStatus(SharedDevice.STATUS_CHECKED_OUT);
        assertTrue(serverOut.toString(), serverOut.toString().contains("doCheckout: user=alice 200 OK"));
        awaitEntry(entry, R.string.signOn);
    }

    /** Waits for the shared-device status that the server's command sets. */
    private void awaitStatus(int status) throws InterruptedException
    {
        for (int i = 0; i < 1600 && SharedDevice.getStatus(ctx) != status; i++, Thread.sleep(25))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(serverOut.toString(), status, SharedDevice.getStatus(ctx));
    }

    /** Waits for the side menu's entry to read the text. */
    private void awaitEntry(Button entry, int text) throws InterruptedException
    {
        for (int i = 0; i < 800 && !entry.getText().toString().equals(ctx.getString(text)); i++, Thread.sleep(25))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(text), entry.getText().toString());
    }
}
