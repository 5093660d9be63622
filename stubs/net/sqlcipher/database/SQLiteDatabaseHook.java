// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: called around the keying of a
// database that SQLiteDatabase.openOrCreateDatabase opens.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
