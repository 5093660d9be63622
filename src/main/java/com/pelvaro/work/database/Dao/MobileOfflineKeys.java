/*
 * Holds three secret blobs and a profile id for each vault name in the MobileOfflineKeys table.
 * create, update, delete and refresh are protected, so only subclasses or code in this package can
 * call them. Each of those calls except create matches rows on m_vaultName, which must be set
 * first.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

/**
 * MobileOfflineKeys stores offline keys per vault name.
 * 
 */
public class MobileOfflineKeys extends BaseDao {
   public final static String TABLE_NAME = "MobileOfflineKeys";
   public final static String COLUMN_PROFILE_ID = "profileID";
   public final static String COLUMN_APP_SECRET1 = "Secret1";
   public final static String COLUMN_APP_SECRET2 = "Secret2";
   public final static String COLUMN_VAULT_NAME = "vaultName";
   public final static String COLUMN_APP_GENERALSECRET = "GeneralSecret";

   /**
    * The table has no primary key or unique constraint, so create can insert more than one row
    * with the same vault name. When that happens, update and delete act on all of them and refresh
    * reads whichever row comes first.
    */
   public static final String CREATE_TABLE = "create table if not exists "
                                             + TABLE_NAME
                                             + "("
                                             + COLUMN_PROFILE_ID + " integer, "
                                             + COLUMN_VAULT_NAME + " text, "
                                             + COLUMN_APP_SECRET1 + " blob, "
                                             + COLUMN_APP_SECRET2 + " blob, "
                                             + COLUMN_APP_GENERALSECRET + " blob" + ");";

   public int m_profileId;
   /**
    * Stored as blobs. A null array becomes SQL NULL on write, and refresh returns null for a NULL
    * column.
    */
   public byte m_secret1[];
   public byte m_secret2[];
   public byte m_generalSecret[];
   public String m_vaultName;
   /**
    * Includes the vault name, but refresh does not read it back, because that name is the search
    * key.
    */
   static String[] columns = new String[] { COLUMN_VAULT_NAME, COLUMN_PROFILE_ID, COLUMN_APP_SECRET1, COLUMN_APP_SECRET2,
                                           COLUMN_APP_GENERALSECRET };

   public MobileOfflineKeys(AndroidDatabaseHelper adh) {
      super(adh);
   }

   private ContentValues getContentValues() {
      ContentValues values = new ContentValues();
      values.put(COLUMN_PROFILE_ID, m_profileId);
      values.put(COLUMN_VAULT_NAME, m_vaultName);
      values.put(COLUMN_APP_SECRET1, m_secret1);
      values.put(COLUMN_APP_SECRET2, m_secret2);
      values.put(COLUMN_APP_GENERALSECRET, m_generalSecret);
      return values;
   }

   protected long create() {
      ContentValues values = getContentValues();
      return m_db.insert(TABLE_NAME, null, values);
   }

   /**
    * Overwrites every column, vault name included, in all rows that match m_vaultName, and returns
    * the count of rows changed.
    */
   protected int update() {
      ContentValues values = getContentValues();
      return m_db.update(TABLE_NAME, values, COLUMN_VAULT_NAME + " = ?", new String[] { m_vaultName });
   }

   /**
    * Returns how many rows were removed, which can be more than 1 when the vault name repeats.
    */
   protected int delete() {
      return m_db.delete(TABLE_NAME, COLUMN_VAULT_NAME + " = ?", new String[] { m_vaultName });
   }

   /**
    * When no row matches, the profile id and all three secrets keep their previous values.
    */
   protected void refresh() {
      Cursor cursor = m_db.query(TABLE_NAME, columns, COLUMN_VAULT_NAME + " = ?", new String[] { m_vaultName }, null,
            null, null);
      if (cursor.moveToFirst()) {
         m_profileId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_ID));
         m_secret1 = cursor.getBlob(cursor.getColumnIndex(COLUMN_APP_SECRET1));
         m_secret2 = cursor.getBlob(cursor.getColumnIndex(COLUMN_APP_SECRET2));
         m_generalSecret = cursor.getBlob(cursor.getColumnIndex(COLUMN_APP_GENERALSECRET));
      }
      cursor.close();
   }
}
