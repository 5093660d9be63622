package com.pelvaro.work.log;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The zipped logs a managed app or the send-logs screen fetches from the app's log provider hold
 * what the app logged.
 */
@RunWith(RobolectricTestRunner.class)
public class WorxHomeLogProviderTest
{
    @Test
    public void zippedLogsHoldWhatTheAppLogged() throws Exception
    {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = WorxHomeLogProvider.getWorxHomeCompressedLogsUri();
        Logger.getLogger("LogProviderTest").i("marker line 4711");

        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
        c.close();
        // a client asking for one more column than name and size still gets them in their own columns
        c = resolver.query(uri, new String[] { "_id", OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getLong(2) > 0);
        c.close();

        ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
        ZipInputStream zip = new ZipInputStream(new FileInputStream(pfd.getFileDescriptor()));
        StringBuilder all = new StringBuilder();
        byte[] buf = new byte[4096];
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int n; (n = zip.read(buf)) > 0; )
                bos.write(buf, 0, n);
            all.append(bos.toString("UTF-8"));
        }
        zip.close();
        assertTrue(all.toString().contains("LogProviderTest:marker line 4711"));
    }
}
