/*
 * Stores and looks up branding images in the BrandingResource table by profileId and an image key
 * string. ImageType maps each known image to the key string saved in the table, and each enum
 * overload passes that string to the method that takes a string key. Rows with profileId
 * INVALID_ROW_ID (-1) serve as temporary branding: isTempBrandingPresent checks for them,
 * updateTempToGivenProfile moves them onto a real profile and deleteTempBrandingEntries removes
 * them.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.BrandingResource;

/**
 * Branding image table operations.
 * 
 */
public class BrandingResourceHelper {
	
	public enum ImageType {
		Logon ("Logon"),
		LogonHighRes ("Logon@2x"),
		Header ("Header");
		String m_value;
		
		ImageType(String value){
			m_value = value;
		}
		
		/**
		 * Maps a stored key back to its constant, so "Logon@2x" gives LogonHighRes. It returns
		 * null for a key that no constant uses, including null itself.
		 */
		public static ImageType getImageType(String imagekey){
			ImageType imagetype = null;
			for (ImageType imagetypeIter : ImageType.values()){
				if (imagetypeIter.m_value.equals(imagekey)){
					imagetype = imagetypeIter;
					break;
				}
			}
			return imagetype;
		}
	}

	public static void addBrandingImages(AndroidDatabaseHelper helper, byte[] imageData, ImageType imageKey){
		addBrandingImages(helper, imageData, imageKey.m_value);
	}
	
	public static void addBrandingImages(AndroidDatabaseHelper dbHelper, byte[] imageData, String imageKey) {
		BrandingResource resource = new BrandingResource(dbHelper);
		resource.m_ImageKey = imageKey;
		resource.m_ImageData = imageData;
		resource.create();
	}

	public static byte[] getBrandingImage (AndroidDatabaseHelper dbHelper, ImageType imageKey, int profileRowId){
		return getBrandingImage(dbHelper, imageKey.m_value, profileRowId);
	}

	/**
	 * Returns the blob of the first row that matches both the profile and the key, or null when no
	 * row matches.
	 */
	public static byte[] getBrandingImage(AndroidDatabaseHelper dbHelper, String imageKey, int profileId) {
		String where = "profileId = ? AND imageKey = ?";
		Cursor cursor = dbHelper.getDatabase().query("BrandingResource", null, where, new String[]{String.valueOf(profileId), imageKey}, null, null, null);
		byte[] imgBlob = null;
		if (cursor.moveToFirst()) {
			imgBlob = cursor.getBlob(cursor.getColumnIndex("imageData"));
		}
		cursor.close();
		return imgBlob;
	}
	
	public static boolean isTempBrandingPresent(AndroidDatabaseHelper dbHelper) {
		String where = "profileId = ?";
		Cursor cursor = dbHelper.getDatabase().query("BrandingResource", null, where, new String[]{String.valueOf(Constants.INVALID_ROW_ID)}, null, null, null);
		// True as soon as any row carries the -1 profile id, whatever its image key.
		boolean ret = cursor.moveToFirst();
		cursor.close();
		return ret;
	}

	public static void updateTempToGivenProfile(AndroidDatabaseHelper dbHelper, int profileRowId) {
		SQLiteDatabase db = dbHelper.getDatabase();
		String where = "profileId = ?";
		// Update the profile branding entry from temp to real profile entry
		ContentValues updateValues = new ContentValues();
		updateValues.put("profileId", profileRowId);
		// Moves every temporary row at once, so all images stored before the profile existed end
		// up under profileRowId. With no temporary rows it updates nothing.
		db.update("BrandingResource", updateValues, where, new String[]{Long.toString(Constants.INVALID_ROW_ID)});
	}

	public static void deleteTempBrandingEntries(AndroidDatabaseHelper dbHelper) {
		onDeleteProfile(dbHelper.getDatabase(), Constants.INVALID_ROW_ID);
	}

	protected static void onDeleteProfile(SQLiteDatabase db, int profileRowID) {
		String where = "profileId = ?";
		db.delete("BrandingResource", where, new String[]{Long.toString(profileRowID)});
	}
}
