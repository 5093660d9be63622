/*
 * Sends delete, update and query calls to a content provider whose authority is the given package
 * name plus a fixed suffix, to clear logs, reset or change logging settings, and pull a compressed
 * log file. Each URI is built by getUriForPath, which returns null when the package name is null.
 * The delete and update helpers catch and log every exception instead of throwing. fetchAppLogs
 * queries the compressed-log URI for a display name and streams its content into a temp file in
 * the cache directory. It then empties the private MDXLogs folder and renames the temp file into
 * it, returning false on any failure.
 */
package com.pelvaro.work.log;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MAMAppLogProvider {

    private static final Logger m_logger = Logger.getLogger(MAMAppLogProvider.class);

    private static final String MDX_FETCH_LOG_ERROR  = "Unable to fetch logs from Application";
    /**
     * Appended after the package name and a dot, so package "pkg" gives the authority
     * "pkg.com.pelvaro.managedApp.Diag".
     */
    private static final String AUTHORITIES          = "com.pelvaro.managedApp.Diag";
    private static final String COMPRESSED_LOG_FILE_PATH = "compressedLogs";
    private static final String LOG_FILES_PATH       = "logFiles";
    private static final String LOGGING_PARAMS_PATH  = "loggingParams";

    /**
     * WorxHomeLogProvider opens the same "MDXLogs" literal with getDir, so the two names must stay
     * equal.
     */
    public static final String MDX_LOG_FOLDER = "MDXLogs";

    /**
     * When null, every URI from getUriForPath is null and the resolver calls below fail into their
     * catch blocks.
     */
    private String          m_packageName;
    private ContentResolver m_contentResolver;

    public MAMAppLogProvider(final Context context,
                             final String packageName) {
        m_contentResolver = context.getContentResolver();
        m_packageName     = packageName;
    }
    public Uri getMAMAppLogFileUri() { return getUriForPath(COMPRESSED_LOG_FILE_PATH); }

    /**
     * Issues a delete with no selection; any failure is logged and swallowed, so callers get no
     * result.
     */
    public void deleteCompressedLogs() {
        final Uri deleteCompressedLogUri = getUriForPath(COMPRESSED_LOG_FILE_PATH);
        try {
            m_contentResolver.delete(deleteCompressedLogUri, null, null);
        } catch(Exception e) {
            m_logger.e("deleteCompressedLogs", e);
        }
    }

    public void deleteLogs() {
        final Uri deleteLogUri = getUriForPath(LOG_FILES_PATH);
        try {
            m_contentResolver.delete(deleteLogUri, null, null);
        } catch(Exception e) {
            m_logger.e("deleteLogs", e);
        }
    }

    /**
     * Resets by issuing a delete on the loggingParams path; the effect depends on the remote
     * provider.
     */
    public void resetLoggingToPolicyDefaults() {
        final Uri resetLoggingUri = getUriForPath(LOGGING_PARAMS_PATH);
        try {
            m_contentResolver.delete(resetLoggingUri, null, null);
        } catch(Exception e) {
            m_logger.e("resetLoggingToPolicyDefaults", e);
        }
    }

    /**
     * Sends the level and targets under the keys DefaultLoggerLevel and DefaultLoggerOutput as an
     * update on the loggingParams path.
     */
    public void updateLogSettings(final LogSettings logSettings) {
        final ContentValues loggingParams = new ContentValues();
        loggingParams.put("DefaultLoggerLevel", logSettings.m_logLevel);
        loggingParams.put("DefaultLoggerOutput", logSettings.m_logTargets);

        final Uri updateLogSettingsUri = getUriForPath(LOGGING_PARAMS_PATH);
        try {
            m_contentResolver.update(updateLogSettingsUri, loggingParams, null, null);
        } catch(Exception e) {
            m_logger.e("updateLogSettings", e);
        }
    }

    private Uri getUriForPath(String in_path) {
        Uri contentUri = null;
        if(m_packageName != null) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority(m_packageName + "." + AUTHORITIES);
            builder.path(in_path);
            contentUri = builder.build();
        }
        return contentUri;
    }

    //Retrieving MDX app logs
    public static boolean fetchAppLogs(final Context context,
                                       String packageName) {
        // The instance is used only to build the compressed-log URI.
        MAMAppLogProvider logProvider = new MAMAppLogProvider(context, packageName);
        Uri compressedLogsUri = logProvider.getMAMAppLogFileUri();

        Cursor cursor = null;
        InputStream is = null;
        FileOutputStream fs = null;
        File tmpFile = null;


        try {
            cursor = context.getContentResolver().query(compressedLogsUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // If the provider has no display-name column, getColumnIndex returns -1, and the
                // failure lands in the catch block below.
                final String zipFileName = cursor.getString(cursor.getColumnIndex(
                        MediaStore.MediaColumns.DISPLAY_NAME));
                final ContentResolver contentResolver = context.getContentResolver();
                is = contentResolver.openInputStream(compressedLogsUri);
                final int BUFFER_SIZE = 4096;

                //creating the private MDXLogs folder
                File mdxLogFolder = context.getDir(MDX_LOG_FOLDER, Context.MODE_PRIVATE);
                if (!mdxLogFolder.exists()) {
                    if (!mdxLogFolder.mkdir()) {
                        Logger.w("MAMAppLogProvider", "MDX app log collection error : could not create mdx log folder");
                        return false;
                    }
                }

                File zipFile = new File (mdxLogFolder, zipFileName);
                // The file name comes from the remote provider, so a name such as "../x" that
                // resolves outside the folder is rejected here.
                if (!isInsideFolder(mdxLogFolder, zipFile)) {
                    throw new FetchLogException(MDX_FETCH_LOG_ERROR);
                }

                // Copying into the cache first leaves the previous zip in place until the whole
                // stream has been read.
                tmpFile = File.createTempFile("mdxlog", null, context.getCacheDir());
                fs = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int numBytesRead;

                while ((numBytesRead = is.read(buffer)) > 0) {
                    fs.write(buffer, 0, numBytesRead);
                }
                // Closed before the rename so all bytes are flushed; the second close in finally
                // does no harm.
                fs.close();
                //removing existing logs
                File[] files = mdxLogFolder.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
                if (!tmpFile.renameTo(zipFile)) {
                    throw new FetchLogException(MDX_FETCH_LOG_ERROR);
                }
                return true;
            } else {
                throw new FetchLogException(MDX_FETCH_LOG_ERROR);
            }
        } catch (Exception e) {
            m_logger.e("fetchAppLogs", e);
            if (tmpFile != null) tmpFile.delete();
        } finally {
            try {
                if (cursor != null) cursor.close();
                if (is != null) is.close();
                if (fs != null) fs.close();

            } catch (IOException io) { }
        }
        return false;
    }

    private static boolean isInsideFolder(final File folder, final File file) throws IOException {
        // The trailing separator stops a sibling such as "/d/MDXLogsX" from matching the prefix
        // "/d/MDXLogs".
        final String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

}
