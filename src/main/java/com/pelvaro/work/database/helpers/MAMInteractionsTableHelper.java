/*
 * Keeps one last-user-interaction timestamp for each profile in the MAMInteractions table.
 * getLastUserInteraction reads it and returns 0 when the profile has no row.
 * setLastUserInteraction only changes an existing row and returns how many rows changed, so a
 * count of 0 means insertLastUserInteraction must add the row.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * MAM Interactions table operations.
 * 
 */
public class MAMInteractionsTableHelper {
	protected static void onDeleteProfile(SQLiteDatabase db, int profileRowID) {
		String where = "profileId = ?";
		db.delete("MAMInteractions", where, new String[]{Long.toString(profileRowID)});
	}
	
	public static long getLastUserInteraction(SQLiteDatabase db, int profileRowID) {
		String where = "profileId = ?";
		Cursor c = db.query("MAMInteractions", null, where, new String[]{String.valueOf(profileRowID)}, null, null, null);
		long last = 0;
		if (c!=null && c.moveToFirst()) {
			last = c.getLong(c.getColumnIndex("last"));
		}
		if (c != null) {
			c.close();
		}
		return last;
	}
	
	/**
	 * Returns the new row id narrowed to int, or -1 when the insert fails.
	 */
	public static int insertLastUserInteraction(SQLiteDatabase db, int profileRowID, long last) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("last", last);
		updateValues.put("profileId", profileRowID);
		return (int) db.insert("MAMInteractions", null, updateValues);
	}
	
	public static int setLastUserInteraction(SQLiteDatabase db, int profileRowID, long last) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("last", last);
		String where = "profileId = ?";
		return db.update("MAMInteractions", updateValues, where, new String[]{String.valueOf(profileRowID)});
	}
	
	/**
	 * Zeroes the timestamp on every row except those with profileId -1 and returns the number of
	 * rows changed.
	 */
	public static int clearLastUserInteractions(SQLiteDatabase db) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("last", 0);
		String where = "profileId <> ?";
		return db.update("MAMInteractions", updateValues, where, new String[]{String.valueOf(Constants.INVALID_ROW_ID)});
	}

}
