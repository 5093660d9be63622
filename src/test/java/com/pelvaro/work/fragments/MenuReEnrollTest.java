package com.pelvaro.work.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The side menu's re-enrol entry on a device enrolled with the management server: once confirmed,
 * the device is de-enrolled (the agent acknowledges the unenrolment to the server, gives up its
 * device admin and forgets the user) and the first run starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuReEnrollTest extends AgentLinkTestBase
{
    @Test
    public void reEnrolDeEnrolsAtTheServerAndStartsTheFirstRun() throws Exception
    {
        Intent intent = enrolOverTls(null);
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(ctx, AdminFunction.class);
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, intent).setup().get();
        FirstRunTest.connect(main);
        assertFalse(serverOut.toString().contains("answer SECURITY"));
        main.findViewById(R.id.reEnroll).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.reEnrollConfirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Android hands the de-enrolment's wake-up on to the running agent
        Intent wakeup = null;
        for (int i = 0; i < 800 && wakeup == null; i++, Thread.sleep(25), shadowOf(Looper.getMainLooper()).idle())
            for (Intent next; (next = shadowOf(main.getApplication()).getNextStartedService()) != null; )
                if (next.getBooleanExtra("wakeup", false))
                    wakeup = next;
        assertNotNull("the agent was not woken", wakeup);
        service.onStartCommand(wakeup, 0, 2);

        Intent firstRun = null;
        for (int i = 0; i < 1600 && firstRun == null; i++, Thread.sleep(25))
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main.getApplication()).getNextStartedActivity();
            if (next != null && FTUActivity.class.getName().equals(next.getComponent().getClassName()))
                firstRun = next;
        }
        assertNotNull(serverOut.toString(), firstRun);
        assertTrue(serverOut.toString(), serverSaid("answer SECURITY"));
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(KernelService.getScheduledSelectiveWipeNoResponse());
    }
}
