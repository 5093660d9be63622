/*
 * Keeps signature records for installed packages in MobileInstalledAppSignatures, one row per
 * signature holding the package name, an integer hash and the signature string. Rows are added one
 * at a time and removed per package inside a transaction. They are read back either as a raw
 * cursor or as a list of hash values.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MobileAppInstalledSignaturesHelper
{
    public MobileAppInstalledSignaturesHelper()
    {
    }

    /**
     * Does nothing, so deleting a profile leaves the signature rows in place.
     */
    protected static void onDeleteProfile(SQLiteDatabase db, int profileRowId){

    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. Nothing checks for an existing
     * row, so calling twice with the same values stores two rows.
     */
    public static long insertInstalledPackageSignature(AndroidDatabaseHelper db ,String packageName, int packageSigHash,
                                                String packageSig) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("appPackageName", packageName);
        initialValues.put("SignatureHash", packageSigHash);
        initialValues.put("Signature", packageSig);
        return db.getDatabase().insert(
                "MobileInstalledAppSignatures", null,
                initialValues);
    }

    public static void removeInstalledPackageSignatures(AndroidDatabaseHelper db ,String packageName) {
        String whereClause = "appPackageName = ?";

        try {
            db.getDatabase().beginTransaction();
            db.getDatabase().delete(
                    "MobileInstalledAppSignatures",
                    whereClause, new String[] { packageName });
            db.getDatabase().setTransactionSuccessful();
        } finally {
            db.getDatabase().endTransaction();
        }
    }

    /**
     * Returns every signature row for the package; the caller must close the cursor.
     */
    public static Cursor getInstalledAppSignatures(AndroidDatabaseHelper db ,String packageName) {
        String query = "appPackageName = ?";

        return db.getDatabase().query(
                "MobileInstalledAppSignatures", null,
                query, new String[] { packageName }, null, null, null);
    }

    /**
     * Collects the SignatureHash of each matching row in cursor order and keeps duplicates. A
     * package with no rows gives an empty list, not null, and the cursor is always closed.
     */
    public static List<Integer> getMobileAppSignatures(AndroidDatabaseHelper db , String packageName)
    {
        List<Integer> signatureslist = new ArrayList<Integer>();
        Cursor SignaturesCursor = getInstalledAppSignatures(db, packageName );
        if (SignaturesCursor.moveToFirst()) {
            final int sigHashIndex = SignaturesCursor
                    .getColumnIndex("SignatureHash");
            // moveToFirst has already placed the cursor on the first row, so the loop reads it
            // before advancing and stops once the cursor passes the last row.
            while (!(SignaturesCursor.isAfterLast())) {
                int mSignatureHash = SignaturesCursor.getInt(sigHashIndex);
                signatureslist.add(mSignatureHash);
                SignaturesCursor.moveToNext();
            }
        }
        SignaturesCursor.close();
        return signatureslist;
    }
}
