/*
 * Stores one application record as a row of the Applications SQLite table and mirrors that row in
 * public m_ fields, while the record's MAM policy string lives in a secret vault under a key built
 * from the row id. On the write path, callers fill the fields, getContentValues turns them into
 * column values, create or update writes the row, and then setAppPolicies writes the vault. On the
 * read path, refresh or createFromCursor loads every column, then getAppPolicies fetches the
 * policies for the loaded id. delete clears the vault entries while the row still exists and then
 * removes the row. migrateApplicationToAvatar moves policies still held in the table into the
 * vault.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.monitor.Monitor;

import java.util.ArrayList;

/**
 * Each instance stands for one row; m_db, which this class uses but does not declare, is inherited
 * from BaseDao and is opened through the helper passed to the constructor.
 */
public class Application extends BaseDao implements BaseColumns
{
    /**
     * Declared as integer primary key in the schema below, so SQLite assigns it on insert and it
     * is the value create returns.
     */
    public static final String COLUMN_APPLIST_ID       = BaseColumns._ID;
    public static final String COLUMN_APPLIST_PROFILE_ID = "profileId";
    public static final String COLUMN_APPLIST_INNAME   = "inName";
    public static final String COLUMN_APPLIST_FNAME    = "fName";
    public static final String COLUMN_APPLIST_DESCRIPTION = "description";
    public static final String COLUMN_APPLIST_FOLDERPATH  = "folderPath";
    public static final String COLUMN_APPLIST_FAVORITE    = "favorite";
    public static final String COLUMN_APPLIST_FEATURED    = "featured"; 
    public static final String COLUMN_APPLIST_MOBILE      = "mobile";
    public static final String COLUMN_APPLIST_UNIKEY      = "unikey";
    public static final String COLUMN_APPLIST_ICON        = "icon";
    public static final String COLUMN_APPLIST_SCREENSHOT  = "screenshot";
    public static final String COLUMN_APPLIST_SEQ         = "sequence";
    /**
     * The three install-state flags are integer columns holding 1 or 0, but the fields behind them
     * are booleans; getContentValues and refreshFromCursor convert between the two.
     */
    public static final String COLUMN_APPLIST_IS_INSTALLED    = "isInstalled";
    public static final String COLUMN_APPLIST_IS_INSTALLING    = "isInstalling";
    public static final String COLUMN_APPLIST_ICON_DOWNLOADED = "isIconDownloaded";
    public static final String COLUMN_APPLIST_ISCONTENT = "isContent";
    public static final String COLUMN_APPLIST_CONTENTADDRESS = "contentAddress";
    public static final String COLUMN_APPLIST_APPISDESKTOP = "appIsDesktop";
    public static final String COLUMN_APPLIST_DS_ISDSAPP = "isDsApp";
    public static final String COLUMN_APPLIST_DS_RESOURCEID = "dsResourceId";
    public static final String COLUMN_APPLIST_DS_IMAGEURL = "dsImageUrl";
    public static final String COLUMN_APPLIST_DS_LAUNCHURL = "dsLaunchUrl";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTIONURL = "dsSubscriptionUrl";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS = "dsSubscriptionStatus";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_ID = "dsSubscriptionId";
    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION = "dsSubscriptionIndex";
	public static final String COLUMN_APPLIST_DS_RESOURCEDETAILSURL = "dsResourceDetailsURL";
	public static final String COLUMN_APPLIST_DS_RESOURCETYPE = "resourcetype";
	public static final String COLUMN_APPLIST_DS_MACHINEPOWEROFFURL = "dsMachinePowerOffUrl";
	public static final String COLUMN_APPLIST_DS_CLIENTTYPES = "dsClientTypes";
    public static final String COLUMN_APPLIST_DS_KEYWORDS = "dsKeywords";
    public static final String COLUMN_APPLIST_DS_ISENABLED = "dsIsEnabled";
	public static final String COLUMN_APPLIST_DS_ISWORKFLOWENABLED = "dsIsWorkFlowEnabled";
	public static final String COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION = "dsIsWorkFlowWithoutClientInteraction";
	public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL = "dsSubscriptionQuestionUrl";
	public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_REASON = "dsSubscriptionReason";
	public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON = "dsSubscriptionResponseReason";
	public static final String COLUMN_APPLIST_SSO = "isSSOEnabled";
	public static final String COLUMN_APPLIST_PRELAUNCH_SERVICEURL = "preLaunchServiceURL";
	public static final String COLUMN_APPLIST_VPN = "isVPNRequired";
	public static final String COLUMN_APPLIST_MAM_ISMAMAPP = "isMAMApp";
	public static final String COLUMN_APPLIST_MAM_DOWNLOAD_URL ="appDownloadUrl";
	public static final String COLUMN_APPLIST_MAM_PUBLIC_STORE_URL = "publicStoreUrl";
	public static final String COLUMN_APPLIST_MAM_PKGID = "mampkgId";
	public static final String COLUMN_APPLIST_MAM_PACKAGE = "mamPackage";
	/**
	 * Private because outside the schema, the refresh projection and the migration, policies are
	 * read and written only through the vault, never through this column.
	 */
	private static final String COLUMN_APPLIST_MAM_POLICIES = "mampolicies";
	public static final String COLUMN_APPLIST_MDX_CERTIFICATE_HASH = "mdxCertificateHash";
	public static final String COLUMN_APPLIST_MDX_APPLICATION_TYPE = "mdxApplicationType";

	/**
	 * The content URI and MIME type for this table as a content provider would expose it; nothing
	 * in this class reads them.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.pelvaro.work.AppsProvider/applications");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.citrix.work.applications";

    public static final String TABLE_NAME = "Applications";
    /**
     * With "if not exists" the statement does nothing when the table is already present, so a
     * column added to this string does not reach a table created earlier.
     */
    public static final String CREATE_APP_LIST_TABLE = "create table if not exists " + TABLE_NAME + "( "
	    + COLUMN_APPLIST_ID + " integer primary key, "
	    + COLUMN_APPLIST_PROFILE_ID + " integer, "
	    + COLUMN_APPLIST_INNAME + " text, "
	    + COLUMN_APPLIST_FNAME + " text, "
	    + COLUMN_APPLIST_DESCRIPTION + " text, "
	    + COLUMN_APPLIST_FOLDERPATH + " text, "
	    + COLUMN_APPLIST_FAVORITE + " integer, "
	    + COLUMN_APPLIST_FEATURED + " integer, "
	    + COLUMN_APPLIST_MOBILE + " integer, "
	    + COLUMN_APPLIST_UNIKEY + " integer, "
	    + COLUMN_APPLIST_ICON + " blob, "
        + COLUMN_APPLIST_SCREENSHOT+" blob, "
	    + COLUMN_APPLIST_SEQ + " integer,"
        + COLUMN_APPLIST_IS_INSTALLED + " integer,"
        + COLUMN_APPLIST_IS_INSTALLING + " integer,"
	    + COLUMN_APPLIST_ICON_DOWNLOADED + " integer,"
	    + COLUMN_APPLIST_ISCONTENT + " integer,"
	    + COLUMN_APPLIST_CONTENTADDRESS + " text,"
	    + COLUMN_APPLIST_DS_ISDSAPP + " integer,"
	    + COLUMN_APPLIST_DS_RESOURCEID + " text,"
	    + COLUMN_APPLIST_DS_IMAGEURL + " text,"
	    + COLUMN_APPLIST_DS_LAUNCHURL + " text,"
	    + COLUMN_APPLIST_DS_SUBSCRIPTIONURL + " text,"
	    + COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS + " text,"
	    + COLUMN_APPLIST_DS_SUBSCRIPTION_ID + " text,"
	    + COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION + " text,"
        + COLUMN_APPLIST_DS_RESOURCEDETAILSURL + " text, "
	    + COLUMN_APPLIST_DS_RESOURCETYPE + " text, "
	    + COLUMN_APPLIST_DS_MACHINEPOWEROFFURL + " text, "
	    + COLUMN_APPLIST_DS_CLIENTTYPES + " text, "
        + COLUMN_APPLIST_DS_KEYWORDS + " text, "
        + COLUMN_APPLIST_DS_ISENABLED + " integer, "
	    + COLUMN_APPLIST_DS_ISWORKFLOWENABLED + " integer, "
	    + COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION + " integer, "
	    + COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL + " text, "
	    + COLUMN_APPLIST_DS_SUBSCRIPTION_REASON + " text, "
	    + COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON + " text, "
	    + COLUMN_APPLIST_SSO + " integer,"
	    + COLUMN_APPLIST_PRELAUNCH_SERVICEURL + " text,"
	    + COLUMN_APPLIST_VPN + " integer,"
	    + COLUMN_APPLIST_APPISDESKTOP + " integer,"
	    + COLUMN_APPLIST_MAM_ISMAMAPP + " integer,"
	    + COLUMN_APPLIST_MAM_DOWNLOAD_URL + " text,"
	    + COLUMN_APPLIST_MAM_PUBLIC_STORE_URL + " text,"
	    + COLUMN_APPLIST_MAM_PKGID + " text,"
	    + COLUMN_APPLIST_MAM_PACKAGE + " text, "
	    + COLUMN_APPLIST_MAM_POLICIES + " text, "
	    + COLUMN_APPLIST_MDX_CERTIFICATE_HASH + " integer,"
	    + COLUMN_APPLIST_MDX_APPLICATION_TYPE + " text) "
    ;
 
    
    /**
     * Stays -1 until create succeeds or a row is loaded, and refresh sets it back to -1 when the
     * row is gone; update and delete match on it, so with -1 they match no row.
     */
    public int m_id = -1;
    public int m_profileId = -1;
    public String  m_inName;
    public String  m_fName;
    public String  m_description;
    public String  m_folderPath;
    public int     m_favourite;
    public int     m_featured;
    public int     m_mobile;
    public int     m_unikey;
    /**
     * Raw encoded image bytes exactly as stored in the blob column; getIcon decodes them on each
     * call.
     */
    public byte[]  m_icon = null;
    public byte[]  m_screenshot;
    public int     m_sequenceNum;
    public boolean m_isInstalled = false;
    public boolean m_isInstalling = false;
    public boolean m_iconDownloaded = false;
    public int     m_isContent;
    public String  m_contentAddress;
    public int     m_appIsDesktop;
    public int     m_isDsApp;
    public String  m_dsResourceId;
	public String  m_dsResourceDetailsURL;
    public String  m_dsImageUrl;
    public String  m_dsLaunchUrl;
    public String  m_dsSubscriptionUrl;
    public String  m_dSSubscriptionStatus;
    public String  m_dsSubscriptionId;
    public String  m_dsSubscriptionIndex;
	public String  m_resourcetype;
	public String  m_dsMachinePowerOffUrl;
	public String  m_dsClientTypes;
	public String  m_dsKeywords;
	public int     m_dsIsEnabled;
	public int     m_dsIsWorkFlowEnabled;
	public int     m_dsIsWorkFlowWithoutClientInteraction;
	public String  m_dsSubscriptionQuestionUrl;
	public String  m_dsSubscriptionReason;
	public String  m_dsSubscriptionResponseReason;
	public int     m_isSSOEnabled;
	public String  m_preLaunchServiceURL;
	public int     m_isVPNRequired;
	public int     m_isMAMApp;
	public String  m_MAMAppDownloadUrl;
	public String  m_publicStoreUrl;
	public String  m_mampkgId;
	public String  m_mamPackage;
	/**
	 * Not part of getContentValues; refreshFromCursor loads it from the vault, and create and
	 * update save it there after the row write succeeds.
	 */
	public String  m_mampolicies;
	public int     m_mdxcertificatehash;
	public String  m_mdxapplicationtype;

    public Application(final AndroidDatabaseHelper helper)
    {
        // Stores the helper in BaseDao; no row is read or written until create, update or refresh
        // is called.
        super(helper);
    }
    
    // MAM policies are kept in the secret vault, not in these values
    private ContentValues getContentValues()
    {
        // The _id column is left out, so insert lets SQLite pick the key and update never
        // overwrites it. Every other column is always put, so update rewrites the whole row, and
        // null fields become SQL NULL.
        ContentValues contentValues  = new ContentValues();
        contentValues.put(COLUMN_APPLIST_PROFILE_ID, Integer.valueOf(m_profileId));
        contentValues.put(COLUMN_APPLIST_INNAME, m_inName);
        contentValues.put(COLUMN_APPLIST_FNAME, m_fName);
        contentValues.put(COLUMN_APPLIST_DESCRIPTION, m_description);
        contentValues.put(COLUMN_APPLIST_FOLDERPATH, m_folderPath);
        contentValues.put(COLUMN_APPLIST_FAVORITE, Integer.valueOf(m_favourite));
        contentValues.put(COLUMN_APPLIST_FEATURED, Integer.valueOf(m_featured));
        contentValues.put(COLUMN_APPLIST_MOBILE, Integer.valueOf(m_mobile));
        contentValues.put(COLUMN_APPLIST_UNIKEY, Integer.valueOf(m_unikey));
        contentValues.put(COLUMN_APPLIST_ICON, m_icon);
        contentValues.put(COLUMN_APPLIST_SCREENSHOT, m_screenshot);
        contentValues.put(COLUMN_APPLIST_SEQ, Integer.valueOf(m_sequenceNum));
	    contentValues.put(COLUMN_APPLIST_ISCONTENT, Integer.valueOf(m_isContent));
	    contentValues.put(COLUMN_APPLIST_CONTENTADDRESS, m_contentAddress);
	    contentValues.put(COLUMN_APPLIST_APPISDESKTOP, Integer.valueOf(m_appIsDesktop));
	    contentValues.put(COLUMN_APPLIST_DS_ISDSAPP, Integer.valueOf(m_isDsApp));
	    contentValues.put(COLUMN_APPLIST_DS_RESOURCEID, m_dsResourceId);
	    contentValues.put(COLUMN_APPLIST_DS_IMAGEURL, m_dsImageUrl);
	    contentValues.put(COLUMN_APPLIST_DS_LAUNCHURL, m_dsLaunchUrl);
	    contentValues.put(COLUMN_APPLIST_DS_SUBSCRIPTIONURL, m_dsSubscriptionUrl);
	    contentValues.put(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS, m_dSSubscriptionStatus);
	    contentValues.put(COLUMN_APPLIST_DS_SUBSCRIPTION_ID, m_dsSubscriptionId);
	    contentValues.put(COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION, m_dsSubscriptionIndex);
		contentValues.put(COLUMN_APPLIST_DS_RESOURCEDETAILSURL, m_dsResourceDetailsURL);
			contentValues.put(COLUMN_APPLIST_DS_RESOURCETYPE, m_resourcetype);
		contentValues.put(COLUMN_APPLIST_DS_MACHINEPOWEROFFURL,m_dsMachinePowerOffUrl);
		contentValues.put(COLUMN_APPLIST_DS_CLIENTTYPES,m_dsClientTypes);
        contentValues.put(COLUMN_APPLIST_DS_KEYWORDS,m_dsKeywords);
		contentValues.put(COLUMN_APPLIST_DS_ISENABLED,m_dsIsEnabled);
		contentValues.put(COLUMN_APPLIST_DS_ISWORKFLOWENABLED,m_dsIsWorkFlowEnabled);
		contentValues.put(COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION,m_dsIsWorkFlowWithoutClientInteraction);
		contentValues.put(COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL,m_dsSubscriptionQuestionUrl);
		contentValues.put(COLUMN_APPLIST_DS_SUBSCRIPTION_REASON,m_dsSubscriptionReason);
		contentValues.put(COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON,m_dsSubscriptionResponseReason);
	    contentValues.put(COLUMN_APPLIST_SSO, m_isSSOEnabled);
	    contentValues.put(COLUMN_APPLIST_PRELAUNCH_SERVICEURL, m_preLaunchServiceURL);
	    contentValues.put(COLUMN_APPLIST_VPN, m_isVPNRequired);
	    contentValues.put(COLUMN_APPLIST_MAM_ISMAMAPP, m_isMAMApp);
	    contentValues.put(COLUMN_APPLIST_MAM_DOWNLOAD_URL, m_MAMAppDownloadUrl);
	    contentValues.put(COLUMN_APPLIST_MAM_PUBLIC_STORE_URL, m_publicStoreUrl);
	    contentValues.put(COLUMN_APPLIST_MAM_PKGID, m_mampkgId);
	    contentValues.put(COLUMN_APPLIST_MAM_PACKAGE, m_mamPackage);
	    contentValues.put(COLUMN_APPLIST_MDX_CERTIFICATE_HASH, m_mdxcertificatehash);
	    contentValues.put(COLUMN_APPLIST_MDX_APPLICATION_TYPE, m_mdxapplicationtype);
        // Booleans become 1 or 0, e.g. m_isInstalled true is stored as 1; refreshFromCursor turns
        // any nonzero value back into true.
        contentValues.put(COLUMN_APPLIST_IS_INSTALLED, Integer.valueOf(m_isInstalled?1:0));
        contentValues.put(COLUMN_APPLIST_IS_INSTALLING, Integer.valueOf(m_isInstalling?1:0));
        contentValues.put(COLUMN_APPLIST_ICON_DOWNLOADED, Integer.valueOf(m_iconDownloaded?1:0));

        return contentValues;
    }
        
    /**
     * Inserts this application into the Applications table.
     * @return Database Id. -1 on failure.
     */
    @Override
    public long create()
    {
        ContentValues contentValues = getContentValues();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long ret = m_db.insert(TABLE_NAME, null, contentValues);
        if (ret >= 0)//if insertion succeeded
	    {
		    // The vault key needs the row id, so the vault write must follow the insert. E.g. ret
		    // 12 sets m_id to 12 and stores m_mampolicies under "Application-policies-12". On -1
		    // neither m_id nor the vault changes, and the vault call's boolean result is not
		    // returned.
		    m_id = (int) ret;
		    setAppPolicies(m_id, m_mampolicies);//add the mam policies to the secret vault
	    }
        return ret;
    }

    /**
     * Inserts this application into the Applications table for the given profile.
     * @return Database Id. -1 on failure.
     */
    public long create(int profileId)
    {
        // Must be assigned before getContentValues runs, otherwise the row would be written with
        // the profile id the object held before.
        m_profileId = profileId;
        ContentValues contentValues = getContentValues();
        long ret = m_db.insert(TABLE_NAME, null, contentValues);
	    if (ret >= 0)//if insertion succeeded
	    {
		    m_id = (int) ret;
		    setAppPolicies(m_id, m_mampolicies);//add the mam policies to the secret vault
	    }
        return ret;
    }

    /**
     *  Updates the existing Applications row with all fields of this object.
     */
    
    @Override
    public int update()
    {
        ContentValues contentValues = getContentValues();
        // Matches the single row whose _id equals m_id and returns the number of rows changed, 0
        // when m_id is -1 or the row no longer exists.
        int ret = m_db.update(TABLE_NAME, contentValues, COLUMN_APPLIST_ID + " = ?", new String[] { Integer.toString(m_id) });
	    if (ret > 0)//if the db was updated
	    {
		    // Only reached when a row changed; a null m_mampolicies here deletes the stored vault
		    // entry instead of writing one.
		    setAppPolicies(m_id, m_mampolicies);//update the mam policies in the secret vault
	    }
        return ret;
    }
    
    /**
     *  Deletes the existing Applications row.
     */
    
    @Override
    public int delete()
    {
    	// Two vault entries can belong to the row, one keyed by row id and one keyed by package
    	// name, and the package name can only be read while the row exists, so the row is deleted
    	// last.
    	int result = 0;
    	String idStr = Integer.toString(m_id);
    	String[] selectionArgs = { idStr };
    	
	    //Step 1: remove the vault item stored under this app's package name
	    String[] columns = { COLUMN_APPLIST_MAM_PACKAGE};
	    // Reads the package name from the table rather than from m_mamPackage, so the vault key
	    // matches what was last saved even if the field was changed in memory.
	    Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_APPLIST_ID + " = ?", selectionArgs, null, null, null);
	    //we need to move the pointer to first row, otherwise it throws Index -1 requested error
	    if (c.moveToFirst())
	    {
		    // Passing null makes setAppPolicies delete the "Application-policies-<id>" entry; it
		    // runs only when the row was found.
		    setAppPolicies(m_id, null);//remove the mam policies stored under this row id
		    String appPolicyName = c.getString(c.getColumnIndex(COLUMN_APPLIST_MAM_PACKAGE));
		    if (!TextUtils.isEmpty(appPolicyName))
		    {
			    // E.g. a package name "pkg.a" gives the key "Application-policies-pkg.a"; an empty
			    // or null package name skips this deletion.
			    String avengerAppPolicyId = "Application-policies-" + appPolicyName;
			    GenericSecretVault.deleteItem(Monitor.getAppContext(),avengerAppPolicyId);
		    }
	    }
	    //we need to close the cursor after use
	    c.close();

	    //Step 2: we'll remove the Database entry from DB
	    result = m_db.delete(TABLE_NAME, COLUMN_APPLIST_ID + " = ?", selectionArgs);

	    return result;
    }
    
    /**
     * refresh  data in object Application list object
     */
    @Override
    public void refresh()
    {
        // The static columns projection must list every column refreshFromCursor reads, because
        // getColumnIndex returns -1 for a column missing from the cursor.
        Cursor cursor = m_db.query(TABLE_NAME, columns, COLUMN_APPLIST_ID + " = ?", new String[] { Integer.toString(m_id) }, null, null, null);
        if (cursor.moveToFirst()) { 
            refreshFromCursor(cursor);   
        }
        else { 
            // Only the id is reset; all other fields keep whatever values they held before the
            // call.
            m_id = -1;
        }
        cursor.close();
    }
        
    /**
     * Reads the row the cursor is currently positioned on, so the caller must have moved it onto a
     * row first; the cursor is neither moved nor closed here.
     */
    private void refreshFromCursor(final Cursor cursor)
    {
        m_id            = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_ID));
        m_profileId     = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_PROFILE_ID));
        m_inName        = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_INNAME));
        m_fName         = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_FNAME));
        m_description   = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DESCRIPTION));
        m_folderPath    = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_FOLDERPATH));
        m_favourite     = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_FAVORITE));
        m_featured      = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_FEATURED));
        m_mobile        = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_MOBILE));
        m_unikey        = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_UNIKEY));
        m_icon          = cursor.getBlob(cursor.getColumnIndex(COLUMN_APPLIST_ICON));
        m_screenshot    = cursor.getBlob(cursor.getColumnIndex(COLUMN_APPLIST_SCREENSHOT));
        m_sequenceNum   = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_SEQ));
	    m_isContent     = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_ISCONTENT));
	    m_contentAddress= cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_CONTENTADDRESS));
	    m_appIsDesktop  = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_APPISDESKTOP));
	    m_isDsApp       = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_DS_ISDSAPP));
	    m_dsResourceId  = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_RESOURCEID));
	    m_dsImageUrl    = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_IMAGEURL));
	    m_dsLaunchUrl   = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_LAUNCHURL));
	    m_dsSubscriptionUrl = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_SUBSCRIPTIONURL));
	    m_dSSubscriptionStatus = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS));
	    m_dsSubscriptionId = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_SUBSCRIPTION_ID));
	    m_dsSubscriptionIndex = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION));
	    m_dsResourceDetailsURL = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_RESOURCEDETAILSURL));
		m_resourcetype = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_RESOURCETYPE));
		m_dsMachinePowerOffUrl = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_MACHINEPOWEROFFURL));
		m_dsClientTypes = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_CLIENTTYPES));
		m_dsKeywords = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_KEYWORDS));
		m_dsIsEnabled = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_DS_ISENABLED));
		m_dsIsWorkFlowEnabled = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_DS_ISWORKFLOWENABLED));
		m_dsIsWorkFlowWithoutClientInteraction = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION));
		m_dsSubscriptionQuestionUrl = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL));
		m_dsSubscriptionReason = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_SUBSCRIPTION_REASON));
		m_dsSubscriptionResponseReason = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON));
		m_isSSOEnabled = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_SSO));
		m_preLaunchServiceURL = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_PRELAUNCH_SERVICEURL));
		m_isVPNRequired = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_VPN));
		m_isMAMApp = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_MAM_ISMAMAPP));
		m_MAMAppDownloadUrl = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_MAM_DOWNLOAD_URL));
		m_publicStoreUrl = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_MAM_PUBLIC_STORE_URL));
		m_mampkgId = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_MAM_PKGID));
		m_mamPackage = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_MAM_PACKAGE));
		// Relies on m_id having been assigned from the cursor above, since the vault key is built
		// from it; any value still in the policies column is ignored.
		m_mampolicies = getAppPolicies(m_id);
		m_mdxcertificatehash = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_MDX_CERTIFICATE_HASH));
		m_mdxapplicationtype = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_MDX_APPLICATION_TYPE));
        // Any nonzero stored value reads as true, not only 1.
        m_isInstalled = (cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_IS_INSTALLED)) != 0);
        m_isInstalling = (cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_IS_INSTALLING)) != 0);
        m_iconDownloaded = (cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_ICON_DOWNLOADED)) != 0);
    }
	
	public boolean getIsWorkFlowEnabled()
	{
		// A nonzero column value means enabled.
		return (m_dsIsWorkFlowEnabled != 0);
	}
	
	public boolean getIsWorkflowEnabledWithoutClientInteraction()
	{
		return (m_dsIsWorkFlowWithoutClientInteraction != 0);
	}
	
	public boolean isWorkflowEnabledWithClientInteraction()
	{
		// Workflow with client interaction means workflow on and the no-interaction flag off. E.g.
		// enabled 1 and without-interaction 0 gives true; enabled 1 and without-interaction 1
		// gives false; enabled 0 always gives false.
		return getIsWorkFlowEnabled() && !getIsWorkflowEnabledWithoutClientInteraction();
	}
	
	public boolean isMAMApp()
	{
		return (m_isMAMApp != 0);
	}

    public boolean isPublishedContent()
    {
        return (m_isContent != 0);
    }

	public String getResourceId()
	{
		return m_dsResourceId;
	}
	
	public String getResourceDetailUrl()
	{
		return m_dsResourceDetailsURL;
	}
	
	public String getPreLaunchServiceURL()
	{
		return m_preLaunchServiceURL;
	}
	
	public String getICAFileLaunchURL()
	{
		return m_dsLaunchUrl;
	}
	
	public String getMAMPkgName() { return m_mamPackage;}
	
	public boolean isPublicStoreApp()
	{
		// True only for a MAM app with a non-empty public store URL; a null or empty URL gives
		// false.
		return (isMAMApp() && !TextUtils.isEmpty(getMAMPublicStoreURL()));
	}
	
	public boolean isMobileApkApp()
	{
		// True for a MAM app whose package id is null or empty; a non-MAM app always gives false,
		// whatever its package id.
		return (isMAMApp() && TextUtils.isEmpty(m_mampkgId));
	}
	
	public String getMAMPublicStoreURL()
	{
		return m_publicStoreUrl;
	}
	
	public boolean isVPNRequired()
	{
		return (m_isVPNRequired != 0);
	}
    
    public Bitmap getIcon()
    {
        Bitmap result = null;
        if (m_icon != null)
        {
        	// decodeByteArray yields null when the bytes are not a decodable image, so callers
        	// must handle null both when there is no icon and when the bytes are bad.
        	result = BitmapFactory.decodeByteArray(m_icon, 0, m_icon.length);
        }
        return result;
    }

    public static Application createFromCursor(AndroidDatabaseHelper dbHelper, Cursor cursor)
    {
        Application Application = null;
        // Returns null for a null or closed cursor; otherwise the cursor must already sit on a row
        // and contain every column refreshFromCursor reads.
        if(cursor != null && cursor.isClosed() == false)
        {
            Application = new Application(dbHelper);
            Application.refreshFromCursor(cursor);
        }
        return Application;
    }

	/**
	 * Check whether this application has the specified Keyword
	 * or not.
	 * @param keyword Keyword to be checked
	 * @return true If this application contains the specified
	 * Keyword. Otherwise, false is returned.
	 */
	public boolean hasKeyword(String keyword)
	{
		boolean bHasKeyword = false;

		if (TextUtils.isEmpty(m_dsKeywords) == false)
		{
			// The stored keywords form one comma-separated string, which the helper splits on ','
			// into separate entries.
			ArrayList<String> keywords = ApplicationHelper.convertStringToArrayList(m_dsKeywords,',');

			for (String availalbeKeyword : keywords)
			{
				// Case-insensitive, so a stored "required" matches the query "REQUIRED"; the loop
				// stops at the first match.
				if (availalbeKeyword.equalsIgnoreCase(keyword))
				{
					bHasKeyword = true;
					break;
				}
			}
		}

		return bHasKeyword;
	}

	/**
	 * Check whether this application is required or not.
	 * @return true: application is required; false: application is available
	 */
	public boolean isRequired()
	{
		// E.g. keywords "Featured,REQUIRED" give true; a null or empty keyword string gives false.
		return hasKeyword("REQUIRED");
	}

	/**
	 * Copies the MAM policies stored in the database into the secret vault
	 * and then clears the policies column.
	 */
	public static void migrateApplicationToAvatar(Context context)
	{
		AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
		SQLiteDatabase db = helper.getDatabase();
		String[] columns = { COLUMN_APPLIST_ID, COLUMN_APPLIST_MAM_POLICIES };
		// Queries every row without a filter, so each stored policy string is copied into the
		// vault, whichever profile the row belongs to.
		final Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, null);
		if (c.moveToFirst()) {
			while(!c.isAfterLast()) {
				int appId = c.getInt(c.getColumnIndex(COLUMN_APPLIST_ID));
				String policyData = c.getString(c.getColumnIndex(COLUMN_APPLIST_MAM_POLICIES));
				// Rows with a null or empty policy string are skipped, so no vault entry is
				// created for them.
				if (appId != -1 && !TextUtils.isEmpty(policyData))
				{
					setAppPolicies(context, appId, policyData);
				}
				c.moveToNext();
			}
		}
		// The cursor is closed before the bulk update below so the rows are no longer being read
		// while they change.
		c.close();

		//Set the all MAM policies in Database to null; we will use the vault storage from now on
		ContentValues cv = new ContentValues(1);
		cv.putNull(COLUMN_APPLIST_MAM_POLICIES);
		// A null where clause makes this update touch every row, clearing the policies column
		// across the whole table in a single statement.
		db.update(TABLE_NAME, cv, null, null);
	}

	/**
	 * Get app policies from the secret vault
	 * @param appDbId : App DB Id
	 * @return policy json string
	 */
	public static String getAppPolicies(int appDbId)
	{
		// Uses the application context from Monitor, so it can be called without a Context, e.g.
		// from refreshFromCursor.
		return getAppPolicies(Monitor.getAppContext(), appDbId);
	}

	public static String getAppPolicies(Context context, int appDbId)
	{
		// E.g. appDbId 5 reads the key "Application-policies-5"; this is the same key format
		// setAppPolicies writes and delete clears.
		String key = "Application-policies-" + appDbId;
		return GenericSecretVault.getStringValue(context,key);
	}

	/**
	 * Set the app policies in the secret vault; null removes them
	 * @param appDbId : App DB Id
	 * @param policies : Whole app policies json string
	 * @return true : pass on success ; else fail
	 */
	public static boolean setAppPolicies(int appDbId, String policies)
	{
		// Same as the three-argument form, using the application context from Monitor.
		return setAppPolicies(Monitor.getAppContext(), appDbId, policies);
	}

	public static boolean setAppPolicies(Context context, int appDbId, String policies)
	{
		boolean result;
		String key = "Application-policies-" + appDbId;

		// A null policies value deletes the vault entry instead of storing a value; update and
		// delete both rely on this to clear policies.
		if (null == policies) {//clear this entry
			result = GenericSecretVault.deleteItem(context, key);
		}
		else
		{ //update store policies
			// Overwrites any value already stored under the key; the boolean is whatever the vault
			// call reports.
			result = GenericSecretVault.setStringValue(context, key, policies);
		}

		return result;
	}

	//columns read by refresh()
    static String[] columns = { 
        COLUMN_APPLIST_ID, COLUMN_APPLIST_PROFILE_ID, COLUMN_APPLIST_INNAME, COLUMN_APPLIST_FNAME, COLUMN_APPLIST_DESCRIPTION, 
        COLUMN_APPLIST_FOLDERPATH, COLUMN_APPLIST_FAVORITE, COLUMN_APPLIST_FEATURED, COLUMN_APPLIST_MOBILE, COLUMN_APPLIST_UNIKEY, 
        COLUMN_APPLIST_ICON, COLUMN_APPLIST_ISCONTENT, COLUMN_APPLIST_CONTENTADDRESS, COLUMN_APPLIST_APPISDESKTOP,
		COLUMN_APPLIST_DS_ISDSAPP, COLUMN_APPLIST_DS_RESOURCEID, COLUMN_APPLIST_DS_IMAGEURL,
	    COLUMN_APPLIST_DS_LAUNCHURL, COLUMN_APPLIST_DS_SUBSCRIPTIONURL, COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS,
		COLUMN_APPLIST_DS_SUBSCRIPTION_ID, COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION, COLUMN_APPLIST_DS_RESOURCEDETAILSURL,
		COLUMN_APPLIST_DS_RESOURCETYPE, COLUMN_APPLIST_DS_MACHINEPOWEROFFURL, COLUMN_APPLIST_DS_CLIENTTYPES,
		COLUMN_APPLIST_DS_KEYWORDS, COLUMN_APPLIST_DS_ISENABLED, COLUMN_APPLIST_DS_ISWORKFLOWENABLED,
		COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION, COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL,
		COLUMN_APPLIST_DS_SUBSCRIPTION_REASON, COLUMN_APPLIST_SSO, COLUMN_APPLIST_PRELAUNCH_SERVICEURL,
		COLUMN_APPLIST_VPN,
		COLUMN_APPLIST_MAM_ISMAMAPP, COLUMN_APPLIST_MAM_DOWNLOAD_URL, COLUMN_APPLIST_MAM_PUBLIC_STORE_URL,
		COLUMN_APPLIST_MAM_PKGID, COLUMN_APPLIST_MAM_PACKAGE,
		COLUMN_APPLIST_MAM_POLICIES,
        COLUMN_APPLIST_SCREENSHOT,
		COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON,
        COLUMN_APPLIST_SEQ,
        COLUMN_APPLIST_IS_INSTALLED,
        COLUMN_APPLIST_IS_INSTALLING,
        COLUMN_APPLIST_ICON_DOWNLOADED,
		COLUMN_APPLIST_MDX_CERTIFICATE_HASH,COLUMN_APPLIST_MDX_APPLICATION_TYPE
    };
}
