/*
 * Maps one row of the offline password table, a profile id with a key and a value, to public
 * fields and moves them to and from the database. The fields are filled either from a cursor at
 * construction or by refresh(), which looks the row up by m_id. create, update and delete then
 * write the fields back through the inherited m_db. Update and delete also select the row by m_id,
 * so m_id must hold the stored row's id before those calls.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class OfflinePasswordDetail extends BaseDao
{
    public static final String TABLE_NAME = "OfflinePasswordTable";

    public static final String COLUMN_OFFLINE_PASSWORD_ID = "_id";
    public static final String COLUMN_OFFLINE_PASSWORD_PROFILE_ID = "ProfileId";
    public static final String COLUMN_OFFLINE_PASSWORD_KEY = "Key";
    public static final String COLUMN_OFFLINE_PASSWORD_VALUE = "Value";

    /**
     * The _id column is an integer primary key, so SQLite assigns it when an insert leaves it out.
     */
    public static final String CREATE_OFFLINE_PASSWORD_TABLE = "create table if not exists " + TABLE_NAME + "("
            + COLUMN_OFFLINE_PASSWORD_ID + " integer primary key," + COLUMN_OFFLINE_PASSWORD_PROFILE_ID
            + " integer, " + COLUMN_OFFLINE_PASSWORD_KEY + " text, " + COLUMN_OFFLINE_PASSWORD_VALUE + " text) ";

    public int m_id;
    public int m_profileId;
    public String m_key;
    public String m_value;

    static String[] columns = { COLUMN_OFFLINE_PASSWORD_ID, COLUMN_OFFLINE_PASSWORD_PROFILE_ID,
            COLUMN_OFFLINE_PASSWORD_KEY, COLUMN_OFFLINE_PASSWORD_VALUE };

    public OfflinePasswordDetail(AndroidDatabaseHelper dbHelper)
    {
        super(dbHelper);
    }

    public OfflinePasswordDetail(AndroidDatabaseHelper dbHelper, Cursor c)
    {
        super(dbHelper);
        // The cursor must already sit on a row; this constructor does not move it.
        refresh(c);
    }

    public ContentValues getContentValues()
    {
        // The id is left out so that inserts get a new id from the database and updates never
        // change it.
        ContentValues values = new ContentValues();
        values.put(COLUMN_OFFLINE_PASSWORD_PROFILE_ID, m_profileId);
        values.put(COLUMN_OFFLINE_PASSWORD_KEY, m_key);
        values.put(COLUMN_OFFLINE_PASSWORD_VALUE, m_value);
        return values;
    }

    @Override
    public long create()
    {
        ContentValues values = getContentValues();
        return (m_db.insert(TABLE_NAME, null, values));
    }

    @Override
    public int update()
    {
        ContentValues values = getContentValues();

        return (m_db.update(TABLE_NAME, values, COLUMN_OFFLINE_PASSWORD_ID + " = ?",
                new String[] { java.lang.Integer.toString(m_id) }));
    }

    @Override
    public int delete()
    {
        return (m_db.delete(TABLE_NAME, COLUMN_OFFLINE_PASSWORD_ID + " = ?",
                new String[] { java.lang.Integer.toString(m_id) }));
    }

    @Override
    public void refresh()
    {
        Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_OFFLINE_PASSWORD_ID + " = ?",
                new String[] { java.lang.Integer.toString(m_id) }, null, null, null);

        // When no row has this id, the fields keep their values.
        if (c.moveToFirst())
        {
            refresh(c);
        }
        // The cursor is closed whether or not a row was found, so the query's cursor is not left
        // open.
        c.close();
    }

    private void refresh(Cursor c)
    {
        // The id is read, then profile, key and value.
        m_id = c.getInt(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD_ID));
        m_profileId = c.getInt(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD_PROFILE_ID));
        m_key = c.getString(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD_KEY));
        m_value = c.getString(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD_VALUE));

    }

}
