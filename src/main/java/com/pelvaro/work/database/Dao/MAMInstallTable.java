/*
 * Tracks managed-app installs in maminstallertable, one row per package name. Each row holds the
 * APK and temporary file paths, a download URL, resource identifiers, a display name, an icon blob
 * and an install state. Callers fill the public fields, then create or update writes all of them
 * through getContentValues. update, delete and refresh address the row by package name, the
 * table's primary key. refreshFromCursor and createFromCursor load a row from a cursor that the
 * caller positions and closes.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class MAMInstallTable extends BaseDao
{
    public static final String TABLE_NAME = "maminstallertable";

    public static final String COLUMN_PROFILE_ID = "profileId";
    public static final String COLUMN_MAM_INSTALLER_PACKAGE = "mampkgname";
    public static final String COLUMN_MAM_INSTALLER_APKNAME = "mamapkPath";
    public static final String COLUMN_MAM_INSTALLER_TMPFILEPATH = "mamTmpFilePath";
    public static final String COLUMN_MAM_INSTALLER_INSTALLSTATE = "maminstallState";
    public static final String COLUMN_MAM_INSTALLER_PKGID = "mamPkgGUID";
    public static final String COLUMN_MAM_INSTALLER_DS_RESOURCEID = "dsResourceId";
    public static final String COLUMN_MAM_INSTALLER_FNAME = "fname";
    public static final String COLUMN_MAM_INSTALLER_ICON = "icon";
    public static final String COLUMN_MAM_INSTALLER_DOWNLOAD_URL = "downloadUrl";

    //
    // Possible state of the MAM Installer/download/parsing and install
    //
    public static final int MAM_APP_DEFAULT = 0;
    /**
     * Codes stored in m_maminstallState. Nothing in this class changes the state itself; callers
     * set it before calling update.
     */
    public static final int MAM_APP_DOWNLOADING = 1;
    public static final int MAM_APP_DOWNLOADED = 2;
    public static final int MAM_APP_INSTALLING = 3;
    public static final int MAM_APP_INSTALLED = 4;

    // We do need to make sure to add these columns to the getContentValues() function as well
    public static final String CREATE_MAM_INSTALLER_TABLE = "create table if not exists " + TABLE_NAME + "("
            + COLUMN_MAM_INSTALLER_PACKAGE + " text primary key, "
            + COLUMN_PROFILE_ID + " integer, "
            + COLUMN_MAM_INSTALLER_APKNAME + " text, "
            + COLUMN_MAM_INSTALLER_TMPFILEPATH + " text, "
            + COLUMN_MAM_INSTALLER_INSTALLSTATE + " integer, "
            + COLUMN_MAM_INSTALLER_PKGID + " text, "
            + COLUMN_MAM_INSTALLER_DS_RESOURCEID + " text,"
            + COLUMN_MAM_INSTALLER_FNAME + " text, "
            + COLUMN_MAM_INSTALLER_ICON + "  blob, "
            + COLUMN_MAM_INSTALLER_DOWNLOAD_URL + " text" + ");";


    /**
     * Includes every column, so refresh fills all fields, including the package name itself.
     */
    public static String[] columns = {
            COLUMN_PROFILE_ID,
            COLUMN_MAM_INSTALLER_PACKAGE,
            COLUMN_MAM_INSTALLER_APKNAME,
            COLUMN_MAM_INSTALLER_TMPFILEPATH,
            COLUMN_MAM_INSTALLER_INSTALLSTATE,
            COLUMN_MAM_INSTALLER_PKGID,
            COLUMN_MAM_INSTALLER_DS_RESOURCEID,
            COLUMN_MAM_INSTALLER_FNAME,
            COLUMN_MAM_INSTALLER_ICON,
            COLUMN_MAM_INSTALLER_DOWNLOAD_URL
    };

    /**
     * A subset that leaves out the temporary file path, the icon blob and the download URL.
     */
    public static String[] loggable_columns = {
            COLUMN_PROFILE_ID,
            COLUMN_MAM_INSTALLER_PACKAGE,
            COLUMN_MAM_INSTALLER_APKNAME,
            COLUMN_MAM_INSTALLER_INSTALLSTATE,
            COLUMN_MAM_INSTALLER_PKGID,
            COLUMN_MAM_INSTALLER_DS_RESOURCEID,
            COLUMN_MAM_INSTALLER_FNAME,
    };

    //Fields of TABLE_NAME as members of DAO
    public int m_profileId;
    /**
     * Primary key: update, delete and refresh match on it, so it must be set before any of them is
     * called.
     */
    public String m_mampkgname;
    public String m_mamapkPath;
    public String m_mamTmpFilePath;
    public int m_maminstallState;
    public String m_mamPkgGUID;
    public String m_dsResourceId;
    public String m_fname;
    /**
     * Icon image bytes, written to a blob column; a null array stores SQL NULL.
     */
    public byte[] m_icon;
    public String m_downloadUrl;

    public MAMInstallTable(AndroidDatabaseHelper helper) {
        super(helper);
    }

    /**
     * Puts all ten columns, so update overwrites every stored field, including the icon, with the
     * current in-memory values; unset fields write null or 0.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(COLUMN_MAM_INSTALLER_PACKAGE, m_mampkgname);
        values.put(COLUMN_PROFILE_ID, m_profileId);
        values.put(COLUMN_MAM_INSTALLER_APKNAME, m_mamapkPath);
        values.put(COLUMN_MAM_INSTALLER_TMPFILEPATH, m_mamTmpFilePath);
        values.put(COLUMN_MAM_INSTALLER_INSTALLSTATE, m_maminstallState);
        values.put(COLUMN_MAM_INSTALLER_PKGID, m_mamPkgGUID);
        values.put(COLUMN_MAM_INSTALLER_DS_RESOURCEID, m_dsResourceId);
        values.put(COLUMN_MAM_INSTALLER_FNAME, m_fname);
        values.put(COLUMN_MAM_INSTALLER_ICON, m_icon);
        values.put(COLUMN_MAM_INSTALLER_DOWNLOAD_URL, m_downloadUrl);

        return values;
    }

    @Override
    public long create() {
        ContentValues values = getContentValues();
        // A second create for the same package name fails on the primary key, and insert then
        // returns -1 instead of throwing; use update for an existing package.
        return m_db.insert(TABLE_NAME, null, values);
    }

    @Override
    public int update() {
        ContentValues values = getContentValues();
        // Returns the number of rows changed, which is 0 when no row has this package name; the
        // package column itself is rewritten with the same value.
        return m_db.update(TABLE_NAME, values, COLUMN_MAM_INSTALLER_PACKAGE + " = ?", new String[]
                {m_mampkgname});
    }

    @Override
    public int delete() {
        return m_db.delete(TABLE_NAME, COLUMN_MAM_INSTALLER_PACKAGE + " = ?", new String[]
                {m_mampkgname});
    }

    @Override
    public void refresh() {
        // The projection is the full columns list, so refreshFromCursor finds every index it asks
        // for.
        Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_MAM_INSTALLER_PACKAGE + " = ?", new String[]
                {m_mampkgname}, null, null, null);
        // When no row matches, all fields stay as they were.
        if (c.moveToFirst()) {
            refreshFromCursor(c);
        }

        c.close();
    }

    /**
     * Reads the cursor's current row without moving or closing it. The cursor's projection must
     * contain all ten columns, as columns does.
     */
    public void refreshFromCursor(Cursor cursor) {
        m_mampkgname = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_PACKAGE));
        m_profileId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_ID));
        m_mamapkPath = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_APKNAME));
        m_mamTmpFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_TMPFILEPATH));
        m_maminstallState = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_INSTALLSTATE));
        m_mamPkgGUID = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_PKGID));
        m_dsResourceId = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_DS_RESOURCEID));
        m_fname = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_FNAME));
        m_icon = cursor.getBlob(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_ICON));
        m_downloadUrl = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_DOWNLOAD_URL));
    }

    /// <summary>
    /// Builds an installer DAO from the cursor's current row.
    /// </summary>
    /// <param name="helper">Database Instance</param>
    /// <param name="installCursor">Cursor positioned on an installer row</param>
    /// <returns>Installer Dao, or null when the cursor is null or closed</returns>
    public static MAMInstallTable createFromCursor(AndroidDatabaseHelper helper, Cursor installCursor) {
        MAMInstallTable installdao = null;
        // Only null and closed cursors are rejected; the caller must already have moved the cursor
        // onto a row.
        if (installCursor != null && !installCursor.isClosed()) {
            installdao = new MAMInstallTable(helper);
            installdao.refreshFromCursor(installCursor);
        }

        return installdao;
    }
}
