/*
 * Stores branding images as blobs in the BrandingResource table, with each row keyed by an
 * auto-assigned _id and labelled by profile id and image key. create inserts the current fields
 * and records the new row id in m_id, which update, delete and refresh then use to address the
 * row. Instances built from a cursor take only the profile id, key and image data from it.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class BrandingResource extends BaseDao {

	public static final String TABLE_NAME = "BrandingResource";
	public static final String COLUMN_PROFILE_ID = "profileId";
	public static final String COLUMN_BRANDING_RESOURCE_ID = "_id";
	public static final String COLUMN_IMAGE_KEY = "imageKey";
	public static final String COLUMN_IMAGE_DATA = "imageData";
	
	/**
	 * -1 marks an instance not yet inserted. create overwrites it with the id from insert, or with
	 * -1 again if the insert fails.
	 */
	public int m_id = -1;
	public int m_profileId = -1;
	public String m_ImageKey;
	public byte[] m_ImageData;
	
	public static final String CREATE_BRANDING_RESOURCES_TABLE = 
		"create table if not exists " + TABLE_NAME + "("
		+ COLUMN_BRANDING_RESOURCE_ID + " integer primary key, "
		+ COLUMN_PROFILE_ID +" integer, "
		+ COLUMN_IMAGE_KEY + " String, "
		+ COLUMN_IMAGE_DATA + " blob"
		+");";
	
	static String[] columns = {COLUMN_PROFILE_ID, COLUMN_IMAGE_KEY, COLUMN_IMAGE_DATA};
	
	public BrandingResource(AndroidDatabaseHelper helper)
	{
		super(helper);
	}
	
	public BrandingResource(AndroidDatabaseHelper helper, Cursor c)
	{
		super(helper);
		refresh(c);
	}
	
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_PROFILE_ID, m_profileId);
		values.put(COLUMN_IMAGE_KEY, m_ImageKey);
		values.put(COLUMN_IMAGE_DATA, m_ImageData);
		
		return values;
		
	}
	
	@Override
	public long create() {
		ContentValues values = getContentValues();

		// Narrowing the long row id to int is exact for ids up to 2,147,483,647.
		m_id = (int) m_db.insert(TABLE_NAME, null, values);
		return m_id;
	}

	@Override
	public int update() {
		ContentValues values = getContentValues();
		return m_db.update(TABLE_NAME, values, COLUMN_BRANDING_RESOURCE_ID + " = ?", new String[] {Integer.toString(m_id)});
	}

	@Override
	public int delete() {
		return m_db.delete(TABLE_NAME, COLUMN_BRANDING_RESOURCE_ID + " = ?", new String[] {Integer.toString(m_id)});
	}

	@Override
	public void refresh() {
		Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_BRANDING_RESOURCE_ID + " = ?", new String[] {Integer.toString(m_id)}, null, null, null);
		// When no row matches, the current fields are left untouched.
		if(c.moveToFirst())
		{
			refresh(c);
		}
		
		c.close();
	}
	
	private void refresh(Cursor c) {
		m_profileId = c.getInt(c.getColumnIndex(COLUMN_PROFILE_ID));
		m_ImageKey = c.getString(c.getColumnIndex(COLUMN_IMAGE_KEY));
		m_ImageData = c.getBlob(c.getColumnIndex(COLUMN_IMAGE_DATA));
	}
}
