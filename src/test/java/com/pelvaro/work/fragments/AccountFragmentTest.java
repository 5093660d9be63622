package com.pelvaro.work.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The account settings page (PreferenceHolderActivity, accountTag) of an account signed in to the
 * store on loopback: it shows the device name the store registered, and deleting the account
 * removes it and starts the app again from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class AccountFragmentTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    /** The account's settings page that the fragment tag names. */
    static PreferenceHolderActivity page(Context context, int profileId, String tag)
    {
        Intent intent = new Intent(context, PreferenceHolderActivity.class);
        intent.putExtra("accountDBRowIdIntentKey", profileId);
        intent.putExtra("preferenceActivityFragementKey", tag);
        intent.putExtra("typeOfServerIntentKey", "MAM_TYPE");
        return Robolectric.buildActivity(PreferenceHolderActivity.class, intent).setup().get();
    }

    @Test
    public void accountPageShowsTheDeviceAndDeletesTheAccount() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        int profileId = m_store.signIn(context);

        PreferenceHolderActivity page = page(context, profileId, "accountTag");
        TextView device = (TextView) page.findViewById(R.id.deviceNameSummary);
        for (int i = 0; i < 400 && device.getText().length() == 0; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("no device name", device.getText().length() > 0);

        page.findViewById(R.id.deleteAccount).performClick();
        Intent started = FirstRunTest.waitForStarted(page);
        assertNotNull("the app was not restarted", started);
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertNull("the account is still there", AccountHelper.getAccount(AndroidDatabaseHelper.getHelper(context), profileId));
        assertTrue(page.isFinishing());
    }
}
