package com.pelvaro.work.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.work.UI.AppsGridAdapter;
import com.pelvaro.work.database.Dao.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider behind content://com.pelvaro.work.AppsProvider/applications, asked as the app grid
 * asks it: installed (or installing) apps of one profile, and required managed apps not yet
 * installed once their icon is there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsProviderTest
{
    private static final String GRID_SELECTION = "profileId = ? AND (isInstalled = ? OR isInstalling = ? OR (dsKeywords LIKE ? AND isInstalled = ? AND isIconDownloaded = ? AND isMAMApp =?))";

    private static void addApp(AndroidDatabaseHelper helper, int profileId, String name, boolean installed, String keywords, boolean iconDownloaded)
    {
        Application app = new Application(helper);
        app.m_fName = name;
        app.m_isMAMApp = 1;
        app.m_mamPackage = "com.example." + name.toLowerCase();
        app.m_isInstalled = installed;
        app.m_dsKeywords = keywords;
        app.m_iconDownloaded = iconDownloaded;
        app.create(profileId);
    }

    @Test
    public void gridQueryReturnsTheProfilesVisibleApps()
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        addApp(helper, 1, "Mail", true, null, true);
        addApp(helper, 1, "Browser", false, "Featured,REQUIRED", true);
        addApp(helper, 1, "Notes", false, "REQUIRED", false);
        addApp(helper, 1, "Chat", false, null, true);
        addApp(helper, 2, "Other", true, null, true);

        Cursor c = context.getContentResolver().query(Application.CONTENT_URI, AppsGridAdapter.requiredColumns, GRID_SELECTION,
                new String[] { "1", "1", "1", "%REQUIRED%", "0", "1", "1" }, "fName");
        List<String> names = new ArrayList<String>();
        while (c.moveToNext())
            names.add(c.getString(c.getColumnIndex("fName")));
        c.close();
        assertEquals("[Browser, Mail]", names.toString());
    }
}
