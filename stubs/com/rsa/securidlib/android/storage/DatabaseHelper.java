// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold:
// the library's key database; table "datas" holds the IMEI, MAC and AltIMEI keys, in that column order.
package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "securidlib_keys.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE datas (KEYVALUEIMEI BLOB, KEYVALUEMAC BLOB, KEYVALUEALTIMEI BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
