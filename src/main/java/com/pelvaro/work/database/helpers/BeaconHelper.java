/*
 * Reads the Beacons table rows that belong to one profile and turns each one into a Beacon, and
 * deletes all of a profile's rows.
 */
package com.pelvaro.work.database.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Beacon;

import java.util.ArrayList;
import java.util.List;

/** 
 * Beacon table operations.
 * 
 */
public class BeaconHelper {

	public static List<Beacon> getAllBeacons(AndroidDatabaseHelper dbHelper, int profileRowId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String where = "profileId = ?";
		Cursor cursor = db.query("Beacons", null, where, new String[]{Integer.toString(profileRowId)}, null, null, null);
		List<Beacon> ret = new ArrayList<Beacon>();
		// When no row matches, the cursor stays after the last row, so the loop is skipped and an
		// empty list is returned.
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			// Each Beacon is built from the cursor's current row, so it must be created before
			// moveToNext advances the cursor.
			Beacon res = new Beacon(dbHelper, cursor);
			ret.add(res);
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}
	
	protected static void onDeleteProfile(SQLiteDatabase db, int profileRowID) {
		String where = "profileId = ?";
		db.delete("Beacons", where, new String[]{Long.toString(profileRowID)});
	}
}
