package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.AccountServices;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.log.activities.SendLogsActivity;
import com.pelvaro.work.support.GTA.GTAChatActivity;
import com.tellelin.avenger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/**
 * The main screen after the first run: the pager with the app grid, filled from the apps
 * provider, whose tiles send the app-management links, the support page, and the side menu,
 * whose entries open the settings pages.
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
        account.m_serviceRecordId = "sr-1";
        account.m_userEmail = "alice@example.com";
        int profileId = (int) account.create();
        // the support contacts the account record gave
        AccountServices services = new AccountServices(helper);
        services.m_profileId = profileId;
        services.m_supportPhone = "+15550100";
        services.m_GTAChatToken = "chat-token";
        services.create();
        for (String name : new String[] { "Mail", "Browser" })
        {
            Application app = new Application(helper);
            app.m_fName = name;
            app.m_isMAMApp = 1;
            app.m_mamPackage = "com.example." + name.toLowerCase();
            app.m_isInstalled = true;
            app.m_dsResourceId = "res-" + name;
            app.m_dsResourceDetailsURL = "https://127.0.0.1:1/Citrix/Store/resources/res-" + name;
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

    private GridView loadedGrid() throws InterruptedException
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
        return grid;
    }

    @Test
    public void mainScreenShowsTheAccountsApps() throws Exception
    {
        // the add-app tile first, then the two apps
        assertEquals(3, loadedGrid().getAdapter().getCount());
    }

    /** The support page: its status, and its call, chat and mail buttons. */
    @Test
    public void supportPageShowsStatusAndCallsChatsAndMails() throws Exception
    {
        View call = m_main.findViewById(R.id.supportCall);
        for (int i = 0; i < 100 && call.getVisibility() != View.VISIBLE; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // the account is not signed in
        assertEquals(m_main.getString(R.string.signedOffFromMeWork), ((TextView) m_main.findViewById(R.id.connectedToMeWork)).getText().toString());

        leaveStartedAside();
        call.performClick();
        Intent dial = waitForStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        m_main.findViewById(R.id.supportChat).performClick();
        Intent chat = waitForStarted();
        assertEquals(GTAChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice@example.com", chat.getStringExtra("KEY_GTACHAT_EMAIL"));
        assertEquals("chat-token", chat.getStringExtra("KEY_GTACHAT_TOKEN"));

        m_main.findViewById(R.id.supportMail).performClick();
        assertEquals(SendLogsActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    /** Leaves aside what the main screen started by itself (the sign-in screen it asks for). */
    private void leaveStartedAside()
    {
        while (shadowOf(m_main).getNextStartedActivity() != null)
            ;
    }

    private Intent waitForStarted() throws InterruptedException
    {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(m_main).getNextStartedActivity();
            Thread.sleep(25);
        }
        return started;
    }

    /** The grid's tile taps and context menu entries send the app-management links. */
    @Test
    public void gridTilesSendTheAppManagementLinks() throws Exception
    {
        final GridView grid = loadedGrid();
        String app = grid.getAdapter().getItemId(1) + "";
        String profile = String.valueOf(m_main.getIntent().getIntExtra("accountDBRowIdIntentKey", -1));
        leaveStartedAside();

        // the store tile opens the web store, an app tile launches the app
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        Intent link = shadowOf(m_main).getNextStartedActivity();
        assertEquals("com.pelvaro.meatwork://AppMgmt/LaunchWebStore?profileId=" + profile, link.getDataString());
        assertEquals(AppManagementActivity.class.getName(), m_main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        assertEquals("com.pelvaro.meatwork://AppMgmt/AppLaunch?profileId=" + profile + "&appRowId=" + app,
                shadowOf(m_main).getNextStartedActivity().getDataString());

        // the context menu: a shortcut holding the install link, and removal
        final int[] entry = new int[1];
        MenuItem item = new RoboMenuItem()
        {
            public int getItemId() { return entry[0]; }
            public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(grid.getChildAt(1), 1, 0); }
        };
        entry[0] = R.id.createShortcut;
        m_main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Uri install = ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData();
        assertEquals("/AppInstall", install.getPath());
        assertEquals("sr-1", install.getQueryParameter("store"));
        assertTrue(install.getQueryParameter("appURL").endsWith("/Citrix/Store/resources/res-" + shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)));
        entry[0] = R.id.removeFromWorkspace;
        m_main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        assertEquals("com.pelvaro.meatwork://AppMgmt/AppUnInstall?profileId=" + profile + "&appRowId=" + app,
                shadowOf(m_main).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuEntriesOpenTheSettingsPages() throws Exception
    {
        settle();
        leaveStartedAside();
        int[] entries = { R.id.edit_account, R.id.device_info, R.id.about };
        int[] shown = { R.id.storeName, R.id.deviceModel, R.id.deviceAppVersion }; // About shows the app's version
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
