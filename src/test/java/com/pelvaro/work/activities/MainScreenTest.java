package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.log.activities.SendLogsActivity;
import com.pelvaro.work.support.GTA.GTAChatActivity;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main screen after the first run against the store on loopback: the pager with the app grid,
 * filled from the apps provider, whose tiles send the app-management links, the support page, and
 * the side menu, whose entries open the settings pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class MainScreenTest
{
    private LoopbackStore m_store;

    private AllInOneActivity m_main;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    /**
     * One sign-in a test class (LoopbackStore.signIn): the pages in turn, then the grid once the
     * user installed the store's two apps.
     */
    @Test
    public void mainScreenAfterTheFirstRun() throws Exception
    {
        // the store's account gives the support contacts
        m_store = new LoopbackStore(LoopbackStore.dataWithAccountProperties(
                "<property name=\"SUPPORT_PHONE\" value=\"+15550100\"/><property name=\"GTA_CHAT\" value=\"chat-token\"/>"));
        Context context = RuntimeEnvironment.getApplication();
        m_main = m_store.signedIn(context);
        supportPageShowsStatusAndCallsChatsAndMails();
        menuEntriesOpenTheSettingsPages();

        int profileId = m_main.getIntent().getIntExtra("accountDBRowIdIntentKey", -1);
        m_store.installNotes(context, profileId, 10129);
        m_store.installMail(context, profileId);
        // the user opens the app again from the launcher
        leaveStartedAside();
        Intent main = FirstRunTest.waitForStarted(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertEquals(AllInOneActivity.class.getName(), main.getComponent().getClassName());
        m_main = Robolectric.buildActivity(AllInOneActivity.class, main).setup().get();
        FirstRunTest.connect(m_main);
        mainScreenShowsTheAccountsApps();
        gridTilesSendTheAppManagementLinks();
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
        for (int i = 0; i < 600; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            grid = (GridView) m_main.findViewById(R.id.gridview);
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 3)
                break;
            Thread.sleep(50);
        }
        return grid;
    }

    private void mainScreenShowsTheAccountsApps() throws Exception
    {
        // the add-app tile first, then the two apps
        assertEquals(3, loadedGrid().getAdapter().getCount());
    }

    /** The support page: its status, and its call, chat and mail buttons. */
    private void supportPageShowsStatusAndCallsChatsAndMails() throws Exception
    {
        View call = m_main.findViewById(R.id.supportCall);
        for (int i = 0; i < 1200 && call.getVisibility() != View.VISIBLE; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // each button shows its own placeholder and is named by its own word
        Set<String> words = new HashSet<>();
        for (int id : new int[] {R.id.supportCall, R.id.supportChat, R.id.supportMail})
        {
            ImageButton button = (ImageButton) m_main.findViewById(id);
            assertNotNull(button.getDrawable());
            words.add(button.getContentDescription().toString());
        }
        assertEquals(3, words.size());
        // the account is signed in
        assertEquals(m_main.getString(R.string.connectedToMeWork), ((TextView) m_main.findViewById(R.id.connectedToMeWork)).getText().toString());

        leaveStartedAside();
        call.performClick();
        Intent dial = FirstRunTest.waitForStarted(m_main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        // the chat asks for the user's e-mail address, which the account does not have yet
        m_main.findViewById(R.id.supportChat).performClick();
        AlertDialog ask = FirstRunTest.waitForAlert();
        assertNotNull("no address asked", ask);
        ((EditText) ask.findViewById(R.id.firstEditField)).setText("alice@example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chat = FirstRunTest.waitForStarted(m_main);
        assertEquals(GTAChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice@example.com", chat.getStringExtra("KEY_GTACHAT_EMAIL"));
        assertEquals("chat-token", chat.getStringExtra("KEY_GTACHAT_TOKEN"));

        m_main.findViewById(R.id.supportMail).performClick();
        assertEquals(SendLogsActivity.class.getName(), FirstRunTest.waitForStarted(m_main).getComponent().getClassName());
    }

    /** Leaves aside what was started before (the queue is the app's: the screens before the main screen too). */
    private void leaveStartedAside()
    {
        while (shadowOf(m_main).getNextStartedActivity() != null)
            ;
    }

    /** The grid's tile taps and context menu entries send the app-management links. */
    private void gridTilesSendTheAppManagementLinks() throws Exception
    {
        final GridView grid = loadedGrid();
        // the tiles in the store's order: Mail, then Notes (app2), a managed app
        final int notes = 2;
        String app = grid.getAdapter().getItemId(notes) + "";
        String profile = String.valueOf(m_main.getIntent().getIntExtra("accountDBRowIdIntentKey", -1));
        leaveStartedAside();

        // the store tile opens the web store, an app tile launches the app
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        Intent link = shadowOf(m_main).getNextStartedActivity();
        assertEquals("com.pelvaro.meatwork://AppMgmt/LaunchWebStore?profileId=" + profile, link.getDataString());
        assertEquals(AppManagementActivity.class.getName(), m_main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        grid.performItemClick(grid.getChildAt(notes), notes, grid.getAdapter().getItemId(notes));
        assertEquals("com.pelvaro.meatwork://AppMgmt/AppLaunch?profileId=" + profile + "&appRowId=" + app,
                shadowOf(m_main).getNextStartedActivity().getDataString());

        // the context menu: a shortcut holding the install link, and removal
        final int[] entry = new int[1];
        MenuItem item = new RoboMenuItem()
        {
            public int getItemId() { return entry[0]; }
            public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(grid.getChildAt(notes), notes, 0); }
        };
        entry[0] = R.id.createShortcut;
        m_main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Uri install = ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData();
        assertEquals("/AppInstall", install.getPath());
        assertEquals(AccountHelper.getAccount(AndroidDatabaseHelper.getHelper(m_main), Integer.parseInt(profile)).m_serviceRecordId,
                install.getQueryParameter("store"));
        assertEquals("Notes", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(m_store.base + "/Citrix/Store/resources/app2", install.getQueryParameter("appURL"));
        entry[0] = R.id.removeFromWorkspace;
        m_main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        assertEquals("com.pelvaro.meatwork://AppMgmt/AppUnInstall?profileId=" + profile + "&appRowId=" + app,
                shadowOf(m_main).getNextStartedActivity().getDataString());
    }

    private void menuEntriesOpenTheSettingsPages() throws Exception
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
            TextView text = null;
            for (int w = 0; w < 60 && (text == null || text.getText().length() == 0); w++)
            {
                settle();
                text = (TextView) holder.findViewById(shown[i]);
            }
            assertNotNull(text);
            assertTrue("empty " + holder.getResources().getResourceEntryName(shown[i]), text.getText().length() > 0);
        }
    }
}
