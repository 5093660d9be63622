package com.pelvaro.work.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base for row objects. Each subclass maps one record and implements its own read and write
 * operations against m_db.
 */
public abstract class BaseDao {

	protected SQLiteDatabase m_db = null; // SQLite database
	/**
	 * Row id used for a record that has no database row.
	 */
	public static final int INVALID_ROW_ID = -1;

	public BaseDao(AndroidDatabaseHelper aHelper) {
		// Opens or creates the database through the helper, which may run onCreate or onUpgrade.
		m_db = aHelper.getWritableDatabase(); // get a writable database
	}

	protected abstract void refresh(); // refresh from database

	protected abstract long create(); // save content to database

	protected abstract int delete(); // delete from database

	protected abstract int update(); // update to database
}
