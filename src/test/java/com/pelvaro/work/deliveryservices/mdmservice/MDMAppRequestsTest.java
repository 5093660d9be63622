package com.pelvaro.work.deliveryservices.mdmservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelvaro.work.MAM.ManagedAppProvidersTest;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.AppManagementLinkTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * On a device enrolled with the MDM server, the app-management screen, opened by the store's install
 * link and by the main screen's removal of the app's tile, asks the store's MDM service (named in the account record) to update an installed
 * managed app, and to remove it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class MDMAppRequestsTest extends AgentLinkTestBase
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        if (m_store != null)
            m_store.stop();
    }

    /** The app-management screen that Android opens for the link (what follows AppManagementLinkTest.LINK): finished. */
    private static void work(String link) throws Exception
    {
        assertTrue("the screen did not finish", AppManagementLinkTest.followToEnd(link).isFinishing());
    }

    /** The entry of the main screen's context menu on the app's tile, once the grid shows the app. */
    private static void contextMenu(AllInOneActivity main, int appRowId, final int entry) throws Exception
    {
        GridView grid = null;
        int position = -1;
        for (int i = 0; i < 1600 && position < 0; i++, Thread.sleep(25))
        {
            shadowOf(Looper.getMainLooper()).idle();
            grid = (GridView) main.findViewById(R.id.gridview);
            for (int p = 0; grid != null && grid.getAdapter() != null && p < grid.getChildCount(); p++)
                if (grid.getAdapter().getItemId(p) == appRowId)
                    position = p;
        }
        assertTrue("the app is not on the main screen", position >= 0);
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(grid.getChildAt(position), position, appRowId);
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem()
        {
            public int getItemId() { return entry; }
            public ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
        });
    }

    @Test
    public void enrolledDeviceAsksTheMDMServiceToInstallAndUninstall() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        // enrolled with the MDM server, which names the store: the store's account that enrolment adds, on its main screen
        AndroidDatabaseHelper.deleteDatabase(context);
        AllInOneActivity main = enrolWithStore(m_store);
        int profileId = main.getIntent().getIntExtra("accountDBRowIdIntentKey", -1);
        assertTrue("no account", profileId > 0);
        // Notes installed on the device (its row is in the app list the sign-in fetched, which the main screen showed)
        Application notes = ApplicationHelper.getApplicationByResourceId(AndroidDatabaseHelper.getHelper(context), profileId, "app2");
        assertNotNull("Notes is not in the profile's app list", notes);
        ManagedAppProvidersTest.installPackage(context, LoopbackStore.NOTES, 10127);

        // the store's page sends the install link (as LoopbackStore.installNotes follows it)
        work(m_store.installLink(context, profileId, "app2"));
        assertTrue(m_store.requests.toString(), m_store.mdmApps.contains("app2"));

        // the tile's removal sends the uninstall link
        contextMenu(main, notes.m_id, R.id.removeFromWorkspace);
        Intent remove;
        do
            remove = shadowOf(main).getNextStartedActivity();
        while (remove != null && (remove.getData() == null || !remove.getData().getPath().equals("/AppUnInstall")));
        work(remove.getData().toString().substring(AppManagementLinkTest.LINK.length()));
        // after the MDM enrolment check of the uninstall's preconditions
        assertTrue(m_store.requests.contains("GET /Citrix/Store/mdm/device/enrollment"));
        assertTrue(m_store.requests.contains("POST /Citrix/Store/mdm/app/uninstall"));
        assertFalse(m_store.mdmApps.contains("app2"));
    }
}
