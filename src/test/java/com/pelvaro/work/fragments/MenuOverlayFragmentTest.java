package com.pelvaro.work.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.Button;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceCheckInActivity;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The side menu of a shared device enrolled with the management server, which marks it free (its
 * command 18): its sign-on entry opens the check-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuOverlayFragmentTest extends AgentLinkTestBase
{
    @Test
    public void sharedDeviceSignOnOpensTheCheckInScreen() throws Exception
    {
        shared = true;
        Intent intent = enrolOverTls(null);
        assertEquals(serverOut.toString(), SharedDevice.STATUS_CHECKED_OUT, SharedDevice.getStatus(ctx));
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, intent).setup().get();
        FirstRunTest.connect(main);
        Button sign = (Button) main.findViewById(R.id.sign_off_button);
        assertEquals(main.getString(R.string.signOn), sign.getText().toString());

        sign.performClick();
        Intent started = null;
        for (Intent next; started == null && (next = FirstRunTest.waitForStarted(main)) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(SharedDeviceCheckInActivity.class.getName()))
                started = next;
        assertNotNull("the check-in screen was not opened", started);
    }
}
