/*
 * Static helpers that manage profile rows in the Accounts table and keep the offline passcode
 * (WorxPin) and AD password material in EntropySecretVault and GenericSecretVault in step with
 * each account's flags. The query methods either return cursors, which the caller closes, or close
 * their cursor and return a count, a name, an id list or an Account. The offline password methods
 * branch on the user entropy, offline password and password caching flags. With user entropy on,
 * the passcode or the AD password becomes the entropy of EntropySecretVault. With it off, the
 * passcode is kept as a cipher under a random salt and an iteration count, and the AD password is
 * kept either as a cipher keyed by the passcode or as a random number paired with a value derived
 * from it. Entries marked legacy are rewritten in the current form once a correct secret has been
 * checked, and the passcode history is kept as one length-prefixed blob.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.MAM.MAMProvider;
import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.Utils;
import com.pelvaro.work.authmanager.networklocation.Beacon;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.AccountServices;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.AuthenticationInfo;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.GatewayInfo;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.securityutils.SecretKeyDecryptor;
import com.pelvaro.work.securityutils.SecretKeyEncryptor;
import com.pelvaro.work.securityutils.SecretKeySecurity;
import com.tellelin.avenger.monitor.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountHelper {

  private static final Logger logger = Logger.getLogger("AccountHelper");
  /**
   * Marker stored under the various "...Legacy" vault keys. isLegacyFlagSet compares the stored
   * int against this value. An absent key converts to 0, so it counts as not legacy.
   */
  private static final int LEGACY_FLAG = 1;
  /**
   * Iteration count used by every key derivation this class starts for a passcode, AD password or
   * history entry. The count is stored next to each salt so that later decryptors derive the same
   * key.
   */
  public static final int WORXPIN_DEFAULT_ITERATION_COUNT = 10000;
  /**
   * Count written by migrateSensitiveDataToVaultsFromDb for passcode hashes copied out of the
   * database columns. Those hashes are also marked legacy.
   */
  public static final int WORXPIN_LEGACY_ITERATION_COUNT = 1024;
  /**
   * Smallest stored count that callers accept before they decrypt anything. A missing count entry
   * converts to 0, so this check also skips decryption when no passcode material was ever stored.
   */
  public static final int WORXPIN_MINIMUM_ITERATION_COUNT = 1024;

  /**
   * Returns every column of every Accounts row, sorted by profileName ascending. The caller owns
   * the cursor and must close it.
   */
  public static Cursor getAllProfileEntries(AndroidDatabaseHelper androidDatabaseHelper) {
    String sqlOrderByProfileName = "profileName" + " ASC";
    SQLiteDatabase db = androidDatabaseHelper.getReadableDatabase();
    return db.query("Accounts", null, null, null, null, null, sqlOrderByProfileName);
  }

  public static Cursor getAllNonWIProfileEntries(AndroidDatabaseHelper androidDatabaseHelper) {

    // Keeps rows whose profileType differs from 1. The value is passed as the bound string "1".
    String whereCondition = "profileType != ?";
    String sqlOrderByProfileName = "profileName" + " ASC";
    SQLiteDatabase db = androidDatabaseHelper.getReadableDatabase();

    Cursor cursor = db.query(
            "Accounts",
            null, whereCondition,
            new String[]{Integer.toString(1)},
            null, null, sqlOrderByProfileName);

    return cursor;
  }

  /**
   * Projects only two small columns because only the existence of a row matters here. moveToFirst
   * is true exactly when the table has at least one row.
   */
  public static boolean isAnyAccountConfigured(AndroidDatabaseHelper androidDatabaseHelper) {
    String[] projection = new String[]{"_id", "profileType"};
    Cursor cursor = getAllProfilesWithColumns(androidDatabaseHelper, projection);

    boolean recordPresent = cursor.moveToFirst();
    cursor.close();
    return recordPresent;
  }

  /**
   * Counts all Accounts rows. The sort clause does not change the count, and the cursor is closed
   * before returning, so 0 is returned for an empty table.
   */
  public static int getAllProfilesCount(AndroidDatabaseHelper androidDatabaseHelper) {

    int profileCount = 0;
    String sqlOrderByProfileName = "profileName" + " ASC";
    SQLiteDatabase db = androidDatabaseHelper.getReadableDatabase();
    Cursor cursor = db.query(
            "Accounts",
            null, null,
            null,
            null, null, sqlOrderByProfileName);

    if (cursor != null) {
      profileCount = cursor.getCount();
      cursor.close();
    }

    return profileCount;
  }

  /**
   * Same filter as getAllNonWIProfileEntries: rows with profileType 1 are left out of the count.
   */
  public static int getAllNonWIProfileEntriesCount(AndroidDatabaseHelper androidDatabaseHelper) {
    int profileCount = 0;
    Cursor cursor = getAllNonWIProfileEntries(androidDatabaseHelper);
    if (cursor != null) {
      profileCount = cursor.getCount();
      cursor.close();
    }
    return profileCount;
  }

  /**
   * Exact, case-sensitive match on profileName. The caller closes the returned cursor.
   */
  public static Cursor getProfileByName(AndroidDatabaseHelper androidDatabaseHelper, String profileName) {
    String whereCondition = "profileName = ?";
    SQLiteDatabase db = androidDatabaseHelper.getReadableDatabase();
    return db.query("Accounts", null, whereCondition, new String[]{profileName}, null, null, null);
  }

  public static Cursor getProfileByServerAddress(AndroidDatabaseHelper androidDatabaseHelper, String serverAddress) {
    // Substring match: the argument is wrapped in % on both sides, so any hostName that contains
    // serverAddress anywhere matches. A % or _ inside serverAddress acts as a LIKE wildcard.
    String whereCondition = "hostName LIKE ?";
    SQLiteDatabase db = androidDatabaseHelper.getReadableDatabase();
    Cursor cursor = db.query("Accounts", null, whereCondition,
            new String[]{"%" + serverAddress + "%"}, null, null, null);
    return cursor;
  }

  /**
   * Looks up the gateway row for the address, rebuilds a Gateway from it, and loads the Account
   * through the gateway's m_profileId. Returns null when no gateway row matches.
   */
  public static Account getProfileByAGAddress(AndroidDatabaseHelper androidDatabaseHelper, String agServerAddress) {
    Account account = null;
    Cursor cursor = GatewayHelper.getGatewayByAddress(androidDatabaseHelper, agServerAddress);
    if (cursor.moveToFirst()) {
      Gateway gateway = Gateway.createFromCursor(androidDatabaseHelper, cursor);
      account = AccountHelper.getAccount(androidDatabaseHelper, gateway.m_profileId);
    }

    cursor.close();
    return account;
  }

  /**
   * Checks the account hostName first. Only when that substring search finds nothing does it fall
   * back to the gateway address lookup.
   */
  public static boolean isProfilePresentWithServerAddress(AndroidDatabaseHelper androidDatabaseHelper,
                                                          String serverAddress) {
    boolean bProfilePresentWithServerAddress = false;
    Cursor cursor = getProfileByServerAddress(androidDatabaseHelper, serverAddress);
    if (cursor.moveToFirst()) {
      bProfilePresentWithServerAddress = true;
    } else {
      Account account = getProfileByAGAddress(androidDatabaseHelper, serverAddress);
      if (account != null) {
        bProfilePresentWithServerAddress = true;
      }
    }
    cursor.close();
    return bProfilePresentWithServerAddress;
  }

  public static boolean isProfilePresentForCredentials(AndroidDatabaseHelper androidDatabaseHelper,
                                                       String serverAddress, String userName) {
    boolean bProfilePresentForCredentials = false;
    // The saved user name comes from GenericSecretVault, not from the Accounts row, and is
    // compared case-insensitively. A gateway match for serverAddress is tested only after the
    // names agree.
    String savedUserName = Utils.convertBytesToString(GenericSecretVault.getValue(Monitor.getAppContext(), "username"));
    if (savedUserName.equalsIgnoreCase(userName)) {
      Account account = getProfileByAGAddress(androidDatabaseHelper, serverAddress);
      if (account != null) {
        bProfilePresentForCredentials = true;
      } else {
        bProfilePresentForCredentials = false;
      }
    }
    return bProfilePresentForCredentials;
  }


  /**
   * The query only confirms that the row exists. The Account is then filled by refresh() using
   * just the id that was set on it. Returns null when no row has that _id.
   */
  public static Account getAccount(AndroidDatabaseHelper androidDatabaseHelper, int profileRowId) {
    Account profile = null;
    String whereCondition = "_id" + " = ?";
    SQLiteDatabase db = androidDatabaseHelper.getReadableDatabase();
    Cursor cursor = db.query(
            "Accounts",
            null,
            whereCondition,
            new String[]{Integer.toString(profileRowId)},
            null, null, null);

    // Get the row
    if (cursor.moveToFirst()) {
      //Create the Profile object using the cursor data
      profile = new Account(androidDatabaseHelper);
      profile.m_profileId = profileRowId;
      profile.refresh();
    }

    cursor.close();

    return profile;
  }


  /**
   * Prefers the address of the account's default gateway, found by joining GatewaysTable to
   * Accounts through DefaultGatewayId. When there is none, it uses the first account hostName.
   */
  public static String getServerAddress(Context ctx) {
    AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(ctx);
    String serverName = null;
    URL serverURL = null;

    String agQuery =
            "select g.GatewayAddress,a.hostName from GatewaysTable g, Accounts a"
                    + " where g.profileId == a._id and a.DefaultGatewayId == g._id";
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor cursor = db.rawQuery(agQuery, null);

    String agExternalUrl = null;

    if (cursor.moveToFirst()) {
      agExternalUrl = cursor.getString(0);
      logger.d("Got a AG in the query...");
      cursor.close();
    } else {
      logger.d("Got only AppC in the query...");
      cursor = db.query(
              "Accounts",
              new String[]{"hostName"},
              null, null, null, null, null);

      if (cursor.moveToFirst()) {
        agExternalUrl = cursor.getString(0);
      } else {
        logger.d("Got nothing in the query...");
      }
      cursor.close();
    }

    // Keeps only host and port. For example, a URL with host h and explicit port 8443 yields
    // "h:8443", while a URL without a port reports -1 and yields just "h". A malformed URL leaves
    // the result null.
    if (agExternalUrl != null) {
      try {
        serverURL = new URL(agExternalUrl);
        String hostName = serverURL.getHost();
        int port = serverURL.getPort();
        serverName = hostName + ((port == -1) ? "" : ":" + port);
      } catch (MalformedURLException e) {

      }
    }

    helper.close();
    return serverName;

  }

  /**
   * Looks the account up by serviceRecordId and fills it from the matched cursor row through
   * refresh(cursor). Returns null when no row has that id.
   */
  public static Account getAccount(AndroidDatabaseHelper androidDatabaseHelper, String userName, String srId) {
    Account profile = null;

    String whereCondition = "serviceRecordId" + " = ?";
    SQLiteDatabase db = androidDatabaseHelper.getReadableDatabase();
    Cursor cursor = db.query(
            "Accounts",
            null,
            whereCondition,
            new String[]{srId},
            null, null, null);

    // Get the row
    if (cursor.moveToFirst()) {
      //Get the profile id
      int profileRowId = cursor.getInt(cursor.getColumnIndex("_id"));

      Account account = new Account(androidDatabaseHelper);
      account.m_profileId = profileRowId;
      account.refresh(cursor);
      profile = account;

    } else {
      cursor.close();
    }
    return profile;
  }

  public static Account getAccount(AndroidDatabaseHelper androidDatabaseHelper, String srId) {
    Account profile = null;

    // Same serviceRecordId lookup as the overload above. When several rows share the id, the first
    // row returned wins.
    String whereCondition = "serviceRecordId" + " = ?";
    SQLiteDatabase db = androidDatabaseHelper.getReadableDatabase();
    Cursor cursor = db.query(
            "Accounts",
            null,
            whereCondition,
            new String[]{srId},
            null, null, null);

    // Get the row
    if (cursor.moveToFirst()) {
      //Get the profile id
      int profileRowId = cursor.getInt(cursor.getColumnIndex("_id"));

      //Create the Profile object using the cursor data
      profile = new Account(androidDatabaseHelper);
      profile.m_profileId = profileRowId;
      profile.refresh(cursor);
    } else {
      cursor.close();
    }
    return profile;
  }

  /**
   * True when a row with this _id exists. The Account is fully loaded only to be discarded.
   */
  public static boolean checkAccountExists(AndroidDatabaseHelper androidDatabaseHelper, int profileRowId) {
    Account account = getAccount(androidDatabaseHelper, profileRowId);
    return account != null;
  }

  /**
   * Only the domain column is blanked. Returns true when at least one row with the given _id was
   * updated.
   */
  public static boolean clearLoginCredentials(AndroidDatabaseHelper androidDatabaseHelper, int profileId) {

    ContentValues values = new ContentValues();
    values.put("domain", "");

    String whereClause = "_id" + " = ?";
    String[] whereArgs = new String[]{Integer.toString(profileId)};
    int rowImpacted = androidDatabaseHelper.getDatabase().update("Accounts", values, whereClause, whereArgs);
    return (rowImpacted > 0);
  }


  /**
   * Sets the flag to indicate if it's ok to read the cached AppList.
   *
   * @param androidDatabaseHelper
   * @param profileId
   * @param bSafe                 - true if the cached AppList may be read.
   * @return true if the profile row was updated.
   */
  public static boolean setSafeToReadCachedAppData(AndroidDatabaseHelper androidDatabaseHelper, int profileId, boolean bSafe) {
    ContentValues values = new ContentValues();
    // The flag is stored as the integer 1 or 0 in safeReadApplist.
    values.put("safeReadApplist", (bSafe ? 1 : 0));

    String whereClause = "_id" + " = ?";
    String[] whereArgs = new String[]{Integer.toString(profileId)};
    int rowImpacted = androidDatabaseHelper.getDatabase().update("Accounts", values, whereClause, whereArgs);
    return (rowImpacted > 0) ? true : false;
  }

  /**
   * Returns null when no row has the id. Otherwise the profileName of the first matching row is
   * returned.
   */
  public static String getProfileName(AndroidDatabaseHelper androidDatabaseHelper, int profileId) {

    String WHERE_ACCOUNTS_FILTER = "_id" + " = ?";

    Cursor profileCursor = androidDatabaseHelper.getDatabase().query(
            "Accounts",
            null, WHERE_ACCOUNTS_FILTER,
            new String[]{Integer.toString(profileId)},
            null, null, null);

    String profileName = null;
    if (profileCursor.moveToFirst()) {
      profileName = profileCursor.getString(profileCursor.getColumnIndex("profileName"));
    }
    profileCursor.close();
    return profileName;
  }

  /**
   * Passing null for columns selects every column; getProfile relies on this. The caller closes
   * the cursor.
   */
  public static Cursor getProfileWithColumns(AndroidDatabaseHelper androidDatabaseHelper, int profileId, String[] columns) {
    String WHERE_ACCOUNTS_FILTER = "_id" + " = ?";

    return androidDatabaseHelper.getDatabase().query(
            "Accounts",
            columns, WHERE_ACCOUNTS_FILTER,
            new String[]{Integer.toString(profileId)},
            null, null, null);
  }

  public static Cursor getAllProfilesWithColumns
          (AndroidDatabaseHelper androidDatabaseHelper, String[] columns) {
    return androidDatabaseHelper.getDatabase().query(
            "Accounts",
            columns,
            null, null, null, null, null);
  }

  public static Cursor getProfile(AndroidDatabaseHelper androidDatabaseHelper, int profileId) {
    return getProfileWithColumns(androidDatabaseHelper, profileId, null);
  }


  /**
   * Profiles of type 1 are skipped. Each remaining hostName is parsed as a URL, and its host is
   * compared with the argument ignoring case. For example, host "H" matches a stored URL whose
   * host is "h".
   */
  public static ArrayList<Integer> getNonWIProfilesWithServerHost
          (AndroidDatabaseHelper androidDatabaseHelper, String host) {

    ArrayList<Integer> profileIdList = new ArrayList<>();

    String ACCOUNTS_WHERE_CONDITION_NON_WI = "profileType <> ? ";

    Cursor cursor = androidDatabaseHelper.getDatabase().query(
            "Accounts",
            new String[]{"_id", "hostName"},
            ACCOUNTS_WHERE_CONDITION_NON_WI,
            new String[]{String.valueOf(1)},
            null, null, null);

    // Get the first row
    if (cursor.moveToFirst()) {
      do {
        URL addressUrl = null;

        try {
          // A hostName that does not parse as a URL is skipped, and the loop moves on to the next
          // row.
          addressUrl = new URL(cursor.getString
                  (cursor.getColumnIndex("hostName")));

          if (addressUrl.getHost().compareToIgnoreCase(host) == 0) {
            int profileId = cursor.getInt(cursor.getColumnIndex("_id"));
            // An _id of -1 is never added to the result.
            if (profileId != -1)
              profileIdList.add(profileId);
          }
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }

      } while (cursor.moveToNext());
    }

    cursor.close();
    return profileIdList;
  }

  /*****************************Methods related to Offline Password*****************************/


  /**
   * Removes the WorxPin from the vaults and moves the vault entropy to the AD password or
   * to the default entropy, depending on the current and the new user entropy flag.
   */
  public static void clearOfflinePassword(
          Account account,
          char[] userEnteredADPassword,
          char[] userEnteredWorxPin, int historyLength,
          boolean newUserEntropyFlag) throws InvalidEntropyException {
    // Does nothing unless the account exists and has the offline password flag. The branches below
    // depend on whether user entropy is on now and whether it will be on afterwards.
    logger.d("clearOfflinePassword called");
    if (account != null) {
      if (account.isOfflinePasswordFlagEnabled()) {

        Context appContext = Monitor.getAppContext();
        // User entropy stays on. The vault entropy moves from the passcode to the AD password,
        // preferring the plain AD password cached under agPassword over the one the user typed.
        // Afterwards the passcode history, its times and the cached AD password are removed.
        if (account.isUserEntropyFlagEnabled() && newUserEntropyFlag)
        {
          byte[] adPassword = EntropySecretVault.getValue(appContext, "agPassword");
          if (adPassword != null) {
            EntropySecretVault.update(appContext, userEnteredWorxPin, Utils.convertBytesToString(adPassword).toCharArray());
            logger.d("Entropy changed from WorxPin to adPassword");
          } else {
            EntropySecretVault.update(appContext, userEnteredWorxPin, userEnteredADPassword);
            logger.d("Entropy changed from WorxPin to adPassword");
          }

          deleteWorxPinHistoryAndCreationTime(account);
          deleteADPasswordFromVault(account);
        } else if (account.isUserEntropyFlagEnabled() != newUserEntropyFlag) {
            // Moves from default entropy to the AD password. With caching on, the AD password is
            // recovered by decrypting the passcode-keyed cipher. Without caching, the typed AD
            // password is used directly.
            if (!account.isUserEntropyFlagEnabled() && newUserEntropyFlag) {
              if(account.isPasswordCachingFlagEnabled()){
                byte[] adPasswordEncryptedWithWorxPin = EntropySecretVault.getValue(appContext, "agPasswordEncryptedWithWorxPin");
                if (adPasswordEncryptedWithWorxPin != null && userEnteredWorxPin != null) {
                  byte[] salt = EntropySecretVault.getValue(appContext, "worxPinSalt");
                  int iterationCount = Utils.convertByteArrayToInt(EntropySecretVault.getValue(appContext, "worxPinIterationCount"), 0);
                  // When the stored count is below the minimum, the entropy is not set, but the
                  // passcode entries below are still deleted.
                  if(iterationCount >= WORXPIN_MINIMUM_ITERATION_COUNT) {
                    boolean isLegacyAd = isLegacyFlagSet(appContext, "agPasswordEncryptedWithWorxPinLegacy");
                    SecretKeyDecryptor decryptor = new SecretKeyDecryptor(userEnteredWorxPin, salt, iterationCount, isLegacyAd);
                    byte[] adPasswordBytes = decryptor.getPlainText(adPasswordEncryptedWithWorxPin);
                    EntropySecretVault.setUserEntropy(appContext, Utils.convertBytesToString(adPasswordBytes).toCharArray());
                    logger.d("Entropy changed from default to ADPassword");
                  }
                  deleteWorxPinHashAndSalt(appContext);
                  deleteWorxPinHistoryAndCreationTime(account);
                  deleteADPasswordFromVault(account);
                }
              }
              else{

                EntropySecretVault.setUserEntropy(appContext, userEnteredADPassword);
                logger.d("Entropy changed from default to ADPassword");
                deleteWorxPinHashAndSalt(appContext);
                deleteWorxPinHistoryAndCreationTime(account);
              }
            } else {

              // User entropy is being switched off: the vault drops from passcode entropy to
              // default entropy, and all passcode material is removed.
              EntropySecretVault.downgrade(appContext, userEnteredWorxPin);
              logger.d("Entropy changed from WorxPin to default");
              deleteWorxPinHashAndSalt(appContext);
              deleteWorxPinHistoryAndCreationTime(account);
              deleteADPasswordFromVault(account);
            }
          } else {
            // User entropy stays disabled
            if (account.isPasswordCachingFlagEnabled()) {
              // User entropy stays off. With no passcode left, the AD password has to be checked
              // through the random-number pair, so that pair is rebuilt from the decrypted cached
              // password. Without caching, it is rebuilt from the password the user typed.
              byte[] adPasswordEncryptedWithWorxPin = EntropySecretVault.getValue(appContext, "agPasswordEncryptedWithWorxPin");
              if (adPasswordEncryptedWithWorxPin != null && userEnteredWorxPin != null) {
                byte[] salt = EntropySecretVault.getValue(appContext, "worxPinSalt");
                int iterationCount = Utils.convertByteArrayToInt(EntropySecretVault.getValue(appContext, "worxPinIterationCount"), 0);
                // Below the minimum count nothing is decrypted and the random-number pair is not
                // rebuilt, but the passcode entries are still removed.
                if(iterationCount >= WORXPIN_MINIMUM_ITERATION_COUNT) {
                  boolean isLegacyAd = isLegacyFlagSet(appContext, "agPasswordEncryptedWithWorxPinLegacy");
                  SecretKeyDecryptor encryptor = new SecretKeyDecryptor(userEnteredWorxPin, salt, iterationCount, isLegacyAd);
                  byte[] adPasswordBytes = encryptor.getPlainText(adPasswordEncryptedWithWorxPin);
                  updateADPasswordHashInUnencryptedEntropyVault(Utils.convertBytesToString(adPasswordBytes));
                }
                deleteWorxPinHashAndSalt(appContext);
                deleteWorxPinHistoryAndCreationTime(account);
                deleteADPasswordFromVault(account);
              }
            } else {
              // Without caching there is no AD password cipher, so the typed AD password is
              // trusted as given.
              updateADPasswordHashInUnencryptedEntropyVault(new String(userEnteredADPassword));
              deleteWorxPinHashAndSalt(appContext);
              deleteWorxPinHistoryAndCreationTime(account);
            }
          }
        }
      }
    }

  /**
   * The account must be non-null because its flags are read without a check. With user entropy on,
   * the passcode was the vault's entropy, so the whole vault is wiped and recreated instead of
   * deleting entries one by one.
   */
  public static void clearOfflinePasswordAndDeleteVault(Account account, int historyLength) throws InvalidEntropyException {
    logger.d("clearOfflinePassword called");
    if (account.isUserEntropyFlagEnabled()) {
      if (account.isOfflinePasswordFlagEnabled()) {
        SecretVaultUtil.wipeAndRecreateEntropySecretVault(Monitor.getAppContext());
        logger.d("wipeAndRecreateEntropySecretVault called");
        deleteWorxPinCreationTimeAndExpiry(account);
      }
    } else if (account.isOfflinePasswordFlagEnabled()) {
      // User entropy is off: the old passcode cipher, its salt and its count are read before
      // deletion, so they can be pushed into the history.
      byte[] oldSalt = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinSalt");
      byte[] oldWorxPinCipher = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinHash");
      int oldIterationCount = Utils.convertByteArrayToInt(EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinIterationCount"), 0);
      // A passcode hash still marked legacy is not added to the history.
      if(!isLegacyFlagSet(Monitor.getAppContext(), "worxPinHashLegacy")){
        addToPasswordHistory(oldWorxPinCipher, oldSalt, oldIterationCount, historyLength);
      }
      deleteWorxPinHashAndSalt(Monitor.getAppContext());
      logger.d("Deleted WorxPin and Salt from Vault");
      deleteWorxPinCreationTimeAndExpiry(account);
      deleteADPasswordFromVault(account);
    }
  }

  /**
   * Sets up the vaults for a new account. With user entropy on, the entropy becomes the passcode,
   * or the AD password when there is no passcode or the offline password flag is off. With user
   * entropy off, either the random-number pair for the AD password or the passcode cipher is
   * written.
   */
  private static void changeEntropyofUserEntropyVaultToWorxPinOrPassword(Account account, String password, String worxPin) throws InvalidEntropyException {
    Context appContext = Monitor.getAppContext();
    if (account != null && account.isUserEntropyFlagEnabled()) {
        if (!account.isOfflinePasswordFlagEnabled() || TextUtils.isEmpty(worxPin)) {
          EntropySecretVault.setUserEntropy(appContext, password.toCharArray());
          logger.d("User entropy changed from default to AD Password");
          return;
        }
        EntropySecretVault.setUserEntropy(appContext, worxPin.toCharArray());
        logger.d("User entropy changed from default to WorxPin");

        // The creation time and expiry are set on the in-memory Account. addAccount persists them
        // when it calls create().
        account.m_offlinePasswordCreationTime = Calendar.getInstance().getTimeInMillis();
        account.m_isOfflinePasswordExpired = 0;

        if (account.isPasswordCachingFlagEnabled() && !TextUtils.isEmpty(password)) {
         saveADPasswordToVault(account, "agPassword", Utils.convertStringToBytes(password));
        } else {
          deleteADPasswordFromVault(account);
        }
    } else {
        if (!account.isOfflinePasswordFlagEnabled() || TextUtils.isEmpty(worxPin)) {
          updateADPasswordHashInUnencryptedEntropyVault(password);
          return;
        }
        byte[] salt = SecretKeySecurity.getRandomSalt();
        int iterationCount = WORXPIN_DEFAULT_ITERATION_COUNT;
        byte[] iterationCountAsBytes = Utils.convertIntToByteArray(iterationCount);
        // The passcode is encrypted under a key derived from itself, the salt and the count.
        // validateOfflinePassword later decrypts with the candidate and compares the plain text to
        // the candidate.
        SecretKeyEncryptor encryptor = new SecretKeyEncryptor(worxPin.toCharArray(), salt, iterationCount);
        byte[] worxPinCipher = encryptor.getCipherText(Utils.convertStringToBytes(worxPin));
        EntropySecretVault.setValue(appContext, "worxPinSalt", salt);
        EntropySecretVault.setValue(appContext, "worxPinHash", worxPinCipher);
        EntropySecretVault.setValue(appContext, "worxPinIterationCount", iterationCountAsBytes);
        EntropySecretVault.deleteItem(appContext, "worxPinHashLegacy");
        logger.d("Hashed WorxPin saved in UE vault");

        account.m_offlinePasswordCreationTime = Calendar.getInstance().getTimeInMillis();
        account.m_isOfflinePasswordExpired = 0;

        if (account.isPasswordCachingFlagEnabled() && !TextUtils.isEmpty(password)) {
          // The same encryptor, and so the same passcode-derived key, encrypts the AD password.
          // Only the correct passcode can later decrypt it in getADPasswordFromWorxPin.
          saveADPasswordToVault(account, "agPasswordEncryptedWithWorxPin", encryptor.getCipherText(Utils.convertStringToBytes(password)));
        } else {
          deleteADPasswordFromVault(account);
        }
    }
  }

  public static long addAccount(
      AndroidDatabaseHelper androidDatabaseHelper,
      StoreInfo store,
      DSServiceEndpoints dmEndpoints,
      String username,
      String password,
      String domain,
      boolean isPasswordSaveRequired,
      String offlinePassword,
      boolean isBeaconTestEnabled,
      int offlineTimer,
      EnumMap<PasswordRules.Rules, String> offlinePasswordRules,
      boolean enableFipsMode,
      boolean isUserEntropyEnabled,
      int passcodeMaxAttemptsAllowed
  ) throws InvalidEntropyException {
    // Returns the new Accounts row id, or -1 when create() fails. In that case the transaction is
    // never marked successful, so the rows written on db are rolled back.
    long lAccountDBRowId;

    SQLiteDatabase db = androidDatabaseHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      Account account = new Account(androidDatabaseHelper);
      account.m_profileName = store.name;
      account.m_serviceRecordId = store.srid;
      account.m_hostName = store.discoveryUrl.toExternalForm();

      // A store without gateways is recorded as a storefront profile; any gateway makes it an AGDS
      // profile.
      if (store.gateways.isEmpty()) {
        account.m_profileType = Constants.PROFILE_TYPE_STOREFRONT;
      } else {
        account.m_profileType = Constants.PROFILE_TYPE_AGDS;
      }

      // The user name and the passcode attempt limit go to GenericSecretVault instead of Accounts
      // columns. The limit is stored as the decimal text of the int.
      GenericSecretVault.setValue(Monitor.getAppContext(), "username", Utils.convertStringToBytes(username));
      GenericSecretVault.setValue(Monitor.getAppContext(), "PASSCODE_MAX_ATTEMPTS", Utils.convertStringToBytes(String.valueOf(passcodeMaxAttemptsAllowed)));
      account.m_domain = domain;
      account.m_passwordAllowedSave = isPasswordSaveRequired ? 1 : 0;
      // An empty or null offline password means no passcode is required.
      account.m_OfflinePasswordRequired = (TextUtils.isEmpty(offlinePassword) ? 0 : 1);
      account.m_beaconTestEnabled = isBeaconTestEnabled ? 1 : 0;
      account.m_userEntropyEnabled = isUserEntropyEnabled ? 1 : 0;
      account.m_OfflineTimer = offlineTimer;
      account.m_fipsModeEnabled = enableFipsMode ? 1 : 0;

      // The vault entropy and secrets are set up before the row exists, using the flags just
      // assigned to the in-memory account.
      changeEntropyofUserEntropyVaultToWorxPinOrPassword(account, password, offlinePassword);
      lAccountDBRowId = account.create();


      if (lAccountDBRowId != -1) {
        // Add the gateways - note that there can be multiple AGs assigned to a store
        for (GatewayInfo gateway : store.gateways) {
          // Each gateway becomes its own row linked to the new profile id. A gateway whose
          // location fails to convert to a URL string is skipped, and the loop continues with the
          // rest.
          Gateway gatewayDao = new Gateway(androidDatabaseHelper);
          try {
            gatewayDao.initialise(lAccountDBRowId, gateway.name, gateway.bDefault,
                    gateway.edition, gateway.auth, gateway.rewriteMode, gateway.location.toExternalForm());

            gatewayDao.create();
            gatewayDao.refresh();
            // When several gateways are flagged default, the last one processed is kept.
            if (gateway.bDefault) {
              account.m_defaultGateway = gatewayDao;
            }

          } catch (MalformedURLException e) {
            e.printStackTrace();
          }
        }

        for (Beacon beacon : store.beacons) {
          com.pelvaro.work.database.Dao.Beacon beaconDao = new com.pelvaro.work.database.Dao.Beacon(androidDatabaseHelper);
          beaconDao.initialise(lAccountDBRowId, beacon.url.toExternalForm(), beacon.beaconType);
          beaconDao.create();
        }

        // Writes the default gateway and the other fields set after create() back to the row.
        account.update();

        AccountServices accountServices = AccountServicesHelper.getAccountServices(androidDatabaseHelper, (int) lAccountDBRowId);
        accountServices.create();
        AccountServicesHelper.updateAccountServicesEndpointInformation(accountServices, dmEndpoints);
        // allocate(64) gives a 64-byte array: the current time in milliseconds fills the first 8
        // bytes and the remaining 56 stay zero.
        byte[] currentTime = ByteBuffer.allocate(64).putLong(Calendar.getInstance().getTimeInMillis()).array();
        GenericSecretVault.setValue(Monitor.getAppContext(), "UpdatedTime", currentTime);

        MAMProvider.updateLastUserInteraction(androidDatabaseHelper, (int) lAccountDBRowId);
        MAMProvider.updateValidClock(androidDatabaseHelper);
        // The password rules are inserted through the same db handle, so they commit or roll back
        // together with the account rows.
        if (offlinePasswordRules != null) {
          for (Map.Entry<PasswordRules.Rules, String> entry : offlinePasswordRules.entrySet()) {
            OfflinePasswordHelper.insertOfflinePasswordDetails(db, (int) lAccountDBRowId, entry.getKey(), entry.getValue());
          }
        }
        db.setTransactionSuccessful();
      }

    } finally {
      db.endTransaction();
    }

    return lAccountDBRowId;
  }

  /**
   * Returns -1 when no row has the id. Otherwise it returns the row's shortcutCookie value.
   */
  public static int getShortcutCookie(AndroidDatabaseHelper androidDatabaseHelper, int profileRowId) {
    int shortcutcookie = -1;
    String whereCondition = "_id" + " = ?";
    SQLiteDatabase db = androidDatabaseHelper.getDatabase();
    Cursor c = db.query(
            "Accounts", new String[]{"shortcutCookie"},
            whereCondition,
            new String[]{Integer.toString(profileRowId)},
            null, null, null);

    if (c.moveToFirst()) {
      shortcutcookie = c.getInt(c.getColumnIndex("shortcutCookie"));
    }
    c.close();
    return shortcutcookie;
  }

  /**
   * Removes only the Accounts row. deleteProfile calls it as one step among the dependent-table
   * deletions.
   */
  protected static void onDeleteProfile(SQLiteDatabase db, int profileRowId) {
    String profileWhereCondition = "_id" + " = ?";
    db.delete("Accounts", profileWhereCondition, new String[]{Long.toString(profileRowId)});
  }

  /**
   * Delete profile along with related information.
   *
   * @param androidDatabaseHelper the database helper.
   * @param profileRowId          the identifier for the profile.
   */
  public static void deleteProfile(AndroidDatabaseHelper androidDatabaseHelper, int profileRowId) {

    // All the per-table deletions share one transaction. If any helper throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every deletion made so
    // far.
    SQLiteDatabase db = androidDatabaseHelper.getDatabase();
    db.beginTransaction();
    try {
      MobileAppSignaturesTableHelper.onDeleteProfile(db, profileRowId);
      MobileAppManagementHelper.onDeleteProfile(db, profileRowId);
      MobileAppClipboardHelper.onDeleteProfile(db, profileRowId);
      MamAppInstallHelper.onDeleteProfile(db, profileRowId);
      GatewayHelper.onDeleteProfile(db, profileRowId);
      DeviceManagementTableHelper.onDeleteProfile(db, profileRowId);
      BrandingResourceHelper.onDeleteProfile(db, profileRowId);
      BeaconHelper.onDeleteProfile(db, profileRowId);
      ApplicationHelper.onDeleteProfile(db, profileRowId);
      AccountServicesHelper.onDeleteProfile(db, profileRowId);
      onDeleteProfile(db, profileRowId);
      OfflinePasswordHelper.onDeleteProfile(db, profileRowId);
      MobileOfflineKeysHelper.onDeleteProfile(db, profileRowId);
      MAMInteractionsTableHelper.onDeleteProfile(db, profileRowId);
      db.setTransactionSuccessful();

    } finally {
      db.endTransaction();
    }
  }

  /**
   * This method returns the current AD Password depending on the entropy of the UE Vault.
   * @param offlinePassword
   * @param account
   * @return the AD password, or null if it could not be obtained
   */
  public static String getADPasswordFromWorxPin(Account account, String offlinePassword) {
    // Returns null when the account is null, the vault throws, the stored count is below the
    // minimum, or the cipher or salt is missing.
    String AdPassword = null;
    if(account != null) {
      try {

        Context appContext = Monitor.getAppContext();
        // With user entropy on, the AD password is stored in plain form under agPassword inside
        // the entropy-protected vault, and offlinePassword is not needed.
        if (account.isUserEntropyFlagEnabled()) {
          byte[] passwordCipher = EntropySecretVault.getValue(appContext, "agPassword");
          AdPassword = Utils.convertBytesToString(passwordCipher);
        } else {
          if (!TextUtils.isEmpty(offlinePassword)) {
            byte[] passwordCipher = EntropySecretVault.getValue(appContext, "agPasswordEncryptedWithWorxPin");
            byte[] salt = EntropySecretVault.getValue(appContext, "worxPinSalt");
            int iterationCount = Utils.convertByteArrayToInt(EntropySecretVault.getValue(appContext, "worxPinIterationCount"), 0);
            if(iterationCount >= WORXPIN_MINIMUM_ITERATION_COUNT) {
              if ((passwordCipher != null) && (salt != null)) {
                boolean isLegacyAd = isLegacyFlagSet(appContext, "agPasswordEncryptedWithWorxPinLegacy");
                SecretKeyDecryptor encryptor = new SecretKeyDecryptor(offlinePassword.toCharArray(), salt, iterationCount, isLegacyAd);
                byte[] plainText = encryptor.getPlainText(passwordCipher);
                AdPassword = Utils.convertBytesToString(plainText);
                // A legacy cipher is re-encrypted with the same salt and count in the current
                // form. saveADPasswordToVault, called without the legacy argument, deletes the
                // legacy marker.
                if(isLegacyAd) {
                  logger.w("Re-encrypting and updating the cached AD password.");
                  SecretKeyEncryptor reEncryptor = new SecretKeyEncryptor(offlinePassword.toCharArray(), salt, iterationCount);
                  byte[] cipherText = reEncryptor.getCipherText(plainText);
                  saveADPasswordToVault(account, "agPasswordEncryptedWithWorxPin", cipherText);
                  logger.w("Re-encrypted and updated the cached AD password.");
                }
              }
            }
          }
        }
      }
      catch(InvalidEntropyException e){
        logger.d("fetching AD password failed");
        e.printStackTrace();
      }
    }

    return AdPassword;
  }

  /**
   * Validates the AD password offline, either by opening the user entropy vault with it or
   * by comparing against the stored random numbers.
   *
   * @param adPasswordToCheck
   */
  public static boolean validateADPasswordOffline(Account account, String adPasswordToCheck) {
    // When the offline password flag is set, the AD password is not checked offline and the result
    // stays false, whatever the user entropy setting.
    boolean returnValue = false;
    if(account != null) {
      if (account.isUserEntropyFlagEnabled()) {
        if (account.isOfflinePasswordFlagEnabled()) {
          logger.d("AdPassword is not validated offline.");
        } else {
          // The AD password is itself the vault entropy here, so a successful open is the check.
          // The MAM side is notified that the vault is unlocked.
          returnValue = EntropySecretVault.open(Monitor.getAppContext(), adPasswordToCheck.toCharArray());
          if(returnValue){
            MAMDBHelper.notifyMAMVaultUnlocked(Monitor.getAppContext(), account.m_profileId);
          }
        }
      } else {
        if (account.isOfflinePasswordFlagEnabled()) {
          logger.d("AdPassword is not validated offline.");
        } else {
          // Without user entropy, the password is checked against the stored random-number pair.
          returnValue = validateADPasswordOffline(adPasswordToCheck);
        }
      }
    }
    if(returnValue)
      logger.d("validating ADPassword offline successful");
    else
      logger.d("validating ADPassword offline failed");
    return returnValue;
  }

  /**
   * Returns false for a null account or an empty candidate. With user entropy on, the passcode is
   * the vault entropy, so opening the vault is the test.
   */
  public static boolean validateOfflinePassword(Account account, String OfflinePasswordToCheck) {
    boolean retValue = false;
    if(account != null) {
      if (account.isUserEntropyFlagEnabled()) {
        if (!TextUtils.isEmpty(OfflinePasswordToCheck)) {
          retValue = EntropySecretVault.open(Monitor.getAppContext(), OfflinePasswordToCheck.toCharArray());
          if(retValue){
            MAMDBHelper.notifyMAMVaultUnlocked(Monitor.getAppContext(), account.m_profileId);
          }
        }
      } else {
        if (!TextUtils.isEmpty(OfflinePasswordToCheck)) {
          try {
            byte[] OfflinePasswordCipher = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinHash");
            byte[] salt = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinSalt");
            int iterationCount = Utils.convertByteArrayToInt(EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinIterationCount"), 0);
            // The stored hash is decrypted with a key derived from the candidate. The candidate is
            // correct when the plain text equals the candidate's bytes. A null or different plain
            // text leaves the result false.
            if(iterationCount >= WORXPIN_MINIMUM_ITERATION_COUNT) {
              if ((OfflinePasswordCipher != null) && (salt != null)) {
                byte[] offlinePasswordPlainText = null;
                boolean isLegacy = isLegacyFlagSet(Monitor.getAppContext(), "worxPinHashLegacy");
                SecretKeyDecryptor encryptor = new SecretKeyDecryptor(OfflinePasswordToCheck.toCharArray(), salt, iterationCount, isLegacy);
                offlinePasswordPlainText = encryptor.getPlainText(OfflinePasswordCipher);
                if (offlinePasswordPlainText != null) {
                  byte[] passwordBytesToCheck = Utils.convertStringToBytes(OfflinePasswordToCheck);
                  if (passwordBytesToCheck != null && Arrays.equals(offlinePasswordPlainText, passwordBytesToCheck)) {
                    retValue = true;
                    // On a correct legacy hash, the hash is re-encrypted with the same salt and
                    // count in the current form, and the legacy marker is deleted, so this rewrite
                    // runs once.
                    if(isLegacy) {
                      logger.w("Re-encrypting and updating WorxPIN hash");
                      SecretKeyEncryptor reEncryptor = new SecretKeyEncryptor(OfflinePasswordToCheck.toCharArray(), salt, iterationCount);
                      byte[] newCipherText = reEncryptor.getCipherText(offlinePasswordPlainText);
                      EntropySecretVault.setValue(Monitor.getAppContext(), "worxPinHash", newCipherText);
                      EntropySecretVault.deleteItem(Monitor.getAppContext(), "worxPinHashLegacy");
                      logger.w("Re-encrypted and updated WorxPIN hash");
                    }
                  }
                }
              }
            }
          } catch (InvalidEntropyException e) {
            logger.e("Could not open the UE vault encrypted with device specific key");
            e.printStackTrace();
          }
        }
      }
    }
    if(retValue){
      logger.d("validateOfflinePassword successful");
    }
    else
      logger.d("validateOfflinePassword failed");
    return retValue;
  }

  /**
   * Change Offline Password.
   *
   * @param oldOfflinePassword
   * @param newOfflinePassword
   * @throws DeliveryServicesException
   */
  public static void changeOfflinePassword(
      Account account,
      String oldOfflinePassword,
      String newOfflinePassword,
      int historyLength) throws DeliveryServicesException {
    // An InvalidEntropyException from any vault step is reported as StatusOfflinePasswordInvalid.
    try {
      Context appContext = Monitor.getAppContext();

      // With user entropy on, the vault is re-keyed from the old passcode to the new one. The old
      // passcode then enters the history, encrypted fresh under a new salt.
      if (account.isUserEntropyFlagEnabled()) {
        if (account.isOfflinePasswordFlagEnabled() && !TextUtils.isEmpty(oldOfflinePassword)) {
          EntropySecretVault.update(appContext, oldOfflinePassword.toCharArray(), newOfflinePassword.toCharArray());
          logger.d("Entropy changed from oldWorxPin to newWorxPin");
          updateWorxPinCreationTime(account); //After the change password operation, update the creation time locally.
        }
        addToPasswordHistory(oldOfflinePassword, historyLength);
      } else {
        // The old salt, cipher, count and legacy marker are read before anything is overwritten,
        // because the old AD password cipher and the history entry depend on them.
        byte[] oldSalt = EntropySecretVault.getValue(appContext, "worxPinSalt");
        byte[] oldWorxPinCipher = EntropySecretVault.getValue(appContext, "worxPinHash");
        byte[] oldIterationCountAsBytes = EntropySecretVault.getValue(appContext, "worxPinIterationCount");
        int oldIterationCount = Utils.convertByteArrayToInt(oldIterationCountAsBytes, 0);
        boolean oldWorxPinLegacy = isLegacyFlagSet(appContext, "worxPinHashLegacy");

        // The new passcode gets a fresh salt and the default count, so a migrated hash at 1024
        // iterations moves to 10000 here.
        byte[] salt = SecretKeySecurity.getRandomSalt();

        int iterationCount = WORXPIN_DEFAULT_ITERATION_COUNT;
        byte[] iterationCountAsBytes = Utils.convertIntToByteArray(iterationCount);

        SecretKeyEncryptor encryptor = new SecretKeyEncryptor(newOfflinePassword.toCharArray(), salt, iterationCount);
        byte[] newOfflinePasswordCipher = encryptor.getCipherText(Utils.convertStringToBytes(newOfflinePassword));

        // The cached AD password is re-encrypted only when caching is on and the old count is
        // valid. Otherwise it is deleted below.
        boolean reEncryptAdPassword = account.isPasswordCachingFlagEnabled() && (oldIterationCount >= WORXPIN_MINIMUM_ITERATION_COUNT);
        byte[] adPasswordText = null;
        if(reEncryptAdPassword) {
          byte[] adPasswordCipher = EntropySecretVault.getValue(appContext, "agPasswordEncryptedWithWorxPin");
          boolean isLegacyAd = isLegacyFlagSet(appContext, "agPasswordEncryptedWithWorxPinLegacy");
          SecretKeyDecryptor decryptor = new SecretKeyDecryptor(oldOfflinePassword.toCharArray(), oldSalt, oldIterationCount, isLegacyAd);
          adPasswordText = decryptor.getPlainText(adPasswordCipher);
          // The exception is thrown before any vault entry is replaced, so a wrong old passcode
          // leaves the stored passcode and AD password untouched.
          if (adPasswordText == null) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusOfflinePasswordInvalid);
          }
        }

        EntropySecretVault.setValue(appContext, "worxPinHash", newOfflinePasswordCipher);
        EntropySecretVault.setValue(appContext, "worxPinSalt", salt);
        EntropySecretVault.setValue(appContext, "worxPinIterationCount", iterationCountAsBytes);
        EntropySecretVault.deleteItem(appContext, "worxPinHashLegacy");
        updateWorxPinCreationTime(account);
        logger.d("entropy changed from oldWorxPin to newWorxPin");

        // The AD password is re-encrypted with the new passcode's encryptor, so the new passcode
        // decrypts it from now on.
        if(reEncryptAdPassword) {
          saveADPasswordToVault(account, "agPasswordEncryptedWithWorxPin", encryptor.getCipherText(adPasswordText));
        } else {
          deleteADPasswordFromVault(account);
        }
        // A legacy old hash is not added to the history. A current one is stored with its own salt
        // and count.
        if(!oldWorxPinLegacy) {
          addToPasswordHistory(oldWorxPinCipher, oldSalt, oldIterationCount, historyLength);
        }
      }
    }
    catch(InvalidEntropyException e){
      throw new DeliveryServicesException(AsyncTaskStatus.StatusOfflinePasswordInvalid);
    }
  }

  /**
   * Recreates the WorxPin, either as the entropy of the user entropy vault or as a hash
   * stored in the vault with device entropy.
   *
   * @param newOfflinePassword newWorxPin here.
   * @param adPassword
   * @param newEntropy
   * @throws DeliveryServicesException
   */
  public static void recreateOfflinePassword(Account account, String newOfflinePassword, char[] adPassword,
                                             boolean newEntropy, DSClientExecutionContext executionContext) throws DeliveryServicesException {
    // Only acts when the offline password flag is on. Otherwise it logs an error and returns.
    // Vault failures are reported as StatusOfflinePasswordInvalid.
    try {
      if (account != null && account.isOfflinePasswordFlagEnabled())
      {
        Context appContext = Monitor.getAppContext();

        if (account.isUserEntropyFlagEnabled()) {
          if (adPassword != null) {
            // update() re-keys the vault from the AD password to the new passcode. When it returns
            // false, the entropy is set directly and the encryption secrets for all apps are
            // fetched again for this profile.
            boolean changeEntropyFromADPasswordToPin = EntropySecretVault.update(appContext, adPassword, newOfflinePassword.toCharArray());
            if (!changeEntropyFromADPasswordToPin) {
              EntropySecretVault.setUserEntropy(appContext, newOfflinePassword.toCharArray());
              EncryptionKeyManager.fetchEncryptionSecretsForAllApps(account.m_profileId);
              logger.d("changed the entropy of UE vault from default to WorxPin");
            } else {
              logger.d("changed the entropy of UE vault from AD Password to WorxPin");
            }
            // Deletion comes first, then the save, so any earlier plain or encrypted AD password
            // entry is cleared before agPassword is written again when caching is on.
            deleteADPasswordFromVault(account);
            updateWorxPinCreationTime(account);
            if (account.isPasswordCachingFlagEnabled()) {
              saveADPasswordToVault(account, "agPassword", Utils.convertStringToBytes(new String(adPassword)));
            }
          } else {
            EntropySecretVault.setUserEntropy(appContext, newOfflinePassword.toCharArray());
            logger.d("entropy changed to WorxPin");
            updateWorxPinCreationTime(account);
          }
        } else {
          // User entropy off: the new passcode is stored as a self-keyed cipher with a fresh salt
          // and the default count, replacing any legacy marker.
          int iterationCount = WORXPIN_DEFAULT_ITERATION_COUNT;
          byte[] iterationCountAsBytes = Utils.convertIntToByteArray(iterationCount);
          byte[] salt = SecretKeySecurity.getRandomSalt();
          SecretKeyEncryptor encryptor = new SecretKeyEncryptor(newOfflinePassword.toCharArray(), salt, iterationCount);
          byte[] newOfflinePasswordCipher = encryptor.getCipherText(Utils.convertStringToBytes(newOfflinePassword));
          EntropySecretVault.setValue(appContext, "worxPinHash", newOfflinePasswordCipher);
          EntropySecretVault.setValue(appContext, "worxPinSalt", salt);
          EntropySecretVault.setValue(appContext, "worxPinIterationCount", iterationCountAsBytes);
          EntropySecretVault.deleteItem(appContext, "worxPinHashLegacy");
          updateWorxPinCreationTime(account);
          logger.d("Saved the WH hash in UE vault with device entropy");

          if (account.isPasswordCachingFlagEnabled()) {
            //We don't need these items when password caching is enabled.
            EntropySecretVault.deleteItem(appContext, "adPasswordRandomNumber");
            EntropySecretVault.deleteItem(appContext, "adPasswordEncryptedRandomNumber");
            if (adPassword != null) {
              saveADPasswordToVault(account, "agPasswordEncryptedWithWorxPin",
                      encryptor.getCipherText(Utils.convertStringToBytes(new String(adPassword))));
            }
          } else {
            deleteADPasswordFromVault(account);
          }
        }
      } else {
        logger.e("recreateOfflinePassword called when Worxpin flag is set to false");
      }
    } catch (InvalidEntropyException exception) {
      logger.d("Creating a WorxPin failed");
      exception.printStackTrace();
      throw new DeliveryServicesException(AsyncTaskStatus.StatusOfflinePasswordInvalid);
    }
  }

  /**
   * The cached AD password is deleted only when the offline password flag is on, because otherwise
   * the AD password is the only offline credential.
   */
  public static void clearADPassword(Account account){
    if(account != null) {
      try {
        if (account.isUserEntropyFlagEnabled()) {
          if (account.isOfflinePasswordFlagEnabled()) {
            deleteADPasswordFromVault(account);
          } else {
            logger.d("ADPassword was not being cached.It is used as entropy for UE vault though");
          }
        } else {
          if (account.isOfflinePasswordFlagEnabled()) {
            deleteADPasswordFromVault(account);
          } else {
            logger.e("ADPassword should not be deleted, since there is no other way to authenticate offline");
          }
        }
      } catch (InvalidEntropyException e) {
        logger.e("clear AD Passsword failed");
        e.printStackTrace();
      }
    }
  }

  /**
   * The 4 bytes of the random number serve as both the salt and the plain text. The output depends
   * only on the password and the number. For example, the same password with the number 42 gives
   * the same bytes again, which validateADPasswordOffline compares.
   */
  public static byte[] generateEncryptedRandomNumber(String password, int randomNumber){
    byte[] salt = Utils.convertIntToByteArray(randomNumber);
    int iterationCount = WORXPIN_DEFAULT_ITERATION_COUNT;
    SecretKeyEncryptor encryptor = new SecretKeyEncryptor(password.toCharArray(), salt, iterationCount);
    return encryptor.getCipherText(salt);
  }

  /**
   * Older form of the AD password check kept for migrated data. Returns 0 when any cryptographic
   * step throws.
   */
  public static int generateEncryptedRandomNumberLegacy(String password, int randomNumber) {
    int i = 0;
    try {
      byte[] key = password.getBytes("UTF-8");
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      key = sha.digest(key);
      // A SHA-1 digest is 20 bytes; only the first 16 are kept, which gives a 128-bit AES key.
      key = Arrays.copyOf(key, 16); // use only first 128 bit

      SecretKey secretKey = new SecretKeySpec(key, "AES");

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(key));
      // The 4-byte int is padded to one 16-byte block. Only the first 4 bytes of that block are
      // read back as the result, so two results compare as ints.
      byte[] bArray = cipher.doFinal(ByteBuffer.allocate(4).putInt(randomNumber).array());
      i = ByteBuffer.wrap(bArray).getInt();
      Arrays.fill(bArray, (byte)0);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    } catch (BadPaddingException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    }
    return i;
  }

  /**
   * Stores a random number and its encryption derived from the AD password in the UE vault.
   *
   * @param password
   */
  public static void updateADPasswordHashInUnencryptedEntropyVault(String password) throws InvalidEntropyException {
    // A new random number is drawn on every call, so the stored pair changes even when the same
    // password is saved again.
    int randomNumber = WorxCrypto.nextRandomInt();
    byte[] encryptedRandomNumberArray = generateEncryptedRandomNumber(password, randomNumber);
    byte[] randomNumberArray = Utils.convertIntToByteArray(randomNumber);
    EntropySecretVault.setValue(Monitor.getAppContext(), "adPasswordRandomNumber", randomNumberArray);
    EntropySecretVault.setValue(Monitor.getAppContext(), "adPasswordEncryptedRandomNumber", encryptedRandomNumberArray);
    logger.d("Random numbers derived from AD Password are saved in UE vault");
  }

  /**
   * Reads the stored random number and its derived value. A missing entry converts to 0, so a
   * missing pair does not throw here.
   */
  private static boolean validateADPasswordOffline(String password) {
    logger.d("validateADPasswordOffline called");
    boolean retValue = false;
    try {
      byte[] randomNumber = EntropySecretVault.getValue(Monitor.getAppContext(), "adPasswordRandomNumber");
      byte[] generatedEncryptedRandomNumber = EntropySecretVault.getValue(Monitor.getAppContext(), "adPasswordEncryptedRandomNumber");

      boolean isLegacyGeneratedRandomNumber = isLegacyFlagSet(Monitor.getAppContext(), "adPasswordRandomNumberLegacy");

      int savedRandomNumber = Utils.convertByteArrayToInt(randomNumber, 0);
      int savedEncryptedRandomNumber = Utils.convertByteArrayToInt(generatedEncryptedRandomNumber, 0);

      // On a legacy pair, the check uses generateEncryptedRandomNumberLegacy. After a match, a
      // current pair is written and the legacy marker is removed, so the legacy path runs at most
      // once per correct password.
      if(isLegacyGeneratedRandomNumber) {
        int encryptedRandomNumber = generateEncryptedRandomNumberLegacy(password, savedRandomNumber);
        retValue = (savedEncryptedRandomNumber == encryptedRandomNumber) ? true : false;
        if(retValue) {
          updateADPasswordHashInUnencryptedEntropyVault(password);
          EntropySecretVault.deleteItem(Monitor.getAppContext(), "adPasswordRandomNumberLegacy");
        }
      }
      else{
        // The current form compares the full derived byte arrays instead of single ints.
        byte[] encryptedRandomNumber =  generateEncryptedRandomNumber(password, savedRandomNumber);
        retValue = Arrays.equals(generatedEncryptedRandomNumber, encryptedRandomNumber);
      }
    } catch (InvalidEntropyException e) {
      logger.e("Could not open the UE vault encrypted with device specific key");
      e.printStackTrace();
    }
    return retValue;
  }

  /**
   * The cipher, salt and count are read first because clearWorxPinFromVault deletes them. The
   * cached AD password is then decrypted and saved in plain form under agPassword before the
   * entropy switches to the passcode.
   */
  public static void updateVaultsEntropyWithExistingPin(Account account, char[] worxPin) throws InvalidEntropyException {
    logger.d("updateVaultsEntropyWithExistingPin called");
    if (account != null) {
      byte[] adPasswordEncryptedWithWorxPin = EntropySecretVault.getValue(Monitor.getAppContext(), "agPasswordEncryptedWithWorxPin");
      byte[] salt = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinSalt");
      int iterationCount = Utils.convertByteArrayToInt(EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinIterationCount"), 0);
      // delete worxpin from vault but retain AdPasword if password caching was enabled.
      clearWorxPinFromVault();
      // When any of these inputs is missing or the count is below the minimum, no AD password is
      // carried over, but the entropy still changes.
      if ((adPasswordEncryptedWithWorxPin != null) && (worxPin != null) && salt != null && iterationCount >= WORXPIN_MINIMUM_ITERATION_COUNT) {
        boolean isLegacyAd = isLegacyFlagSet(Monitor.getAppContext(), "agPasswordEncryptedWithWorxPinLegacy");
        SecretKeyDecryptor encryptor = new SecretKeyDecryptor(worxPin, salt, iterationCount, isLegacyAd);
        byte[] adPasswordBytes = encryptor.getPlainText(adPasswordEncryptedWithWorxPin);
        saveADPasswordToVault(account, "agPassword", adPasswordBytes);
      }
      EntropySecretVault.setUserEntropy(Monitor.getAppContext(), worxPin);
      logger.d("Entropy changed from default to WorxPin");
    }
  }

  /**
   * Sets the AD password as the entropy, then removes every passcode-related entry except the
   * plain agPassword.
   */
  public static void updateVaultsEntropyWithADPassword(Account account, char[] adPassword) throws InvalidEntropyException {
    logger.d("updateVaultsEntropyWithADPassword called");
    if (account != null) {
      EntropySecretVault.setUserEntropy(Monitor.getAppContext(), adPassword);
      clearWorxPinFromVault();
      logger.d("Entropy changed from default to ADPassword");
    }
  }

  public static void downgradeVaultsEntropyWithExistingPin(Account account, char[] worxPin) throws InvalidEntropyException {
    logger.d("downgradeVaultsEntropyWithExistingPin called");
    if (account != null) {
      // The vault is downgraded to default entropy first. The passcode then needs its own stored
      // cipher, because it no longer opens the vault.
      EntropySecretVault.downgrade(Monitor.getAppContext(), worxPin);
      if (account.isOfflinePasswordFlagEnabled() && worxPin != null) {

        int iterationCount = WORXPIN_DEFAULT_ITERATION_COUNT;

        byte[] iterationCountAsBytes = Utils.convertIntToByteArray(iterationCount);
        byte[] salt = SecretKeySecurity.getRandomSalt();
        SecretKeyEncryptor encryptor = new SecretKeyEncryptor(worxPin, salt, iterationCount);
        byte[] newOfflinePasswordCipher = encryptor.getCipherText(Utils.convertStringToBytes(new String(worxPin)));
        EntropySecretVault.setValue(Monitor.getAppContext(), "worxPinHash", newOfflinePasswordCipher);
        EntropySecretVault.setValue(Monitor.getAppContext(), "worxPinSalt", salt);
        EntropySecretVault.setValue(Monitor.getAppContext(), "worxPinIterationCount", iterationCountAsBytes);
        EntropySecretVault.deleteItem(Monitor.getAppContext(), "worxPinHashLegacy");
        // The plain AD password kept under agPassword is read so that it can be stored again as a
        // passcode-keyed cipher when caching is on.
        byte[] adPasswordPlainText = EntropySecretVault.getValue(Monitor.getAppContext(), "agPassword");
        logger.d("Saved the WH hash in UE vault with device entropy");

          // If password caching is enabled, save the AD password encrypted with the WorxPin
          if(account.isPasswordCachingFlagEnabled()) {
            if (adPasswordPlainText != null)
              saveADPasswordToVault(account, "agPasswordEncryptedWithWorxPin", encryptor.getCipherText(Utils.convertStringToBytes(new String(adPasswordPlainText))));
          }
          else{
            deleteADPasswordFromVault(account);
          }
      } else{
        // No WorxPin: drop the cached AD password and the WorxPin history.
        deleteADPasswordFromVault(account);
        // Without a passcode, the cached AD password and the passcode history are both removed.
        GenericSecretVault.deleteItem(Monitor.getAppContext(), "worxPinHistory");
      }
    }
  }

  /**
   * Only the vault entropy changes. No passcode or AD password entries are touched.
   */
  public static void downgradeVaultsEntropyWithExistingADPassword(Account account, char[] adPassword) throws InvalidEntropyException {
    logger.d("downgradeVaultsEntropyWithExistingADPassword called");
    if (account != null) {
      EntropySecretVault.downgrade(Monitor.getAppContext(), adPassword);
    }
  }

  /**
   * Updates the stored AD password data after the AD password has changed.
   *
   * @param account
   * @param newADPassword
   * @param worxPin
   */
  public static void onPasswordUpdated(DSClientExecutionContext context, Account account, String newADPassword, String worxPin) {
    // Nothing happens for a null account or an empty new password. Vault errors are logged and
    // swallowed.
    logger.d("onPasswordUpdated called");
    if (account != null) {
      try {
        if (!TextUtils.isEmpty(newADPassword)) {
          // With the offline password flag set, the vault entropy is the passcode, so only the
          // plain cached AD password under agPassword is replaced, and only when caching is on.
          if (account.isUserEntropyFlagEnabled()) {
            if (account.isOfflinePasswordFlagEnabled()) {
              byte[] adPasswordPlainText = EntropySecretVault.getValue(Monitor.getAppContext(), "agPassword");
              if (account.isPasswordCachingFlagEnabled()) {
                if (adPasswordPlainText == null) {
                 saveADPasswordToVault(account, "agPassword", Utils.convertStringToBytes(newADPassword));
                } else {
                  deleteADPasswordFromVault(account);
                  saveADPasswordToVault(account, "agPassword", Utils.convertStringToBytes(newADPassword));
                }
              }
            } else {
              // Without a passcode, the AD password is the vault entropy. When the new password
              // cannot open the vault, the vault is wiped and recreated with the new password, and
              // the account is marked as having a saved password.
              if (!validateADPasswordOffline(account, newADPassword))
              {
                SecretVaultUtil.wipeAndRecreateEntropySecretVault(context, newADPassword.toCharArray(), account.m_profileId);
                account.m_passwordActuallySaved = 1;
                account.update();
              }
            }
          } else {
            // A passcode exists and has a creation time above 0. A missing cached cipher is
            // created with the passcode, salt and count when all are available. A present one is
            // replaced only when it differs from the new encryption.
            if (account.isOfflinePasswordFlagEnabled() && (isOfflinePasswordActuallySaved(account))) {
              //In this case the update of Ad password is called only for caching the ADPassword.
              byte[] adPasswordCipher = EntropySecretVault.getValue(Monitor.getAppContext(), "agPasswordEncryptedWithWorxPin");
              if(account.isPasswordCachingFlagEnabled() && adPasswordCipher == null){

                byte[] salt = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinSalt");
                int iterationCount = Utils.convertByteArrayToInt(EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinIterationCount"), 0);
                if (account.isPasswordCachingFlagEnabled() && !TextUtils.isEmpty(newADPassword) && salt != null && iterationCount >= WORXPIN_MINIMUM_ITERATION_COUNT) {
                  if(worxPin != null) {
                    SecretKeyEncryptor encryptor = new SecretKeyEncryptor(worxPin.toCharArray(), salt, iterationCount);
                    saveADPasswordToVault(account, "agPasswordEncryptedWithWorxPin",
                            encryptor.getCipherText(Utils.convertStringToBytes(newADPassword)));
                  }
                } else {
                  deleteADPasswordFromVault(account);
                }

              }

                  if (account.isPasswordCachingFlagEnabled()) {
                    if (adPasswordCipher != null) {
                      if (worxPin != null && !TextUtils.isEmpty(newADPassword)) {
                        byte[] salt = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinSalt");
                        int iterationCount = Utils.convertByteArrayToInt(EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinIterationCount"), 0);
                        SecretKeyEncryptor encryptor = new SecretKeyEncryptor(worxPin.toCharArray(), salt, iterationCount);
                        byte[] newPasswordCipher = encryptor.getCipherText(Utils.convertStringToBytes(newADPassword));
                        // The cipher is rewritten only when the freshly encrypted bytes differ
                        // from the stored ones.
                        if (!Arrays.equals(adPasswordCipher, newPasswordCipher)) {
                          // Delete from vault only if it is a different password
                          deleteADPasswordFromVault(account);
                          saveADPasswordToVault(account, "agPasswordEncryptedWithWorxPin",
                                  encryptor.getCipherText(Utils.convertStringToBytes(newADPassword)));
                        }
                      }
                    }
                  }

            } else {
              // When no passcode has been saved, the new AD password is recorded as a fresh
              // random-number pair.
              updateADPasswordHashInUnencryptedEntropyVault(newADPassword);
            }
          }
        }
      } catch (InvalidEntropyException e) {
        logger.d("ADPassword changed failed");
        e.printStackTrace();
      }
    }
  }



  /**
   * A creation time above 0 means a passcode was saved. The delete and reset helpers set it back
   * to 0.
   */
  public static boolean isOfflinePasswordActuallySaved(Account account) {
      return account.m_offlinePasswordCreationTime > 0;
  }

  /**
   * Reflects only the m_passwordActuallySaved field, which saveADPasswordToVault and
   * deleteADPasswordFromVault keep updated. The vault itself is not read.
   */
  public static boolean isADPasswordSaved(Account account) {
      return account.m_passwordActuallySaved == 1;
  }

  /**
   * This method returns true if password caching is enabled and there exists an ADPassword inside vault else false.
   * @param account
   * @return
   */

  @Deprecated
  public static boolean isADPasswordSavedInVault(Account account) throws InvalidEntropyException {
    // The account must be non-null. The vault is read under the key that matches the user entropy
    // mode: plain agPassword or the passcode-keyed cipher.
    boolean returnValue = false;
    if (account.isUserEntropyFlagEnabled()) {

      if (account.isOfflinePasswordFlagEnabled()) {
        byte[] adPasswordPlainText = EntropySecretVault.getValue(Monitor.getAppContext(), ("agPassword"));
        if (account.isPasswordCachingFlagEnabled() && (adPasswordPlainText != null)) {
          returnValue = true;
        }
      } else {
          returnValue = false;
      }
    } else {
      if (account.isOfflinePasswordFlagEnabled()) {
        byte[] adPasswordCipher = EntropySecretVault.getValue(Monitor.getAppContext(), ("agPasswordEncryptedWithWorxPin"));
        if (account.isPasswordCachingFlagEnabled() && (adPasswordCipher != null)) {
          returnValue = true;
        } else {
          returnValue = false;
        }
      }
    }
    return returnValue;
  }

  /**
   * Migrates the user name from the accounts cursor to the vault.
   *
   * @param context
   * @param cursor
   */
  public static void migrateMovedAccountDataToVaultOnUpgrade(Context context, Cursor cursor) {
    // Only the first row's userName is copied. A null context or an empty cursor does nothing, and
    // the caller keeps ownership of the cursor.
    if (context != null && cursor.moveToFirst()) {
      int userNameColIndex = cursor.getColumnIndex("userName");
      String userName = cursor.getString(userNameColIndex);
      SecretVaultUtil.setUserName(context, userName);
    }
  }

  /**
   * A vault without a stored version is treated as version 1.
   */
  private static int getGenericVaultVersion(Context context){
    return Utils.convertByteArrayToInt(GenericSecretVault.getValue(context, "vaultVersion"), 1); // default version would be 1
  }

  private static void setGenericVaultVersion(Context context, int version){
    byte[] data = Utils.convertIntToByteArray(version);
    GenericSecretVault.setValue(context, "vaultVersion", data);
  }

  /**
   * Migrates applications and MAM data to the Avatar flow if the generic vault is below version 2.
   *
   */
  public static void migrateToAvatar(Context context) {

    // The version is written only after both migrations return. If either throws, the version
    // stays below 2 and the migration runs again next time.
    int version = getGenericVaultVersion(context);
    if(version < 2) {
      logger.d("Generic vault at version " + version + ", upgrading...");
      Application.migrateApplicationToAvatar(context);
      MobileAppManagement.migrateMAMToAvatar(context);
      setGenericVaultVersion(context, 2);
      logger.d("Generic vault upgraded to version 2");
    }
    else{
      logger.d("Generic vault already at version " + version);
    }
  }

  /**
   * Migrates the sensitive data from db fields to vault.
   *
   * @param context
   */
  public static void migrateSensitiveDataToVaultsFromDb(Context context){
    // Only the account with row id 1 is migrated. An InvalidEntropyException is logged and ends
    // the migration.
    try {
      logger.d("Migrating sensitive data from vaults to Db");
      AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
      Account account = AccountHelper.getAccount(dbHelper, 1);
      if(account != null){
        byte[] legacyMarker = Utils.convertIntToByteArray(LEGACY_FLAG);
        if(account.isOfflinePasswordFlagEnabled()){
          logger.d("Offline Password Flag enabled. Migrating WorxPin hash,salt and history to vaults");
          // Copied hashes get the legacy count and the legacy marker. validateOfflinePassword
          // rewrites them in the current form after the first correct passcode.
          byte[] iterationCountBytes = Utils.convertIntToByteArray(WORXPIN_LEGACY_ITERATION_COUNT);
          EntropySecretVault.setValue(context, "worxPinHash", account.m_OfflinePasswordCipher);
          EntropySecretVault.setValue(context, "worxPinSalt", account.m_encryptionSalt);
          EntropySecretVault.setValue(context, "worxPinIterationCount", iterationCountBytes);
          EntropySecretVault.setValue(context, "worxPinHashLegacy", legacyMarker);

          if(account.isPasswordCachingFlagEnabled() && account.m_passwordCipher != null){
            // The database AD password cipher is stored with the legacy marker, so
            // getADPasswordFromWorxPin re-encrypts it on first use.
            saveADPasswordToVault(account, "agPasswordEncryptedWithWorxPin", account.m_passwordCipher, true);
          }
        }
        else{
          logger.d("Offline Password flag is disabled. Migrating Random number and encrypted random number to vaults");
          AuthenticationInfo authenticationInfo = AuthenticationInfoHelper.get(dbHelper, 1);
          if(authenticationInfo != null){
            byte[] randomNumberArray = Utils.convertIntToByteArray(authenticationInfo.getRandomNumber());
            byte[] encryptedRandomNumberArray = Utils.convertIntToByteArray(authenticationInfo.getEncryptedRandomNumber());
            // The random-number pair is stored as two 4-byte ints and marked legacy, so the int
            // comparison path checks it. The database row is deleted after the copy.
            EntropySecretVault.setValue(context, "adPasswordRandomNumberLegacy", legacyMarker);
            EntropySecretVault.setValue(context, "adPasswordRandomNumber", randomNumberArray);
            EntropySecretVault.setValue(context, "adPasswordEncryptedRandomNumber", encryptedRandomNumberArray);
            authenticationInfo.delete();
          }
          else{
            logger.d("There is no random number and encrypted random number to migrate");
          }
        }
      }
    } catch (InvalidEntropyException exception) {
      logger.e("Unable to migrate data from vaults to db");
      exception.printStackTrace();
    }
  }


  /**
   * Saves in the current form: this overload clears any legacy marker for the passcode-keyed
   * cipher.
   */
  private static boolean saveADPasswordToVault(Account account, String key, byte[] value) throws InvalidEntropyException {
    return saveADPasswordToVault(account, key, value, false);
  }

  private static boolean saveADPasswordToVault(Account account, String key, byte[] value, boolean isLegacy) throws InvalidEntropyException {
    // m_passwordActuallySaved follows the result of setValue and is written to the row right away,
    // so a failed save marks the password as not saved.
    boolean retValue = EntropySecretVault.setValue(Monitor.getAppContext(), key, value);
    account.m_passwordActuallySaved = retValue ? 1 : 0;
    account.update();
    if ("agPassword".equalsIgnoreCase(key)) {
      logger.d("PlainText ADPasword saved in UE vault");
    } else if ("agPasswordEncryptedWithWorxPin".equalsIgnoreCase(key)) {
      logger.d("Saved the AD password which is encrypted with worxpin, in UE vault with has entropy set to default. Legacy? " + isLegacy);
      // The legacy marker is kept only for the passcode-keyed cipher. Any save that is not legacy
      // deletes it.
      if(isLegacy) {
        EntropySecretVault.setValue(Monitor.getAppContext(), "agPasswordEncryptedWithWorxPinLegacy", Utils.convertIntToByteArray(1));
      } else {
        EntropySecretVault.deleteItem(Monitor.getAppContext(), "agPasswordEncryptedWithWorxPinLegacy");
      }
    } else {
      logger.d("saveADPasswordToVault called with unknown key");
    }
    return retValue;
  }

  /**
   * The plain key is tried first. The encrypted key is tried only when nothing was deleted under
   * agPassword, so a call with both present removes only the plain one.
   */
  private static void deleteADPasswordFromVault(Account account) throws InvalidEntropyException{
    if(EntropySecretVault.deleteItem(Monitor.getAppContext(), ("agPassword"))) {
      account.m_passwordActuallySaved = 0;
      logger.d("PlainText ADPasword deleted from in UE vault");
    }
    else if(EntropySecretVault.deleteItem(Monitor.getAppContext(), ("agPasswordEncryptedWithWorxPin"))) {
      account.m_passwordActuallySaved = 0;
      logger.d("ADPassword which was encrypted with WorxPin was deleted from UE vault");
      EntropySecretVault.deleteItem(Monitor.getAppContext(), "agPasswordEncryptedWithWorxPinLegacy");
    }
    else {
      logger.d("deleteADPasswordFromVault called but AD password was not saved inside vault");
    }
    // The account row is written even when nothing was deleted.
    account.update();
  }

  /**
   * This method deletes the WorxPin history and resets the creation time and expiry of the WorxPin.
   * @param account
   * @throws InvalidEntropyException
   */
  private static boolean deleteWorxPinHistoryAndCreationTime(Account account) throws InvalidEntropyException{
    logger.d("deleteWorxPinHistoryAndCreationTime called");
    // Returns whether the history entry was deleted. The creation time and expiry are reset and
    // saved either way.
    boolean retValue = GenericSecretVault.deleteItem(Monitor.getAppContext(), "worxPinHistory");
    account.m_offlinePasswordCreationTime = 0;
    account.m_isOfflinePasswordExpired = 0;
    account.update();
    return retValue;

  }

  /**
   * This method resets the creation time and expiry of the worxpin.
   * @param account
   * @throws InvalidEntropyException
   */
  private static void deleteWorxPinCreationTimeAndExpiry(Account account) throws InvalidEntropyException{
    // Unlike deleteWorxPinHistoryAndCreationTime, the passcode history is kept.
    logger.d("deleteWorxPinCreationTimeAndExpiry called");
    account.m_offlinePasswordCreationTime = 0;
    account.m_isOfflinePasswordExpired = 0;
    account.update();

  }

  /**
   * The count and the legacy marker go too, so later reads see a count of 0, which fails the
   * minimum check, and a missing legacy flag.
   */
  private static void deleteWorxPinHashAndSalt(Context appContext) throws InvalidEntropyException{
    EntropySecretVault.deleteItem(appContext, "worxPinSalt");
    EntropySecretVault.deleteItem(appContext, "worxPinHash");
    EntropySecretVault.deleteItem(appContext, "worxPinIterationCount");
    EntropySecretVault.deleteItem(appContext, "worxPinHashLegacy");
  }

  /**
   * Clears the worxPin hash and salt, the AD password random numbers and the AD password
   * encrypted with the worxPin. The plain text AD password is kept.
   * @throws InvalidEntropyException
   */
  private static void clearWorxPinFromVault() throws InvalidEntropyException
  {
    // The plain agPassword entry is kept, so the AD password survives when the vault entropy
    // changes.
    Context appContext = Monitor.getAppContext();
    deleteWorxPinHashAndSalt(appContext);
    EntropySecretVault.deleteItem(appContext, "adPasswordRandomNumber");
    EntropySecretVault.deleteItem(appContext, "adPasswordEncryptedRandomNumber");
    EntropySecretVault.deleteItem(appContext, "agPasswordEncryptedWithWorxPin");
    EntropySecretVault.deleteItem(appContext, "agPasswordEncryptedWithWorxPinLegacy");
  }

  private static boolean isLegacyFlagSet(Context appContext, String flagName) throws InvalidEntropyException {
    byte[] flagAsBytes = EntropySecretVault.getValue(appContext, flagName);
    // A missing entry converts to 0, so only a stored value equal to LEGACY_FLAG counts as set.
    int flagAsInt = Utils.convertByteArrayToInt(flagAsBytes, 0);
    return (flagAsInt == LEGACY_FLAG);
  }

  /**
   * Sets a new creation time, clears the expired flag and writes the account row, which starts a
   * new expiry period for the passcode.
   */
  private static void updateWorxPinCreationTime(Account account) {
    logger.d("updateWorxPinCreationTime with the current time");
    account.m_offlinePasswordCreationTime = Calendar.getInstance().getTimeInMillis();
    account.m_isOfflinePasswordExpired = 0;
    account.update();
  }

  /**
   * The old passcode is encrypted under a key derived from itself, with a fresh salt and the
   * default count, the same self-keyed form used for the current passcode hash.
   */
  public static void addToPasswordHistory(String oldWorxPin, int historyMaxLength) {
    byte[] salt = SecretKeySecurity.getRandomSalt();
    int iterationCount = WORXPIN_DEFAULT_ITERATION_COUNT;
    SecretKeyEncryptor encryptor = new SecretKeyEncryptor(oldWorxPin.toCharArray(), salt, iterationCount);
    byte[] oldworxPinCipher = encryptor.getCipherText(Utils.convertStringToBytes(oldWorxPin));
    addToPasswordHistory(oldworxPinCipher, salt, iterationCount, historyMaxLength);
  }

  /**
   * A null salt adds nothing and leaves the stored history as it is.
   */
  public static void addToPasswordHistory(byte[] passwordCipher, byte[] salt, int iterationCount, int historyMaxLength) {
    if(salt != null)
      addToPasswordHistoryWithSalt(passwordCipher, salt, iterationCount, historyMaxLength);
  }

  /**
   * Holds one history entry: the passcode cipher plus the salt and count needed to derive its key.
   * The getters return the stored arrays themselves.
   */
  public static class OfflinePasswordHistoryDetail{

    private byte[] m_pwdCipher ;
    private byte[] m_salt ;
    private int m_iterationCount;

    public OfflinePasswordHistoryDetail(byte[] pwdCipher, byte[] salt, int iterationCount) {
      this.m_pwdCipher = pwdCipher;
      this.m_salt = salt;
      this.m_iterationCount = iterationCount;
    }

    public byte[] getSalt() {
      return m_salt;
    }

    public byte[] getPassword() {
      return m_pwdCipher;
    }

    public int getIterationCount() {
      return m_iterationCount;
    }
  }

  /**
   * Read the password history from the secret vault and return the corresponding array
   * of OfflinePassword History objects.
   *
   */
  public static ArrayList<OfflinePasswordHistoryDetail> getOfflinePasswordHistory() {
    // Returns an empty list when no history is stored. Parsing stops at the first bad record and
    // keeps the records read before it.
    ArrayList<OfflinePasswordHistoryDetail> offlinePasswordHistoryList = new ArrayList<>();
    byte[] m_OfflinePasswordHistory = GenericSecretVault.getValue(Monitor.getAppContext(), "worxPinHistory");
    if(m_OfflinePasswordHistory != null) {
      ByteArrayInputStream input = new ByteArrayInputStream(m_OfflinePasswordHistory);
      // Each record is three length-prefixed fields: salt, count and cipher. For example, a
      // 16-byte salt, a 4-byte count and a 32-byte cipher take 4+16+4+4+4+32 = 64 bytes.
      int recordLength = 4; // size of the length prefix of each field
      byte[] sizeArray = new byte[recordLength];
      byte[] salt;
      byte[] password;
      byte[] iterationCountBytes;
      int iterationCount;

      // At least 8 bytes must remain to read the salt and count prefixes. A shorter tail is
      // ignored.
      while(input.available() >= (2 * recordLength)) {
        try {
          salt = readFromInputStream(sizeArray, input);
          iterationCountBytes = readFromInputStream(sizeArray, input);
          iterationCount = Utils.convertByteArrayToInt(iterationCountBytes, 0);
          // A count below the minimum or a missing salt stops parsing, and the partial record is
          // dropped.
          if(iterationCount < WORXPIN_MINIMUM_ITERATION_COUNT || salt == null){
            break;
          }
          password = readFromInputStream(sizeArray, input);
          if(password != null) {
            offlinePasswordHistoryList.add(new OfflinePasswordHistoryDetail(password, salt, iterationCount));
          } else {
            break;
          }
        } catch (IOException e) {
            e.printStackTrace();
            break;
        }
      }
    }
    return offlinePasswordHistoryList;
  }

  public static void addToPasswordHistoryWithSalt (byte[] passwordCipher, byte[] salt, int iterationCount, int historyMaxLength) {

    // A maximum of 0 or less deletes the whole history. Otherwise the list is read, extended,
    // trimmed and written back as one blob.
    if(historyMaxLength > 0) {
      ArrayList<OfflinePasswordHistoryDetail> passwordHistory = getOfflinePasswordHistory();
      if((passwordCipher != null) && (salt != null)) {
        passwordHistory.add(new OfflinePasswordHistoryDetail(passwordCipher, salt, iterationCount));
      }

      // The oldest entries sit at the front. For example, with a maximum of 3 and 3 stored
      // entries, adding one gives 4, and removing index 0 keeps the 3 newest.
      while(passwordHistory.size() > historyMaxLength) {
        passwordHistory.remove(0);
      }

      ByteArrayOutputStream os = new ByteArrayOutputStream();

      // Each entry is written in the same salt, count, cipher order that getOfflinePasswordHistory
      // reads.
      for (OfflinePasswordHistoryDetail passDetail: passwordHistory) {
        try {
          byte[] iterationCountBytes = Utils.convertIntToByteArray(passDetail.getIterationCount());
          writeToStream(passDetail.getSalt(), os);
          writeToStream(iterationCountBytes, os);
          writeToStream(passDetail.getPassword(), os);
        } catch (IOException e) {
          e.printStackTrace();
          break;
        }
      }
      GenericSecretVault.setValue(Monitor.getAppContext(), "worxPinHistory", os.toByteArray());
    } else {
      GenericSecretVault.deleteItem(Monitor.getAppContext(), "worxPinHistory");
    }
  }

  /**
   * Reads a 4-byte length prefix and then that many bytes. Returns null when the prefix is short,
   * the length is 0 or negative, or the body is cut off.
   */
  private static byte[] readFromInputStream(byte[] sizeArrayBuffer, ByteArrayInputStream input) throws IOException {
    byte[] result = null;
    // The shared buffer is zeroed so that a short read cannot leave bytes from the previous prefix
    // behind.
    Arrays.fill(sizeArrayBuffer, (byte)0);
    if ((sizeArrayBuffer.length) == input.read(sizeArrayBuffer)) {
      int readLength = Utils.convertByteArrayToInt(sizeArrayBuffer, 0);
      if (readLength > 0) {
        result = new byte[readLength];
        if (input.read(result) != readLength) {
          result = null;
        }
      }
    }
    return result;
  }

  /**
   * Writes the array length as a 4-byte int, then the array, which is the layout
   * readFromInputStream expects.
   */
  private static void writeToStream (byte[] input, ByteArrayOutputStream os) throws IOException {
    os.write(Utils.convertIntToByteArray(input.length));
    os.write(input);
  }
}
