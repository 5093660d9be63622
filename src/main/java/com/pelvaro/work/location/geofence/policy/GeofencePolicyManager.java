package com.pelvaro.work.location.geofence.policy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.location.geofence.GeofenceClient;
import com.pelvaro.work.location.geofence.GeofenceService;
import com.pelvaro.work.location.geofence.policy.GeofencePolicy.LengthUnit;
import com.pelvaro.work.location.geofence.policy.GeofencePolicy.TimeUnit;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one cached policy in a static field, mirrored into a private SharedPreferences file. The
 * status values NOT_BREACHED, PENDING_BREACH and BREACHED decide what each breach does.
 */
public class GeofencePolicyManager {
    private static final Logger logger = Logger.getLogger("GeofencePolicyManager");

    // shared preference keys
    public static String SHARED_PREF_GEOFENCE_POLICY = "geofencePolicy";
    private static String SHARED_PREF_KEY_POLICY_XML = "policyXml";
    private static String SHARED_PREF_KEY_CENTER_LAT = "centerLatitude";
    private static String SHARED_PREF_KEY_CENTER_LONG = "centerLongitude";
    private static String SHARED_PREF_KEY_RADIUS = "radius";
    private static String SHARED_PREF_KEY_RADIUS_UNIT = "radiusUnit";
    private static String SHARED_PREF_KEY_PRECISION = "precision";
    private static String SHARED_PREF_KEY_PRECISION_UNIT = "precisionUnit";
    private static String SHARED_PREF_KEY_POLL_INTERVAL = "pollInterval";
    private static String SHARED_PREF_KEY_POLL_INTERVAL_UNIT = "pollIntervalUnit";
    private static String SHARED_PREF_KEY_GPS_TIMEOUT = "gpsTimeout";
    private static String SHARED_PREF_KEY_GPS_TIMEOUT_UNIT = "gpsTimeoutUnit";
    private static String SHARED_PREF_KEY_WIPE_ACTION_ENABLED = "selectiveWipeActionEnabled";
    private static String SHARED_PREF_KEY_WIPE_DELAY_ENABLED = "selectiveWipeDelayEnabled";
    /**
     * These key strings are what is already on disk. Renaming one leaves existing stored values
     * unreadable, so keep the spelling as it stands.
     */
    private static String SHARED_PREF_KEY_WIPE_DELAY = "selectioveWipeDelay";
    private static String SHARED_PREF_KEY_WIPE_DELAY_UNIT = "selectioveWipeDelayUnit";
    private static String SHARED_PREF_KEY_NOTIFICATION_ENABLED = "notificationActionEnabled";
    private static String SHARED_PREF_KEY_LOCK_ACTION_ENABLED = "lockActionEnabled";
    private static String SHARED_PREF_KEY_LOCK_PIN = "lockPIN";
    private static String SHARED_PREF_KEY_LOCK_DELAY_ENABLED = "lockDelayEnabled";
    private static String SHARED_PREF_KEY_LOCK_DELAY = "lockDelay";
    private static String SHARED_PREF_KEY_LOCK_DELAY_UNIT = "lockDelayUnit";
    private static String SHARED_PREF_KEY_STATUS = "status";
    private static String SHARED_PREF_KEY_PENDING_DATA_REPORT_URL = "breachReportUrl";

    // transient geofence policy held in memory
    private static GeofencePolicy policy = null;

    /**
     * Checks if geofencing policy is not null, stored in Shared Preference.
     * @param context
     * @return true if geofencing policy xml is not null, false otherwise
     */
    public static boolean isGeofenceEnabled(Context context) {
        // Enablement depends only on the stored XML, never on the cached policy. apply() updates
        // the in-memory preference map at once, so a check right after setPolicy already sees the
        // new XML.
        if (retrievePolicyXml(context) != null) {
            return true;
        }

        return false;
    }


    /**
     * Gets geofencing policy persistent XML from Shared Preference.
     * @param context
     * @return geofencing policy xml or null if not present
     */
    private static String retrievePolicyXml(Context context) {
        final SharedPreferences geofencePolicySharedPref =
                context.getSharedPreferences(GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
                        context.MODE_PRIVATE);
        return geofencePolicySharedPref.getString(SHARED_PREF_KEY_POLICY_XML, null);
    }

    /** Gets the stored breach status, NOT_BREACHED when none is stored. */
    private static GeofencePolicy.Status retrieveStatus(Context context) {
        final SharedPreferences geofencePolicySharedPref =
                context.getSharedPreferences(GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
                        context.MODE_PRIVATE);
        return GeofencePolicy.Status.valueOf(
                geofencePolicySharedPref.getString(SHARED_PREF_KEY_STATUS, GeofencePolicy.Status.NOT_BREACHED.name()));
    }


    /**
     * Gets a transient geofence policy from memory or Shared Preference
     * @param context
     * @return  geofence policy transient if geofence policy is enabled, otherwise null
     */
    public static GeofencePolicy getPolicy(Context context) {
        GeofencePolicy pol = null;

        // The cached policy is handed out only while stored XML exists.
        if (isGeofenceEnabled(context)) {
            if (policy != null) {
                pol = policy;
            }
            else {
                // The policy is rebuilt from the individually stored fields, not by reparsing the
                // XML. A missing key falls back to 0, FEET, MINUTES or false.
                policy = new GeofencePolicy();
                final SharedPreferences geofencePolicySharedPref = context.getSharedPreferences(
                        GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY, context.MODE_PRIVATE);

                // parse geofence policy shared preferences into in-memory geofence policy
                policy.setCenterLatitude(geofencePolicySharedPref.getFloat(SHARED_PREF_KEY_CENTER_LAT, .0f));
                policy.setCenterLongitude(geofencePolicySharedPref.getFloat(SHARED_PREF_KEY_CENTER_LONG, .0f));
                policy.setRadius(geofencePolicySharedPref.getFloat(SHARED_PREF_KEY_RADIUS, .0f));
                // valueOf throws IllegalArgumentException if the stored name matches no enum
                // constant. The enum names are therefore part of the storage format.
                policy.setRadiusUnit(LengthUnit.valueOf(
                        geofencePolicySharedPref.getString(SHARED_PREF_KEY_RADIUS_UNIT, LengthUnit.FEET.name())));
                policy.setGpsTimeout(geofencePolicySharedPref.getLong(SHARED_PREF_KEY_GPS_TIMEOUT, 0));
                policy.setGpsTimeoutUnit(TimeUnit.valueOf(
                        geofencePolicySharedPref.getString(SHARED_PREF_KEY_GPS_TIMEOUT_UNIT, TimeUnit.MINUTES.name())));
                policy.setPollInterval(geofencePolicySharedPref.getLong(SHARED_PREF_KEY_POLL_INTERVAL, 0));
                policy.setPollIntervalUnit(TimeUnit.valueOf(
                        geofencePolicySharedPref.getString(SHARED_PREF_KEY_POLL_INTERVAL_UNIT, TimeUnit.MINUTES.name())));
                policy.setPrecision(geofencePolicySharedPref.getFloat(SHARED_PREF_KEY_PRECISION, .0f));
                policy.setPrecisionUnit(LengthUnit.valueOf(
                        geofencePolicySharedPref.getString(SHARED_PREF_KEY_PRECISION_UNIT, LengthUnit.FEET.name())));

                policy.setSelectiveWipeOnBreachEnabled(
                        geofencePolicySharedPref.getBoolean(SHARED_PREF_KEY_WIPE_ACTION_ENABLED, false));
                policy.setSelectiveWipeDelayEnabled(
                        geofencePolicySharedPref.getBoolean(SHARED_PREF_KEY_WIPE_DELAY_ENABLED, false));
                policy.setSelectiveWipeDelay(
                        geofencePolicySharedPref.getLong(SHARED_PREF_KEY_WIPE_DELAY, 0));
                policy.setSelectiveWipeDelayUnit(TimeUnit.valueOf(
                        geofencePolicySharedPref.getString(SHARED_PREF_KEY_WIPE_DELAY_UNIT, TimeUnit.MINUTES.name())));

                policy.setNotificationOnBreachEnabled(
                        geofencePolicySharedPref.getBoolean(SHARED_PREF_KEY_NOTIFICATION_ENABLED, false));

                policy.setDeviceLockOnBreachEnabled(
                        geofencePolicySharedPref.getBoolean(SHARED_PREF_KEY_LOCK_ACTION_ENABLED, false));
                // Null when no PIN was stored.
                policy.setDeviceLockPIN(
                        geofencePolicySharedPref.getString(SHARED_PREF_KEY_LOCK_PIN, null));
                policy.setDeviceLockDelayEnabled(
                        geofencePolicySharedPref.getBoolean(SHARED_PREF_KEY_LOCK_DELAY_ENABLED, false));
                policy.setDeviceLockDelay(
                        geofencePolicySharedPref.getLong(SHARED_PREF_KEY_LOCK_DELAY, 0));
                policy.setDeviceLockDelayUnit(TimeUnit.valueOf(
                        geofencePolicySharedPref.getString(SHARED_PREF_KEY_LOCK_DELAY_UNIT, TimeUnit.MINUTES.name())));

                // Status has its own key, written only by setPolicyStatus. storePolicy never
                // writes it, so the stored status survives a policy replacement.
                policy.setStatus(retrieveStatus(context));

                pol = policy;
            }
        }

        return pol;
    }


    /**
     * Updates shared preference with new given geofence policy. The new
     * policy will replace the old policy if the old policy exists in the storage.
     * @param context
     * @param xmlPolicy
     * @return true if new policy is parsed and stored, otherwise false
     */
    public static boolean setPolicy(Context context, String xmlPolicy) {
        boolean setPolicyStatus = true;

        // Identical XML is a no-op that still returns true. The comparison is exact text, so a
        // whitespace-only change causes a reparse and a rewrite.
        if (!xmlPolicy.equals(retrievePolicyXml(context))) {
            GeofencePolicy newPolicy = GeofencePolicyParser.parse(xmlPolicy);
            if (newPolicy != null) {
                GeofencePolicy.Status currentStatus;
                if (policy != null) {
                    currentStatus = policy.getStatus();
                }
                else {
                    // With nothing cached, the stored status is carried over, defaulting to
                    // NOT_BREACHED.
                    currentStatus = retrieveStatus(context);
                }
                // set this geofencePolicy to be the new policy
                policy = newPolicy;

                // policy should carry over the current geofence breach status
                policy.setStatus(currentStatus);

                // store geofence policy shared preferences
                storePolicy(context, xmlPolicy);
            }
            else {
                logger.d("Failed to parse geofence policy "+xmlPolicy);
                setPolicyStatus = false;
            }
        }
        else {
            logger.d("Similar geofence policy already stored.");
        }

        return setPolicyStatus;
    }


    /**
     * Stores the geofence policy XML and its contents into Shared Preference.
     * @param context
     * @param xmlPolicy
     * @return true if geofence policy xml is stored, false otherwise
     */
    private static boolean storePolicy(Context context, String xmlPolicy) {
        boolean storePolicyStatus = true;
        final SharedPreferences geofencePolicySharedPref =
                context.getSharedPreferences(GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
                        context.MODE_PRIVATE);
        SharedPreferences.Editor editor = geofencePolicySharedPref.edit();

        // store all geofence policy configurations in storage as well
        editor.putString(SHARED_PREF_KEY_POLICY_XML, xmlPolicy);
        // Reads from the static policy, so the caller must assign the new policy first. setPolicy
        // does this before calling here.
        editor.putFloat(SHARED_PREF_KEY_CENTER_LAT, policy.getCenterLatitude());
        editor.putFloat(SHARED_PREF_KEY_CENTER_LONG, policy.getCenterLongitude());
        editor.putFloat(SHARED_PREF_KEY_RADIUS, policy.getRadius());
        editor.putString(SHARED_PREF_KEY_RADIUS_UNIT, policy.getRadiusUnit().name());
        editor.putFloat(SHARED_PREF_KEY_PRECISION, policy.getPrecision());
        editor.putString(SHARED_PREF_KEY_PRECISION_UNIT, policy.getPrecisionUnit().name());
        editor.putLong(SHARED_PREF_KEY_POLL_INTERVAL, policy.getPollInterval());
        editor.putString(SHARED_PREF_KEY_POLL_INTERVAL_UNIT, policy.getPollIntervalUnit().name());
        editor.putLong(SHARED_PREF_KEY_GPS_TIMEOUT, policy.getGpsTimeout());
        editor.putString(SHARED_PREF_KEY_GPS_TIMEOUT_UNIT, policy.getGpsTimeoutUnit().name());

        editor.putBoolean(SHARED_PREF_KEY_WIPE_ACTION_ENABLED, policy.isSelectiveWipeOnBreachEnabled());
        editor.putBoolean(SHARED_PREF_KEY_WIPE_DELAY_ENABLED, policy.isSelectiveWipeDelayEnabled());
        editor.putLong(SHARED_PREF_KEY_WIPE_DELAY, policy.getSelectiveWipeDelay());
        editor.putString(SHARED_PREF_KEY_WIPE_DELAY_UNIT, policy.getSelectiveWipeDelayUnit().name());

        editor.putBoolean(SHARED_PREF_KEY_NOTIFICATION_ENABLED, policy.isNotificationOnBreachEnabled());

        editor.putBoolean(SHARED_PREF_KEY_LOCK_ACTION_ENABLED, policy.isDeviceLockOnBreachEnabled());
        // A null PIN passed to putString removes the key instead of storing a value.
        editor.putString(SHARED_PREF_KEY_LOCK_PIN, policy.getDeviceLockPIN());
        editor.putBoolean(SHARED_PREF_KEY_LOCK_DELAY_ENABLED, policy.isDeviceLockDelayEnabled());
        editor.putLong(SHARED_PREF_KEY_LOCK_DELAY, policy.getDeviceLockDelay());
        editor.putString(SHARED_PREF_KEY_LOCK_DELAY_UNIT, policy.getDeviceLockDelayUnit().name());

        // apply() writes to disk asynchronously, and the method always returns true.
        editor.apply();

        return storePolicyStatus;
    }


    /**
     * Stores the pending url report parameters
     * @param context
     * @param urlParams
     */
    public static void setPendingDataReportUrl(Context context, String urlParams) {
        final SharedPreferences geofencePolicySharedPref =
                context.getSharedPreferences(GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
                        context.MODE_PRIVATE);
        SharedPreferences.Editor editor = geofencePolicySharedPref.edit();

        // store report url params in storage
        editor.putString(SHARED_PREF_KEY_PENDING_DATA_REPORT_URL, urlParams);

        editor.apply();
    }


    /**
     * Gets the persistent set of URL parameters for geofence breach data report.
     * @param context
     * @return pending url parameters string, or null if not pending
     */
    public static String getPendingDataReportUrl(Context context) {
        final SharedPreferences geofencePolicySharedPref =
                context.getSharedPreferences(GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
                        context.MODE_PRIVATE);

        // retrieve the url report url params from storage
        return geofencePolicySharedPref.getString(SHARED_PREF_KEY_PENDING_DATA_REPORT_URL, null);
    }


    /**
     * Clears the pending data report value from Shared Preference.
     * @param context
     */
    public static void removePendingDataReportUrl(Context context) {
        final SharedPreferences geofencePolicySharedPref =
                context.getSharedPreferences(GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
                        context.MODE_PRIVATE);
        SharedPreferences.Editor editor = geofencePolicySharedPref.edit();

        editor.remove(SHARED_PREF_KEY_PENDING_DATA_REPORT_URL);

        editor.apply();
    }


    /**
     * Sets the status of geofence policy.
     * @param context
     * @param status
     */
    public static void setPolicyStatus(Context context, GeofencePolicy.Status status) {
        // status is set in memory and in storage, since the in-memory policy
        // is recreated from storage when it is missing
        policy.setStatus(status);

        // store geofence policy shared preferences
        final SharedPreferences geofencePolicySharedPref =
                context.getSharedPreferences(GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
                        context.MODE_PRIVATE);
        // Requires the cached policy to be loaded through getPolicy or setPolicy first. Memory and
        // storage are both updated so that a rebuilt policy keeps the status.
        SharedPreferences.Editor editor = geofencePolicySharedPref.edit();

        editor.putString(SHARED_PREF_KEY_STATUS, status.name());

        editor.apply();
    }


    /**
     * Processes a breach of geofence.
     * @param context
     */
    public static void onBreach(Context context) {
        // A breach with no flag given is treated as a location-based breach, not a disabled
        // location service.
        onBreach(context, false);
    }

    /**
     * Resolve the geofence breach
     * @param context
     */
    public static void onResolvedBreach(Context context) {
        // Status returns to NOT_BREACHED, so the next breach is treated as a first breach again:
        // toast shown, delay rescheduled. A timer already scheduled is not cancelled here and
        // still starts the service.
        setPolicyStatus(context, GeofencePolicy.Status.NOT_BREACHED);
        GeofenceClient.sendGeofenceResult(context, false, false);
    }

    /**
     * Executes a geofence breach initiated by a location update and/or service operation.
     * @param context
     * @param locationServiceDisabled
     */
    public static void onBreach(Context context, boolean locationServiceDisabled) {

        // The result is reported on every breach, including repeats, before any action is taken.
        GeofenceClient.sendGeofenceResult(context, true, locationServiceDisabled);

        // notify user if enabled and not displayed repeatedly
        if (policy.isNotificationOnBreachEnabled() &&
                policy.getStatus() == GeofencePolicy.Status.NOT_BREACHED) {
            CharSequence message = String.format(context.getResources().getString(R.string.geofenceBreach));
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }

        // device lock or selective wipe action upon breach

        if (policy.isDeviceLockOnBreachEnabled()) {
            processDeviceLock(context);
        }
        else if (policy.isSelectiveWipeOnBreachEnabled()) {
            processSelectiveWipe(context);
        }
        else {
            // set the geofence breach status to BREACHED
            setPolicyStatus(context, GeofencePolicy.Status.BREACHED);
        }
    }

    /**
     * Processes a geofence device lock action on client breach.
     *
     * @param context
     */
    private static void processDeviceLock(final Context context) {

        if (policy.isDeviceLockOnBreachEnabled()) {
            // if there is a lock delay, then schedule the lock; else immediately lock the device
            if (policy.isDeviceLockDelayEnabled()) {
                // With a delay, the first breach schedules. A breach seen while PENDING_BREACH
                // enforces. BREACHED does nothing more.
                switch (policy.getStatus()) {
                    case NOT_BREACHED:
                        // it's the first breach, must schedule a device lock
                        scheduleDeviceLock(context);
                        break;
                    case PENDING_BREACH:
                        // the scheduled delay has passed, lock the device now
                        enforceDeviceLock(context);
                        break;
                    default:
                        // already locked, don't lock again
                        break;
                }
            }
            else {
                // immediate device lock, lock device every breach
                enforceDeviceLock(context);
            }
        }
        else {
            logger.d("No on-breach device lock policy enabled.");
        }
    }

    /**
     * Schedules a geofence device lock timer to fire as per client policy.
     * @param context
     */
    private static void scheduleDeviceLock(final Context context) {

        // schedule a task to start the geofence service on a timer after the lock delay

        // set pending_breach status to mark that the geofence device lock is scheduled
        setPolicyStatus(context, GeofencePolicy.Status.PENDING_BREACH);
        // The timer does not lock by itself. It only starts GeofenceService, and the lock happens
        // when a later onBreach call finds PENDING_BREACH. Each schedule creates a new Timer
        // thread.
        new Timer().schedule(new TimerTask() {
            public void run() {
                Intent geofenceServiceIntent = new Intent(context, GeofenceService.class);
                context.startService(geofenceServiceIntent);
            }
        }, policy.getDeviceLockDelayInMillis());
        logger.d("Scheduled a geofence device lock in "+policy.getDeviceLockDelayInMillis());

    }

    /**
     * Enforces an immediate geofence device lock initiated by a geofence breach.
     * @param context
     */
    private static void enforceDeviceLock(final Context context) {

        logger.d("Enforcing a geofence device lock");

        // now, set the geofence breach status to BREACHED
        setPolicyStatus(context, GeofencePolicy.Status.BREACHED);

        // enforce a device lock on breach by locking the device with PIN
        EMMProviderFactory.getEMMType(context).lock(context, policy.getDeviceLockPIN(), logger, 131072);
    }

    /**
     * Processes a geofence selective wipe action on client breach.
     *
     * @param context
     */
    private static void processSelectiveWipe(final Context context) {

        if (policy.isSelectiveWipeOnBreachEnabled()) {
            // if there is a wipe delay, then schedule the wipe; else immediately wipe the device
            if (policy.isSelectiveWipeDelayEnabled()) {
                // Same state handling as the lock path: schedule on the first breach, enforce
                // while PENDING_BREACH, ignore once BREACHED.
                switch (policy.getStatus()) {
                    case NOT_BREACHED:
                        // it's the first breach, must schedule a device wipe
                        scheduleSelectiveWipe(context);
                        break;
                    case PENDING_BREACH:
                        // the scheduled delay has passed, wipe now
                        enforceSelectiveWipe(context);
                        break;
                    default:
                        // already wiped, don't wipe again
                        break;
                }
            }
            else {
                // immediate device wipe, wipe device every breach
                enforceSelectiveWipe(context);
            }
        }
        else {
            logger.d("No on-breach device selective wipe policy enabled.");
        }
    }

    /**
     * Schedules a geofence selective wipe timer to fire as per client policy.
     * @param context
     */
    private static void scheduleSelectiveWipe(final Context context) {

        // schedule a task to start the geofence service on a timer after the wipe delay
        // set pending_breach status to mark that the geofence selective wipe is scheduled
        setPolicyStatus(context, GeofencePolicy.Status.PENDING_BREACH);
        // The timer only starts GeofenceService. The wipe itself waits for a later onBreach that
        // sees PENDING_BREACH.
        new Timer().schedule(new TimerTask() {
            public void run() {
                Intent geofenceServiceIntent = new Intent(context, GeofenceService.class);
                context.startService(geofenceServiceIntent);
            }
        }, policy.getSelectiveWipeDelayInMillis());
        logger.d("Scheduled a geofence selective wipe in "+policy.getSelectiveWipeDelayInMillis());
    }

    /**
     * Enforces an immediate geofence selective wipe initiated by a geofence breach.
     * @param context
     */
    private static void enforceSelectiveWipe(final Context context) {

        logger.d("Enforcing a geofence selective wipe");

        // now, set the geofence breach status to BREACHED
        setPolicyStatus(context, GeofencePolicy.Status.BREACHED);

        // The wipe itself is handed off to TellelinHelper.
        TellelinHelper.scheduleSelectiveWipe(context);
    }
}
