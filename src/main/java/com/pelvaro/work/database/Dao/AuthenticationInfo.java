/*
 * Maps one row of the AuthenticationInfo table, keyed by profile id, onto an object holding a
 * random number and its encrypted counterpart. The static factory sets the profile id and then
 * calls refresh, which reads the two numbers from the matching row. delete removes that row by the
 * same key. Every query and delete filters on m_profileId, so it must be set first.
 */
package com.pelvaro.work.database.Dao;

import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

@Deprecated
public class AuthenticationInfo extends BaseDao {

	public static final String TABLE_NAME = "AuthenticationInfo";
	public static final String COLUMN_PROFILE_ID = "profileId";
	public static final String COLUMN_UPDATE_TIME = "updated";
	public static final String COLUMN_RANDOM_NUMBER = "randomNumber";
	public static final String COLUMN_ENCRYPTED_RANDOM_NUMBER = "encryptedRandomNumber";
	/**
	 * Key for every query and delete. Being private, it is assigned only by the static factory, so
	 * an instance built with the public constructor filters on profile id 0.
	 */
	private int m_profileId;
	private int m_randomNumber;
	private int m_encryptedRandomNumber;
	

	public static final String CREATE_AUTH_INFO_TABLE = "create table if not exists " 
			+ TABLE_NAME + "("
			+ COLUMN_PROFILE_ID + " integer primary key unique, "
			+ "updated integer, "
			+ COLUMN_RANDOM_NUMBER + " integer, "
			+ COLUMN_ENCRYPTED_RANDOM_NUMBER + " integer" + "); ";
	
	public static String[] columns = {COLUMN_PROFILE_ID, "updated", COLUMN_RANDOM_NUMBER, COLUMN_ENCRYPTED_RANDOM_NUMBER};
	
	public AuthenticationInfo(AndroidDatabaseHelper helper)
	{
		super(helper);
	}

	@Override
	public long create() {
		return 0;
	}
	
	public long create(int profileId)
	{
		return 0;		
	}

	@Override
	public int update() {
		return 0;
	}

	@Override
	public int delete() {
		return m_db.delete(TABLE_NAME, COLUMN_PROFILE_ID + " = ?", new String[] {Integer.toString(m_profileId)});
	}

	@Override
	public void refresh() {
		Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_PROFILE_ID + " = ?", new String[] {Integer.toString(m_profileId)}, null, null, null);
		// When no row matches, both numbers keep their previous values, which are 0 on a fresh
		// instance.
		if(c.moveToFirst())
		{
			
			m_randomNumber = c.getInt(c.getColumnIndex(COLUMN_RANDOM_NUMBER));
			m_encryptedRandomNumber= c.getInt(c.getColumnIndex(COLUMN_ENCRYPTED_RANDOM_NUMBER));
		}
		c.close();
		
	}
	
	public int getProfileId()
	{
		return m_profileId;
	}
	
	public int getRandomNumber()
	{
		return m_randomNumber;
	}
	
	public int getEncryptedRandomNumber()
	{
		return m_encryptedRandomNumber;
	}
	
	/**
	 * Returns an instance even when no row exists for the profile id, so callers cannot tell a
	 * missing row from stored zeros.
	 */
	public static AuthenticationInfo getAuthenticationInfo(AndroidDatabaseHelper helper, int profileId)
	{
		
		AuthenticationInfo authInfo = new AuthenticationInfo(helper);
		authInfo.m_profileId = profileId;
		authInfo.refresh();
		
		return authInfo;
	}

}
