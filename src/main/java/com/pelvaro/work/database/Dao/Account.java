/*
 * Maps one row of the Accounts table to public fields and back, one row per profile.
 * getContentValues copies every field except the id into ContentValues for create and update.
 * refresh reads a row back by column name and also loads the default gateway through that object's
 * own refresh. The key m_profileId must be set, by create or by the caller, before update, refresh
 * or delete, since all three match on it. The flag helpers treat an integer column as true only
 * when it equals 1, and two helpers read settings from GenericSecretVault rather than from the
 * table.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.monitor.Monitor;

public class Account extends BaseDao
{
	public static final String TABLE_NAME = "Accounts";
	public static final String COLUMN_PROFILE_ID = "_id";
	public static final String COLUMN_PROFILENAME = "profileName";
	public static final String COLUMN_PROFILETYPE = "profileType";
	public static final String COLUMN_DOMAIN = "domain";
	public static final String COLUMN_ADDRESS = "hostName";
	public static final String COLUMN_SHORTCUT_COOKIE = "shortcutCookie";
	public static final String COLUMN_SAFE_READ_APPLIST = "safeReadApplist";
	public static final String COLUMN_PASSWORD = "cipherpassword";
	public static final String COLUMN_ENCRYPTION_SALT = "encryptionSalt";
	public static final String COLUMN_PASSWORD_ALLOWSAVE = "passwordAllowSave";
	public static final String COLUMN_PASSWORD_ACTUALLY_SAVED = "passwordActuallySaved";
	public static final String COLUMN_IS_LOCKED= "isLocked";
	public static final String COLUMN_SERVICE_RECORD_ID = "serviceRecordId";
	public static final String COLUMN_ENABLE_BEACON_TEST="enableBeaconTest";
	public static final String COLUMN_OFFLINE_PASSWORD_REQUIRED = "offlinePasswordRequired";
	public static final String COLUMN_OFFLINE_PASSWORD = "offlinePassword";
	public static final String COLUMN_OFFLINE_PASSWORD_CREATION_TIME = "offlinePasswordCreationTime";
	public static final String COLUMN_OFFLINE_PASSWORD_EXPIRED = "offlinePasswordExpired";
	public static final String COLUMN_OFFLINE_PASSWORD_HISTORY = "offlinePasswordHistory";
	public static final String COLUMN_OFFLINE_PASSWORD_FAILED_ATTEMPTS = "offlinePasswordFailedAttempts";
	public static final String COLUMN_INACTIVITY_TIMER="inactivityTimer";
	public static final String COLUMN_DEFAULT_GATEWAY = "DefaultGatewayId";
	public static final String COLUMN_USER_EMAIL = "UserEmail";
	public static final String COLUMN_FIPS_MODE_ENABLED = "fipsModeEnabled";
	public static final String COLUMN_USER_ENTROPY_ENABLED = "UserEntropyEnabled";
	
	/**
	 * Schema for the Accounts table; profile names must be unique, so inserting a second row with
	 * an existing name fails. The trailing numbers mark column positions, but reads look each
	 * column up by name, so this order need not match the columns array.
	 */
	static public final String CREATE_ACCOUNTS_TABLE = "create table if not exists "+TABLE_NAME+ "("
			+ COLUMN_PROFILE_ID + " integer primary key,"	// 0
			+ COLUMN_PROFILENAME + " text not null unique, " 	// 1
			+ COLUMN_PROFILETYPE + " integer, " 				// 2
			+ COLUMN_DOMAIN + " text, " 						// 3
			+ COLUMN_ADDRESS + " text, " 						// 4
			+ COLUMN_SHORTCUT_COOKIE + " integer, " 			// 5
			+ COLUMN_SAFE_READ_APPLIST + " integer, " 			// 6
			+ COLUMN_PASSWORD + " blob, " 						// 7
			+ COLUMN_ENCRYPTION_SALT + " blob, " 						// 8
			+ COLUMN_PASSWORD_ALLOWSAVE + " integer, " 			// 9
			+ COLUMN_PASSWORD_ACTUALLY_SAVED + " integer DEFAULT 0, " 			// 10
			+ COLUMN_DEFAULT_GATEWAY + " integer, " 			// 11
			+ COLUMN_SERVICE_RECORD_ID +" text, "				// 12
			+ COLUMN_OFFLINE_PASSWORD + " text, "				// 13
			+ COLUMN_OFFLINE_PASSWORD_CREATION_TIME + " integer, "  // 14
			+ COLUMN_OFFLINE_PASSWORD_EXPIRED + " integer, "	// 15
			+ COLUMN_OFFLINE_PASSWORD_HISTORY + " text, "		// 16
			+ COLUMN_OFFLINE_PASSWORD_FAILED_ATTEMPTS + " integer, " // 17
			+ COLUMN_INACTIVITY_TIMER+" integer, "				// 18
			+ COLUMN_IS_LOCKED+ " integer DEFAULT 0, "	//19
			+ COLUMN_ENABLE_BEACON_TEST+ " integer DEFAULT 0,"	//20
			+ COLUMN_OFFLINE_PASSWORD_REQUIRED +" integer DEFAULT 0, "		//21
			+ COLUMN_USER_EMAIL +" text, "									//22
			+ COLUMN_FIPS_MODE_ENABLED + " integer DEFAULT 0, "             //23
			+ COLUMN_USER_ENTROPY_ENABLED + " integer" + "); " ;            //24


	/**
	 * -1 marks an object not yet stored; create overwrites it with the new row id.
	 */
	public int m_profileId = -1;  // primary key
	public String m_profileName;
	public int m_profileType;
	public String m_domain;
	public String m_hostName;
	public int m_shortcutCookie;
	public int m_safeReadApplist;
	public byte[] m_passwordCipher;
	public byte[] m_encryptionSalt;
	public int m_passwordAllowedSave;
	public int m_passwordActuallySaved;
	public String m_serviceRecordId;
	/**
	 * Holds the gateway whose id is stored in the DefaultGatewayId column. It is created in the
	 * constructor, so it is non-null whenever getContentValues reads its id.
	 */
	public Gateway m_defaultGateway;
	public int m_OfflinePasswordRequired;
	public byte[] m_OfflinePasswordCipher;
	public long m_offlinePasswordCreationTime;
	public int m_isOfflinePasswordExpired;
	public byte[] m_OfflinePasswordHistory;
	public int m_OfflinePasswordFailedAttempts;
	public int m_OfflineTimer;
	public int m_beaconTestEnabled;
	public String m_userEmail;
	public int m_fipsModeEnabled;
	public int m_userEntropyEnabled;

	/**
	 * Projection used by refresh(); it must contain every column that refresh(Cursor) reads,
	 * because getColumnIndex returns -1 for a column the cursor lacks. The _id column is left out,
	 * so refresh never changes m_profileId.
	 */
	public static String[] columns  = {COLUMN_PROFILENAME, COLUMN_PROFILETYPE, COLUMN_ADDRESS, COLUMN_DOMAIN, COLUMN_SHORTCUT_COOKIE,
		COLUMN_SAFE_READ_APPLIST, COLUMN_PASSWORD, COLUMN_ENCRYPTION_SALT, COLUMN_PASSWORD_ALLOWSAVE, COLUMN_PASSWORD_ACTUALLY_SAVED, COLUMN_DEFAULT_GATEWAY,
		COLUMN_SERVICE_RECORD_ID, COLUMN_OFFLINE_PASSWORD_REQUIRED, COLUMN_OFFLINE_PASSWORD, COLUMN_OFFLINE_PASSWORD_CREATION_TIME,
		COLUMN_OFFLINE_PASSWORD_EXPIRED, COLUMN_OFFLINE_PASSWORD_HISTORY, COLUMN_OFFLINE_PASSWORD_FAILED_ATTEMPTS, COLUMN_INACTIVITY_TIMER,
		COLUMN_IS_LOCKED,COLUMN_ENABLE_BEACON_TEST, COLUMN_USER_EMAIL,COLUMN_FIPS_MODE_ENABLED, COLUMN_USER_ENTROPY_ENABLED};

	public static String[] loggable_columns =
		{
		COLUMN_PROFILENAME, COLUMN_PROFILETYPE, COLUMN_ADDRESS, COLUMN_DOMAIN, COLUMN_SHORTCUT_COOKIE,
		COLUMN_SAFE_READ_APPLIST, COLUMN_PASSWORD, COLUMN_ENCRYPTION_SALT, COLUMN_PASSWORD_ALLOWSAVE, COLUMN_PASSWORD_ACTUALLY_SAVED, COLUMN_DEFAULT_GATEWAY,
		COLUMN_SERVICE_RECORD_ID, COLUMN_OFFLINE_PASSWORD_REQUIRED, COLUMN_OFFLINE_PASSWORD, COLUMN_OFFLINE_PASSWORD_CREATION_TIME,
		COLUMN_OFFLINE_PASSWORD_EXPIRED, COLUMN_OFFLINE_PASSWORD_HISTORY, COLUMN_OFFLINE_PASSWORD_FAILED_ATTEMPTS, COLUMN_INACTIVITY_TIMER,
		COLUMN_IS_LOCKED,COLUMN_ENABLE_BEACON_TEST, COLUMN_USER_EMAIL,COLUMN_FIPS_MODE_ENABLED,COLUMN_USER_ENTROPY_ENABLED};

	/**
	 * Passes the helper to BaseDao, where the inherited m_db comes from, and gives the default
	 * gateway the same helper so its refresh reads the same database.
	 */
	public Account(AndroidDatabaseHelper dbHelper)
	{
		super(dbHelper);
		m_defaultGateway = new Gateway(dbHelper);
	}

	/**
	 * Builds the column-to-value map for insert and update from the current fields. _id is
	 * omitted, so insert lets the database assign the key and update never changes it; null
	 * strings or arrays are stored as SQL NULL.
	 */
	private ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();

		values.put(COLUMN_PROFILENAME, m_profileName);
		values.put(COLUMN_PROFILETYPE, m_profileType);
		values.put(COLUMN_DOMAIN, m_domain);
		values.put(COLUMN_ADDRESS, m_hostName);
		values.put(COLUMN_SHORTCUT_COOKIE, m_shortcutCookie);
		values.put(COLUMN_SAFE_READ_APPLIST, m_safeReadApplist);
		values.put(COLUMN_PASSWORD, m_passwordCipher);
		values.put(COLUMN_ENCRYPTION_SALT, m_encryptionSalt);
		values.put(COLUMN_PASSWORD_ALLOWSAVE, m_passwordAllowedSave);
		values.put(COLUMN_PASSWORD_ACTUALLY_SAVED, m_passwordActuallySaved);
		values.put(COLUMN_SERVICE_RECORD_ID, m_serviceRecordId);
		values.put(COLUMN_DEFAULT_GATEWAY, m_defaultGateway.m_id);
		values.put(COLUMN_OFFLINE_PASSWORD_REQUIRED, m_OfflinePasswordRequired);
		values.put(COLUMN_OFFLINE_PASSWORD, m_OfflinePasswordCipher);
		values.put(COLUMN_OFFLINE_PASSWORD_CREATION_TIME, m_offlinePasswordCreationTime);
		values.put(COLUMN_OFFLINE_PASSWORD_EXPIRED, m_isOfflinePasswordExpired);
		values.put(COLUMN_OFFLINE_PASSWORD_HISTORY, m_OfflinePasswordHistory);
		values.put(COLUMN_OFFLINE_PASSWORD_FAILED_ATTEMPTS, m_OfflinePasswordFailedAttempts);
		values.put(COLUMN_INACTIVITY_TIMER, m_OfflineTimer);
		values.put(COLUMN_ENABLE_BEACON_TEST, m_beaconTestEnabled);
		values.put(COLUMN_USER_EMAIL, m_userEmail);
		values.put(COLUMN_FIPS_MODE_ENABLED, m_fipsModeEnabled);
		values.put(COLUMN_USER_ENTROPY_ENABLED,m_userEntropyEnabled);

		return values;
	}

	@Override
	public long create()
	{
		ContentValues values = getContentValues();
		// insert returns the new row id, or -1 when the insert fails, for example on a duplicate
		// profile name. The id is narrowed to int and kept as the key for later update, refresh
		// and delete; a failed insert leaves the object unsaved at -1.
		m_profileId =  (int) m_db.insert(TABLE_NAME, null, values);
		return m_profileId;
	}

	@Override
	public int update()
	{
		ContentValues values = getContentValues();
		// Rewrites every non-key column of the row whose _id equals m_profileId. Returns the
		// number of rows changed, which is 0 when no such row exists, for example while
		// m_profileId is still -1.
		return m_db.update(TABLE_NAME, values, COLUMN_PROFILE_ID+" = ?", new String[] { Integer.toString(m_profileId) });
	}

	@Override
	public void refresh()
	{
		// Loads the row for m_profileId using the columns projection; refresh(Cursor) closes the
		// cursor.
		Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_PROFILE_ID+" = ?", 
				new String[] { Integer.toString(m_profileId) }, null, null, null /*sortOrder*/);
        refresh(c);
	}
	/**
	 * Copies the first row of the given cursor into the fields and closes the cursor in every
	 * case, so callers must not use it afterwards. The cursor must include every column read
	 * below. When it has no rows, the fields keep their previous values, and m_profileId is never
	 * read here.
	 */
	public void refresh(Cursor cursor) {
	    Cursor c = cursor;
        if (c.moveToFirst()) {
            m_profileName = c.getString(c.getColumnIndex(COLUMN_PROFILENAME));
            m_profileType = c.getInt(c.getColumnIndex(COLUMN_PROFILETYPE));
            m_domain = c.getString(c.getColumnIndex(COLUMN_DOMAIN));
            m_hostName = c.getString(c.getColumnIndex(COLUMN_ADDRESS));
            m_shortcutCookie = c.getInt(c.getColumnIndex(COLUMN_SHORTCUT_COOKIE));
            m_safeReadApplist = c.getInt(c.getColumnIndex(COLUMN_SAFE_READ_APPLIST));
            m_passwordCipher = c.getBlob(c.getColumnIndex(COLUMN_PASSWORD));
            m_encryptionSalt = c.getBlob(c.getColumnIndex(COLUMN_ENCRYPTION_SALT));
            m_passwordAllowedSave = c.getInt(c.getColumnIndex(COLUMN_PASSWORD_ALLOWSAVE));
            m_passwordActuallySaved = c.getInt(c.getColumnIndex(COLUMN_PASSWORD_ACTUALLY_SAVED));
            m_serviceRecordId = c.getString(c.getColumnIndex(COLUMN_SERVICE_RECORD_ID));
            m_OfflinePasswordRequired = c.getInt(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD_REQUIRED));
            m_OfflinePasswordCipher = c.getBlob(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD));
            m_offlinePasswordCreationTime = c.getLong(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD_CREATION_TIME));
            m_isOfflinePasswordExpired = c.getInt(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD_EXPIRED));
            m_OfflinePasswordHistory = c.getBlob(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD_HISTORY));
            m_OfflinePasswordFailedAttempts = c.getInt(c.getColumnIndex(COLUMN_OFFLINE_PASSWORD_FAILED_ATTEMPTS));
            m_OfflineTimer = c.getInt(c.getColumnIndex(COLUMN_INACTIVITY_TIMER));
            m_beaconTestEnabled = c.getInt(c.getColumnIndex(COLUMN_ENABLE_BEACON_TEST));
            m_fipsModeEnabled = c.getInt(c.getColumnIndex(COLUMN_FIPS_MODE_ENABLED));
            m_userEntropyEnabled = c.getInt(c.getColumnIndex(COLUMN_USER_ENTROPY_ENABLED));

            int gatewayId = c.getInt(c.getColumnIndex(COLUMN_DEFAULT_GATEWAY));

            // A stored id of -1 means no default gateway, so the gateway object is left as it is.
            // Any other value is copied into m_defaultGateway, which then loads itself through its
            // own refresh.
            if (-1 != gatewayId) {
                m_defaultGateway.m_id = gatewayId;
                m_defaultGateway.refresh();
            }

            m_userEmail = c.getString(c.getColumnIndex(COLUMN_USER_EMAIL));
        }
        c.close();
	}
	@Override
	public int delete()
	{
		return m_db.delete(TABLE_NAME, COLUMN_PROFILE_ID+" = ?", new String[] { Integer.toString(m_profileId) });
	}

	/**
	 * Clears both password ciphers, the password history and the salt in every row of the table,
	 * because the update has no where clause. Other columns and this object's in-memory fields are
	 * left unchanged, and the row count returned by update is discarded.
	 */
	public void deleteAllPasswordCiphers()
	{
		ContentValues values = new ContentValues();

		values.putNull(COLUMN_OFFLINE_PASSWORD);
		values.putNull(Account.COLUMN_PASSWORD);
		values.putNull(COLUMN_OFFLINE_PASSWORD_HISTORY);
		values.putNull(Account.COLUMN_ENCRYPTION_SALT);

		m_db.update(TABLE_NAME, values, null, null);
	}
	
	/**
	 * The flag helpers compare with 1 exactly, so 0 and any other stored value, such as 2, count
	 * as disabled.
	 */
	public boolean isPasswordCachingFlagEnabled() {
		return (1 == this.m_passwordAllowedSave);
	}

	public boolean isOfflinePasswordFlagEnabled() {
		return (1 == this.m_OfflinePasswordRequired);
	}

	public boolean isBeaconCheckEnabled() {
		return (1 == this.m_beaconTestEnabled);
	}

	public boolean isOfflinePasswordExpired() {
		return (1 == this.m_isOfflinePasswordExpired);
	}

	public int offlinePasswordFailedAttempts() {
		return this.m_OfflinePasswordFailedAttempts;
	}

    public boolean isFipsModeEnabled() {
        return (1 == m_fipsModeEnabled);
    }

    public boolean isUserEntropyFlagEnabled() {
    	return (1 == this.m_userEntropyEnabled);
    }

    /**
     * Reads the value stored under "username" in GenericSecretVault for the application context
     * and converts its bytes to a String. The table row is not consulted.
     */
    public String getUserName() {
        return Utils.convertBytesToString(GenericSecretVault.getValue(Monitor.getAppContext(), "username"));
    }
    
    /**
     * Returns the limit stored as PASSCODE_MAX_ATTEMPTS in GenericSecretVault, falling back to 15
     * when it cannot be parsed. "5" gives 5, while "abc", "" or a null value make parseInt throw
     * NumberFormatException; that exception is swallowed, so the default stands.
     */
    public int getMaxAttemptsAllowed() {
    	final int DEFAULT_ALLOWED_ATTEMPTS = 15;
        int returnValue = DEFAULT_ALLOWED_ATTEMPTS;
        String maxAttemptsString = GenericSecretVault.getStringValue(Monitor.getAppContext(), 
													        		"PASSCODE_MAX_ATTEMPTS");
        try {
        	returnValue = Integer.parseInt(maxAttemptsString);
        }
        catch (NumberFormatException nfe) {
        }
    	return returnValue;
	}
}
