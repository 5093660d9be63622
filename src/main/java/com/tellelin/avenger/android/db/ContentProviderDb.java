/*
 * Serves content-resolver requests against an SQLCipher database, using the request URI's path as
 * the table name. onCreate loads the native libraries and empties the download folder on first
 * launch. It then picks where the database lives from a stored preference: 0 means not yet chosen,
 * 1 means phone storage and 2 means SD card. Delete, insert, query, update and bulkInsert first
 * read a wipe flag from private shared preferences; when the flag equals WIPED they do nothing and
 * return 0 or null. Insert, query and update also show a toast instead of touching the database
 * when it was placed on the SD card and no card is present.
 */
package com.tellelin.avenger.android.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.downloader.DownloadUtil;
import com.tellelin.avenger.android.util.Constants;
import com.tellelin.avenger.android.util.Log;
import com.tellelin.avenger.android.util.SharedPreferencesUtils;
import com.tellelin.avenger.android.util.Utils;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class is a content provider of the application. The responsibility of this class is to handle
 * requests made by the Content Resolver in the Application.
 */
public class ContentProviderDb extends ContentProvider {

	/**
	 * Content Provider authority
	 */
	public static final String AUTHORITY = "contentProviderAuthorities";

	/**
	 * Content Provider URL
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://contentProviderAuthorities");

	/**
	 * Constant to identified the wipe status of application.
	 */
	public static final int WIPED = 222;

	// ---for preferences---
	private static final String WIPE_STATUS = "COMPLET_WIPE";
	/**
	 * These name the preference file and the int key that hold the wipe flag.
	 */
	private static final String WIPE_STATUS_KEY = "COMPLET_WIPE_KEY";

	/**
	 * This stays null when onCreate fails or finds the SD-card database with no card present; only
	 * delete checks it for null.
	 */
	private TellelinDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		boolean result = true;
		Logger.initialize(getContext().getApplicationContext());
		// SQLCipher's native libraries must load before any database is opened. If they fail,
		// onCreate returns false before a database location is chosen.
		try {
			SQLiteDatabase.loadLibs(getContext());
		} catch (Throwable e) {
			result = false;
			Log.e("ContentProviderDb", "error loading database: " + e.getMessage());
			return result;
		}
		// The download folder is emptied only once, because the first-launch flag is cleared right
		// after.
		if (SharedPreferencesUtils.AppLaunch.isFirstTime(getContext())) {
			Utils.emptyFolder(new File(Constants.DOWNLOADFOLDER));
			SharedPreferencesUtils.AppLaunch.setFirstTime(getContext(), false);
		}
		// The location is decided only while the preference is 0. An available SD card records 2;
		// otherwise phone storage is used and 1 is recorded, so later launches reopen the same
		// place.
		if (SharedPreferencesUtils.SdCard.isDBInSDCard(getContext()) == 0) {
			if (Util.isSDCardAvailable()) {
				Log.d("ContentProviderDb", "DB created In SD Card");
				// The database folder must exist before the SD-card helper is built.
				DownloadUtil.createDirectoryIfNotExist(Constants.DATABASE_FOLDER);
				dbHelper = new TellelinDatabaseHelper(getContext(), true);
				SharedPreferencesUtils.SdCard.setDBInSDCard(getContext(), 2);
			} else {
				Log.d("ContentProviderDb", "DB created In Phone");
				dbHelper = new TellelinDatabaseHelper(getContext());
				SharedPreferencesUtils.SdCard.setDBInSDCard(getContext(), 1);
			}
		} else if (SharedPreferencesUtils.SdCard.isDBInSDCard(getContext()) == 1) {
			Log.d("ContentProviderDb", "DB Rading from Phone");
			dbHelper = new TellelinDatabaseHelper(getContext());
		} else if (SharedPreferencesUtils.SdCard.isDBInSDCard(getContext()) == 2) {
			if (Util.isSDCardAvailable()) {
				Log.d("ContentProviderDb", "DB Rading from SD Card");
				dbHelper = new TellelinDatabaseHelper(getContext(), true);
			} else {
				Log.d("ContentProviderDb", "Database is not found in the SDCard.Please reinsert SDCard or reinstall the application.");
			}
		}
		// This is still true when no helper was created.
		return result;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		String table = getPath(uri);
		int status = ContentProviderDb.getWipeStatus(getContext());
		int cnt = 0;
		// The method returns 0 when the app is wiped or no helper exists; unlike the other writes,
		// it does not check the SD card.
		if (status != ContentProviderDb.WIPED && dbHelper != null) {
			SQLiteDatabase dataBase = dbHelper.getWritableDatabase("zenlab");
			cnt = dataBase.delete(table, where, whereArgs);
		} else {
			Log.d("DLP", "WIPED !! delete");
		}
		return cnt;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		String table = getPath(uri);
		Uri resultUri = null;
		int status = ContentProviderDb.getWipeStatus(getContext());
		if (status != ContentProviderDb.WIPED) {
			if (SharedPreferencesUtils.SdCard.isDBInSDCard(getContext()) == 2 && !Util.isSDCardAvailable()) {
				showNoSdCardToast();
			} else {
				SQLiteDatabase dataBase = dbHelper.getWritableDatabase("zenlab");
				// On a unique-key clash, CONFLICT_REPLACE deletes the old row and inserts the new
				// one, so repeated inserts replace rather than fail. A return of -1 means the
				// insert failed.
				long ret_id = dataBase.insertWithOnConflict(table, null,
						values,SQLiteDatabase.CONFLICT_REPLACE);

				// If the insert succeeded, return the uri of the new row
				if (ret_id != -1) {
					Uri resultURI = Uri.withAppendedPath(CONTENT_URI, String.valueOf(ret_id));
					resultUri = resultURI;
				} else {
					Log.d("DLP", "CONFLICT_REPLACE Error");
				}
			}
		} else {
			Log.d("DLP", "WIPED !! insert");
		}

		return resultUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		int status = ContentProviderDb.getWipeStatus(getContext());

		Cursor resultCur = null;
		if (status != ContentProviderDb.WIPED) {
			if (SharedPreferencesUtils.SdCard.isDBInSDCard(getContext()) == 2 && !Util.isSDCardAvailable()) {
				showNoSdCardToast();
			} else {

				// Any exception, such as an unknown table, is logged and the caller receives null.
				try {
					String table = getPath(uri);

					SQLiteDatabase dataBase = dbHelper.getReadableDatabase("zenlab");
					Cursor cur = dataBase.query(table, projection, selection, selectionArgs, null, null, sortOrder);
					resultCur = cur;
				} catch (Exception e2) {
					Log.e("DLP", "Exception while loading database ");
				}
			}
		} else {
			Log.d("DLP", "WIPED !! query");
		}

		return resultCur;

	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int cnt = 0;
		int status = ContentProviderDb.getWipeStatus(getContext());
		if (status != ContentProviderDb.WIPED) {
			// The base class calls insert for each element, so every row passes insert's wipe and
			// SD-card checks; it returns the array length.
			cnt = super.bulkInsert(uri, values);
		}
		return cnt;
	}

	@Override
	public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
		int returnValue = 0;
		String table = getPath(uri);

		int status = ContentProviderDb.getWipeStatus(getContext());

		if (status != ContentProviderDb.WIPED) {
			if (SharedPreferencesUtils.SdCard.isDBInSDCard(getContext()) == 2 && !Util.isSDCardAvailable()) {
				showNoSdCardToast();
			} else {
				SQLiteDatabase dataBase = dbHelper.getWritableDatabase("zenlab");
				// The row count comes from update; the raw-SQL path leaves returnValue at 0.
				if (values != null) {
					returnValue = dataBase.update(table, values, whereClause, whereArgs);

				} else {
					// Without values the where clause is run as a raw SQL statement
					dataBase.execSQL(whereClause);
					Log.d("DLP", "whereClause !! " + whereClause);
				}
			}
		} else {
			Log.d("DLP", "WIPED !! update");
		}

		return returnValue;

	}

	public static String getPath(Uri uri) {
		String returnPath = null;
		if (uri != null) {
			// Every slash is removed, not only the leading one, so /a/b becomes ab.
			returnPath = uri.getPath().replace("/", "");
		}
		return returnPath;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		Log.d("DLP", "apply Batch operations.size():> " + operations.size());
		// The base implementation applies each operation in order through this provider's insert,
		// update or delete, so the same wipe checks apply.
		return super.applyBatch(operations);
	}

	public static boolean setWipeStatus(Context context, int wipeStatus) {
		// Storing WIPED (222) here disables every data operation that reads this flag. commit
		// writes synchronously and reports whether the write succeeded.
		SharedPreferences settings = context.getSharedPreferences(WIPE_STATUS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(WIPE_STATUS_KEY, wipeStatus);
		return editor.commit();
	}

	/** Tells the user that the database on the SD card can't be reached; a failing toast is only logged. */
	private void showNoSdCardToast() {
		try {
			Toast.makeText(getContext(), "Database is not found in the SDCard.Please reinsert SDCard or reinstall the application.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("DLP", "Exception in toast for no sd card");
		}
	}

	public static int getWipeStatus(Context context) {
		SharedPreferences settings = context.getSharedPreferences(WIPE_STATUS, Context.MODE_PRIVATE);
		// The default 0 is returned when nothing is stored, which counts as not wiped.
		return settings.getInt(WIPE_STATUS_KEY, 0);
	}

}
