/*
 * Content provider that serves two zip logs by URI: the WorxHome log, zipped through
 * CtxLog.zipLogFiles and cached in a field, and the MDX app log, taken as the first file in the
 * private MDXLogs folder that MAMAppLogProvider.fetchAppLogs fills. query returns a one-row cursor
 * with the name and size, and openFile returns a read-only descriptor for the same file. The
 * expected order is query first, then openFile. query re-zips when the cached file is at least
 * five seconds old, while openFile zips only when nothing is cached. insert, update and delete do
 * nothing.
 */
package com.pelvaro.work.log;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

public class WorxHomeLogProvider extends ContentProvider {
    private static final String TAG = WorxHomeLogProvider.class.getName();

    public static String AUTHORITY = "com.pelvaro.work.log.WorxHomeLogProvider";
    public static String FETCH_WORXHOME_LOG_PATH = "WorxHomeLogs";
    public static String FETCH_MDXAPP_LOG_PATH = "MDXAppLogs";

    private static final int FETCH_WORXHOME_LOGS = 1;
    private static final int FETCH_MDXAPP_LOGS = 2;


    /**
     * URIs with any other path or authority match NO_MATCH, so getType, query and openFile return
     * null for them.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, FETCH_WORXHOME_LOG_PATH, FETCH_WORXHOME_LOGS);
        sUriMatcher.addURI(AUTHORITY, FETCH_MDXAPP_LOG_PATH, FETCH_MDXAPP_LOGS);
    }
    /**
     * Shared between query and openFile so both describe and open the same zip.
     */
    private File m_worxHomeLogFile = null;

    /**
     * Deletion is not supported; zero rows are always reported.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case FETCH_WORXHOME_LOGS:
                return "application/zip";
            case FETCH_MDXAPP_LOGS:
                return "application/zip";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Returning true tells the platform the provider loaded; the logger is set up with the
        // application context before any query.
        Logger.initialize(this.getContext().getApplicationContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = null;
        File logFile = null;

        switch (sUriMatcher.match(uri)) {
            case FETCH_WORXHOME_LOGS:
                long curTime = (new Date()).getTime();
                // Example: a zip modified at time t is reused for a query at t+3000 ms and rebuilt
                // at t+6000 ms. A deleted file reports lastModified 0, so it is also rebuilt.
                if (m_worxHomeLogFile == null || ((curTime - m_worxHomeLogFile.lastModified()) >= 5000)) {
                    m_worxHomeLogFile = CtxLog.zipLogFiles();
                }

                logFile = m_worxHomeLogFile;
                // A null or missing zip leaves the cursor null.
                if (logFile != null && logFile.exists()) {
                    String[] columns = projection;
                    // A null projection means display name and size; requested columns with other
                    // names get null from this loop.
                    if (columns == null)  {
                        // A null projection means the display name and size.
                        columns = new String[]{
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.SIZE};
                    }

                    // The cursor always has exactly one row, with values in the order of the
                    // requested columns.
                    cursor = new MatrixCursor(columns);
                    MatrixCursor.RowBuilder rb = cursor.newRow();
                    for (String column : columns) {
                        if (column.equalsIgnoreCase(MediaStore.MediaColumns.DISPLAY_NAME))
                            rb.add(logFile.getName());
                        else if (column.equalsIgnoreCase(MediaStore.MediaColumns.SIZE))
                            rb.add(Integer.valueOf((int)logFile.length()));
                        else
                            rb.add(null);
                    }

                }

                break;
            case FETCH_MDXAPP_LOGS:
                // fetchAppLogs leaves a single file here, so files[0] is that zip.
                File mdxLogFolder = this.getContext().getDir("MDXLogs", Context.MODE_PRIVATE);
                File[] files = mdxLogFolder.listFiles();
                // listFiles gives null for an unreadable folder, and an empty folder also yields a
                // null cursor.
                if (files != null && files.length > 0) {
                    String[] columns = projection;
                    if (columns == null)  {
                        columns = new String[]{
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.SIZE};
                    }

                    cursor = new MatrixCursor(columns);
                    MatrixCursor.RowBuilder rb = cursor.newRow();
                    for (String column : columns) {
                        if (column.equalsIgnoreCase(MediaStore.MediaColumns.DISPLAY_NAME))
                            rb.add(files[0].getName());
                        else if (column.equalsIgnoreCase(MediaStore.MediaColumns.SIZE))
                            rb.add(Integer.valueOf((int)files[0].length()));
                        else
                            rb.add(null);
                    }
                }
                break;
            default:
                break;

        }
        // Null when the URI is unknown or no log file exists.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
       ParcelFileDescriptor parcel = null;
        switch (sUriMatcher.match(uri)) {
            case FETCH_WORXHOME_LOGS:
                // Unlike query, no age check is made, so this opens whatever zip query last
                // produced.
                if (m_worxHomeLogFile == null) {
                    m_worxHomeLogFile = CtxLog.zipLogFiles();
                    if (m_worxHomeLogFile == null)
                        return parcel;
                }

                try {
                    parcel = ParcelFileDescriptor.open(m_worxHomeLogFile, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {
                    CtxLog.Error(TAG, "WorxHome Compressed log file not found", e);
                }

                return parcel;

            case FETCH_MDXAPP_LOGS:
                File mdxLogFolder = this.getContext().getDir("MDXLogs", Context.MODE_PRIVATE);
                File[] files = mdxLogFolder.listFiles();
                // Serves the same files[0] that query described.
                if (files != null && files.length > 0) {
                    try {
                        parcel = ParcelFileDescriptor.open(files[0], ParcelFileDescriptor.MODE_READ_ONLY);
                    } catch (FileNotFoundException e) {
                        CtxLog.Error(TAG, "MDX Compressed log file not found", e);
                    }
                }

                return parcel;

            default:
                break;

        }
        return parcel;
    }


    public static Uri getWorxHomeCompressedLogsUri() {
        Uri contentUri = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(AUTHORITY);
        builder.path(FETCH_WORXHOME_LOG_PATH);
        contentUri = builder.build();
        return contentUri;
    }

    /**
     * Builds the MDXAppLogs URI under the same authority, matched to FETCH_MDXAPP_LOGS.
     */
    public static Uri getMDXAppCompressedLogsUri() {
        Uri contentUri = null;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(AUTHORITY);
        builder.path(FETCH_MDXAPP_LOG_PATH);
        contentUri = builder.build();
        return contentUri;
    }
}
