/*
 * Opens the app's SQLCipher-encrypted database and creates its schema. onCreate runs the CREATE
 * TABLE strings from DbAdapter when a new file is created, and getWriteableDatabase opens the file
 * with a password after a hook turns off HMAC page checks. Read requests are routed to that same
 * writable opener.
 */
package com.tellelin.avenger.android.db;

import android.content.Context;

import com.tellelin.avenger.android.util.Constants;
import com.tellelin.avenger.android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class TellelinDatabaseHelper extends SQLiteOpenHelper{
	
	
	
	public static final String DATABASE_NAME = "zenprisedb.sqlite";
	public static final int DATABASE_VERSION = 26;
	
	public TellelinDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

    @Override
    public SQLiteDatabase getReadableDatabase(String password) {
        return getWriteableDatabase(password);
    }

	
	public TellelinDatabaseHelper(Context con) {
	    super(con, DATABASE_NAME, null, DATABASE_VERSION);
	    Log.d("DLP","zenprisedb.sqlite constructor ");
	}
	


	/**
	 * The boolean is not read; the only difference from the one-argument constructor is the
	 * Constants.DATABASE_FOLDER prefix on the name.
	 */
	public TellelinDatabaseHelper(Context con, boolean sdCardstatus) {
	    super(con, Constants.DATABASE_FOLDER + DATABASE_NAME, null, DATABASE_VERSION);
	}

    @Override
	public void onCreate(SQLiteDatabase database) {
 		database.execSQL(DbAdapter.createContainerTable());
 		database.execSQL(DbAdapter.createDocumentControlPolicy());
 		database.execSQL(DbAdapter.createEntityDocumentPolicyReln());
 		database.execSQL(DbAdapter.createEntitySubLibrary());
 		database.execSQL(DbAdapter.createPolicyClassificationTag());
 		database.execSQL(DbAdapter.createPolicyPrivilage());
 		database.execSQL(DbAdapter.createPolicyTimeToLive());
 		database.execSQL(DbAdapter.createDocumentTags());
 		database.execSQL(DbAdapter.createAutoSyncCache());
 		database.execSQL(DbAdapter.createDownloadQueue());

	}

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
    /**
     * Opens or creates the file directly with SQLiteDatabase.openOrCreateDatabase, so onCreate and
     * onUpgrade do not run on this path.
     */
    public SQLiteDatabase getWriteableDatabase(String password) {
        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                // preKey runs before the password is applied, so this setting governs how the file
                // is then keyed. The HMAC setting must match the one the file was created with, or
                // the file cannot be read.
                database.rawExecSQL("PRAGMA cipher_default_use_hmac = off");
            }
            @Override
            public void postKey(SQLiteDatabase database) {
								
            }
        };

        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(Constants.DATABASE_FOLDER
                + TellelinDatabaseHelper.DATABASE_NAME, password, null, hook);
        
        return database;
    }
}
