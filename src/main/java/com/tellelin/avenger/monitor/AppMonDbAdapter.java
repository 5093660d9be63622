/*
 * Stores app-monitor list entries as (listtype, value) rows in one SQLite table inside the
 * "appmon" database. DatabaseHelper creates that table on first use and drops and recreates it
 * when the on-disk schema version is older than DATABASE_VERSION. open() must run before any
 * insert, delete, query or update, because each of them uses the mDb handle it sets; close()
 * releases the helper afterwards.
 */
package com.tellelin.avenger.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.work.log.Logger;

public class AppMonDbAdapter {

	private static Logger logger = new Logger("AppMonDbAdapter");

	public static final String KEY_TYPE = "listtype";
	public static final String KEY_VALUE = "value";
	public static final String KEY_ROWID = "_id";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "appmon";
	private static final String DATABASE_TABLE = "appmonlist";
	private static final int DATABASE_VERSION = 2;

	/**
	 * _id is assigned automatically, and both text columns are not null, so a null listtype or
	 * value makes an insert or update fail.
	 */
	private static final String DATABASE_CREATE = "create table appmonlist (_id integer primary key autoincrement, "
	        + "listtype text not null, " + "value text not null);";

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			logger.w("Upgrading database from version " + oldVersion + " to " + newVersion +
			         ", which will destroy all old data");
			// The table is dropped before being recreated, so every stored entry is lost when the
			// schema version changes.
			db.execSQL("DROP TABLE IF EXISTS appmonlist");
			onCreate(db);
		}
	}

	public AppMonDbAdapter(Context ctx) {

		this.mCtx = ctx;
	}

	/**
	 * getWritableDatabase runs onCreate or onUpgrade when needed; returning this allows new
	 * AppMonDbAdapter(ctx).open() in one expression.
	 */
	public AppMonDbAdapter open() throws SQLException {

		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {

		mDbHelper.close();
	}

	/**
	 * Returns the new row's _id, or -1 if the insert fails, for example when a null argument
	 * violates a not-null column.
	 */
	public long createNote(String listtype, String value) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TYPE, listtype);
		initialValues.put(KEY_VALUE, value);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * The id is concatenated into the WHERE clause (rowId 5 gives "_id=5"); the result is true
	 * only when at least one row was removed.
	 */
	public boolean deleteNote(long rowId) {

		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAllappMonList() {

		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TYPE,
		                                                KEY_VALUE }, null, null, null, null, null);
	}

	/**
	 * The cursor is moved to its first row so callers can read columns at once; when no row
	 * matches, it stays empty and the false from moveToFirst is ignored.
	 */
	public Cursor fetchappMonItem(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
		                                                                KEY_TYPE,
		                                                                KEY_VALUE }, KEY_ROWID + "="
		        + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Both columns are overwritten together; the result is true only when a row with that id was
	 * changed.
	 */
	public boolean updateappMonItem(long rowId, String type, String value) {

		ContentValues args = new ContentValues();
		args.put(KEY_TYPE, type);
		args.put(KEY_VALUE, value);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
}
