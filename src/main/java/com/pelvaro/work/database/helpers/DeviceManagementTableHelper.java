/*
 * Reads and updates DeviceManagementTable, whose rows are identified by _id and linked to a
 * profile through profileId. Callers first resolve a deviceManagementId, either from the table's
 * first row or from a profile, and then pass it to the getters and setters, which all select on
 * _id. setDeviceState writes the state and the current time together, and getLastKnownDeviceState
 * and getDeviceLastCheckTime read those two columns back. When no row matches, lookups fall back
 * to INVALID_DEVICE_MANAGEMENT_ID, DEVICE_NOT_CHECKED, the Unknown ordinal or null.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;

import java.util.Calendar;

/** 
 * DeviceManagement table operations.
 * 
 */
public class DeviceManagementTableHelper {
	/**
	 * Takes the _id of whichever row the unordered query returns first, whatever its profile, and
	 * returns -1 when the table is empty.
	 */
	public static int getDeviceManagementId(AndroidDatabaseHelper dbHelper)
	{
		int deviceManagementId = Constants.INVALID_DEVICE_MANAGEMENT_ID;

		Cursor cursor = dbHelper.getDatabase().query("DeviceManagementTable", new String[] { "_id" }, null, null, null, null, null);

		if (cursor.moveToFirst())
			deviceManagementId = cursor.getInt(cursor.getColumnIndex("_id"));

		cursor.close();

		return deviceManagementId;
	}

	/**
	 * Get from DeviceManagement table by profile.
	 * 
	 * @param dbHelper
	 * @param profileRowId
	 * @return id of the record
	 */
	public static int getDeviceManagementId(AndroidDatabaseHelper dbHelper, int profileRowId)
	{
		int deviceManagementId = Constants.INVALID_DEVICE_MANAGEMENT_ID;

		String selection = "profileId = ?";

		Cursor cursor = dbHelper.getDatabase().query("DeviceManagementTable", new String[] { "_id" },
				selection, new String[] { String.valueOf(profileRowId) }, null, null, null);

		if (cursor.moveToFirst())
			deviceManagementId = cursor.getInt(cursor.getColumnIndex("_id"));

		cursor.close();

		return deviceManagementId;
	}

	/**
	 * Returns the cursor still open, and the caller must close it. Null columns, as in the
	 * overload below, selects every column.
	 */
	public static Cursor getDeviceManagementDetailsWithColumns(AndroidDatabaseHelper dbHelper, int deviceManagementId, String[] columns)
	{
		String selection = "_id = ?";
		Cursor cursor = dbHelper.getDatabase().query("DeviceManagementTable", columns, selection, 
		                                             new String[] { String.valueOf(deviceManagementId) }, null, null, null);
		return cursor;	
	}

	public static Cursor getDeviceManagementDetailsWithColumns(AndroidDatabaseHelper dbHelper, int deviceManagementId)
	{
		return getDeviceManagementDetailsWithColumns(dbHelper, deviceManagementId, null);	
	}
	
	/**
	 * Returns null when no row has this _id, and also when the stored DeviceId is NULL.
	 */
	public static String getDeviceId(AndroidDatabaseHelper dbHelper, int deviceManagementId)
	{
		String deviceId = null;
		String deviceIdColums[] = new String[] { "DeviceId"};
		Cursor deviceDetailsCursor = DeviceManagementTableHelper.getDeviceManagementDetailsWithColumns(dbHelper, deviceManagementId, deviceIdColums);
		if(deviceDetailsCursor.moveToFirst()) {
			deviceId = deviceDetailsCursor.getString(deviceDetailsCursor.getColumnIndex("DeviceId"));
		}
		deviceDetailsCursor.close();
		return deviceId;
	}
	
	/**
	 * Because the timestamp is written together with the state, the last check time always belongs
	 * to the most recent setDeviceState call. An unknown _id updates no row.
	 */
	public static void setDeviceState(AndroidDatabaseHelper dbHelper, int deviceManagementId,int state)
	{
		String where = "_id = ?";
		long ctime = Calendar.getInstance().getTimeInMillis();
		ContentValues values = new ContentValues();
		values.put("DeviceState", state);  
		values.put("DeviceLastCheckTime", ctime);
		dbHelper.getDatabase().update("DeviceManagementTable", values, where, new String[]{String.valueOf(deviceManagementId)});
	}
	 
	public static long getDeviceLastCheckTime(AndroidDatabaseHelper dbHelper, int deviceManagementId)
	{
		// Returns the time of the last device state check, or DEVICE_NOT_CHECKED if there is none
		long deviceLastCheckTime = Constants.DEVICE_NOT_CHECKED;
        String selection = "_id = ?";
		
        Cursor cursor = dbHelper.getDatabase().query("DeviceManagementTable", new String[] {"DeviceLastCheckTime"}, 
				selection, new String[] {String.valueOf(deviceManagementId)}, null, null, null);

		if (cursor.moveToFirst())
		{
			// The int DEVICE_NOT_CHECKED (-1) is widened to a long, so callers compare this result
			// against -1L.
			deviceLastCheckTime = cursor.getLong(cursor.getColumnIndex("DeviceLastCheckTime"));
		}

		cursor.close();
		return deviceLastCheckTime;
	}

	public static int getLastKnownDeviceState(AndroidDatabaseHelper dbHelper, int deviceManagementId)
	{
		// Falls back to Unknown when no record exists
		int deviceState = DeviceManagementConstants.DeviceState.Unknown.ordinal();

		Cursor deviceDetailsCursor = DeviceManagementTableHelper.getDeviceManagementDetailsWithColumns(dbHelper, deviceManagementId, 
																									   new String[] { "DeviceState" });
		if(deviceDetailsCursor.moveToFirst()) 
		{
			// The stored int is read in the same DeviceState ordinal numbering as the fallback, so
			// reordering that enum would change what saved values mean.
			deviceState = deviceDetailsCursor.getInt(deviceDetailsCursor.getColumnIndex("DeviceState"));
		}
		deviceDetailsCursor.close();
		return deviceState;
	}

	/**
	 * Like getDeviceId, returns null both when no row matches and when the stored token is NULL.
	 */
	public static String getDeviceToken(AndroidDatabaseHelper dbHelper, int deviceManagementId)
	{
		String deviceToken = null;

		String deviceTokenColums[] = new String[] { "DeviceToken"};
		Cursor deviceDetailsCursor = DeviceManagementTableHelper.getDeviceManagementDetailsWithColumns(dbHelper, deviceManagementId, deviceTokenColums);

		if(deviceDetailsCursor.moveToFirst()) 
		{
			deviceToken = deviceDetailsCursor.getString(deviceDetailsCursor.getColumnIndex("DeviceToken"));
		}

		deviceDetailsCursor.close();
		return deviceToken;
	}
	
	protected static void onDeleteProfile(SQLiteDatabase db, int profileRowID) {
		final String where = "profileId = ?";
		db.delete("DeviceManagementTable", where, new String[]{Long.toString(profileRowID)});
	}
}
