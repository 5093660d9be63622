/*
 * Tracks the device's shared-mode status and the checked-in username, both stored in the private
 * "FileConfig" preferences. The status is kept in a static field, and getStatus loads that field
 * from preferences the first time it is read. setStatus tells listeners about each value through
 * LocalBroadcastManager, using the STATUS_INTENT action with the value under STATUS_INTENT_VALUE.
 */
package com.pelvaro.work.shareddevice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvaro.work.log.Logger;

public class SharedDevice
{
    public static final int STATUS_NOT_SHARED = 0;
    public static final int STATUS_CHECKED_OUT = 1;
    public static final int STATUS_CHECK_IN_PENDING = 2;
    public static final int STATUS_CHECKED_IN = 3;
    public static final int STATUS_CHECK_OUT_PENDING = 4;
    public static final int STATUS_CHECK_IN_FAILED = 5;
    public static final int STATUS_CHECK_OUT_FAILED = 6;
    /**
     * Values 98 and 99 stand apart from the 0 to 6 sequence, and the only code here that handles
     * them is toString, which labels them for logging.
     */
    public static final int STATUS_ANOTHER_USER_CHECK_IN_PENDING = 98;
    public static final int STATUS_ANOTHER_USER_CHECKED_IN = 99;

    private static final String STATUS_KEY = "SharedDeviceStatus";
    private static final String CHECKED_IN_USERNAME_KEY = "SharedDeviceCheckedInUsername";
    private static final int STATUS_NOT_INITIALIZED = -1;
    /**
     * The sentinel -1 means "not loaded yet". Once a value is cached it lasts for the life of the
     * process, so getStatus does not see preference changes made by other code after that.
     */
    private static int status = STATUS_NOT_INITIALIZED;
    static final Logger logger = Logger.getLogger(SharedDevice.class.getSimpleName());

    public static final String STATUS_INTENT = "SHARED_DEVICE_STATUS";
    public static final String STATUS_INTENT_VALUE = "status";

    /**
     * Returns null when no username has been stored.
     */
    public static String getCheckedInUsername(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        return prefs.getString(CHECKED_IN_USERNAME_KEY, null);
    }

    public static void setCheckedInUsername(Context context, String username) {
        logger.d("CheckedInUsername: " + username);
        SharedPreferences.Editor prefEditor = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit();
        prefEditor.putString(CHECKED_IN_USERNAME_KEY, username);
        // commit() writes synchronously, so the value is stored before this method returns.
        prefEditor.commit();
    }

    /**
     * The broadcast is sent on every call, even when the status has not changed; for example,
     * calling with 3 twice sends two broadcasts but writes preferences only once.
     */
    public static void setStatus(final Context context, int newStatus) {
        logger.d("status: " + toString(newStatus));

        // Broadcast the status locally to any registered receivers
        Intent intent = new Intent(STATUS_INTENT);
        intent.putExtra(STATUS_INTENT_VALUE, newStatus);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        /*
         * The status is cached in memory so that getStatus() does not read SharedPreferences on every call.
         * The value is persisted only when it changes.
         */
        if(status != newStatus) {
            // Because the cache starts at -1, a setStatus call made before any getStatus call
            // always writes to preferences, even if they already hold that value.
            status = newStatus;
            SharedPreferences.Editor prefEditor = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit();
            prefEditor.putInt(STATUS_KEY, status);
            prefEditor.commit();
        }
    }

    public static int getStatus(Context context) {
        // Preferences are read only while the cache still holds the -1 sentinel; a missing key
        // gives 0, which is STATUS_NOT_SHARED.
        if (status == STATUS_NOT_INITIALIZED) {
            SharedPreferences prefs = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);

            // Zero is "no shared mode"
            status = prefs.getInt(STATUS_KEY, 0);
        }

        return status;
    }

    /**
     * Builds the log label for a status; any value without a case, including 0 and -1, prints as
     * "unknown(n)".
     */
    private static String toString(int status) {
        String s;
        switch (status) {
            case 1:
                s = "checked out";
                break;
            case 2:
                s = "checkin pending";
                break;
            case 3:
                s = "checked in";
                break;
            case 4:
                s = "checkout pending";
                break;
            case 5:
                s = "checkin failed";
                break;
            case 6:
                s = "checkout failed";
                break;
            case 98:
                s = "another user check-in pending";
                break;
            case 99:
                s = "another user checked in";
                break;
            default:
                s = "unknown(" + status + ")";
        }
        return s;
    }
}
