package com.pelvaro.work.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;
import com.tellelin.avenger.communication.KernelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The device-info page's refresh entry on a device enrolled with the management server: it asks the
 * agent to link to the server, which logs the device in with the certificate that enrolment gave it
 * to send the policies.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoRefreshTest extends AgentLinkTestBase
{
    @Test
    public void refreshLinksTheAgentToTheServer() throws Exception
    {
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, enrolOverTls(null)).setup().get();
        FirstRunTest.connect(main);
        // enrolled, the agent links again as the device, with the certificate the server gave it
        assertTrue(serverOut.toString(), serverSaid(" certificate CN="));
        int logins = logins();

        // the side menu's device-info entry
        main.findViewById(R.id.device_info).performClick();
        PreferenceHolderActivity page = next(main, PreferenceHolderActivity.class);
        // the services started before (enrolment's) are running
        while (shadowOf(page.getApplication()).getNextStartedService() != null)
            ;
        page.findViewById(R.id.refreshPolicy).performClick();
        Intent started = shadowOf(page.getApplication()).getNextStartedService();
        assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
        // Android hands the request on to the running agent
        service.onStartCommand(started, 0, 2);
        for (long end = System.currentTimeMillis() + 30000; logins() == logins && System.currentTimeMillis() < end; )
            Thread.sleep(100);
        assertEquals(serverOut.toString(), logins + 1, logins());
    }

    /** The logins with the device's certificate that the server accepted. */
    private int logins()
    {
        return serverOut.toString().split(" certificate CN=[^\n]*\nlogin accepted", -1).length - 1;
    }
}
