/*
 * Static SQLite access to the maminstallertable rows, which are keyed by package name. It inserts
 * or updates a package's record, changes its install state and file paths, looks rows up by name
 * or by install state 3, and deletes rows by package, by state or by profile. Every method except
 * onDeleteProfile goes through the SQLiteDatabase returned by AndroidDatabaseHelper.getDatabase();
 * onDeleteProfile takes the database directly. Methods that return a Cursor pass it to the caller,
 * who must close it, while the boolean and MAMInstallTable lookups close their own cursors. Writes
 * are matched on mampkgname, so every row with that name is affected.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.MAMInstallTable;

public class MamAppInstallHelper
{
    /**
     * Has no transaction of its own, so it runs inside whatever transaction the caller already
     * holds on that database.
     */
    protected static void onDeleteProfile(SQLiteDatabase db, int profileRowId) {
        String whereClause = "profileId = ?";
        db.delete("maminstallertable", whereClause, new String[] {
                Long.toString(profileRowId) });
    }

    public static void updateMAMInstallerAppState(AndroidDatabaseHelper helper,String pkgName,String mamPathName,int installState,String apkfileName)
    {
        ContentValues mamInstallerUpdateValues = new ContentValues();
        // A null path or apk name leaves that column as it was instead of clearing it, and only
        // maminstallState is always written. For example, ("pkg", null, 3, null) changes just the
        // state to 3.
        if (null != mamPathName)
            mamInstallerUpdateValues.put("mamTmpFilePath", mamPathName);
        mamInstallerUpdateValues.put("maminstallState", installState);
        if (apkfileName != null)
            mamInstallerUpdateValues.put("mamapkPath", apkfileName);
        String whereClause = "mampkgname = ?";
        // If update throws, endTransaction runs without setTransactionSuccessful, so the change is
        // rolled back.
        try {
            helper.getDatabase().beginTransaction();
            helper.getDatabase().update("maminstallertable", mamInstallerUpdateValues, whereClause,new String[] { pkgName });
            helper.getDatabase().setTransactionSuccessful();
        } finally {
            helper.getDatabase().endTransaction();
        }
    }

    /**
     * Lists the rows of every package whose state is 3, not just one package; the caller must
     * close the cursor.
     */
    public static Cursor getMAMCursorInstalling(AndroidDatabaseHelper helper )
    {
        String whereClause = "maminstallState = ?";
        Cursor cur= helper.getDatabase().query("maminstallertable",
                null,
                whereClause,
                new String[]{String.valueOf(3)},
                null, null, null);
        return cur;
    }

    public static Cursor getMAMCursorAllApps(AndroidDatabaseHelper helper)
    {
        Cursor cur= helper.getDatabase().query("maminstallertable",
                null,
                null,
                null,
                null, null, null);
        return cur;
    }

    /**
     * True when at least one row has exactly this package name; the cursor is closed before
     * returning.
     */
    public static boolean getMAMDownloadPkgAvailable(AndroidDatabaseHelper helper, String mamPkgName)
    {
        boolean m_bentry = false;
        String whereClause =  "mampkgname = ?";
        Cursor c = helper.getDatabase().query("maminstallertable",
                null,
                whereClause,
                new String[] { mamPkgName },
                null, null, null);

        if (c.getCount() > 0)
            m_bentry = true;
        c.close();
        return m_bentry;
    }

    public static void deleteAppMAMInstallerEntry(AndroidDatabaseHelper helper ,String pkgName) {
        String whereClause = "mampkgname = ?";
        try {
            helper.getDatabase().beginTransaction();
            helper.getDatabase().delete("maminstallertable", whereClause, new String[] { pkgName });
            helper.getDatabase().setTransactionSuccessful();
        } finally {
            helper.getDatabase().endTransaction();
        }
    }
    /**
     * Removes every row in state 3 for all packages, with no transaction of its own.
     */
    public static void deleteAppBeingInstalled(AndroidDatabaseHelper  db) {
        String whereClause = "maminstallState = ?";
        db.getDatabase().delete("maminstallertable",
                whereClause,
                new String[] { String.valueOf(3) });
    }

    /**
     * Chooses the write by existence: if a row with pkgName exists it is overwritten, otherwise a
     * new row is inserted. The lookup and the write are separate steps and are not wrapped in one
     * transaction.
     */
    public static void updateOrInsertMAMInstallerPackage(AndroidDatabaseHelper helper, String pkgName, String mamPkgId,int profileId, int appstate, String dsResourceId, String apkfileName,byte[] icondata,String downloadUrl)
    {
        Cursor c = MamAppInstallHelper.getMAMInstallerCursor(helper,pkgName);
        if (c.moveToFirst())
        {
            MamAppInstallHelper.updateMAMInstallerPackage(helper, pkgName, mamPkgId, profileId, appstate, dsResourceId, apkfileName, icondata,downloadUrl);
        }
        else
        {
            MamAppInstallHelper.insertMAMInstallerPackage(helper, pkgName, mamPkgId, profileId, appstate, dsResourceId, apkfileName, icondata,downloadUrl);
        }
        c.close();
    }

    public static void insertMAMInstallerPackage(AndroidDatabaseHelper helper, String pkgName, String mamPkgId,int profileId, int appstate, String dsResourceId, String apkfileName,byte[] icondata,String downloadUrl )
    {
        ContentValues values = new ContentValues();
        values.put("mampkgname", pkgName);
        values.put("profileId", profileId);
        values.put("mamPkgGUID", mamPkgId);
        values.put("maminstallState", appstate);
        values.put("dsResourceId", dsResourceId);
        // A missing icon is stored explicitly as SQL NULL. The apk name goes to fname here,
        // whereas updateMAMInstallerAppState writes its apk name to mamapkPath.
        if(icondata == null) {
            values.putNull("icon");
        }
        else
            values.put("icon",icondata);

        values.put("fname", apkfileName);
        values.put("downloadUrl", downloadUrl);
        helper.getDatabase().insert("maminstallertable", null, values);
    }

    /**
     * Rewrites every column that insert sets. Unlike updateMAMInstallerAppState it does not skip
     * nulls, so a null icon clears the stored icon to NULL.
     */
    public static void updateMAMInstallerPackage(AndroidDatabaseHelper helper, String pkgName, String mamPkgId,int profileId, int appstate, String dsResourceId, String apkfileName,byte[] icondata,String downloadUrl )
    {
        try {
            helper.getDatabase().beginTransaction();
            ContentValues values = new ContentValues();
            values.put("mampkgname", pkgName);
            values.put("profileId", profileId);
            values.put("mamPkgGUID", mamPkgId);
            values.put("maminstallState", appstate);
            values.put("dsResourceId", dsResourceId);
            if (icondata == null) {
                values.putNull("icon");
            }
            else {
                values.put("icon", icondata);
            }
            values.put("fname", apkfileName);
            values.put("downloadUrl", downloadUrl);
            String whereClause = "mampkgname= ?";
            helper.getDatabase().update("maminstallertable", values, whereClause, new String[] { pkgName });
            helper.getDatabase().setTransactionSuccessful();
        } finally {
            helper.getDatabase().endTransaction();
        }
    }
    /**
     * Returns every row for the package, in no specified order; the caller must close the cursor.
     */
    public static Cursor getMAMInstallerCursor(AndroidDatabaseHelper helper ,String packageName)
    {
        String whereClause = "mampkgname = ?";
        Cursor cur= helper.getDatabase().query("maminstallertable",
                null,
                whereClause,
                new String[] { packageName },
                null, null, null);

        return cur;
    }
    /**
     * Private two-argument overload that narrows the state 3 lookup to one package; callers
     * outside the class see only the one-argument version, which lists all packages.
     */
    private static Cursor getMAMCursorInstalling(AndroidDatabaseHelper db, String pkgRequestedForInstall )
    {
        String whereClause = "maminstallState = ? AND mampkgname = ?";

        return db.getDatabase().query("maminstallertable", null,
                whereClause, new String[] { String.valueOf(3), pkgRequestedForInstall }, null,
                null, null);
    }

    /**
     * Returns null when no row matches. If several rows share the name, only the first row in the
     * cursor is converted.
     */
    public static MAMInstallTable getAppTable(AndroidDatabaseHelper db, String packageName)
    {
        MAMInstallTable mamInstallTable = null;
        Cursor mamCursor = getMAMInstallerCursor(db,packageName);
        if (mamCursor.moveToFirst())
        {
            mamInstallTable = MAMInstallTable.createFromCursor(db, mamCursor);
        }
        mamCursor.close();
        return mamInstallTable;
    }
    public static MAMInstallTable getInstallingAppTable(AndroidDatabaseHelper db, String pkgRequestedForInstall)
    {
        MAMInstallTable entryInsTbl = null;
        // Surrounding whitespace is trimmed before matching, and a null name throws
        // NullPointerException at trim().
        Cursor MAMInstallerCursor = getMAMCursorInstalling(db, pkgRequestedForInstall.trim());
        if(MAMInstallerCursor.moveToFirst())
        {
            entryInsTbl = MAMInstallTable.createFromCursor(db, MAMInstallerCursor);
        }
        MAMInstallerCursor.close();
        return entryInsTbl;
    }

    /**
     * True when the package has at least one row in state 3. The name is matched as given, without
     * the trim that getInstallingAppTable applies.
     */
    public static boolean isAppInstalling(AndroidDatabaseHelper db, String packageName)
    {
        boolean isInstalling = false;

        Cursor MAMInstallerCursor = getMAMCursorInstalling(db, packageName);
        if (MAMInstallerCursor.getCount() > 0 )
        {
            isInstalling = true;
        }
        MAMInstallerCursor.close();
        return isInstalling;
    }

}
