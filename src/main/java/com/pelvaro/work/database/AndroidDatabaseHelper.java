/*
 * Manages one shared SQLite open-helper for the profile database and counts its users, so the
 * database is closed only when the last holder releases it. Callers get the helper through
 * getHelper or acquireReference, which both add to the shared counter. Each of those calls must be
 * matched by close, which takes one off the counter and, at zero, closes the database and clears
 * the instance. onCreate builds every table from fixed schema strings. onUpgrade first makes sure
 * the same tables exist, then passes account rows to AccountHelper, adds missing columns, rebuilds
 * two tables to drop unlisted columns, drops two retired tables and seeds the server-certificate
 * settings.
 */
package com.pelvaro.work.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.AuthenticationInfo;
import com.pelvaro.work.database.Dao.MAMInstallTable;
import com.pelvaro.work.database.Dao.MobileAppInstalledSignatures;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;

import java.util.concurrent.atomic.AtomicInteger;

public class AndroidDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Guards m_instance and the counter updates together, so the decrement-and-close in close
	 * cannot interleave with getHelper creating or handing out the instance.
	 */
	private static final Object m_lock = new Object();
	/**
	 * Number of outstanding holders of the helper. Example: two getHelper calls make it 2; the
	 * first close brings it to 1 and keeps the database open; the second brings it to 0 and closes
	 * it.
	 */
	private static final AtomicInteger m_usageCounter = new AtomicInteger(0);
	/**
	 * Null until the first getHelper call, and null again after the last close or after
	 * deleteDatabase, so the next getHelper builds a fresh helper.
	 */
	private static AndroidDatabaseHelper m_instance = null;
	/**
	 * Kept statically because onUpgrade receives only the database; it passes this context to the
	 * account migration and to the certificate-setting step. It is overwritten on each
	 * construction.
	 */
	private static Context mContext = null;

	private static final int DATABASE_VERSION_NIKE = 1;
	private static final int DATABASE_VERSION_KRATOS = 2;
	private static final int DATABASE_VERSION_KRATOS_MR1 = 3; // added MAM
																// log relative
																// columns
	private static final int DATABASE_VERSION_ARTEMIS = 4;
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade with the stored
	 * version as oldVersion on the next open. The version-gated steps in onUpgrade rely on these
	 * constants rising in this order.
	 */
	private static final int DATABASE_CURRENT_VERSION = DATABASE_VERSION_ARTEMIS;

	public static final String DATABASE_NAME = "ProfileDatabase.db";

	private AndroidDatabaseHelper(Context context) {
		// The null cursor factory makes the framework use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_CURRENT_VERSION);
		mContext = context;
	}

	/**
	 * Creates the helper only on the first call, so the context given on later calls is ignored
	 * while an instance exists. Each call counts as one reference that must be released by close.
	 */
	public static AndroidDatabaseHelper getHelper(Context context) {
		synchronized (m_lock) {
			if (m_instance == null) {
				m_instance = new AndroidDatabaseHelper(context);
			}
			m_usageCounter.incrementAndGet();

			return m_instance;
		}
	}

	public static boolean deleteDatabase(Context context) {
		synchronized (m_lock) {
			// Invalidate the instance. A new database will be created on the
			// next use.
			// It's not possible to close the database without tracking the
			// references to it,
			// and there still may be users of the database who have a reference
			// to it.
			m_instance = null;
			// Returns the result of Context.deleteDatabase, which is true when the database file
			// was removed.
			return context.deleteDatabase(DATABASE_NAME);
		}
	}

	@Override
	public void close() {
		synchronized (m_lock) {
			// Only the release that brings the counter to zero closes the database and clears the
			// instance; earlier releases just drop one reference.
			if (m_usageCounter.decrementAndGet() == 0) {
				super.close();
				m_instance = null;
			}
		}
	}

	/**
	 * Adds a reference to whatever shared instance is current, without creating one, and returns
	 * that instance; the caller must pair it with close.
	 */
	public AndroidDatabaseHelper acquireReference() {
		synchronized (m_lock) {
			m_usageCounter.incrementAndGet();
		}
		return m_instance;
	}

	/*
	 * Called once upon database upgrade if an upgrade is necessary.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// make sure every table exists before the upgrade steps below work on them
		db.execSQL("create table if not exists "
				+ "Accounts"
				+ "("
				+ "_id integer primary key,"
				+ "profileName text not null unique, profileType integer, domain text, hostName text, shortcutCookie integer, safeReadApplist integer, cipherpassword blob, encryptionSalt blob, passwordAllowSave integer, passwordActuallySaved integer DEFAULT 0, DefaultGatewayId integer, serviceRecordId text, offlinePassword text, offlinePasswordCreationTime integer, offlinePasswordExpired integer, offlinePasswordHistory text, offlinePasswordFailedAttempts integer, inactivityTimer integer, isLocked integer DEFAULT 0, enableBeaconTest integer DEFAULT 0,offlinePasswordRequired integer DEFAULT 0, UserEmail text, fipsModeEnabled integer DEFAULT 0, UserEntropyEnabled integer); ");

		// Because of "if not exists", a table that is already present keeps its old columns. Only
		// a missing table is created with the full current layout; columns missing from older
		// tables are added later by addNewColumnsToExistingTables.
		db.execSQL("create table if not exists "
				+ "AccountServices"
				+ "("
				+ "profileId integer primary key, "
				+ "ResourceAddress text,"
				+ "MAMDeviceManagementEndpointAddress text, "
				+ "MDMDeviceManagementEndpointAddress text, "
				+ "PolicyServiceAddress text, "
				+ "STATicketServiceAddress text, "
				+ "KeyManagementServiceAddress text, "
				+ "SharefileTokenServiceAddress text,"
				+ "ClientCertificateServiceAddress text,"
				+ "GTATicketServiceAddress text,GTAChatServiceAddress text,SupportPhone text,SupportEmail text"
				+ ");");

		db.execSQL("create table if not exists "
				+ "Applications"
				+ "("
				+ " _id integer primary key, profileId integer, inName text, fName text, description text, folderPath text, favorite integer, featured integer, mobile integer, unikey integer, icon blob, screenshot blob, sequence integer,isInstalled integer,isInstalling integer,isIconDownloaded integer,isContent integer,contentAddress text,isDsApp integer,dsResourceId text,dsImageUrl text,dsLaunchUrl text,dsSubscriptionUrl text,dsSubscriptionStatus text,dsSubscriptionId text,dsSubscriptionIndex text,dsResourceDetailsURL text, resourcetype text, dsMachinePowerOffUrl text, dsClientTypes text, dsKeywords text, dsIsEnabled integer, dsIsWorkFlowEnabled integer, dsIsWorkFlowWithoutClientInteraction integer, dsSubscriptionQuestionUrl text, dsSubscriptionReason text, dsSubscriptionResponseReason text, isSSOEnabled integer,preLaunchServiceURL text,isVPNRequired integer,appIsDesktop integer,isMAMApp integer,appDownloadUrl text,publicStoreUrl text,mampkgId text,mamPackage text, mampolicies text, mdxCertificateHash integer,mdxApplicationType text) ");

		db.execSQL("create table if not exists "
				+ "Beacons"
				+ "("
				+ "_id integer primary key," + " profileId integer," + " BeaconType integer," + " ProvisioingSource integer,"
				+ " BeaconAddress text" + ");");

		db.execSQL("create table if not exists " + "BrandingResource"
				+ "(_id integer primary key, profileId integer, imageKey String, imageData blob);");

		db.execSQL("create table if not exists " + "DeviceManagementTable"
				+ "(_id integer primary key,profileId integer, " + "DeviceToken text, DeviceId text, DeviceName text, "
				+ "DeviceType text, DeviceModel text, DeviceOSVersion text, " + "DeviceMobileIdentity text, DeviceState integer, "
				+ "DeviceLastCheckTime integer);");

		db.execSQL("create table if not exists " + "GatewaysTable"
				+ "(_id integer primary key, profileId integer, ProvisioningSource integer, "
				+ "GatewayName text, GatewayAuth integer, GatewayEdition integer, "
				+ "GatewayRewriteMode integer, GatewayAddress text);");

		db.execSQL("create table if not exists " + "maminstallertable"
				+ "(mampkgname text primary key, profileId integer, mamapkPath text, mamTmpFilePath text, maminstallState integer, "
				+ "mamPkgGUID text, dsResourceId text,fname text, icon  blob, downloadUrl text);");

		db.execSQL("create table if not exists " + "MobileAppClipboard"
				+ "(_id integer primary key, ClipText text, ClipData blob, SecurityGroup text, Timestamp integer)");

		db.execSQL("create table if not exists " + "MobileInstalledAppSignatures"
				+ "(appPackageName text primary key, SignatureHash integer, Signature text);");

		db.execSQL("create table if not exists " + "MobileAppManagement"
				+ "(appPackageName text primary key, packageID text, profileID integer, policies text, policyTime integer, "
				+ "SignatureHash interger, Signature text, UpdateAvailTime integer," + "LockedReason integer,"
				+ "LastCheckTime integer," + "LastAppLaunchTime integer," + "AppState integer,"
				+ "dsResourceId text,fname text, icon  blob, downloadUrl text, "
				+ "logLevel integer, logTargets integer, logClear integer, logReset integer, logUseWorxMail integer );"); // MAM log relative columns

		db.execSQL("create table if not exists " + "MobileAppSignatures"
				+ "(ID  integer primary key, appPackageName text, SignatureHash integer, Signature text);");

		db.execSQL("create table if not exists " + "MobileOfflineKeys"
				+ "(profileID integer, vaultName text, Secret1 blob, Secret2 blob, GeneralSecret blob);");

		db.execSQL("create table if not exists "
				+ "OfflinePasswordTable"
				+ "(_id integer primary key,ProfileId integer, Key text, Value text) ");

		// to create mam interaction table
		db.execSQL("create table if not exists MAMInteractions(_id integer primary key, profileId integer, last integer); ");
		// The authentication info table is created from the statement held in AuthenticationInfo,
		// the same one onCreate uses.
		db.execSQL(AuthenticationInfo.CREATE_AUTH_INFO_TABLE);

		// Every Accounts row is handed to AccountHelper before any columns are added or the table
		// is rebuilt, so the migration sees the table's pre-upgrade columns.
		Cursor cAccount = db.query("Accounts", null, null, null, null, null, null);
		migrateMovedAccountDataToVaultOnUpgrade(mContext, cAccount);

		// Columns are added before the rebuild. The rebuild copies the named columns out of the
		// old table, and any listed column missing there would make that copy fail.
		addNewColumnsToExistingTables(db, oldVersion, newVersion);
		dropObsoleteColumnsFromExistingTables(db, oldVersion, newVersion);
		dropObsoleteTables(db, oldVersion, newVersion);
		handleServerCertCheckOnUpgrade(mContext);
	}

	private void migrateMovedAccountDataToVaultOnUpgrade(Context context, Cursor cursor) {

		AccountHelper.migrateMovedAccountDataToVaultOnUpgrade(context, cursor);
	}

	/**
	 * Writes each certificate-check setting as false only when no entry exists, so stored values
	 * survive the upgrade. A missing general entry also resets the AG entry to false. With a null
	 * context the step is skipped.
	 */
	private void handleServerCertCheckOnUpgrade(Context context) {
		if (context != null) {
			if (!DiscoveryManager.isAGCheckServerCertEntryPresent(context)) {
				/* create the entry if it is not present */
				DiscoveryManager.setAGCheckServerCert(context, false);
			}
			if (!DiscoveryManager.isCheckServerCertEntryPresent(context)) {
				/* create the entries if they are not present */
				DiscoveryManager.setCheckServerCert(context, false);
				DiscoveryManager.setAGCheckServerCert(context, false);
			}
		}
	}

	/**
	 * Each per-table step runs its own query to learn the table's current columns and closes that
	 * cursor itself.
	 */
	private void addNewColumnsToExistingTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		addNewColumnsToAccountTable(db, oldVersion, newVersion);
		addNewColumnsToMobileAppManagementTable(db, oldVersion, newVersion);
		addNewColumnsToApplicationsTable(db, oldVersion, newVersion);
	}

	/**
	 * The cursor is used only for its column names. Example: an old Accounts table without
	 * UserEmail gives index -1, so "ALTER TABLE Accounts ADD UserEmail text" runs. The names are
	 * all distinct, so a cursor taken before the ALTERs is enough.
	 */
	private void addNewColumnsToAccountTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		Cursor c = db.query("Accounts", null, null, null, null, null, null);

		addNewColumnToTable(db, c, "Accounts", "UserEmail", "text");
		addNewColumnToTable(db, c, "Accounts", "inactivityTimer", "INTEGER");
		addNewColumnToTable(db, c, "Accounts", "isLocked", "INTEGER");
		addNewColumnToTable(db, c, "Accounts", "enableBeaconTest", "INTEGER");
		addNewColumnToTable(db, c, "Accounts", "offlinePasswordCreationTime", "INTEGER");
		addNewColumnToTable(db, c, "Accounts", "offlinePasswordRequired", "INTEGER");
		addNewColumnToTable(db, c, "Accounts", "UserEntropyEnabled",
			"INTEGER");
		addNewColumnToTable(db, c, "Accounts", "passwordActuallySaved", "INTEGER");
		addNewColumnToTable(db, c, "Accounts", "offlinePasswordFailedAttempts", "INTEGER");
		addNewColumnToTable(db, c, "Accounts", "fipsModeEnabled", "INTEGER");
		c.close();
	}

	private void addNewColumnsToMobileAppManagementTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// MAM log relative columns
		Cursor c = db.query("MobileAppManagement", null, null, null, null, null, null);

		addNewColumnToTable(db, c, "MobileAppManagement", "logLevel", "INTEGER");
		addNewColumnToTable(db, c, "MobileAppManagement", "logTargets", "INTEGER");
		addNewColumnToTable(db, c, "MobileAppManagement", "logClear", "INTEGER");
		addNewColumnToTable(db, c, "MobileAppManagement", "logReset", "INTEGER");
		addNewColumnToTable(db, c, "MobileAppManagement", "logUseWorxMail", "INTEGER");
		
		// For upgrades from version 1 only: if the table holds at least one row, logLevel is set
		// to -1 in every row. moveToFirst is used here only to test whether the table is empty.
		if(oldVersion < DATABASE_VERSION_KRATOS){
			if (c.moveToFirst()) {
				// mark all logLevel values as invalid
				ContentValues values = new ContentValues();
				values.put("logLevel", -1);
				db.update("MobileAppManagement", values, null, null);
			}
		}

		// For upgrades from versions below 3, every row gets the default log settings. An upgrade
		// from version 1 runs both blocks, so its rows also keep logLevel -1.
		if(oldVersion < DATABASE_VERSION_KRATOS_MR1){
			if (c.moveToFirst()) {
				// set the log settings of all apps to their default values
				ContentValues values = new ContentValues();
				values.put("logTargets", 1);
				values.put("logClear", 0);
				values.put("logReset", 1);
				values.put("logUseWorxMail", 1);
				db.update("MobileAppManagement", values, null, null);
			}
		}
		c.close();
	}

	private void addNewColumnsToApplicationsTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		Cursor c = db.query("Applications", null, null, null, null, null, null);
		
		addNewColumnToTable(db, c, "Applications", "isInstalling", "INTEGER");
		addNewColumnToTable(db, c, "Applications", "isIconDownloaded", "INTEGER");
		
		c.close();
	}
	
	/**
	 * Adds the column only when the cursor lacks it, so running the upgrade again does not fail on
	 * a duplicate column. Existing rows get null in the new column, since no default is given.
	 */
	private void addNewColumnToTable (SQLiteDatabase db, Cursor c, String tableName, String columnname, String type)
	{
		if (c.getColumnIndex(columnname) == -1) {
			db.execSQL("ALTER TABLE " + tableName + " ADD " + columnname + " " + type);
		}	
	}

	private void dropObsoleteColumnsFromExistingTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs on every upgrade, whatever the version, rebuilding MobileAppManagement with the
		// same layout onCreate uses and keeping only the columns in MobileAppManagement.columns.
		dropObsoleteColumnsFromTable(db, "MobileAppManagement",
				"create table if not exists MobileAppManagement(appPackageName text primary key, packageID text, profileID integer, policies text, policyTime integer, SignatureHash interger, Signature text, UpdateAvailTime integer,LockedReason integer,LastCheckTime integer,LastAppLaunchTime integer,AppState integer,dsResourceId text,fname text, icon  blob, downloadUrl text, logLevel integer, logTargets integer, logClear integer, logReset integer, logUseWorxMail integer );",
				MobileAppManagement.columns);
		// Accounts is rebuilt the same way, with the onCreate layout, and only the columns listed
		// in Account.columns carry their data across.
		dropObsoleteColumnsFromTable(db, "Accounts",
				"create table if not exists Accounts(_id integer primary key,profileName text not null unique, profileType integer, domain text, hostName text, shortcutCookie integer, safeReadApplist integer, cipherpassword blob, encryptionSalt blob, passwordAllowSave integer, passwordActuallySaved integer DEFAULT 0, DefaultGatewayId integer, serviceRecordId text, offlinePassword text, offlinePasswordCreationTime integer, offlinePasswordExpired integer, offlinePasswordHistory text, offlinePasswordFailedAttempts integer, inactivityTimer integer, isLocked integer DEFAULT 0, enableBeaconTest integer DEFAULT 0,offlinePasswordRequired integer DEFAULT 0, UserEmail text, fipsModeEnabled integer DEFAULT 0, UserEntropyEnabled integer); ",
				Account.columns);
	}

	private void dropObsoleteTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades from any version below 4 drop the Settings and DSTokens tables, along with
		// their data.
		if (oldVersion < DATABASE_VERSION_ARTEMIS) {
			db.execSQL("DROP TABLE Settings");
			db.execSQL("DROP TABLE DSTokens");
		}
	}

	/*
	 * Implementation of re-creating the table, copying the data and dropping
	 * the old table. Only the given columns are copied.
	 */
	private void dropObsoleteColumnsFromTable(SQLiteDatabase db, final String tablename, final String createDBStatement, final String[] columnsToCopy) {
		// Example: columns {a, b} give "a,b", which serves as both the INSERT target list and the
		// SELECT list.
		final String columnformatted = TextUtils.join(",", columnsToCopy);

		// The rename frees the table name. Without it, the "if not exists" create statement would
		// do nothing and the old columns would remain.
		db.execSQL("ALTER TABLE " + tablename + " RENAME TO " + tablename + "_old;");

		db.execSQL(createDBStatement);

		// Columns not in the list are lost. Columns of the new table that are not listed get their
		// declared default, or null.
		db.execSQL("INSERT INTO " + tablename + "(" + columnformatted + ") SELECT " + columnformatted + " FROM " + tablename + "_old;");

		// Removes the renamed copy once its data has been moved into the new table.
		db.execSQL("DROP TABLE " + tablename + "_old;");
	}

	/**
	 * Called by the framework when no database file exists. It builds the same schema that
	 * onUpgrade makes sure of, so a table added or changed here has to be changed in onUpgrade and
	 * in the rebuild statements as well.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists "
				+ "Accounts"
				+ "("
				+ "_id integer primary key,"
				+ "profileName text not null unique, profileType integer, domain text, hostName text, shortcutCookie integer, safeReadApplist integer, cipherpassword blob, encryptionSalt blob, passwordAllowSave integer, passwordActuallySaved integer DEFAULT 0, DefaultGatewayId integer, serviceRecordId text, offlinePassword text, offlinePasswordCreationTime integer, offlinePasswordExpired integer, offlinePasswordHistory text, offlinePasswordFailedAttempts integer, inactivityTimer integer, isLocked integer DEFAULT 0, enableBeaconTest integer DEFAULT 0,offlinePasswordRequired integer DEFAULT 0, UserEmail text, fipsModeEnabled integer DEFAULT 0, UserEntropyEnabled integer); ");

		db.execSQL("create table if not exists "
				+ "AccountServices"
				+ "("
				+ "profileId integer primary key, "
				+ "ResourceAddress text,"
				+ "MAMDeviceManagementEndpointAddress text, "
				+ "MDMDeviceManagementEndpointAddress text, "
				+ "PolicyServiceAddress text, "
				+ "STATicketServiceAddress text, "
				+ "KeyManagementServiceAddress text, "
				+ "SharefileTokenServiceAddress text,"
				+ "ClientCertificateServiceAddress text,"
				+ "GTATicketServiceAddress text,GTAChatServiceAddress text,SupportPhone text,SupportEmail text"
				+ ");");

		db.execSQL("create table if not exists "
				+ "Applications"
				+ "("
				+ " _id integer primary key, profileId integer, inName text, fName text, description text, folderPath text, favorite integer, featured integer, mobile integer, unikey integer, icon blob, screenshot blob, sequence integer,isInstalled integer,isInstalling integer,isIconDownloaded integer,isContent integer,contentAddress text,isDsApp integer,dsResourceId text,dsImageUrl text,dsLaunchUrl text,dsSubscriptionUrl text,dsSubscriptionStatus text,dsSubscriptionId text,dsSubscriptionIndex text,dsResourceDetailsURL text, resourcetype text, dsMachinePowerOffUrl text, dsClientTypes text, dsKeywords text, dsIsEnabled integer, dsIsWorkFlowEnabled integer, dsIsWorkFlowWithoutClientInteraction integer, dsSubscriptionQuestionUrl text, dsSubscriptionReason text, dsSubscriptionResponseReason text, isSSOEnabled integer,preLaunchServiceURL text,isVPNRequired integer,appIsDesktop integer,isMAMApp integer,appDownloadUrl text,publicStoreUrl text,mampkgId text,mamPackage text, mampolicies text, mdxCertificateHash integer,mdxApplicationType text) ");

		db.execSQL("create table if not exists "
				+ "Beacons"
				+ "("
				+ "_id integer primary key," + " profileId integer," + " BeaconType integer," + " ProvisioingSource integer,"
				+ " BeaconAddress text" + ");");

		db.execSQL("create table if not exists " + "BrandingResource"
				+ "(_id integer primary key, profileId integer, imageKey String, imageData blob);");

		db.execSQL("create table if not exists " + "DeviceManagementTable"
				+ "(_id integer primary key,profileId integer, " + "DeviceToken text, DeviceId text, DeviceName text, "
				+ "DeviceType text, DeviceModel text, DeviceOSVersion text, " + "DeviceMobileIdentity text, DeviceState integer, "
				+ "DeviceLastCheckTime integer);");

		db.execSQL("create table if not exists " + "GatewaysTable"
				+ "(_id integer primary key, profileId integer, ProvisioningSource integer, "
				+ "GatewayName text, GatewayAuth integer, GatewayEdition integer, "
				+ "GatewayRewriteMode integer, GatewayAddress text);");

		db.execSQL("create table if not exists " + "maminstallertable"
				+ "(mampkgname text primary key, profileId integer, mamapkPath text, mamTmpFilePath text, maminstallState integer, "
				+ "mamPkgGUID text, dsResourceId text,fname text, icon  blob, downloadUrl text);");

		db.execSQL("create table if not exists " + "MobileAppClipboard"
				+ "(_id integer primary key, ClipText text, ClipData blob, SecurityGroup text, Timestamp integer)");

		db.execSQL("create table if not exists " + "MobileInstalledAppSignatures"
				+ "(appPackageName text primary key, SignatureHash integer, Signature text);");

		// A new database already has the log columns here, so the column checks in
		// addNewColumnsToMobileAppManagementTable find them and add nothing.
		db.execSQL("create table if not exists " + "MobileAppManagement"
				+ "(appPackageName text primary key, packageID text, profileID integer, policies text, policyTime integer, "
				+ "SignatureHash interger, Signature text, UpdateAvailTime integer," + "LockedReason integer,"
				+ "LastCheckTime integer," + "LastAppLaunchTime integer," + "AppState integer,"
				+ "dsResourceId text,fname text, icon  blob, downloadUrl text, "
				+ "logLevel integer, logTargets integer, logClear integer, logReset integer, logUseWorxMail integer );"); // MAM log relative columns

		db.execSQL("create table if not exists " + "MobileAppSignatures"
				+ "(ID  integer primary key, appPackageName text, SignatureHash integer, Signature text);");

		db.execSQL("create table if not exists " + "MobileOfflineKeys"
				+ "(profileID integer, vaultName text, Secret1 blob, Secret2 blob, GeneralSecret blob);");

		db.execSQL("create table if not exists "
				+ "OfflinePasswordTable"
				+ "(_id integer primary key,ProfileId integer, Key text, Value text) ");

		// to create mam interaction table
		db.execSQL("create table if not exists MAMInteractions(_id integer primary key, profileId integer, last integer); ");
		db.execSQL(AuthenticationInfo.CREATE_AUTH_INFO_TABLE);
	}

	/**
	 * Opens the writable database through the shared instance rather than through this object.
	 * m_instance is null after the last close or after deleteDatabase.
	 */
	public SQLiteDatabase getDatabase() {
		return m_instance.getWritableDatabase();
	}

	/**
	 * Writes the table header, then the rows through DatabaseUtils.dumpCursor if the cursor has
	 * any. The cursor is closed in both cases, so callers must not reuse it.
	 */
	public void dumpTable(String tablename, Cursor c, StringBuilder sb) {
		sb.append("Table : " + tablename + "\n");
		if (c.moveToFirst()) {
			DatabaseUtils.dumpCursor(c, sb);
		}
		c.close();
	}

	/**
	 * Builds a text report of five tables. Four are limited to their loggable_columns lists;
	 * GatewaysTable is read in full through SELECT *.
	 */
	public String dumpDatabase() {
		StringBuilder sb = new StringBuilder();

		Cursor c;
		c = m_instance.getDatabase().query("Accounts", Account.loggable_columns, null, null, null, null, null);
		dumpTable("Accounts", c, sb);

		c = m_instance.getDatabase().rawQuery("SELECT * FROM GatewaysTable", null);
		dumpTable("GatewaysTable", c, sb);

		c = m_instance.getDatabase().query("maminstallertable", MAMInstallTable.loggable_columns, null, null, null, null, null);
		dumpTable("maminstallertable", c, sb);

		c = m_instance.getDatabase().query("MobileInstalledAppSignatures", MobileAppInstalledSignatures.loggable_columns, null,
				null, null, null, null);
		dumpTable("MobileInstalledAppSignatures", c, sb);

		c = m_instance.getDatabase().query("MobileAppManagement", MobileAppManagement.loggable_columns, null, null, null, null,
				null);
		dumpTable("MobileAppManagement", c, sb);

		return sb.toString();
	}
}
