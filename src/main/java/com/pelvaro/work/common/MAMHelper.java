/*
 * Decides how a managed-app account is added or re-enrolled from a server address and credentials,
 * and reads or removes stored profiles. getMAMAccountAddIntent runs server autodiscovery and
 * returns one of two intents: one opens AllInOneActivity set to the MDM type, the other opens
 * FTUAddAccountActivity with the discovered URL, server type and the user's input. The re-enroll
 * paths strip a domain prefix from the user name and look for a stored profile matching the
 * address and name. On a match they re-enroll the first stored profile; otherwise
 * getMAMAccountReEnrollIntent deletes that profile and falls back to the add path. Database access
 * goes through AndroidDatabaseHelper.getHelper, called once per public method.
 */
package com.pelvaro.work.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.Utils;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.activities.FTUAddAccountActivity;
import com.pelvaro.work.common.discover.AutoDiscoverClient;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;

import java.net.MalformedURLException;

public class MAMHelper {
    /**
     * Returns null only when serverAddress is null or empty. Otherwise both catch blocks build the
     * same MDM fallback as an unknown server, so a non-null intent comes back. The address is
     * trimmed before it becomes a URL, so " host " and "host" are discovered alike. Exception
     * types other than the two caught ones propagate to the caller.
     */
    public static Intent getMAMAccountAddIntent(Context context,
                                     String serverAddress,
                                     String upn,
                                     String password){
        Intent resultIntent = null;
        if(!TextUtils.isEmpty(serverAddress)) {

            try {
                AutoDiscoveryResult result = AutoDiscoverClient.autodiscoverAGOrAppCServer(
                        new DSClientExecutionContext(null, context.getApplicationContext()),
                        Utils.addressToUrl(serverAddress.trim()));

                com.pelvaro.work.Constants.ServerType serverType = result.getServerType();

                // UNKNOWN and ZDM-type servers both go to the MDM setup screen; only the other
                // server types reach the account-add screen.
                if (serverType == com.pelvaro.work.Constants.ServerType.UNKNOWN ||
                        TellelinHelper.isZDMServerType(serverType)) {
                    resultIntent = new Intent(context, AllInOneActivity.class);
                    resultIntent.putExtra("typeOfServerIntentKey",
                            ServerType.MDM_TYPE.name());
                } else {
                    // The key manager travels through a static field, not the intent, so it must
                    // be set before FTUAddAccountActivity starts. It stays there for any later
                    // reader.
                    FTUAddAccountActivity.m_keyManager = result.getKeyManager();

                    resultIntent = new Intent(context, FTUAddAccountActivity.class);
                    resultIntent.putExtra("serverAddressIntentKey", result.getUrl());
                    resultIntent.putExtra("serverTypeIntentKey", result.getServerType());
                    // The raw, untrimmed user input is passed here, next to the discovered URL in
                    // serverAddressIntentKey.
                    resultIntent.putExtra("userInputEmailOrServerAddressIntentKey", serverAddress);
                    resultIntent.putExtra("userInputUsernameIntentKey", upn);
                    resultIntent.putExtra("userInputPasswordIntentKey", password);
                    resultIntent.putExtra("agAuthResultKey", result.getAGAuthResult());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                resultIntent = new Intent(context, AllInOneActivity.class);
                resultIntent.putExtra("typeOfServerIntentKey",
                        ServerType.MDM_TYPE.name());

            } catch (DeliveryServicesException e) {
                e.printStackTrace();
                resultIntent = new Intent(context, AllInOneActivity.class);
                resultIntent.putExtra("typeOfServerIntentKey",
                        ServerType.MDM_TYPE.name());
            }
        }
        return resultIntent;
    }
    /**
     * Returns null for an empty address. Otherwise it returns a launch intent after re-enrolling,
     * the MDM screen when no profile row exists, or the add-flow intent from
     * getMAMAccountAddIntent.
     */
    public static Intent getMAMAccountReEnrollIntent(Context context,
                                     String serverAddress,
                                     String upn,
                                     String password) {
        Intent resultIntent = null;
        if (!TextUtils.isEmpty(serverAddress)) {
            Context applicationContext = context.getApplicationContext();

            AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
            // Strip the domain part of a "domain\\user" name
            String usernameStr = upn;
            if (upn.contains("\\")) {
                String[] strArray = upn.split("\\\\");
                if (strArray != null && strArray.length == 2) {
                    usernameStr = strArray[1];
                }
            }
            // The lookup uses serverAddress exactly as given, not trimmed or resolved by
            // discovery, together with the stripped user name.
            boolean isAccountAlreadyConfigured = AccountHelper.isProfilePresentForCredentials(dbHelper, serverAddress, usernameStr);
            if (isAccountAlreadyConfigured) {
                try {
                    // The profile re-enrolled is the first row from getConfiguredMDMMAMAccountId,
                    // which is fetched separately from the credential match above.
                    int profileRowID = getConfiguredMDMMAMAccountId(dbHelper);
                    if (profileRowID != -1) {
                        DSClientExecutionContext executionContext = new DSClientExecutionContext(null, applicationContext);
                        ProfileData profileData = ProfileManager.getProfile(dbHelper, profileRowID);
                        if (profileData != null) {
                            // onReEnroll receives the new password before onReEnrollComplete runs.
                            // Both are skipped when no profile object loads, but the launch intent
                            // is still returned.
                            profileData.onReEnroll(executionContext, applicationContext, password);
                            profileData.onReEnrollComplete(executionContext, applicationContext);
                        }
                        resultIntent = LaunchIntentClient.getLaunchIntent(applicationContext, new Intent());
                    } else {
                        resultIntent = new Intent(context, AllInOneActivity.class);
                        resultIntent.putExtra("typeOfServerIntentKey", ServerType.MDM_TYPE.name());
                    }
                } catch (DeliveryServicesException e) {
                    e.printStackTrace();
                    // A re-enroll failure still sends the user to the normal launch intent rather
                    // than to setup.
                    resultIntent = LaunchIntentClient.getLaunchIntent(applicationContext, new Intent());
                }
            } else {
                // No profile matches these credentials, so the first stored profile, if any, is
                // deleted before the add flow starts for the new ones.
                deleteAnyMAMAccountConfigured(applicationContext, dbHelper);
                resultIntent = getMAMAccountAddIntent(context, serverAddress, upn, password);
            }
        }
        return resultIntent;
    }

    public static boolean isMAMAccountPresentWithAddress(Context context, String serverAddress) {
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        return AccountHelper.isProfilePresentWithServerAddress(dbHelper, serverAddress);
    }

    public static boolean isAnyMAMAccountConfigured(Context context) {
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        return AccountHelper.isAnyAccountConfigured(dbHelper);
    }

    /**
     * Public entry point: it obtains the helper from the context and delegates to the private
     * overload.
     */
    public static void deleteAnyMAMAccountConfigured(Context context) {
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);

        deleteAnyMAMAccountConfigured(context, dbHelper);
    }

    /**
     * Mirrors the match logic of getMAMAccountReEnrollIntent but only calls onReEnrollComplete,
     * with no password. Every failure is logged instead of returned, and nothing is deleted on a
     * mismatch.
     */
    public static void onMAMAccountReEnrolled(Context context, String serverAddress, String upn) {
        if (!TextUtils.isEmpty(serverAddress)) {
            Context applicationContext = context.getApplicationContext();
            AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
            String usernameStr = upn;
            if (upn.contains("\\")) {
                String[] strArray = upn.split("\\\\");
                if (strArray != null && strArray.length == 2) {
                    usernameStr = strArray[1];
                }
            }
            boolean isAccountAlreadyConfigured = AccountHelper.isProfilePresentForCredentials(dbHelper, serverAddress, usernameStr);
            if (isAccountAlreadyConfigured) {
                try {
                    int profileRowID = getConfiguredMDMMAMAccountId(dbHelper);
                    if (profileRowID != -1) {
                        DSClientExecutionContext executionContext = new DSClientExecutionContext(null, applicationContext);
                        ProfileData profileData = ProfileManager.getProfile(dbHelper, profileRowID);
                        if (profileData != null) {
                            profileData.onReEnrollComplete(executionContext, applicationContext);
                        } else {
                            Logger.e(MAMHelper.class.getSimpleName(), "onMAMAccountReEnrolled : " +
                                    "profileData is null for " +
                                    "profileId" + profileRowID);
                        }
                    } else {
                        Logger.e(MAMHelper.class.getSimpleName(), "onMAMAccountReEnrolled : " +
                                "Invalid Profile ID");
                    }
                } catch (DeliveryServicesException ex) {
                    ex.printStackTrace();
                    Logger.e(MAMHelper.class.getSimpleName(), "onMAMAccountReEnrolled : " +
                            "Invalid Profile ID");
                }
            } else {
                Logger.w(MAMHelper.class.getSimpleName(), "onMAMAccountReEnrolled : " +
                        "No MAM Account configured");
            }
        } else {
            Logger.w(MAMHelper.class.getSimpleName(), "onMAMAccountReEnrolled : " +
                    "serverAddress passed is null or empty");
        }
    }

    // Returns the row id of the first configured profile, or -1 if there is none
    private static int getConfiguredMDMMAMAccountId(AndroidDatabaseHelper dbHelper) {
        int profileRowID = -1;
        // profileType is fetched but only _id is read. "First" means whatever order
        // AccountHelper's query yields.
        Cursor cursor = AccountHelper.getAllProfilesWithColumns(dbHelper,
                new String[]{"_id", "profileType"});

        if (cursor.moveToFirst()) {
            profileRowID = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        // The cursor is closed on both the empty and non-empty paths before the id is returned.
        cursor.close();
        return profileRowID;
    }

    /**
     * Does nothing when no profile row exists. Otherwise the controller's DELETING_ACCOUNT
     * operation and the cancellation check run before the database row is removed.
     */
    private static void deleteAnyMAMAccountConfigured(Context applicationContext, AndroidDatabaseHelper dbHelper) {
        int profileRowID = getConfiguredMDMMAMAccountId(dbHelper);
        if (profileRowID != -1) {
            try {
                DSClientExecutionContext executionContext = new DSClientExecutionContext(null, applicationContext);
                ProfileData profileData = ProfileManager.getProfile(dbHelper, profileRowID);
                if (profileData != null) {
                    ProfileController profileController = ProfileController.getInstance(applicationContext, profileRowID);
                    // This runs only when the profile object loads. deleteAccount below still runs
                    // when it is null.
                    profileController.doOperation(executionContext, ProfileControllerConstants.DELETING_ACCOUNT);
                    executionContext.throwIfCancelled();
                }
                ProfileManager.getInstance().deleteAccount(executionContext, dbHelper, profileRowID);
            } catch (DeliveryServicesException dse) {
                dse.printStackTrace();
            }
        }
    }

    /**
     * Falls back to 30 when no row exists for profileId; otherwise it returns the stored column
     * value unchanged.
     */
    public static long getInactivityTimer(Context context, int profileId) {
        long inactivityTimer = 30L;
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        Cursor cursor = AccountHelper.getProfileWithColumns(dbHelper, profileId,
                new String[]{"_id", "inactivityTimer"});

        if (cursor.moveToFirst()) {
            inactivityTimer = cursor.getLong(cursor.getColumnIndex("inactivityTimer"));
        }
        cursor.close();
        return inactivityTimer;
    }
}
