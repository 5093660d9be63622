/*
 * Stores clipboard entries in the MobileAppClipboard table: text, raw clip bytes, a security group
 * and an integer timestamp. The caller fills the public fields; getContentValues turns them into a
 * row for create and update, and update and delete find the row by m_id. refresh has an empty
 * body, so it does not reload any fields.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class MobileAppClipboard extends BaseDao {

   public final static String TABLE_NAME = "MobileAppClipboard";

   public final static String COLUMN_TIMESTAMP = "Timestamp";
   public final static String COLUMN_SECURITY_GROUP= "SecurityGroup";
   public final static String COLUMN_CLIPDATA = "ClipData";
   public final static String COLUMN_CLIPTEXT = "ClipText";

   public final static String ID = "_id";

   /**
    * _id is an integer primary key that getContentValues never supplies, so the database assigns
    * it on insert and returns it from create.
    */
   public static final String CREATE_MAM_CLIPBOARD_TABLE = "create table if not exists "
                                                         + TABLE_NAME
                                                         + "("
                                                         + ID + " integer primary key, "
                                                         + COLUMN_CLIPTEXT + " text, "
                                                         + COLUMN_CLIPDATA + " blob, "
                                                         + COLUMN_SECURITY_GROUP + " text, "
                                                         + COLUMN_TIMESTAMP + " integer" + ")";

   public int m_id;
   public String m_clipText;
   public byte [] m_clipData;
   public String m_securityGroup;
   /**
    * An int, not a long, even though the column is an integer; any value assigned here must fit in
    * 32 bits.
    */
   public int m_timestamp;

   public MobileAppClipboard(AndroidDatabaseHelper adh) {
      super(adh);
   }

   /**
    * Public, unlike the matching method in the other tables here. A null m_clipText, m_clipData or
    * m_securityGroup is stored as SQL NULL.
    */
   public ContentValues getContentValues() {
      ContentValues values = new ContentValues();
      values.put(COLUMN_CLIPTEXT, m_clipText);
      values.put(COLUMN_CLIPDATA, m_clipData);
      values.put(COLUMN_SECURITY_GROUP, m_securityGroup);
      values.put(COLUMN_TIMESTAMP, m_timestamp);
      return values;
   }

   public long create() {
      ContentValues values = getContentValues();
      return m_db.insert(TABLE_NAME, null, values);
   }

   /**
    * Rewrites every data column of the row whose _id equals m_id and returns how many rows
    * changed, which is 0 if none match.
    */
   public int update() {
      ContentValues values = getContentValues();
      int res = m_db.update(TABLE_NAME, values, ID + " = ?", new String[] {
            Integer.toString(m_id) });
      return res;
   }
   
   /**
    * Removes the row with _id equal to m_id and returns the count removed, 0 or 1, since _id is
    * the primary key.
    */
   public int delete()  {
      int res = m_db.delete(TABLE_NAME, ID + " = ?",
                new String[] { Integer.toString(m_id) });
      return res;
   }

   public void refresh() {
   }
}
