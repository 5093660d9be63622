package com.pelvaro.work.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceCheckInActivity;
import com.tellelin.avenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The side menu of an enrolled shared device whose user has checked out: its sign-on entry opens
 * the check-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuOverlayFragmentTest
{
    @Test
    public void sharedDeviceSignOnOpensTheCheckInScreen() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        WorkUtils.setMDMEnrolled(context, true);
        SharedDevice.setStatus(context, SharedDevice.STATUS_CHECKED_OUT);
        Intent intent = new Intent(context, AllInOneActivity.class).putExtra("typeOfServerIntentKey", WorkUtils.getServerType(context).name());
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class, intent).setup().get();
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
