package com.tellelin.avenger.android.util;

import android.os.Environment;

/**
 * DB_DEFAULT is what SdCard.isDBInSDCard returns when no location has been stored.
 */
public class Constants {
	public static final String ZSA_EXT = ".zsa";

	// enable or disable debug log
	public static final boolean LOG_DEBUG = true;

	// enable or disable critical error log
	public static final boolean LOG_ERROR = true;

	/**
	 * Resolved once when the class loads, from the external storage directory. The database folder
	 * sits under it.
	 */
	public static final String DOWNLOADFOLDER = Environment
			.getExternalStorageDirectory() + "/Android/data/com.tellelin.avenger/file/";
	

	/**
	 * Ends with a slash, so file names can be appended directly.
	 */
	public static final String DATABASE_FOLDER = DOWNLOADFOLDER + "Databases/";

	public static final String BOOK_PATH = "BookPath";

	public static final String ACTION_NEWPOLICY = "com.tellelin.avenger.action.NEWPOLICY";

	public static final int MAX_RETRIES_FOR_REENROLL = 3;

	public static final String ROWID = "rowid";


	public static final String TAG = "DLP";
	
	// special case tag
	public static final String SPECIAL_CASE = "Special Case:";

	// critical case tag
	public static final String NOT_EXPECTED = "NOT_EXPECTED:";
	
	// default database location
	public static final int DB_DEFAULT = 0;
	
	// database in phone
	public static final int DB_PHONE = 1;
	
	// database in sdcard
	public static final int DB_SDCARD = 2;
	
	public static final String DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";
	public static final String TAG_NOTIFICATION = "DialogNotification";
}
