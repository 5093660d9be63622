/*
 * Stores gateway definitions for a profile in GatewaysTable: name, address, authentication and
 * edition codes, provisioning source and a URL rewrite mode kept as an enum ordinal. initialise
 * fills the fields, and create inserts them and saves the new row id in m_id. update, delete and
 * refresh all address the row by that id. Rows can also be loaded from an external cursor through
 * refreshFromCursor or the createFromCursor factory; both leave cursor positioning and closing to
 * the caller.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

import java.net.MalformedURLException;

public class Gateway extends BaseDao {

    public static final String TABLE_NAME = "GatewaysTable";
    public static final String COLUMN_PROFILE_ID = "profileId";
    public static final String COLUMN_GATEWAY_ID = "_id";
    public static final String COLUMN_PROVISIONING_SOURCE = "ProvisioningSource";
    public static final String COLUMN_GATEWAY_NAME = "GatewayName";
    public static final String COLUMN_GATEWAY_AUTH = "GatewayAuth";
    public static final String COLUMN_GATEWAY_EDITION = "GatewayEdition";
    public static final String COLUMN_GATEWAY_REWRITE_MODE = "GatewayRewriteMode";
    public static final String COLUMN_GATEWAY_ADDRESS = "GatewayAddress";
    public static final String CREATE_GATEWAYS_TABLE =
        "create table if not exists " + TABLE_NAME + "(" + COLUMN_GATEWAY_ID + " integer primary key, " + COLUMN_PROFILE_ID + " integer, " + COLUMN_PROVISIONING_SOURCE + " integer, " + COLUMN_GATEWAY_NAME + " text, " + COLUMN_GATEWAY_AUTH + " integer, " + COLUMN_GATEWAY_EDITION + " integer, " + COLUMN_GATEWAY_REWRITE_MODE + " integer, " + COLUMN_GATEWAY_ADDRESS + " text" + ");";
    static String[] columns =
        { COLUMN_GATEWAY_ID, COLUMN_PROFILE_ID, COLUMN_PROVISIONING_SOURCE, COLUMN_GATEWAY_NAME, COLUMN_GATEWAY_AUTH, COLUMN_GATEWAY_EDITION, COLUMN_GATEWAY_REWRITE_MODE, COLUMN_GATEWAY_ADDRESS };
    /**
     * Both ids start at -1, so an instance that was never inserted or read can be told apart from
     * a stored row.
     */
    public int m_id = -1;
    public int m_profileId = -1;
    public int m_provisioningSource;
    public String m_gatewayName;
    public int m_gatewayAuth;
    public int m_gatewayEdition;
    public int m_gatewayRewriteMode;
    public String m_gatewayAddress;

    public Gateway(AndroidDatabaseHelper helper)
    {
        super(helper);
    }

    /**
     * The provisioning source is not set here, so it stays 0 unless assigned directly before
     * create.
     */
    public void initialise(long profileId, String gatewayName, boolean bDefault, int gatewayEdition, int gatewayAuth, UrlRewriter.UrlRewriteMode gatewayRewriteMode, String url) throws MalformedURLException
    {
        m_profileId = (int) profileId;
        m_gatewayName = gatewayName;
        m_gatewayAddress = url;
        m_gatewayEdition = gatewayEdition;
        m_gatewayAuth = gatewayAuth;
        // Stores the position of the UrlRewriteMode constant. refreshFromCursor returns the raw
        // int, so turning it back into the enum is up to the reader.
        m_gatewayRewriteMode = gatewayRewriteMode.ordinal();
    }

    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_PROVISIONING_SOURCE, m_provisioningSource);
        values.put(COLUMN_GATEWAY_NAME, m_gatewayName);
        values.put(COLUMN_GATEWAY_AUTH, m_gatewayAuth);
        values.put(COLUMN_GATEWAY_EDITION, m_gatewayEdition);
        values.put(COLUMN_GATEWAY_REWRITE_MODE, m_gatewayRewriteMode);
        values.put(COLUMN_GATEWAY_ADDRESS, m_gatewayAddress);
        values.put(COLUMN_PROFILE_ID, m_profileId);

        return values;

    }

    @Override
    public long create()
    {
        ContentValues values = getContentValues();

        // A failed insert returns -1, which leaves m_id at the never-inserted value.
        m_id = (int) m_db.insert(TABLE_NAME, null, values);
        return m_id;
    }

    @Override
    public int update()
    {
        ContentValues values = getContentValues();
        return m_db.update(TABLE_NAME, values, COLUMN_GATEWAY_ID + " = ?", new String[]
            { Integer.toString(m_id) });
    }

    @Override
    public int delete()
    {
        return m_db.delete(TABLE_NAME, COLUMN_GATEWAY_ID + " = ?", new String[]
            { Integer.toString(m_id) });
    }

    @Override
    public void refresh()
    {
        Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_GATEWAY_ID + " = ?", new String[]
            { Integer.toString(m_id) }, null, null, null);
        // moveToFirst both positions the cursor and reports whether it is empty; refreshFromCursor
        // then reads the current row without moving it.
        if (c.moveToFirst())
        {
            refreshFromCursor(c);
        }
        c.close();
    }

    /**
     * Reads the row the cursor is on; when the cursor is past the end, the fields keep their
     * values. It neither advances nor closes the cursor, so a caller iterating over rows must move
     * it.
     */
    public void refreshFromCursor(Cursor c)
    {
        // A cursor still before its first row is not past the end, so it passes this check;
        // callers need to move it onto a row first.
        if (!c.isAfterLast())
        {
            m_id = c.getInt(c.getColumnIndex(COLUMN_GATEWAY_ID));
            m_profileId = c.getInt(c.getColumnIndex(COLUMN_PROFILE_ID));
            m_provisioningSource = c.getInt(c.getColumnIndex(COLUMN_PROVISIONING_SOURCE));
            m_gatewayName = c.getString(c.getColumnIndex(COLUMN_GATEWAY_NAME));
            m_gatewayAuth = c.getInt(c.getColumnIndex(COLUMN_GATEWAY_AUTH));
            m_gatewayEdition = c.getInt(c.getColumnIndex(COLUMN_GATEWAY_EDITION));
            m_gatewayRewriteMode = c.getInt(c.getColumnIndex(COLUMN_GATEWAY_REWRITE_MODE));
            m_gatewayAddress = c.getString(c.getColumnIndex(COLUMN_GATEWAY_ADDRESS));
        }
    }

    // Builds a Gateway from the cursor's current row, or returns null when the cursor is past the end.
    public static Gateway createFromCursor(AndroidDatabaseHelper helper, Cursor gatewayCursor)
    {
        Gateway gateway = null;
        if (!gatewayCursor.isAfterLast())
        {
            gateway = new Gateway(helper);
            gateway.refreshFromCursor(gatewayCursor);
        }
        return gateway;
    }

}
