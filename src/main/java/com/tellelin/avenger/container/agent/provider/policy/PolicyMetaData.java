/*
 * Defines the POLICY table's name, columns, creation SQL and database name, together with the
 * provider authority, content URI and MIME types used to address it. PolicyDataSource takes the
 * table name, CONTENT_URI for change notifications and PROJECTION_MAP for queries from here, so a
 * column added to the table must also go into the map before queries can select it. Privilege
 * columns hold the integers 1 and 0 rather than booleans.
 */
package com.tellelin.avenger.container.agent.provider.policy;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class PolicyMetaData implements BaseColumns {

	/**
	 * MIME types for a cursor over many policy rows and over a single row, respectively.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.android.app";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.android.app";
	/**
	 * The path is AUTHORITY followed by "/policy"; CONTENT_URI is parsed from this once at class
	 * load, so later assignments to this non-final field do not change it.
	 */
	public static String uristring = "content://com.tellelin.avenger.container.agent.provider.policy.PolicyProvider/policy";
	public static final Uri CONTENT_URI = Uri.parse(uristring);
	public static final String AUTHORITY = "com.tellelin.avenger.container.agent.provider.policy.PolicyProvider";

	public static final String TABLE_POLICY = "POLICY";
	public static final String COLUMN_POLICY_LAST_MODIFIED = "LAST_MODIFIED";
	public static final String COLUMN_APP_NAME = "APP_NAME";
	public static final String COLUMN_POLICY_NAME = "NAME";
	public static final String COLUMN_POLICY_RID = "RID";
	public static final String COLUMN_POLICY_DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK = "WIPE_ON_JAILBREAK";
	public static final String COLUMN_POLICY_PRIV_COPY_PASTE = "COPY_PASTE";
	public static final String COLUMN_POLICY_PRIV_EMAIL_LINK = "EMAIL_LINK";
	public static final String COLUMN_POLICY_PRIV_EMAIL_DOC = "EMAIL_DOC";
	public static final String COLUMN_POLICY_PRIV_PRINT = "PRINT";
	public static final String COLUMN_POLICY_PRIV_UPLOAD_TO_SP = "UPLOAD_TO_SP";
	public static final String COLUMN_POLICY_PRIV_OPEN_IN = "OPEN_IN";

	/**
	 * SQLite has no boolean type, so each privilege column stores one of these two values.
	 */
	public static final int POLICY_PRIV_ON_VALUE = 1;
	public static final int POLICY_PRIV_OFF_VALUE = 0;

	/** The database name. */
	public static final String DATABASE_NAME = "zenjournal.db";
	public static int DATABASE_VERSION = 2;
	/**
	 * _ID autoincrements and every privilege column defaults to POLICY_PRIV_OFF_VALUE, so
	 * inserting only APP_NAME and NAME yields a row with all seven flags at 0; RID is an integer
	 * and LAST_MODIFIED is stored as text.
	 */
	public static final String DATABASE_CREATE_POLICY = "create table " + TABLE_POLICY + "(" + _ID
			+ " integer primary key autoincrement, " + COLUMN_POLICY_RID + " integer" + ", "
			+ COLUMN_POLICY_LAST_MODIFIED + " text, " + COLUMN_POLICY_NAME + " text" + ", " + COLUMN_APP_NAME
			+ " text, " + COLUMN_POLICY_DESCRIPTION + " text" + ", " + COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK
			+ " integer default " + POLICY_PRIV_OFF_VALUE + ", " + COLUMN_POLICY_PRIV_COPY_PASTE + " integer default "
			+ POLICY_PRIV_OFF_VALUE + ", " + COLUMN_POLICY_PRIV_EMAIL_LINK + " integer default "
			+ POLICY_PRIV_OFF_VALUE + ", " + COLUMN_POLICY_PRIV_EMAIL_DOC + " integer default "
			+ POLICY_PRIV_OFF_VALUE + ", " + COLUMN_POLICY_PRIV_PRINT + " integer default " + POLICY_PRIV_OFF_VALUE
			+ ", " + COLUMN_POLICY_PRIV_UPLOAD_TO_SP + " integer default " + POLICY_PRIV_OFF_VALUE + ", "
			+ COLUMN_POLICY_PRIV_OPEN_IN + " integer default " + POLICY_PRIV_OFF_VALUE + ");";

	// Create a policy adapter column array for easy access
	public static final String[] all_apps_columns = { PolicyMetaData._ID, COLUMN_POLICY_RID,
			COLUMN_POLICY_LAST_MODIFIED, COLUMN_POLICY_NAME, COLUMN_APP_NAME, COLUMN_POLICY_DESCRIPTION,
			COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK, COLUMN_POLICY_PRIV_COPY_PASTE, COLUMN_POLICY_PRIV_EMAIL_LINK,
			COLUMN_POLICY_PRIV_EMAIL_DOC, COLUMN_POLICY_PRIV_PRINT, COLUMN_POLICY_PRIV_UPLOAD_TO_SP,
			COLUMN_POLICY_PRIV_OPEN_IN };

	/**
	 * Maps each of the thirteen column names to itself, so queries can select exactly these
	 * columns under their own names; the static block below fills it once at class load.
	 */
	public static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
	static {

		PROJECTION_MAP.put(PolicyMetaData._ID, PolicyMetaData._ID);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_RID, PolicyMetaData.COLUMN_POLICY_RID);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_LAST_MODIFIED, PolicyMetaData.COLUMN_POLICY_LAST_MODIFIED);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_NAME, PolicyMetaData.COLUMN_POLICY_NAME);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_APP_NAME, PolicyMetaData.COLUMN_APP_NAME);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_DESCRIPTION, PolicyMetaData.COLUMN_POLICY_DESCRIPTION);

		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK,
				PolicyMetaData.COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_PRIV_COPY_PASTE, PolicyMetaData.COLUMN_POLICY_PRIV_COPY_PASTE);
		PROJECTION_MAP
				.put(PolicyMetaData.COLUMN_POLICY_PRIV_EMAIL_LINK, PolicyMetaData.COLUMN_POLICY_PRIV_EMAIL_LINK);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_PRIV_EMAIL_DOC, PolicyMetaData.COLUMN_POLICY_PRIV_EMAIL_DOC);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_PRIV_PRINT, PolicyMetaData.COLUMN_POLICY_PRIV_PRINT);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_PRIV_UPLOAD_TO_SP,
				PolicyMetaData.COLUMN_POLICY_PRIV_UPLOAD_TO_SP);
		PROJECTION_MAP.put(PolicyMetaData.COLUMN_POLICY_PRIV_OPEN_IN, PolicyMetaData.COLUMN_POLICY_PRIV_OPEN_IN);

	}

}
