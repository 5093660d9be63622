// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library can't load on
// the JVM): hands every call on to android.database.sqlite.SQLiteDatabase. The password is not
// applied (the file is not encrypted); cipher pragmas are plain statements that SQLite ignores.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

	public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

	public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
	}

	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native libraries here; android.database.sqlite needs none. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
			SQLiteDatabaseHook hook) {
		java.io.File parent = new java.io.File(path).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
		if (hook != null) {
			hook.preKey(database);
			hook.postKey(database);
		}
		return database;
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void rawExecSQL(String sql) {
		db.rawQuery(sql, null).close();
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
		return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
}
