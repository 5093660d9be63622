/*
 * Maps rows of the Beacons table, one per beacon tied to a profile, onto a mutable object whose
 * public fields mirror the columns. Callers fill the fields through initialise or directly, then
 * call create or update; both serialize the fields with getContentValues. update, delete and
 * refresh address the row by m_id. A cursor already positioned on a row can also populate an
 * instance through the second constructor.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class Beacon extends BaseDao {

	public static final String TABLE_NAME = "Beacons";
	public static final String COLUMN_PROFILE_ID = "profileId";
	public static final String COLUMN_BEACON_ID = "_id";
	private static final String COLUMN_BEACON_TYPE = "BeaconType";
	private static final String COLUMN_PROVISIONING_SOURCE = "ProvisioingSource";
	private static final String COLUMN_BEACON_ADDRESS = "BeaconAddress";
	public int m_id;
	public int m_profileId;
	public int m_beaconType;
	public int m_provisioningSource;
	public String m_beaconAddress;

	public static final String CREATE_BEACON_TABLE = 
		"create table if not exists " + TABLE_NAME + "("
		+ COLUMN_BEACON_ID + " integer primary key, "
		+ COLUMN_PROFILE_ID +" integer, "
		+ COLUMN_BEACON_TYPE+ " integer, "
		+ COLUMN_PROVISIONING_SOURCE + " integer, "
		+ COLUMN_BEACON_ADDRESS + " text"
		+");";
	
	/**
	 * Projection used by refresh. It leaves out the _id column, so reading a row never changes
	 * m_id.
	 */
	static String[] columns = {COLUMN_PROFILE_ID, COLUMN_BEACON_TYPE, COLUMN_PROVISIONING_SOURCE, COLUMN_BEACON_ADDRESS};
	
	public Beacon(AndroidDatabaseHelper helper)
	{
		super(helper);
	}
	
	/**
	 * The cursor must already be on a valid row; this constructor neither moves nor closes it.
	 */
	public Beacon(AndroidDatabaseHelper helper, Cursor c)
	{
		super(helper);
		refresh(c);
	}
	
	
	public void initialise(long profileId, String beaconAddress,
			com.pelvaro.work.authmanager.networklocation.Beacon.BeaconType beaconType)
	{
		m_profileId = (int) profileId;
		m_beaconAddress = beaconAddress;
		
		// Stores the enum's position, so reordering the BeaconType constants would change the
		// meaning of rows already written.
		m_beaconType = beaconType.ordinal();
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_PROFILE_ID, m_profileId);
		values.put(COLUMN_BEACON_TYPE, m_beaconType);
		values.put(COLUMN_PROVISIONING_SOURCE, m_provisioningSource);
		values.put(COLUMN_BEACON_ADDRESS, m_beaconAddress);
		
		return values;
		
	}
	
	@Override
	public long create() {
		ContentValues values = getContentValues();

		// insert returns the new row id, or -1 on failure. m_id is not assigned here, so the
		// caller must set it before update, delete or refresh will address this row.
		return m_db.insert(TABLE_NAME, null, values);
	}

	@Override
	public int update() {
		ContentValues values = getContentValues();
		return m_db.update(TABLE_NAME, values, COLUMN_BEACON_ID + " = ?", new String[] {Integer.toString(m_id)});
	}

	@Override
	public int delete() {
		return m_db.delete(TABLE_NAME, COLUMN_BEACON_ID + " = ?", new String[] {Integer.toString(m_id)});
	}

	@Override
	public void refresh() {
		Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_BEACON_ID + " = ?", new String[] {Integer.toString(m_id)}, null, null, null);
		if(c.moveToFirst())
		{
			refresh(c);
			
		}
		
		c.close();
		
	}
	
	private void refresh(Cursor c)
	{
		m_profileId = c.getInt(c.getColumnIndex(COLUMN_PROFILE_ID));
		m_beaconType = c.getInt(c.getColumnIndex(COLUMN_BEACON_TYPE));
		m_provisioningSource = c.getInt(c.getColumnIndex(COLUMN_PROVISIONING_SOURCE));
		m_beaconAddress = c.getString(c.getColumnIndex(COLUMN_BEACON_ADDRESS));
	}

		
}
