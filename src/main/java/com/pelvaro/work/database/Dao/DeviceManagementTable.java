/*
 * Persists the device registration record for a profile in DeviceManagementTable: device token and
 * id, descriptive properties taken from a DevicePropertiesDto, a state code and a last-check time.
 * initialise fills the fields and marks the device OK. create inserts them and keeps the new row
 * id in m_id, which update, delete and refresh use as the key. getDeviceManagementInfo looks the
 * record up by profile id instead and loads the first matching row through the shared cursor
 * reader, which also closes the cursor.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;
import com.pelvaro.work.deliveryservices.devicemanagement.DevicePropertiesDto;

public class DeviceManagementTable extends BaseDao
{
    public static final String TABLE_NAME = "DeviceManagementTable";
    public static final String COLUMN_DEVICE_MANAGEMENT_ID = "_id";
    public static final String COLUMN_PROFILE_ID = "profileId";
    public static final String COLUMN_DEVICE_TOKEN = "DeviceToken";
    public static final String COLUMN_DEVICE_ID = "DeviceId";
    public static final String COLUMN_DEVICE_NAME = "DeviceName";
    public static final String COLUMN_DEVICE_TYPE = "DeviceType";
    public static final String COLUMN_DEVICE_MODEL = "DeviceModel";
    public static final String COLUMN_DEVICE_OS_VERSION = "DeviceOSVersion";
    public static final String COLUMN_DEVICE_MOBILE_ID = "DeviceMobileIdentity";
    public static final String COLUMN_DEVICE_STATE = "DeviceState";
    public static final String COLUMN_DEVICE_LAST_CHECK_TIME = "DeviceLastCheckTime";

    public static final String CREATE_DEVICE_MANAGEMENT_TABLE =
            "create table if not exists " + TABLE_NAME + "(" +
                    COLUMN_DEVICE_MANAGEMENT_ID + " integer primary key," +
                    COLUMN_PROFILE_ID + " integer, " +
                    COLUMN_DEVICE_TOKEN + " text, " +
                    COLUMN_DEVICE_ID + " text, " +
                    COLUMN_DEVICE_NAME + " text, " +
                    COLUMN_DEVICE_TYPE + " text, " +
                    COLUMN_DEVICE_MODEL + " text, " +
                    COLUMN_DEVICE_OS_VERSION + " text, " +
                    COLUMN_DEVICE_MOBILE_ID + " text, " +
                    COLUMN_DEVICE_STATE + " integer, " +
                    COLUMN_DEVICE_LAST_CHECK_TIME + " integer" +
                    ");";
    /**
     * -1 until create or a cursor read assigns the real row id.
     */
    public int m_id = -1;
    public int m_profileId;
    public String m_deviceToken;
    public String m_deviceId;
    public String m_deviceName;
    public String m_deviceType;
    public String m_deviceModel;
    public String m_deviceOSVersion;
    public String m_deviceMobileIdentity;
    /**
     * Holds the ordinal of MAMAppInfo.DeviceState, not the enum itself, so reordering that enum
     * would reinterpret stored values.
     */
    public int m_deviceState;
    /**
     * initialise never sets this, so a freshly initialised record is written with 0 unless the
     * caller assigns it.
     */
    public long m_deviceLastCheckTime;

    /**
     * Includes _id so that a cursor read also restores m_id, which lets a record found by profile
     * id be updated or deleted afterwards.
     */
    static  String[] columns = {
            COLUMN_DEVICE_MANAGEMENT_ID,
            COLUMN_PROFILE_ID,
            COLUMN_DEVICE_TOKEN,
            COLUMN_DEVICE_ID,
            COLUMN_DEVICE_NAME,
            COLUMN_DEVICE_TYPE,
            COLUMN_DEVICE_MODEL,
            COLUMN_DEVICE_OS_VERSION,
            COLUMN_DEVICE_MOBILE_ID,
            COLUMN_DEVICE_STATE,
            COLUMN_DEVICE_LAST_CHECK_TIME
    };

    public DeviceManagementTable(AndroidDatabaseHelper helper) {
        super(helper);
    }

    public void initialise(int profileId, String deviceId, String deviceToken, DevicePropertiesDto deviceprops) {
        m_profileId = profileId;
        m_deviceId = deviceId;
        m_deviceToken = deviceToken;
        m_deviceName = deviceprops.getName();
        m_deviceType = deviceprops.getType();
        m_deviceModel = deviceprops.getModel();
        m_deviceOSVersion = deviceprops.getOsVersion();
        m_deviceMobileIdentity = deviceprops.getMobileIdentity();
        // A new registration always starts in the OK state, stored as its ordinal.
        m_deviceState = MAMAppInfo.DeviceState.OK.ordinal();
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(COLUMN_PROFILE_ID, m_profileId);
        values.put(COLUMN_DEVICE_TOKEN, m_deviceToken);
        values.put(COLUMN_DEVICE_ID, m_deviceId);
        values.put(COLUMN_DEVICE_NAME, m_deviceName);
        values.put(COLUMN_DEVICE_TYPE, m_deviceType);
        values.put(COLUMN_DEVICE_MODEL, m_deviceModel);
        values.put(COLUMN_DEVICE_OS_VERSION, m_deviceOSVersion);
        values.put(COLUMN_DEVICE_MOBILE_ID, m_deviceMobileIdentity);
        values.put(COLUMN_DEVICE_STATE, m_deviceState);
        // Every non-key field is written, including the state and last-check time, so update
        // overwrites the whole row except _id.
        values.put(COLUMN_DEVICE_LAST_CHECK_TIME, m_deviceLastCheckTime);

        return values;
    }

    @Override
    public long create() {
        ContentValues values = getContentValues();
        // insert returns -1 on failure, which puts m_id back to the not-inserted marker.
        m_id = (int) m_db.insert(TABLE_NAME, null, values);
        return m_id;
    }

    @Override
    public int update() {
        ContentValues values = getContentValues();
        return m_db.update(TABLE_NAME, values, COLUMN_DEVICE_MANAGEMENT_ID + " = ?", new String[]{Integer.toString(m_id)});
    }

    @Override
    public int delete() {
        return m_db.delete(TABLE_NAME, COLUMN_DEVICE_MANAGEMENT_ID + " = ?", new String[]{Integer.toString(m_id)});
    }

    @Override
    public void refresh() {
        // The cursor is handed to refresh(Cursor), which closes it.
        Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_DEVICE_MANAGEMENT_ID + " = ?", new String[]{Integer.toString(m_id)}, null, null, null);
        refresh(c);
    }

    /**
     * Reads only the first row and always closes the cursor, so callers must not use it
     * afterwards. With no rows, every field keeps its previous value.
     */
    protected void refresh(Cursor c) {
        if (c.moveToFirst()) {
            m_id = c.getInt(c.getColumnIndex(COLUMN_DEVICE_MANAGEMENT_ID));
            m_profileId = c.getInt(c.getColumnIndex(COLUMN_PROFILE_ID));
            m_deviceToken = c.getString(c.getColumnIndex(COLUMN_DEVICE_TOKEN));
            m_deviceId = c.getString(c.getColumnIndex(COLUMN_DEVICE_ID));
            m_deviceName = c.getString(c.getColumnIndex(COLUMN_DEVICE_NAME));
            m_deviceType = c.getString(c.getColumnIndex(COLUMN_DEVICE_TYPE));
            m_deviceModel = c.getString(c.getColumnIndex(COLUMN_DEVICE_MODEL));
            m_deviceOSVersion = c.getString(c.getColumnIndex(COLUMN_DEVICE_OS_VERSION));
            m_deviceMobileIdentity = c.getString(c.getColumnIndex(COLUMN_DEVICE_MOBILE_ID));
            m_deviceState = c.getInt(c.getColumnIndex(COLUMN_DEVICE_STATE));
            m_deviceLastCheckTime = c.getLong(c.getColumnIndex(COLUMN_DEVICE_LAST_CHECK_TIME));
        }

        c.close();
    }

    /**
     * When several rows share the profile id, only the first one returned is loaded. With none,
     * the result has m_id -1 and null strings, which callers can test to detect absence.
     */
    public static DeviceManagementTable getDeviceManagementInfo(AndroidDatabaseHelper helper, int profileId) {
        DeviceManagementTable result = new DeviceManagementTable(helper);
        String queryString = COLUMN_PROFILE_ID + " = ?";
        String[] args = {String.valueOf(profileId)};
        // Filters on profile id rather than _id, so this lookup works before the row id is known.
        Cursor cursor = helper.getDatabase().query(TABLE_NAME, columns, queryString, args, null, null, null);
        result.refresh(cursor);
        return result;
    }
}
