/*
 * Stores the service endpoint addresses and support contacts for one profile in the
 * AccountServices table, one row per profile. The row key is the profile id, set by the caller
 * rather than generated, so create, update, refresh and delete all act on the row matching
 * m_profileId. getAccountServices builds an object, sets the id and refreshes it in one step. The
 * two Configured helpers report whether an address is present.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class AccountServices extends BaseDao
{
	public static final String TABLE_NAME = "AccountServices";
	public static final String COLUMN_PROFILE_ID = "profileId";
	public static final String COLUMN_RESOURCE_ADDRESS = "ResourceAddress";
	public static final String COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS = "MAMDeviceManagementEndpointAddress";
	public static final String COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS = "MDMDeviceManagementEndpointAddress";
	public static final String COLUMN_POLICY_SERVICE_ADDRESS = "PolicyServiceAddress";	
	public static final String COLUMN_STA_TICKET_SERVICE_ADDRESS = "STATicketServiceAddress";
	public static final String COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS= "KeyManagementServiceAddress";
	public static final String COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS = "SharefileTokenServiceAddress";
	public static final String COLUMN_GTA_TICKET_SERVICE_ADDRESS= "GTATicketServiceAddress";
	public static final String COLUMN_GTA_CHAT_SERVICE_ADDRESS= "GTAChatServiceAddress";
	public static final String COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS= "ClientCertificateServiceAddress"; 
	public static final String COLUMN_SUPPORT_PHONE= "SupportPhone"; 
	public static final String COLUMN_SUPPORT_EMAIL= "SupportEmail"; 
	   
	/**
	 * profileId is the primary key here, so at most one row exists per profile, and a second
	 * insert for the same id fails.
	 */
	public static final String CREATE_ACCOUNT_SERVICES_TABLE = "create table if not exists "+TABLE_NAME+
			"("
			+ COLUMN_PROFILE_ID	 + " integer primary key, "								// 0
			+ COLUMN_RESOURCE_ADDRESS + " text,"									// 1 
			+ COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS + " text, "				// 2 
			+ COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS + " text, "				// 3 
			+ COLUMN_POLICY_SERVICE_ADDRESS + " text, "								// 4 
			+ COLUMN_STA_TICKET_SERVICE_ADDRESS + " text, "							// 5 
			+ COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS + " text, "                     // 6
			+ COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS + " text,"						// 7
			+ COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS + " text," 					// 8
			+ COLUMN_GTA_TICKET_SERVICE_ADDRESS + " text," 							// 9
			+ COLUMN_GTA_CHAT_SERVICE_ADDRESS + " text," 							// 10
			+ COLUMN_SUPPORT_PHONE + " text,"										// 11	
			+ COLUMN_SUPPORT_EMAIL + " text"										// 12
			+ ");";																	

	/**
	 * Must be set before any database call, since it is both the stored key and the value that
	 * update, refresh and delete match on.
	 */
	public int m_profileId = -1;
	public String m_resourceAddress;
	public String m_mamDeviceManagementEndpointAddress;
	public String m_policyServiceAddress;
	public String m_STATicketServiceAddress;
	/**
	 * m_GTATicketServiceEmailAddress maps to the GTATicketServiceAddress column and m_GTAChatToken
	 * to the GTAChatServiceAddress column; getContentValues and refresh both keep these pairings.
	 */
	public String m_GTATicketServiceEmailAddress;
	public String m_clientCertificateServiceAddress;
	public String m_keyManagementServiceAddress;
	public String m_sharefileTokenServiceAddress;
	public String m_GTAChatToken;
	public String m_mdmDeviceManagementServiceAddress;
	public String m_supportPhone;
	public String m_supportEmail;
	
	/**
	 * Projection for refresh. Column order does not matter because each value is looked up by
	 * name.
	 */
	static String[] columns = {COLUMN_PROFILE_ID, COLUMN_RESOURCE_ADDRESS, COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS,
		                       COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS,COLUMN_POLICY_SERVICE_ADDRESS, COLUMN_STA_TICKET_SERVICE_ADDRESS,
		                       COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS, COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS, COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS,
		                       COLUMN_GTA_TICKET_SERVICE_ADDRESS, COLUMN_GTA_CHAT_SERVICE_ADDRESS, COLUMN_SUPPORT_PHONE, COLUMN_SUPPORT_EMAIL};
	
	public AccountServices(AndroidDatabaseHelper dbHelper)
	{
		super(dbHelper);
	}

	/**
	 * Includes the key, so create inserts the row under m_profileId, and update rewrites the key
	 * with the same value it matches on. Null fields are stored as SQL NULL.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROFILE_ID, m_profileId);
		values.put(COLUMN_RESOURCE_ADDRESS, m_resourceAddress);
		values.put(COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS, m_mamDeviceManagementEndpointAddress);
		values.put(COLUMN_POLICY_SERVICE_ADDRESS, m_policyServiceAddress);
		values.put(COLUMN_STA_TICKET_SERVICE_ADDRESS, m_STATicketServiceAddress);
		values.put(COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS, m_keyManagementServiceAddress);
		values.put(COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS, m_sharefileTokenServiceAddress);
		values.put(COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS, m_mdmDeviceManagementServiceAddress);
		values.put(COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS, m_clientCertificateServiceAddress);
		values.put(COLUMN_GTA_CHAT_SERVICE_ADDRESS, m_GTAChatToken);
		values.put(COLUMN_GTA_TICKET_SERVICE_ADDRESS, m_GTATicketServiceEmailAddress);
		values.put(COLUMN_SUPPORT_PHONE, m_supportPhone);
		values.put(COLUMN_SUPPORT_EMAIL, m_supportEmail);
		return values;
	}

	@Override
	public long create()
	{
		ContentValues values = getContentValues();
		// Returns the inserted row id, which equals m_profileId here because the key is supplied,
		// or -1 if the insert fails, for example on an id that already has a row.
		return m_db.insert(TABLE_NAME, null, values);
	}

	@Override
	public int update()
	{
		ContentValues values = getContentValues();
		// Returns the number of rows changed; this is 0 when no row has this profile id yet, in
		// which case create is needed instead.
		return m_db.update(TABLE_NAME, values, COLUMN_PROFILE_ID+" = ?", new String[] { Integer.toString(m_profileId)});
	}

	@Override
	public int delete()
	{
		return m_db.delete(TABLE_NAME, COLUMN_PROFILE_ID+" = ?", new String[] {Integer.toString(m_profileId)});
	}

	@Override
	public void refresh()
	{
		// Reads the row for m_profileId; when none exists, the fields keep their current values.
		// The cursor is closed here in both cases.
		Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_PROFILE_ID+" = ?", new String[] {Integer.toString(m_profileId)}, null, null, null);
		if (c.moveToFirst())
		{
			m_profileId = c.getInt(c.getColumnIndex(COLUMN_PROFILE_ID));
			m_resourceAddress = c.getString(c.getColumnIndex(COLUMN_RESOURCE_ADDRESS));
			m_mamDeviceManagementEndpointAddress= c.getString(c.getColumnIndex(COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS));
			m_policyServiceAddress = c.getString(c.getColumnIndex(COLUMN_POLICY_SERVICE_ADDRESS));
			m_STATicketServiceAddress= c.getString(c.getColumnIndex(COLUMN_STA_TICKET_SERVICE_ADDRESS));
			m_keyManagementServiceAddress = c.getString(c.getColumnIndex(COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS));
			m_sharefileTokenServiceAddress = c.getString(c.getColumnIndex(COLUMN_SHAREFILE_TOKEN_SERVICE_ADDRESS));
			m_mdmDeviceManagementServiceAddress = c.getString(c.getColumnIndex(COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS));
			m_clientCertificateServiceAddress = c.getString(c.getColumnIndex(COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS));
			m_GTAChatToken = c.getString(c.getColumnIndex(COLUMN_GTA_CHAT_SERVICE_ADDRESS));
			m_GTATicketServiceEmailAddress = c.getString(c.getColumnIndex(COLUMN_GTA_TICKET_SERVICE_ADDRESS));
			m_supportPhone = c.getString(c.getColumnIndex(COLUMN_SUPPORT_PHONE));
			m_supportEmail = c.getString(c.getColumnIndex(COLUMN_SUPPORT_EMAIL));
		}
		c.close();
	}
	
	/**
	 * Returns an object for the profile even when it has no row. Its address fields then stay
	 * null, and both Configured helpers return false.
	 */
	static public AccountServices getAccountServices(AndroidDatabaseHelper dbHelper, int profileId)
	{
		AccountServices accountServices = new AccountServices(dbHelper);
		accountServices.m_profileId = profileId;
		accountServices.refresh();
		return accountServices;
	}
	
	/**
	 * TextUtils.isEmpty is true for both null and "", so either one counts as not configured.
	 */
	public boolean isPolicyServiceConfigured()
	{
		return !TextUtils.isEmpty(m_policyServiceAddress);
	}
	
	public boolean isSTATicketServiceConfigured()
	{
		return !TextUtils.isEmpty(m_STATicketServiceAddress);
	}
}
