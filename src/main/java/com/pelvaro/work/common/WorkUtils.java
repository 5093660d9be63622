/*
 * Stores and reads the app's work settings as typed values in one private Android
 * SharedPreferences file, and derives a few device states from them and from other helpers. Each
 * setter opens an editor on that file, writes one key and saves it with either apply() or
 * commit(). Each getter reads one key and falls back to a fixed default when the key is absent.
 * getServerType and isMAMAccountMissing combine the stored AppC URL and the MDM enrollment flag
 * with MAMHelper and SharedDevice lookups, so their answers follow whatever setAppCURL and
 * setMDMEnrolled last saved. The class keeps no state of its own: every call goes back to the
 * preferences file, and after clearMAMSettings every getter returns its default.
 */
package com.pelvaro.work.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.location.geofence.policy.GeofencePolicy;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.avenger.communication.ServletDef;
import com.tellelin.avenger.configuration.PackageInstallation;
import com.tellelin.avenger.samsungmdm.Apps;
import com.tellelin.avenger.samsungmdm.Check;

/**
 * Getters and setters over the single private preferences file "workSettings". Every key lives
 * there, so clearMAMSettings wipes all of them.
 */
public class WorkUtils {
    /**
     * Public so other classes can name the same file. Any key written under this file name is also
     * erased by clearMAMSettings.
     */
    public static final String SHARED_PREF_SETTINGS = "workSettings";

    /**
     * These string values are the names stored on disk. Changing one leaves data saved under the
     * old name unread, and the matching getter then returns its default.
     */
    private static final String SHARED_PREF_DEVICE_ID = "deviceId";
    private static final String SHARED_PREF_AG_URL = "agURL";
    private static final String SHARED_PREF_ROOTED = "rooted";
    private static final String SHARED_PREF_MDM_CONNECT_SUCCESS = "mdmConnectSuccess";
    private static final String SHARED_PREF_APPC_URL = "appcURL";
    private static final String SHARED_PREF_MDM_ENROLLED = "mdmEnrolled";
    private static final String SHARED_PREF_GTA_URL = "gtaURL";
    private static final String SHARED_PREF_GTA_EMAIL = "gtaEmail";
    private static final String SHARED_PREF_SUPPORT_PHONE = "supportPhone";
    private static final String SHARED_PREF_SUPPORT_EMAIL = "supportEmail";
    private static final String SHARED_PREF_MDM_ENROLL_REQUIRED = "mdmEnrollRequired";
    /**
     * Stored names need not match the constant names. This key and the next ones carry a zdm
     * prefix, and SHARED_PREF_AG_CLIENT_CERT_ENABLED is stored as agClientCertPresent.
     */
    private static final String SHARED_PREF_MIGRATE_CERT_PASSWORD = "zdmMigrateCertPassword";
    private static final String SHARED_PREF_IGNORE_NEW_IMEI = "zdmIgnoreNewIMEI";
    private static final String SHARED_PREF_AG_CLIENT_CERT_ENABLED = "agClientCertPresent";
    private static final String SHARED_PREF_APP_DOWNLOAD_TRACK_ENABLED = "appDownloadTrack";
    private static final String SHARED_PREF_ZDM_SERVER_PRESENT = "zdmServerPresent";
    private static final String SHARED_PREF_AW_ENABLED_KEY = "zdmAWEnabled";

    public static void setAWEnabled(Context context, boolean awEnabled) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_AW_ENABLED_KEY, awEnabled);
        // apply() writes to disk in the background. Reads in this process see the new value at
        // once, but a crash before the write finishes can lose it.
        shEditor.apply();
    }

    /**
     * Returns false when the key was never written or after clearMAMSettings.
     */
    public static boolean isAWEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getBoolean(SHARED_PREF_AW_ENABLED_KEY, false);
    }

    /**
     * The value the caller passes as newIMEIAddedCheckDigit is stored under the ignore-new-IMEI
     * key.
     */
    public static void setIgnoreNewIMEI(Context context, boolean newIMEIAddedCheckDigit) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_IGNORE_NEW_IMEI, newIMEIAddedCheckDigit);
        shEditor.apply();
    }

    /**
     * Reads the value saved by setIgnoreNewIMEI, with false as the default.
     */
    public static boolean ignoreNewIMEI(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getBoolean(SHARED_PREF_IGNORE_NEW_IMEI, false);
    }

    /**
     * Pairs with isCertPasswordMigrationRequired. Because that getter defaults to true, only an
     * explicit false stops it from reporting a required migration.
     */
    public static void setMigrateCertPasswordRequired(Context context, boolean migrateCertPassword) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_MIGRATE_CERT_PASSWORD, migrateCertPassword);
        shEditor.apply();
    }

    public static boolean isCertPasswordMigrationRequired(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        // Defaults to true, so the migration counts as required until it is set false.
        return settings.getBoolean(SHARED_PREF_MIGRATE_CERT_PASSWORD, true);
    }

    /**
     * Saved with apply(), so isAGClientCertEnabled in this process sees the new value at once,
     * though the disk write may still be pending.
     */
    public static void setAGClientCertEnabled(Context context, boolean agClientCertEnabled) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_AG_CLIENT_CERT_ENABLED, agClientCertEnabled);
        shEditor.apply();
    }

    public static boolean isAGClientCertEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getBoolean(SHARED_PREF_AG_CLIENT_CERT_ENABLED, false);
    }

    public static void setAppDownloadTrackEnabled(Context context, boolean appDownloadTrack) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_APP_DOWNLOAD_TRACK_ENABLED, appDownloadTrack);
        shEditor.apply();
    }

    /**
     * False until setAppDownloadTrackEnabled(context, true) has been called, and false again after
     * clearMAMSettings.
     */
    public static boolean isAppDownloadTrackEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getBoolean(SHARED_PREF_APP_DOWNLOAD_TRACK_ENABLED, false);
    }

    /**
     * Pairs with isZDMServerPresent, which reports true until false is stored here.
     */
    public static void setZDMServerPresent(Context context, boolean isZDMServerPresent) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_ZDM_SERVER_PRESENT, isZDMServerPresent);
        shEditor.apply();
    }

    public static boolean isZDMServerPresent(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        // Defaults to true, so a ZDM server counts as present until it is set false.
        return settings.getBoolean(SHARED_PREF_ZDM_SERVER_PRESENT, true);
    }

    /**
     * Neither branch reads workSettings, so the answer does not depend on anything stored by this
     * class.
     */
    public static boolean isMDMInstalledApp(Context context, String packageName) {
        // Devices with the Samsung API answer from Samsung's managed-app list; all others answer
        // from PackageInstallation.
        if (Check.haveSamsungAPI(context))
            return Apps.isManaged(context, packageName);
        else
            return PackageInstallation.isManaged(context, packageName);
    }

    /**
     * The result reflects PackageInstallation's current entries, so it can change between two
     * calls without any write to workSettings.
     */
    public static boolean isManagedAppInstalling(Context context, String packageName) {
        // True only while PackageInstallation holds an entry for the package; the context is not
        // consulted.
        return PackageInstallation.get(packageName) != null;
    }

    /**
     * The checks run left to right with short-circuiting, so getPolicy is not called at all when
     * the geofence is disabled.
     */
    public static boolean isGeofenceBreached(Context context) {
        // All three checks must hold. A disabled geofence or a missing policy counts as not
        // breached.
        if (GeofencePolicyManager.isGeofenceEnabled(context) &&
                null != GeofencePolicyManager.getPolicy(context) &&
                GeofencePolicyManager.getPolicy(context).getStatus() == GeofencePolicy.Status.BREACHED)
            return true;
        else return false;
    }

    /**
     * Worked case: AppC URL stored, no account with that address, device not shared, so the result
     * is true. With no URL stored, getAppCURL returns null, TextUtils.isEmpty(null) is true, and
     * the result is false. Whenever this returns true, getServerType skips its managed-app branch
     * and returns MDM_TYPE or INAVLID.
     */
    public static boolean isMAMAccountMissing(Context context) {
        // Same test as the managed-app branch of getServerType with the account check negated. It
        // is true when an AppC URL is stored but no account matches it, and SharedDevice status is
        // 0.
        return (!TextUtils.isEmpty(WorkUtils.getAppCURL(context)) &&
                !MAMHelper.isMAMAccountPresentWithAddress(
                        context,
                        WorkUtils.getAppCURL(context))
                && SharedDevice.getStatus(context) == SharedDevice.STATUS_NOT_SHARED);
    }

    /**
     * getAppCURL is read twice, once for the empty test and once for the account lookup, and each
     * read goes to the preferences file.
     */
    public static ServerType getServerType(Context context) {
        ServerType type;
        // Managed-app mode needs a stored AppC URL, a profile with that address, and SharedDevice
        // status 0. MDM enrollment then picks between the combined type and the plain one.
        if (!TextUtils.isEmpty(getAppCURL(context)) &&
                MAMHelper.isMAMAccountPresentWithAddress(
                        context,
                        getAppCURL(context))
                && SharedDevice.getStatus(context) == SharedDevice.STATUS_NOT_SHARED) {
            // Worked cases: URL stored, matching account, not shared and enrolled gives
            // MAM_MDM_TYPE; the same but not enrolled gives MAM_TYPE.
            type = isMDMEnrolled(context) ? ServerType.MAM_MDM_TYPE : ServerType.MAM_TYPE;
        } else {
            // With no managed-app account, the result is MDM_TYPE only when enrolled, otherwise
            // INAVLID.
            type = isMDMEnrolled(context) ? ServerType.MDM_TYPE : ServerType.INAVLID;
        }
        // On a fresh or cleared store the URL is null and isMDMEnrolled defaults to false, so the
        // result is INAVLID.
        return type;
    }

    /**
     * The address comes from TellelinHelper's server info, not from a key in workSettings.
     */
    public static String getZDMServerAddress(Context context) {
        ServletDef sdef = TellelinHelper.getServerInfo(context);
        // Null when no server info is stored.
        return sdef != null ? sdef.getServer() : null;
    }

    /**
     * getServerType reads this flag in both of its branches, so a change here can switch its
     * result between the MAM_MDM and MAM types or between MDM_TYPE and INAVLID.
     */
    public static void setMDMEnrolled(Context context, boolean mdmEnrolled) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_MDM_ENROLLED, mdmEnrolled);
        // commit() writes synchronously on the calling thread, so the value is on disk before the
        // method returns, unlike the apply() setters.
        shEditor.commit();
    }

    public static boolean isMDMEnrolled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getBoolean(SHARED_PREF_MDM_ENROLLED, false);
    }

    /**
     * Saved with apply(), so isMDMConnectionOK in this process sees the new value at once.
     */
    public static void setMDMConnectionOK(Context context, boolean connectSuccess) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_MDM_CONNECT_SUCCESS, connectSuccess);
        shEditor.apply();
    }

    public static boolean isMDMConnectionOK(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        // Defaults to true, so an unset connection state counts as OK.
        return settings.getBoolean(SHARED_PREF_MDM_CONNECT_SUCCESS, true);
    }

    /**
     * Saved with commit(), so the flag is on disk when this returns.
     */
    public static void setRooted(Context context, boolean rooted) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_ROOTED, rooted);
        shEditor.commit();
    }

    public static boolean isRooted(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getBoolean(SHARED_PREF_ROOTED, false);
    }

    /**
     * Returns null when no AG URL was stored.
     */
    public static String getAGURL(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getString(SHARED_PREF_AG_URL, null);
    }

    /**
     * Per the SharedPreferences contract, putString with a null value removes the key, so
     * setAGURL(context, null) makes getAGURL return its null default again.
     */
    public static void setAGURL(Context context, String agUrl) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putString(SHARED_PREF_AG_URL, agUrl);
        shEditor.commit();
    }

    /**
     * getServerType and isMAMAccountMissing treat a null and an empty result the same, because
     * both go through TextUtils.isEmpty.
     */
    public static String getAppCURL(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getString(SHARED_PREF_APPC_URL, null);
    }

    /**
     * Storing null or an empty string here sends getServerType to its non-managed branch and makes
     * isMAMAccountMissing return false.
     */
    public static void setAppCURL(Context context, String appCUrl) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putString(SHARED_PREF_APPC_URL, appCUrl);
        shEditor.commit();
    }

    /**
     * Returns null until setDeviceId has stored a value, and again after clearMAMSettings.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getString(SHARED_PREF_DEVICE_ID, null);
    }

    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putString(SHARED_PREF_DEVICE_ID, deviceId);
        shEditor.commit();
    }

    public static String getGTAURL(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getString(SHARED_PREF_GTA_URL, null);
    }

    /**
     * Like the other string setters, this writes with commit(), so the value is on disk before the
     * method returns.
     */
    public static void setGTAURL(Context context, String gtaURL) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putString(SHARED_PREF_GTA_URL, gtaURL);
        shEditor.commit();
    }

    public static String getGTAEmail(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getString(SHARED_PREF_GTA_EMAIL, null);
    }

    public static void setGTAEmail(Context context, String gtaEmail) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putString(SHARED_PREF_GTA_EMAIL, gtaEmail);
        shEditor.commit();
    }

    /**
     * Returns null when no support phone was stored.
     */
    public static String getSupportPhone(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getString(SHARED_PREF_SUPPORT_PHONE, null);
    }

    public static void setSupportPhone(Context context, String phone) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putString(SHARED_PREF_SUPPORT_PHONE, phone);
        shEditor.commit();
    }

    public static String getSupportEmail(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getString(SHARED_PREF_SUPPORT_EMAIL, null);
    }

    public static void setSupportEmail(Context context, String email) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putString(SHARED_PREF_SUPPORT_EMAIL, email);
        shEditor.commit();
    }

    /**
     * Saved with commit(). Its getter defaults to false, so enrollment counts as not required
     * until true is stored.
     */
    public static void setMDMEnrollRequired(Context context, boolean mdmEnrollRequired) {
        SharedPreferences.Editor shEditor = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE).edit();
        shEditor.putBoolean(SHARED_PREF_MDM_ENROLL_REQUIRED, mdmEnrollRequired);
        shEditor.commit();
    }

    public static boolean isMDMEnrollRequired(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        return settings.getBoolean(SHARED_PREF_MDM_ENROLL_REQUIRED, false);
    }

    /**
     * Clears every key in workSettings, not only the managed-app ones: device id, rooted flag, MDM
     * enrollment and the server URLs go too. The clear is written with apply().
     */
    public static void clearMAMSettings(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_SETTINGS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // After the clear, every boolean getter returns its default.
        // isCertPasswordMigrationRequired, isZDMServerPresent and isMDMConnectionOK return true;
        // the others return false, and the string getters return null.
        editor.clear();
        // apply() updates the in-memory map at once, so getters called right after this in the
        // same process already see the defaults.
        editor.apply();
    }

}
