/*
 * Keeps one signature record per installed package in a table keyed by package name. Each record
 * holds an integer signature hash and the signature text. Every method finds its row through
 * m_appPackageName, which must be set before any call; m_id takes no part in them.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class MobileAppInstalledSignatures extends BaseDao {
   public final static String TABLE_NAME = "MobileInstalledAppSignatures";
   public final static String COLUMN_MAM_PACKAGE = "appPackageName";
   public final static String COLUMN_MAM_SIGNATURE_HASH = "SignatureHash";
   public final static String COLUMN_MAM_SIGNATURE = "Signature";
   public final static String ID = "_id";

   /**
    * The package name is the primary key and the table has no _id column. A second create for a
    * package already stored is therefore refused by the key constraint, and update is the way to
    * change that package's row.
    */
   public static final String CREATE_MAM_INSTALLED_SIGNATURES_TABLE = "create table if not exists "
                                                                       + TABLE_NAME
                                                                       + "("
                                                                       + COLUMN_MAM_PACKAGE + " text primary key, "
                                                                       + COLUMN_MAM_SIGNATURE_HASH
                                                                       + " integer, "
                                                                       + COLUMN_MAM_SIGNATURE + " text" + ");";

   public int m_id;
   public String m_appPackageName;
   public int m_signatureHash;
   public String m_signature;
   /**
    * The full set of columns that refresh reads back.
    */
   static String[] columns = new String[] {COLUMN_MAM_PACKAGE, COLUMN_MAM_SIGNATURE_HASH, COLUMN_MAM_SIGNATURE};

   /**
    * The same as columns minus Signature, giving a package-and-hash subset without the signature
    * text.
    */
   public static String[] loggable_columns = new String[] {COLUMN_MAM_PACKAGE, COLUMN_MAM_SIGNATURE_HASH};

   public MobileAppInstalledSignatures(AndroidDatabaseHelper adh) {
      super(adh);
   }

   /**
    * Includes the package name, so the key is written on both insert and update.
    */
   private ContentValues getContentValues() {
      ContentValues values = new ContentValues();
      values.put(COLUMN_MAM_PACKAGE, m_appPackageName);
      values.put(COLUMN_MAM_SIGNATURE_HASH, m_signatureHash);
      values.put(COLUMN_MAM_SIGNATURE, m_signature);
      return values;
   }

   public long create() {
      ContentValues values = getContentValues();
      return m_db.insert(TABLE_NAME, null, values);
   }

   /**
    * The WHERE clause uses the same m_appPackageName that getContentValues writes, so the key
    * stays unchanged. The call returns 0 or 1 because the package name is unique.
    */
   public int update() {
      ContentValues values = getContentValues();
      return m_db.update(TABLE_NAME, values, COLUMN_MAM_PACKAGE + " = ?", new String[] { m_appPackageName });
   }

   public int delete() {
      return m_db.delete(TABLE_NAME, COLUMN_MAM_PACKAGE + " = ?", new String[] { m_appPackageName });
   }

   /**
    * The package name is read back from the row it was matched on, so it only changes if the
    * stored text differs from the argument. With no match, every field stays as it was.
    */
   public void refresh() {
      Cursor cursor = m_db.query(TABLE_NAME, columns, COLUMN_MAM_PACKAGE + " = ?", new String[] { m_appPackageName },
            null, null, null);
      if (cursor.moveToFirst()) {
         m_appPackageName = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_PACKAGE));
         m_signatureHash = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_SIGNATURE_HASH));
         m_signature = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_SIGNATURE));
      }
      cursor.close();
   }
}
