package com.pelvaro.work.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.work.UI.AppsGridAdapter;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider behind content://com.pelvaro.work.AppsProvider/applications, asked as the app grid
 * asks it for a profile signed in to the store on loopback: the app the user installed, not the
 * store's other app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class AppsProviderTest
{
    private static final String GRID_SELECTION = "profileId = ? AND (isInstalled = ? OR isInstalling = ? OR (dsKeywords LIKE ? AND isInstalled = ? AND isIconDownloaded = ? AND isMAMApp =?))";

    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    @Test
    public void gridQueryReturnsTheProfilesVisibleApps() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        int profileId = m_store.signIn(context);
        // of the store's two apps the user installs Mail; Notes stays in the store
        m_store.installMail(context, profileId);

        Cursor c = context.getContentResolver().query(Application.CONTENT_URI, AppsGridAdapter.requiredColumns, GRID_SELECTION,
                new String[] { String.valueOf(profileId), "1", "1", "%REQUIRED%", "0", "1", "1" }, "fName");
        List<String> names = new ArrayList<String>();
        while (c.moveToNext())
            names.add(c.getString(c.getColumnIndex("fName")));
        c.close();
        assertEquals("[Mail]", names.toString());
    }
}
