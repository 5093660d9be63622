package com.pelvaro.work.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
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
 * The edit-account page (PreferenceHolderActivity, editAccountTag) that the main screen's side menu
 * opens: tapping the e-mail row, typing an address and saving keeps it with the account and shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class EditAccountFragmentTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    private static void settle(TextView shown, String text) throws InterruptedException
    {
        for (int i = 0; i < 800 && !text.equals(shown.getText().toString()); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void savedEmailIsKeptWithTheAccount() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        AllInOneActivity main = m_store.signedIn(context);
        int profileId = main.getProfileId();

        // the side menu's account entry
        main.findViewById(R.id.edit_account).performClick();
        Intent next = FirstRunTest.waitForStarted(main);
        assertEquals(PreferenceHolderActivity.class.getName(), next.getComponent().getClassName());
        PreferenceHolderActivity page = Robolectric.buildActivity(PreferenceHolderActivity.class, next).setup().get();
        TextView storeName = (TextView) page.findViewById(R.id.storeName);
        settle(storeName, "Store");
        assertEquals("Store", storeName.getText().toString());

        page.findViewById(R.id.storeEmailLL).performClick();
        ((EditText) page.findViewById(R.id.storeEmailEdit)).setText("alice@example.com");
        page.findViewById(R.id.storeSaveButton).performClick();
        TextView email = (TextView) page.findViewById(R.id.storeEmail);
        settle(email, "alice@example.com");
        assertEquals("alice@example.com", email.getText().toString());
        assertEquals("alice@example.com", AccountHelper.getAccount(AndroidDatabaseHelper.getHelper(context), profileId).m_userEmail);
    }
}
