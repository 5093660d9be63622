/*
 * Stores one clipboard snapshot in the MobileAppClipboard table and reads it back.
 * insertMAMClipboardInfo clears the table and writes the new snapshot in one transaction,
 * resetMAMClipboardInfo only clears it, and restoreClipboard returns a cursor over whatever is
 * stored. These are instance methods but keep no state.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;

import com.pelvaro.work.MAM.clipboard.MAMClipboardData;
import com.pelvaro.work.database.AndroidDatabaseHelper;

public class MobileAppClipboardHelper
{
    public MobileAppClipboardHelper()
    {
    }

    /**
     * Does nothing, so deleting a profile leaves the clipboard rows in place.
     */
    protected static void onDeleteProfile(SQLiteDatabase db, int profileRowId){

    }

    public void insertMAMClipboardInfo( AndroidDatabaseHelper db,MAMClipboardData mamdata)
    {
        ContentValues initialValues = new ContentValues();
        // When the text is null the ClipText column is left out of the row and takes its default.
        if(mamdata.getClipText() != null)
            initialValues.put("ClipText", mamdata.getClipText().toString());
        initialValues.put("Timestamp", mamdata.getTimestamp());

        if(mamdata.getClipdata() != null) {
            // The clip object is flattened with Parcel.writeValue and marshall, so the bytes must
            // be read back with Parcel.unmarshall and readValue. The Parcel is recycled once its
            // bytes are copied out.
            Parcel parcel = Parcel.obtain();
            parcel.writeValue(mamdata.getClipdata());
            byte[] objbytes = parcel.marshall();
            parcel.recycle();
            initialValues.put("ClipData", objbytes);
        }
        initialValues.put("SecurityGroup", mamdata.getSecurityGroup());

        try
        {
            // Delete and insert share one transaction, so the table moves from the old snapshot to
            // the new one in a single step; if either call throws, the old snapshot is kept.
            db.getDatabase().beginTransaction();
            db.getDatabase().delete("MobileAppClipboard",
                                                        null, null);
            db.getDatabase().insert("MobileAppClipboard", null, initialValues);
            db.getDatabase().setTransactionSuccessful();
        }
        finally
        {
            db.getDatabase().endTransaction();
        }
    }

    public void resetMAMClipboardInfo(AndroidDatabaseHelper db)
    {
        try
        {
            db.getDatabase().beginTransaction();
            db.getDatabase().delete("MobileAppClipboard", null, null);
            db.getDatabase().setTransactionSuccessful();
        }
        finally
        {
            db.getDatabase().endTransaction();
        }
    }
    /**
     * Returns null when the query throws SQLiteException, so callers must check for null;
     * otherwise they must close the cursor.
     */
    public Cursor restoreClipboard(AndroidDatabaseHelper db)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.getDatabase().query("MobileAppClipboard",
                                                        null,
                                                        null,
                                                        null,
                                                        null, null, null);
        }
        catch (SQLiteException exception)
        {
            exception.printStackTrace();
        }
        return cursor;

    }
}
