/*
 * Keeps per-app management data keyed by package name: a table row for state, times, signature,
 * icon and log settings, plus policies and policy time held in GenericSecretVault under item names
 * built from the package name. create and update write the row first and touch the vault only when
 * the database reports success. delete clears both vault items before removing the row, and
 * refresh fills the fields from the row and then the vault. migrateMAMToAvatar moves older policy
 * data from the table columns into the vault and then nulls those columns in every row. The static
 * getters and setters build the vault item names and can run without an instance.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.monitor.Monitor;

/**
 * MobileAppManagement table to keep track of application signatures, profileid,
 * packageid
 * 
 */
public class MobileAppManagement extends BaseDao {
   public static final int DEVICE_NOT_CHECKED = -1;
   public static final int TRUE = 1;
   public static final int FALSE = 0;
   
   public final static String TABLE_NAME = "MobileAppManagement";
   public final static String COLUMN_MAM_PACKAGE = "appPackageName";
   public final static String COLUMN_PROFILE_ID = "profileID";
   public final static String COLUMN_MAM_PKGID = "packageID";
   public final static String COLUMN_MAM_UPDATEAVAILTIME = "UpdateAvailTime";
   public final static String COLUMN_MAM_LAST_STATE_CHECK_TIME = "LastCheckTime";
   public final static String COLUMN_MAM_LAST_APP_LAUNCH_TIME = "LastAppLaunchTime";
   public final static String COLUMN_MAM_SIGNATURE_HASH = "SignatureHash";
   public final static String COLUMN_MAM_SIGNATURE = "Signature";
   public final static String COLUMN_MAM_APP_LOCKED_REASON = "LockedReason";
   public final static String COLUMN_MAM_APP_STATE = "AppState";
   public final static String COLUMN_MAM_DS_RESOURCEID = "dsResourceId";
   public final static String COLUMN_MAM_FNAME = "fname";
   public final static String COLUMN_MAM_ICON = "icon";
   public final static String COLUMN_MAM_DOWNLOAD_URL = "downloadUrl";
   public final static String COLUMN_MAM_LOG_LEVEL = "logLevel";
   public final static String COLUMN_MAM_LOG_TARGETS = "logTargets";
   public final static String COLUMN_MAM_LOG_CLEAR = "logClear";
   public final static String COLUMN_MAM_LOG_RESET = "logReset";
   public final static String COLUMN_MAM_LOG_USE_WORXMAIL = "logUseWorxMail";
   /**
    * Private and never placed in getContentValues, so after migration these two columns stay NULL;
    * the live values are held only in the vault.
    */
   private final static String COLUMN_MAM_POLICIES = "policies";
   private final static String COLUMN_MAM_POLICYTIME = "policyTime";

   /**
    * The package name is the primary key, so each app has at most one row, and every instance
    * method matches on m_appPackageName.
    */
   public static final String CREATE_MAM_TABLE = "create table if not exists "
                                                   + TABLE_NAME
                                                   + "("
                                                   + COLUMN_MAM_PACKAGE + " text primary key, "
                                                   + COLUMN_MAM_PKGID + " text, "
                                                   + COLUMN_PROFILE_ID + " integer, "
                                                   + COLUMN_MAM_POLICIES + " text, "
                                                   + COLUMN_MAM_POLICYTIME + " integer, "
                                                   + COLUMN_MAM_SIGNATURE_HASH + " interger, "
                                                   + COLUMN_MAM_SIGNATURE + " text, "
                                                   + COLUMN_MAM_UPDATEAVAILTIME + " integer,"
                                                   + COLUMN_MAM_APP_LOCKED_REASON + " integer,"
                                                   + COLUMN_MAM_LAST_STATE_CHECK_TIME + " integer,"
                                                   + COLUMN_MAM_LAST_APP_LAUNCH_TIME + " integer,"
                                                   + COLUMN_MAM_APP_STATE + " integer,"
                                                   + COLUMN_MAM_DS_RESOURCEID + " text,"
                                                   + COLUMN_MAM_FNAME + " text, "
                                                   + COLUMN_MAM_ICON + " "
                                                   + " blob, "
                                                   + COLUMN_MAM_DOWNLOAD_URL + " text, "
                                                   + COLUMN_MAM_LOG_LEVEL + " integer, "
                                                   + COLUMN_MAM_LOG_TARGETS + " integer, "
                                                   + COLUMN_MAM_LOG_CLEAR + " integer, "
                                                   + COLUMN_MAM_LOG_RESET + " integer, "
                                                   + COLUMN_MAM_LOG_USE_WORXMAIL + " integer " + ");";

   public String m_appPackageName;
   public String m_packageID;
   public int m_profileId;
   public String m_policies;
   public long m_policyTime;
   public int m_signatureHash;
   public String m_signature;
   public long m_updateAvailTime;
   public long m_lastCheckTime;
   public long m_lastAppLaunchTime;
   public int m_lockedReason;
   public String m_dsResourceId;
   public String m_fname;
   public byte[] m_icon;
   public String m_downloadUrl;
   /**
    * Defaults that create writes when the caller has not set the log fields: level -1, targets 1,
    * clear off, reset on, use-WorxMail on.
    */
   public int m_logLevel = -1;
   public int m_logTargets = 1;
   /**
    * Booleans go through ContentValues into integer columns, and refresh turns them back into
    * booleans with a non-zero test.
    */
   public boolean m_logClear = false;
   public boolean m_logReset = true;
   public boolean m_logUseWorxMail = true;

   public int m_appState;

   /**
    * Includes the policies and policy-time columns, but refresh takes both of those values from
    * the vault, not from this cursor.
    */
   public static String[] columns = new String[] { COLUMN_MAM_PKGID, COLUMN_PROFILE_ID, COLUMN_MAM_PACKAGE, COLUMN_MAM_POLICIES,
                                           COLUMN_MAM_POLICYTIME, COLUMN_MAM_SIGNATURE_HASH, COLUMN_MAM_SIGNATURE,
                                           COLUMN_MAM_UPDATEAVAILTIME, COLUMN_MAM_APP_LOCKED_REASON,
                                           COLUMN_MAM_LAST_STATE_CHECK_TIME, COLUMN_MAM_LAST_APP_LAUNCH_TIME,
                                           COLUMN_MAM_APP_STATE, COLUMN_MAM_DS_RESOURCEID, COLUMN_MAM_FNAME,
                                           COLUMN_MAM_ICON, COLUMN_MAM_DOWNLOAD_URL,
                                           COLUMN_MAM_LOG_LEVEL, COLUMN_MAM_LOG_TARGETS,
                                           COLUMN_MAM_LOG_CLEAR, COLUMN_MAM_LOG_RESET,
                                           COLUMN_MAM_LOG_USE_WORXMAIL};
   
   /**
    * The same list as columns without icon and downloadUrl, so the binary icon and the URL are
    * left out of this set.
    */
   public static String[] loggable_columns = new String[] { COLUMN_MAM_PKGID, COLUMN_PROFILE_ID, COLUMN_MAM_PACKAGE, COLUMN_MAM_POLICIES,
                                                    COLUMN_MAM_POLICYTIME, COLUMN_MAM_SIGNATURE_HASH, COLUMN_MAM_SIGNATURE,
                                                    COLUMN_MAM_UPDATEAVAILTIME, COLUMN_MAM_APP_LOCKED_REASON,
                                                    COLUMN_MAM_LAST_STATE_CHECK_TIME, COLUMN_MAM_LAST_APP_LAUNCH_TIME,
                                                    COLUMN_MAM_APP_STATE, COLUMN_MAM_DS_RESOURCEID, COLUMN_MAM_FNAME,
                                                    COLUMN_MAM_LOG_LEVEL, COLUMN_MAM_LOG_TARGETS,
                                                    COLUMN_MAM_LOG_CLEAR, COLUMN_MAM_LOG_RESET,
                                                    COLUMN_MAM_LOG_USE_WORXMAIL};

   public MobileAppManagement(AndroidDatabaseHelper adh) {
      super(adh);
   }

   /**
    * Leaves out m_policies and m_policyTime, which go to the vault instead, so the table never
    * receives them.
    */
   private ContentValues getContentValues() {
      ContentValues values = new ContentValues();
      values.put(COLUMN_MAM_PACKAGE, m_appPackageName);
      values.put(COLUMN_MAM_PKGID, m_packageID);
      values.put(COLUMN_PROFILE_ID, m_profileId);
      values.put(COLUMN_MAM_SIGNATURE_HASH, m_signatureHash);
      values.put(COLUMN_MAM_SIGNATURE, m_signature);
      values.put(COLUMN_MAM_UPDATEAVAILTIME, m_updateAvailTime);
      values.put(COLUMN_MAM_APP_LOCKED_REASON, m_lockedReason);
      values.put(COLUMN_MAM_LAST_STATE_CHECK_TIME, m_lastCheckTime);
      values.put(COLUMN_MAM_LAST_APP_LAUNCH_TIME, m_lastAppLaunchTime);
      values.put(COLUMN_MAM_APP_STATE, m_appState);
      values.put(COLUMN_MAM_DS_RESOURCEID, m_dsResourceId);
      values.put(COLUMN_MAM_FNAME, m_fname);
      values.put(COLUMN_MAM_ICON, m_icon);
      values.put(COLUMN_MAM_DOWNLOAD_URL, m_downloadUrl);
      values.put(COLUMN_MAM_LOG_LEVEL, m_logLevel);
      values.put(COLUMN_MAM_LOG_TARGETS, m_logTargets);
      values.put(COLUMN_MAM_LOG_CLEAR, m_logClear);
      values.put(COLUMN_MAM_LOG_RESET, m_logReset);
      values.put(COLUMN_MAM_LOG_USE_WORXMAIL, m_logUseWorxMail);

      return values;
   }

   /**
    * Writes the vault only when insert returns a row id of 0 or more. The boolean results of both
    * vault calls are dropped, so create can report success even if a vault write failed.
    */
   public long create() {
      ContentValues values = getContentValues();
      long insertId = m_db.insert(TABLE_NAME, null, values);
      if (insertId >= 0) {
         setAppPolicies(m_appPackageName, m_policies);
         setAppPolicyTime(m_appPackageName, m_policyTime);
      }
      return insertId;
   }

   /**
    * The vault is written only when at least one row matched m_appPackageName; when none match,
    * the vault is left untouched and 0 is returned.
    */
   public int update() {
      ContentValues values = getContentValues();
      int res = m_db.update(TABLE_NAME, values, COLUMN_MAM_PACKAGE + " = ?",
            new String[] { m_appPackageName });
      if (res > 0) {
         setAppPolicies(m_appPackageName, m_policies);
         setAppPolicyTime(m_appPackageName, m_policyTime);
      }
      return res;
   }

   /**
    * Both vault items are deleted before the row and regardless of whether a row exists, so the
    * policies are gone even when the delete itself removes 0 rows.
    */
   public int delete() {
      String itemName = "MAM-app-policies-" + m_appPackageName;
      GenericSecretVault.deleteItem(Monitor.getAppContext(), itemName);
      itemName = "MAM-app-policy-time-" + m_appPackageName;
      GenericSecretVault.deleteItem(Monitor.getAppContext(), itemName);
      String[] selectionArgs = new String[]{m_appPackageName};
      return m_db.delete(TABLE_NAME, COLUMN_MAM_PACKAGE + " = ?", selectionArgs);
   }

   /**
    * The vault reads sit inside the found-row branch, so when no row matches, m_policies and
    * m_policyTime also keep their old values. m_appPackageName is the search key and is not
    * re-read.
    */
   public void refresh() {
      Cursor cursor = m_db.query(TABLE_NAME, columns, COLUMN_MAM_PACKAGE + " = ?",
            new String[] { m_appPackageName }, null, null, null);
      if (cursor.moveToFirst()) {
         m_packageID = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_PKGID));
         m_profileId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_ID));
         m_policies = getAppPolicies(m_appPackageName);
         m_policyTime = getAppPolicyTime(m_appPackageName);
         m_signatureHash = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_SIGNATURE_HASH));
         m_signature = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_SIGNATURE));
         m_updateAvailTime = cursor.getLong(cursor.getColumnIndex(COLUMN_MAM_UPDATEAVAILTIME));
         m_lockedReason = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_APP_LOCKED_REASON));
         m_lastCheckTime = cursor.getLong(cursor.getColumnIndex(COLUMN_MAM_LAST_STATE_CHECK_TIME));
         m_lastAppLaunchTime = cursor.getLong(cursor.getColumnIndex(COLUMN_MAM_LAST_APP_LAUNCH_TIME));
         m_appState = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_APP_STATE));
         m_dsResourceId = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_DS_RESOURCEID));
         m_fname = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_FNAME));
         m_icon = cursor.getBlob(cursor.getColumnIndex(COLUMN_MAM_ICON));
         m_downloadUrl = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_DOWNLOAD_URL));
         m_logLevel = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_LOG_LEVEL));
         m_logTargets = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_LOG_TARGETS));
         m_logClear = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_LOG_CLEAR)) !=0;
         m_logReset = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_LOG_RESET)) != 0;
         m_logUseWorxMail = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_LOG_USE_WORXMAIL)) !=0;
         
      }
      cursor.close();
   }

   // Moves all app policies and policy times from the database into the secret vault, then clears those columns.
   public static void migrateMAMToAvatar(Context context) {
      // Opens the database through the shared helper and not through an instance's m_db, so this
      // static method needs only a Context.
      AndroidDatabaseHelper adh = AndroidDatabaseHelper.getHelper(context);
      SQLiteDatabase db = adh.getDatabase();
      String[] columns =
            { MobileAppManagement.COLUMN_MAM_PACKAGE,
                        MobileAppManagement.COLUMN_MAM_POLICIES,
                        MobileAppManagement.COLUMN_MAM_POLICYTIME };

      Cursor cursor = db.query(MobileAppManagement.TABLE_NAME, columns, null, null, null, null, null);
      if (cursor.moveToFirst()) {
         String pkgname, policies;
         long policyTime;
         while (!cursor.isAfterLast()) {
            pkgname = cursor.getString(cursor
                  .getColumnIndex(MobileAppManagement.COLUMN_MAM_PACKAGE));
            policies = cursor.getString(cursor
                  .getColumnIndex(MobileAppManagement.COLUMN_MAM_POLICIES));
            // Rows with an empty package name or empty policies are skipped, so nothing is written
            // to the vault for them. The final update still nulls their columns, so any policy
            // time they held is lost.
            if (!TextUtils.isEmpty(pkgname) && !TextUtils.isEmpty(policies)) {
               policyTime = cursor.getLong(cursor
                     .getColumnIndex(MobileAppManagement.COLUMN_MAM_POLICYTIME));
               setAppPolicies(context, pkgname, policies);
               setAppPolicyTime(context, pkgname, policyTime);
            }
            cursor.moveToNext();
         }
      }
      cursor.close();

      // The update has no WHERE clause, so it clears both columns in every row of the table, not
      // only in the rows that were copied.
      ContentValues values = new ContentValues(2);
      values.putNull(MobileAppManagement.COLUMN_MAM_POLICIES);
      values.putNull(MobileAppManagement.COLUMN_MAM_POLICYTIME);
      db.update(MobileAppManagement.TABLE_NAME, values, null, null);
   }

   /**
    * Uses the context from Monitor.getAppContext(). The item name for package com.example.app is
    * "MAM-app-policies-com.example.app".
    */
   public static String getAppPolicies( String pkgName) {
      return getAppPolicies( Monitor.getAppContext(), pkgName);
   }
   
   public static String getAppPolicies(Context context, String pkgName) {
      String itemName = "MAM-app-policies-" + pkgName;
      return GenericSecretVault.getStringValue(context, itemName);
   }

   /**
    * The vault item name prefix must match the one in getAppPolicies, and delete builds the same
    * name.
    */
   public static boolean setAppPolicies(String pkgName, String policies) {
      return setAppPolicies(Monitor.getAppContext(), pkgName, policies);
   }
   
   public static boolean setAppPolicies(Context context, String pkgName, String policies) {
      String itemName = "MAM-app-policies-" + pkgName;
      return GenericSecretVault.setStringValue(context, itemName, policies);
   }

   /**
    * Uses the context from Monitor.getAppContext().
    */
   public static long getAppPolicyTime(String pkgName) {
      return getAppPolicyTime(Monitor.getAppContext(), pkgName);
   }
   /**
    * Get App policy time.
    * 
    * @param pkgName - Package name
    * @return - Time of last setting or updating policy
    */
   public static long getAppPolicyTime(Context context, String pkgName) {
      String itemName = "MAM-app-policy-time-" + pkgName;
      return Utils.convertByteArrayToLong( GenericSecretVault.getValue(context, itemName), 0 );
   }

   public static boolean setAppPolicyTime(String pkgName, long policyTime) {
      return setAppPolicyTime(Monitor.getAppContext(), pkgName, policyTime);
   }

   /**
    * The time is stored as the bytes from Utils.convertLongToByteArray, so any code reading this
    * item must decode it the way getAppPolicyTime does.
    */
   public static boolean setAppPolicyTime(Context context, String pkgName, long policyTime) {
      String itemName = "MAM-app-policy-time-" + pkgName;
      byte [] data = Utils.convertLongToByteArray(policyTime);
      return GenericSecretVault.setValue(context, itemName, data);
   }

}
