/*
 * Maps one row of the MAMInteractions table, a profile id and a last-interaction time, onto public
 * fields that the caller fills before writing. create, update, delete and refresh all go through
 * the m_db that BaseDao provides. create lets the database pick the row id, while update, delete
 * and refresh find the row by m_id, so m_id must hold the inserted row's id before those calls.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class MAMInteractionsTable extends BaseDao {

   public final static String TABLE_NAME = "MAMInteractions";
   public static final String ID = "_id";
   public static final String COLUMN_PROFILE_ID = "profileId";
   public static final String COLUMN_LAST_USER_INTERACTION = "last";

   /**
    * _id is an integer primary key that create never supplies, so the database assigns it on
    * insert; create returns that new id as a long, and it must fit the int m_id for the later
    * lookups.
    */
   public static final String CREATE_TABLE = "create table if not exists "
         + TABLE_NAME
         + "("
            + ID + " integer primary key, "
            + COLUMN_PROFILE_ID + " integer, "
            + COLUMN_LAST_USER_INTERACTION + " integer"
         + "); ";

   public int m_id;
   public int m_profileId;
   public long m_lastUserInteraction;

   /**
    * Leaves out ID, so refresh never overwrites m_id, the key it searches by.
    */
   static String[] columns = new String[] {COLUMN_PROFILE_ID, COLUMN_LAST_USER_INTERACTION };

   public MAMInteractionsTable(AndroidDatabaseHelper adh) {
      super(adh);
   }

   /**
    * Holds only the two data columns, so neither an insert nor an update ever writes the primary
    * key.
    */
   private ContentValues getContentValues() {
      ContentValues values = new ContentValues();
      values.put(COLUMN_PROFILE_ID, m_profileId);
      values.put(COLUMN_LAST_USER_INTERACTION, m_lastUserInteraction);
      return values;
   }

   public long create() {
      ContentValues values = getContentValues();
      return m_db.insert(TABLE_NAME, null, values);
   }

   /**
    * Returns the number of rows changed, which is 0 when no row has m_id as its _id.
    */
   public int update() {
      ContentValues values = getContentValues();
      int res = m_db.update(TABLE_NAME, values, ID + " = ?", new String[] {
            Integer.toString(m_id) });
      return res;
   }

   public int delete() {
      return m_db.delete(TABLE_NAME, ID + " = ?", new String[] { Integer.toString(m_id) });
   }

   /**
    * When no row matches, moveToFirst is false and every field keeps its old value, so a caller
    * cannot tell a miss from a row holding the same data.
    */
   public void refresh() {
      Cursor cursor = m_db.query(TABLE_NAME, columns, ID + " = ?",
            new String[] { Integer.toString(m_id) }, null, null, null);
      if (cursor.moveToFirst()) {
         m_profileId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_ID));
         m_lastUserInteraction = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_USER_INTERACTION));
      }
      cursor.close();
   }

}
