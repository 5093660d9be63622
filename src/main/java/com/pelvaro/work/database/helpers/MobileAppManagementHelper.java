/*
 * Reads and writes rows of the MobileAppManagement SQLite table, where each row is keyed by
 * appPackageName and tagged with a profileID. Every method is static, takes the
 * AndroidDatabaseHelper, and works on its getDatabase() handle. Methods that return a Cursor leave
 * closing it to the caller, while the scalar getters close their own cursors. Application and
 * MAMInstallTable data enter through the updateOrInsert methods, which count existing rows by
 * package name and then choose between update and insert. Policy text and policy time go through
 * MobileAppManagement's static setters, and after a policy change the package's place on the VPN
 * allowed list is recomputed through VpnServiceMessenger.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.MAMInstallTable;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.log.LogSettings;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds no fields; every method is static and acts directly on the database handle it is given.
 */
public class MobileAppManagementHelper {
	
	/**
	 * Selects every column of the rows whose appPackageName matches, and the caller must close the
	 * cursor. The filter has no profileID term, so matching rows under any profile are returned.
	 */
	public static Cursor getMAMPackageCursor(AndroidDatabaseHelper db, String pkgName) {
        String where = "appPackageName = ?";
        return db.getDatabase().query("MobileAppManagement", null, where, new String[] {pkgName}, null, null, null);
    }
    
    /**
     * Same lookup with a column projection. A null cols array returns every column, as
     * SQLiteDatabase.query does.
     */
    public static Cursor getMAMPackageCursor(AndroidDatabaseHelper db, String pkgName, String[] cols) {
        String where = "appPackageName = ?";
        return db.getDatabase().query("MobileAppManagement", cols, where, new String[] {pkgName}, null, null, null);
    }
    
    /**
     * Returns the named blob column from the first matching row, or null when no row has that
     * package, and closes its cursor before returning. If the package has rows under several
     * profiles, only the first row the database returns is read.
     */
    public static byte[] getMAMPackageBlobColumn(AndroidDatabaseHelper db, String pkgName, String colName) {
        byte[] ret = null;

        String where = "appPackageName = ?";
        Cursor c = db.getDatabase().query("MobileAppManagement", new String[] {colName}, where, new String[] {pkgName}, null, null, null);
        
        if (c.moveToFirst()) {
        	ret = c.getBlob(c.getColumnIndex(colName));
        }
        
        c.close();
        
        return ret;
    }
    
    /**
     * Passes a null projection, so every column of the profile's rows is returned.
     */
    public static Cursor getMAMPackagesCursor(AndroidDatabaseHelper db, int profileId) {
    	return getMAMPackagesCursor(db, null, profileId);
    }
    
    /**
     * profileId is bound as its decimal string, because selection arguments are strings; for
     * example 3 becomes "3". The caller closes the cursor.
     */
    public static Cursor getMAMPackagesCursor(AndroidDatabaseHelper db, String[] cols, int profileId) {
        String where = "profileID = ?";
        return db.getDatabase().query("MobileAppManagement", cols, where, new String[] {String.valueOf(profileId)}, null, null, null);
    }
    
    /**
     * When the application is updated, VPN registration for the package should be updated.
     */
    public static int onApplicationUpdated(AndroidDatabaseHelper db, Application app) {
    	// A count of zero means the app was null, not MAM, not installed, or had no matching row.
    	// In that case the VPN allowed list is left alone.
    	int nUpdates = updateDbFromApplicationDao(db, app);
    	
    	if (nUpdates > 0) { // Database was successfully updated.
    		updateVPNRegistration(db, app);
    	}
    	
    	return nUpdates;
    }
    
    private static void updateVPNRegistration(AndroidDatabaseHelper db, Application app) {
		updateVPNRegistration(db, app.m_profileId, app.m_mamPackage, app.m_mampolicies);
    }
    
    /**
     * The package is added to the VPN allowed list only when the messenger is connected, no other
     * profile holds the connection, the policies are non-empty, the VPN policy check passes, and
     * the connection is to the preferred gateway for the policy's authentication FQDN. In the
     * other cases it is removed. The two early returns, for no usable connection or empty
     * policies, neither add nor remove.
     */
    private static void updateVPNRegistration(AndroidDatabaseHelper db, int profileId, String pkgName, String policies) {
    	if (!VpnServiceMessenger.instance().isConnected() || VpnServiceMessenger.instance().isAnotherProfileConnected(profileId)) {
    		return;
    	}
    	
    	// The messenger's allowed-list calls take a list, so the single package is wrapped in one.
    	ArrayList<String> appName = new ArrayList<String>();
		appName.add(pkgName);

		if (TextUtils.isEmpty(policies)) {
			return;
		}
		
		// One parser serves both the VPN policy check and the gateway lookup below.
		PolicyParser parser = new PolicyParser(policies);
		boolean vpnEnabled = ApplicationHelper.isVPNPolicyEnabled(parser, db, profileId);
		
		// The gateway check runs only when vpnEnabled is true, because && short-circuits.
		if (vpnEnabled && VpnServiceMessenger.instance().isConnectedToPreferredGateway(profileId, parser.getAuthenticationAGFQDN())) {
			VpnServiceMessenger.instance().addAppsToAllowedList(appName);
		} else {
			VpnServiceMessenger.instance().removeAppsFromAllowedList(appName);
		}
    }

    /**
     * Writes the app's dsResourceId to the row matching both package name and profile. Only when
     * at least one row changed does it record the policies and the time. Returns the row count
     * from SQLiteDatabase.update, which is 0 for null, non-MAM or uninstalled apps.
     */
    private static int updateDbFromApplicationDao(AndroidDatabaseHelper db, Application app) {
        int nUpdates = 0;

        if (app != null && app.isMAMApp()) {

            if (app.m_isInstalled) {
                // Wall-clock milliseconds, read before the update and stored afterwards as the
                // package's policy time.
                long ctime = Calendar.getInstance().getTimeInMillis();
                String pkgName = app.getMAMPkgName();
                
                ContentValues values = new ContentValues();
                values.put("dsResourceId", app.getResourceId());
                
                String where = "appPackageName = ? AND profileID = ?";
                // profileID is part of this filter, unlike the package-only updates elsewhere in
                // this class, so a row for the same package under another profile is not touched.
                nUpdates = db.getDatabase().update("MobileAppManagement", values, where, new String[]{pkgName, String.valueOf(app.m_profileId)});
                
                if (nUpdates > 0) {
                	MobileAppManagement.setAppPolicies(pkgName, app.m_mampolicies);
                	MobileAppManagement.setAppPolicyTime(pkgName, ctime);
                }
            }
        }

        return nUpdates;
    }
    
    /**
     * The policy setters are keyed by package alone, but the VPN recompute uses the given profile
     * and runs whatever the setters return.
     */
    public static int updateMAMAppPolicies(AndroidDatabaseHelper db, String pkgName, int profileId, String policies) {
    	// The result is 1 only when both setters report success.
    	// The &= does not short-circuit, so the policy time is still written if storing the
    	// policies fails.
    	boolean bAllStored = true; 
        
        bAllStored &= MobileAppManagement.setAppPolicies(pkgName, policies);
        bAllStored &= MobileAppManagement.setAppPolicyTime(pkgName, Calendar.getInstance().getTimeInMillis());
        
        updateVPNRegistration(db, profileId, pkgName, policies);
        
        return bAllStored ? 1 : 0;
    }
    
    /**
     * Returns every row of the table, across all profiles and with no filter. The caller closes
     * the cursor.
     */
    public static Cursor getPackageRemovedCursor(AndroidDatabaseHelper db) {
        return db.getDatabase().query("MobileAppManagement", null, null, null, null, null, null);
    }
    
    /**
     * For each of the profile's rows whose UpdateAvailTime is 0, compares the stored packageID
     * with the mampkgId of the matching application row. When they differ, it writes the current
     * time and that application's download URL. Rows with a non-zero time are skipped, so a
     * package already flagged is not stamped again until updateAppMamTable resets the time to 0.
     */
    public static void updateMAMUpgradeAvailTime(AndroidDatabaseHelper db, int profileId){
        Cursor mamPkgs = MobileAppManagementHelper.getMAMPackagesCursor(db, profileId);
        if (mamPkgs.moveToFirst()) {
            do {
            	if(mamPkgs.getLong(mamPkgs.getColumnIndex("UpdateAvailTime")) == 0) {
                    String pkgName = mamPkgs.getString(mamPkgs.getColumnIndex("appPackageName"));
                    String pkgId = mamPkgs.getString(mamPkgs.getColumnIndex("packageID"));
                    String resourceId = mamPkgs.getString(mamPkgs.getColumnIndex("dsResourceId"));
                    
                    // The application lookup is narrowed by profile and resource ID as well as the
                    // MAM package name, and only its first row is used.
                    Cursor appCursor = ApplicationHelper.getApplicationByMAMPackageName(db, pkgName, profileId, resourceId);
                    
                    if(appCursor.moveToFirst())
                    {
                    	 String versionAvail = appCursor.getString(appCursor.getColumnIndex("mampkgId"));
                    	 // Equal IDs mean no different package is offered. For example, a stored
                    	 // "A" against an offered "B" flags an update, while "A" against "A"
                    	 // changes nothing.
                    	 if(!versionAvail.equals(pkgId))
                    	 {
                    		 String downloadUrl = appCursor.getString(appCursor.getColumnIndex("appDownloadUrl"));
                    		 updateMAMAppUpdateAvail(db, pkgName, downloadUrl);
                    	 }
                    }
                    
                    // Closed on every pass, so each nested cursor is released before the next
                    // package is read.
                    appCursor.close();
            	}
            } while (mamPkgs.moveToNext());
        }

        mamPkgs.close();
    }
    
    /**
     * Stamps the current time and the new download URL on every row for the package. The
     * transaction commits only if update returns normally, and endTransaction in finally rolls it
     * back otherwise.
     */
    public static void updateMAMAppUpdateAvail(AndroidDatabaseHelper db,
            String pkgName, String downloadURL) {
        try {
            db.getDatabase().beginTransaction();

            ContentValues c = new ContentValues();
            c.put("UpdateAvailTime", Calendar.getInstance().getTimeInMillis());
            c.put("downloadUrl", downloadURL);

            String where = "appPackageName = ?";
            db.getDatabase()
                    .update("MobileAppManagement", c, where,
                            new String[] { pkgName });

            db.getDatabase().setTransactionSuccessful();
        } finally {
            db.getDatabase().endTransaction();
        }
    }

    /**
     * Deletes the package's rows under every profile in one transaction. A package with no rows
     * deletes nothing and still commits.
     */
    public static void removeMAMApp(AndroidDatabaseHelper db, String pkgName) {
        String where = "appPackageName = ?";

        try {
            db.getDatabase().beginTransaction();

            db.getDatabase().delete("MobileAppManagement", where, new String[] {pkgName});

            db.getDatabase().setTransactionSuccessful();
        } finally {
            db.getDatabase().endTransaction();
        }
    }

    /**
     * Returns the profileID of the first row for the package, or -1 when the package has no row.
     */
    public static int getMamAppProfileIdFromDb(AndroidDatabaseHelper mDb,
            String packageName) {
         int profileidindb = -1;
         final String[] pidcols ={"profileID"};
         Cursor profileidcursor = getMAMPackageCursor(mDb, packageName, pidcols);
         if(profileidcursor.moveToFirst())
         {
        	 profileidindb = profileidcursor.getInt(profileidcursor.getColumnIndex("profileID"));  
         }
         profileidcursor.close();
         return profileidindb;
    }

    /**
     * Returns 0 when no row exists. A row created by insertAppMAMTable holds -1 until
     * updateMAMLastAppLaunchTime writes a time, so -1 and 0 tell those two cases apart.
     */
    public static long getMAMLastAppLaunchTime(AndroidDatabaseHelper db, String appPkgName)
    {
    	long firstLaunchTime = 0;
    	
    	String where = "appPackageName= ?";
    	String[] columnsToReturn = {"LastAppLaunchTime"};
    	
    	Cursor c = db.getDatabase().query("MobileAppManagement", columnsToReturn, where, new String[] {appPkgName}, null,null,null);
		 
		if(c.moveToFirst())
		{
				firstLaunchTime = c.getLong(c.getColumnIndex("LastAppLaunchTime"));		
		}
		
		c.close();
		
		return firstLaunchTime;
    }
    
    /**
     * Writes the current time to the package's rows in every profile. If the package has no row,
     * nothing changes and nothing is inserted.
     */
    public static void updateMAMLastAppLaunchTime(AndroidDatabaseHelper db, String appPkgName)
    {
    	ContentValues values = new ContentValues();
    	values.put("LastAppLaunchTime", Calendar.getInstance().getTimeInMillis());
    	
    	String where = "appPackageName= ?";
    	db.getDatabase().update("MobileAppManagement", values, where, new String[] {appPkgName});
    }
    
    /**
     * Copies the five log-setting fields onto the package's rows. logSettings must not be null,
     * because its fields are read directly.
     */
    public static void updateLogSettings(AndroidDatabaseHelper db, String appPkgName, LogSettings logSettings)
    {
    	ContentValues values = new ContentValues();
    	values.put("logLevel", logSettings.m_logLevel);
    	values.put("logTargets", logSettings.m_logTargets);
    	values.put("logClear", logSettings.m_logClear);
    	values.put("logReset", logSettings.m_logReset);
    	values.put("logUseWorxMail", logSettings.m_logUseWorxMail);
    	
    	String where = "appPackageName= ?";
    	db.getDatabase().update("MobileAppManagement", values, where, new String[] {appPkgName});
    }
    
    /**
     * Rewrites the ID, resource, name, URL and icon of an existing row and resets UpdateAvailTime
     * to 0, which lets updateMAMUpgradeAvailTime check the package again. The row is matched by
     * package name only, so this call can also change profileID.
     */
    public static void updateAppMamTable(AndroidDatabaseHelper db, String pkgName, int profileId, String pkgId, String rsrcId, String fName,byte[] icon,String downloadurl)
    {
    	ContentValues values = new ContentValues();
    	values.put("profileID", profileId);
    	values.put("packageID", pkgId);
    	values.put("UpdateAvailTime", 0);
    	values.put("dsResourceId", rsrcId);
    	values.put("fname", fName);
    	values.put("downloadUrl", downloadurl);
    	
    	// A null icon clears any stored icon, because putNull writes SQL NULL instead of leaving
    	// the column as it was.
    	if (icon == null) {
    		values.putNull("icon");
    	} else {
    		values.put("icon", icon);
    	}
    	
    	String where = "appPackageName= ?";
    	db.getDatabase().update("MobileAppManagement", values, where, new String[] {pkgName});
    }
    
    /**
     * Creates a row with LockedReason set to OK and LastAppLaunchTime set to -1. UpdateAvailTime
     * is not given, so that column takes the table's default. The row id returned by insert is not
     * used.
     */
    public static void insertAppMAMTable(AndroidDatabaseHelper db, String pkgName, int profileId, String pkgId, String rsrcId, String fName,byte[] icon, String downloadurl)
    { 
    	ContentValues values = new ContentValues();
    	values.put("appPackageName", pkgName);
    	values.put("profileID", profileId);
    	values.put("packageID", pkgId);
    	// Stored as the enum ordinal, so reordering the MAMAppInfo.DeviceState constants would
    	// change the meaning of rows already stored.
    	values.put("LockedReason", MAMAppInfo.DeviceState.OK.ordinal());
    	values.put("LastAppLaunchTime", -1);
    	values.put("dsResourceId", rsrcId);
    	values.put("fname", fName);
    	values.put("downloadUrl", downloadurl);
    	
    	if (icon == null) {
    		values.putNull("icon");
    	} else {
    		values.put("icon", icon);
    	}
    	
    	db.getDatabase().insert("MobileAppManagement", null, values);   	
    }
    
    /**
     * Sets LockedReason on every package row of the profile in one statement, with no transaction.
     */
    public static void setMAMAppLockState(AndroidDatabaseHelper db, int profileId, int state) {
    	ContentValues values = new ContentValues();
    	values.put("LockedReason", state);
    	
    	String where = "profileID= ?";
    	db.getDatabase().update("MobileAppManagement", values, where, new String[] {String.valueOf(profileId)});
    }
    
    /**
     * Per-package counterpart of setMAMAppLockState. It runs inside a transaction that
     * endTransaction rolls back if update throws.
     */
    public static void setMAMAppLockedReason(AndroidDatabaseHelper db, String pkgName, int appLockDetails) {
		try {
            db.getDatabase().beginTransaction();
            ContentValues values = new ContentValues();
            values.put("LockedReason", appLockDetails);

            String where = "appPackageName= ?";

            db.getDatabase().update("MobileAppManagement", values, where, new String[] {pkgName});
            db.getDatabase().setTransactionSuccessful();
        } finally {
			db.getDatabase().endTransaction();
        }
    }
    
    /**
     * Matches both profile and package, so a row for the same package under another profile keeps
     * its AppState.
     */
    public static void setMAMAppState(AndroidDatabaseHelper db, int profileId, String appPkgName, int state) {
    	ContentValues values = new ContentValues();
    	values.put("AppState", state);
    	
    	String where = "profileID= ? AND appPackageName = ?";
    	db.getDatabase().update("MobileAppManagement", values, where, new String[] {String.valueOf(profileId), appPkgName});
    }
    
    
    /**
     * Deletes all of the profile's rows on a raw SQLiteDatabase handle. Long.toString gives the
     * same decimal text as String.valueOf does elsewhere, for example 7 becomes "7", so both bind
     * alike.
     */
    protected static void onDeleteProfile(SQLiteDatabase db, int profileId) {
        String where = "profileID = ?";
        db.delete("MobileAppManagement", where, new String[] {Long.toString(profileId)});
    }
    
    /**
     * Inserts a row when the package has none under any profile. When a row exists, it is updated
     * only if the application table yields a package ID, so a null ID never overwrites a stored
     * one. A new row, however, can be inserted with a null packageID.
     */
    public static void updateOrInsertFromInstallTable(AndroidDatabaseHelper db, MAMInstallTable installTable) {
    	String pkgId = ApplicationHelper.getApplicationPkgIdByMAMPackageName(db, installTable.m_mampkgname, installTable.m_profileId, installTable.m_dsResourceId);

		boolean packageExistsInDb = false;
		
		// Existence is checked by package name alone, selecting all columns just to count the
		// rows.
		Cursor cursor = MobileAppManagementHelper.getMAMPackageCursor(db, installTable.m_mampkgname);
				
		if(cursor.getCount() > 0)
		{
			packageExistsInDb = true;
		}
		
		cursor.close();
		
		if(packageExistsInDb)
		{
			if(pkgId != null)
			{	
				MobileAppManagementHelper.updateAppMamTable(db,installTable.m_mampkgname, installTable.m_profileId, pkgId, 
						installTable.m_dsResourceId, installTable.m_fname, installTable.m_icon, installTable.m_downloadUrl);
			}
		}
		else
		{
			MobileAppManagementHelper.insertAppMAMTable(db, installTable.m_mampkgname, installTable.m_profileId,pkgId,
					installTable.m_dsResourceId, installTable.m_fname, installTable.m_icon, installTable.m_downloadUrl);
		}    	
    }
    
    
    /**
     * Makes the same insert-or-update choice, but takes its values from an Application and writes
     * m_mampkgId in both branches, even when it is null.
     */
    public static void updateOrInsertFromApplication(AndroidDatabaseHelper db, Application application) {
    	
    	Cursor cursor = MobileAppManagementHelper.getMAMPackageCursor(db, application.m_mamPackage);
		
		boolean packageExistsInDb = false;
		if(cursor.getCount() > 0)
		{
			packageExistsInDb = true;
		}
		cursor.close();
		
		if(!packageExistsInDb)
		{
			MobileAppManagementHelper.insertAppMAMTable(db, application.m_mamPackage, application.m_profileId,application.m_mampkgId,
					application.m_dsResourceId, application.m_fName, application.m_icon, application.m_MAMAppDownloadUrl);
		}
		else
		{
			MobileAppManagementHelper.updateAppMamTable(db,application.m_mamPackage, application.m_profileId, application.m_mampkgId, 
					application.m_dsResourceId, application.m_fName, application.m_icon, application.m_MAMAppDownloadUrl);	
		}    	
    }
    
/**
 * Returns packageID from the first row for the package, or null when there is no row. A row whose
 * packageID is SQL NULL also gives null.
 */
public static String getPackageId(AndroidDatabaseHelper db, String packageName)
{
	String packageId = null;
	Cursor cursor = MobileAppManagementHelper.getMAMPackageCursor(db, packageName);
	if(cursor.moveToFirst())
	{
		packageId =  cursor.getString(cursor.getColumnIndex("packageID"));
	}
	cursor.close();
	return packageId;
}
}
