/*
 * Stores and reads signature rows in the MobileAppSignatures table, where each row holds a package
 * name, an integer signature hash and the signature text. Insert adds a row without checking for
 * an existing one, and removal deletes every row for the package inside a transaction.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;

public class MobileAppSignaturesTableHelper {
	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public static long insertPackageSignature(AndroidDatabaseHelper db, String packageName, int sigHash, String sig) {
        ContentValues c = new ContentValues();
        c.put("appPackageName", packageName);
        c.put("SignatureHash", sigHash);
        c.put("Signature", sig);
        
        return db.getDatabase().insert("MobileAppSignatures", null, c);
    }

    public static void removePackageSignatures(AndroidDatabaseHelper db, String pkgName) {
        String where = "appPackageName = ?";
        
        try {
            db.getDatabase().beginTransaction();

            db.getDatabase().delete("MobileAppSignatures", where, new String[] {pkgName});

            db.getDatabase().setTransactionSuccessful();
        } finally {
            db.getDatabase().endTransaction();
        }
    }
    
    /**
     * Returns all signature rows for the package, and the caller closes the cursor.
     */
    public static Cursor getSignaturesForApplication(AndroidDatabaseHelper db, String packageName) {
        String sqlQuery = "appPackageName = ?";
        
        return db.getDatabase().query("MobileAppSignatures", null, sqlQuery, new String[] {packageName}, null, null, null);
    }

	/**
	 * Has an empty body, so deleting a profile leaves this table untouched. The rows written above
	 * carry no profile column.
	 */
	protected static void onDeleteProfile(SQLiteDatabase database,
			int mProfileRowId) {
	}
}
