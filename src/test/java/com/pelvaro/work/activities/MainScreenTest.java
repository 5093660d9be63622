package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.tellelin.avenger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen after the first run: the pager with the app grid, filled from the apps
 * provider, and the side menu, whose entries open the settings pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    private AllInOneActivity m_main;

    @Before
    public void openMainScreen() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        Account account = new Account(helper);
        account.m_profileName = "Store";
        account.m_hostName = "https://127.0.0.1:1/";
        int profileId = (int) account.create();
        for (String name : new String[] { "Mail", "Browser" })
        {
            Application app = new Application(helper);
            app.m_fName = name;
            app.m_isMAMApp = 1;
            app.m_mamPackage = "com.example." + name.toLowerCase();
            app.m_isInstalled = true;
            app.create(profileId);
        }
        Intent intent = new Intent(context, AllInOneActivity.class);
        intent.putExtra("accountDBRowIdIntentKey", profileId);
        m_main = Robolectric.buildActivity(AllInOneActivity.class, intent).setup().get();
    }

    private static void settle() throws InterruptedException
    {
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void mainScreenShowsTheAccountsApps() throws Exception
    {
        GridView grid = null;
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            grid = (GridView) m_main.findViewById(R.id.gridview);
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 3)
                break;
            Thread.sleep(50);
        }
        // the add-app tile first, then the two apps
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void menuEntriesOpenTheSettingsPages() throws Exception
    {
        settle();
        int[] entries = { R.id.edit_account, R.id.device_info, R.id.about };
        int[] shown = { R.id.storeName, R.id.deviceModel, R.id.cancelButton };
        for (int i = 0; i < entries.length; i++)
        {
            m_main.findViewById(entries[i]).performClick();
            Intent page = shadowOf(m_main).getNextStartedActivity();
            assertEquals(PreferenceHolderActivity.class.getName(), page.getComponent().getClassName());
            PreferenceHolderActivity holder = Robolectric.buildActivity(PreferenceHolderActivity.class, page).setup().get();
            settle();
            TextView text = (TextView) holder.findViewById(shown[i]);
            assertNotNull(text);
            assertTrue("empty " + holder.getResources().getResourceEntryName(shown[i]), text.getText().length() > 0);
        }
    }
}
