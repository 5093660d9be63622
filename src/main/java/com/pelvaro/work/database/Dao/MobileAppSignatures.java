/*
 * Stores signature records in MobileAppSignatures with a row id per record, so one package name
 * can appear in several rows. The caller fills the public fields and calls create; update, delete
 * and refresh then match on m_id against the column literally named ID.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class MobileAppSignatures extends BaseDao {
   public final static String TABLE_NAME = "MobileAppSignatures";
   public final static String COLUMN_MAM_PACKAGE = "appPackageName";
   public final static String COLUMN_MAM_SIGNATURE_HASH = "SignatureHash";
   public final static String COLUMN_MAM_SIGNATURE = "Signature";
   public final static String ID = "_id";

   /**
    * The key column is written as the literal "ID", not through the ID constant ("_id"), and every
    * query below also uses "ID = ?". Because create never supplies it, the database assigns it and
    * create returns it.
    */
   public static final String CREATE_MAM_SIGNATURES_TABLE = "create table if not exists "
                                                                       + TABLE_NAME
                                                                       + "("
                                                                       + "ID  integer primary key, "
                                                                       + COLUMN_MAM_PACKAGE + " text, "
                                                                       + COLUMN_MAM_SIGNATURE_HASH
                                                                       + " integer, "
                                                                       + COLUMN_MAM_SIGNATURE + " text" + ");";

   public int m_id;
   public String m_appPackageName;
   public int m_signatureHash;
   public String m_signature;
   /**
    * Leaves out the ID key, so refresh never changes m_id.
    */
   static String[] columns = new String[] {COLUMN_MAM_PACKAGE, COLUMN_MAM_SIGNATURE_HASH, COLUMN_MAM_SIGNATURE};

   public MobileAppSignatures(AndroidDatabaseHelper adh) {
      super(adh);
   }

   /**
    * Omits the key, so inserts get a new row id and updates leave it unchanged.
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

   public int update() {
      ContentValues values = getContentValues();
      // Returns the number of rows changed, 0 when no row has ID equal to m_id.
      return m_db.update(TABLE_NAME, values, "ID = ?", new String[] { Integer.toString(m_id) });
   }

   public int delete() {
      return m_db.delete(TABLE_NAME, "ID = ?", new String[] { Integer.toString(m_id) });
   }

   /**
    * Reads only the first matching row; since ID is the primary key there is at most one. With no
    * match, the fields keep their old values.
    */
   public void refresh() {
      Cursor cursor = m_db.query(TABLE_NAME, columns, "ID = ?", new String[] { Integer.toString(m_id) }, null,
            null, null);
      if (cursor.moveToFirst()) {
         m_appPackageName = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_PACKAGE));
         m_signatureHash = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_SIGNATURE_HASH));
         m_signature = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_SIGNATURE));
      }
      cursor.close();
   }

}
