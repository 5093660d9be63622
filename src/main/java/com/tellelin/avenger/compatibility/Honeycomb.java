/*
 * Static wrappers around DevicePolicyManager calls for API level 11. Most forward one
 * password-quality or password-history value for the given admin component and log it at debug
 * level; the expiration timeout is written only when it differs from the current value. Other
 * helpers set or read storage encryption, react to password expiry by opening the set-password
 * screen with a toast once the expiry time has passed, and set a ScrollView's vertical
 * translation.
 */
package com.tellelin.avenger.compatibility;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.configuration.AdminFunction;

@TargetApi(11)
public class Honeycomb {

    /**
     * The products are computed in int arithmetic and then widened; the largest, 86,400,000, fits
     * in an int.
     */
    private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;    // milliseconds in a day
    private static final long MS_PER_HOUR = 1000 * 60 * 60;        // milliseconds in an hour
    private static final long MS_PER_MINUTE = 1000 * 60;           // milliseconds in a minute

    static Logger logger = Logger.getLogger("Honeycomb");
    /**
     * Set password expiration timeout for honeycomb
     * 
     * @param mDPM        DevicePolicyManager
     * @param mDeviceAdmin device admin component
     * @param value       password expiration timeout
     */
    public static void honeycombSetPasswordExpirationTimeout(DevicePolicyManager mDPM, ComponentName mDeviceAdmin, long value) {
    
        // Check the previous value, if different then set
        if (mDPM.getPasswordExpirationTimeout(mDeviceAdmin) != value) {
            // Skips the write when the stored timeout already equals the requested one.
            mDPM.setPasswordExpirationTimeout(mDeviceAdmin, value);
        }
    }

    /**
     * Set password history length for honeycomb
     *
     * @param mDPM        DevicePolicyManager
     * @param mDeviceAdmin device admin component
     * @param value       password history length
     */
    public static void honeycombSetPasswordHistoryLength(DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value){
        
        // Unlike the expiration timeout above, this and the setters below write the value without
        // comparing it to the current one first.
        mDPM.setPasswordHistoryLength(mDeviceAdmin, value);
        logger.d("setPasswordHistoryLength=" + value);
    }

    public static void honeycombSetPasswordMinimumLetters(DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {

        mDPM.setPasswordMinimumLetters(mDeviceAdmin, value);
        logger.d("setPasswordMinimumLetters=" + value);
    }

    public static void honeycombSetPasswordMinimumLowerCase(DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {

        mDPM.setPasswordMinimumLowerCase(mDeviceAdmin, value);
        logger.d("setPasswordMinimumLowerCase=" + value);
    }

    public static void honeycombSetPasswordMinimumNonLetter(DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        
        mDPM.setPasswordMinimumNonLetter(mDeviceAdmin, value);
        logger.d("setPasswordMinimumNonLetter=" + value);
    }

    public static void honeycombSetPasswordMinimumNumeric(DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        
        mDPM.setPasswordMinimumNumeric(mDeviceAdmin, value);
        logger.d("setPasswordMinimumNumeric=" + value);
    }

    public static void honeycombSetPasswordMinimumSymbols(DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        
        mDPM.setPasswordMinimumSymbols(mDeviceAdmin, value);
        logger.d("setPasswordMinimumSymbols=" + value);
    }

    public static void honeycombSetPasswordMinimumUpperCase(DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        
        mDPM.setPasswordMinimumUpperCase(mDeviceAdmin, value);
        logger.d("setPasswordMinimumUpperCase=" + value);
    }
    
    public static int honeycombSetStorageEncryption(DevicePolicyManager mDPM, ComponentName mDeviceAdmin, boolean value) {
        // Returns the int result from DevicePolicyManager unchanged.
        return mDPM.setStorageEncryption(mDeviceAdmin, value);
    }
    
    public static boolean honeycombIsStorageEncryptionActive(Context ctx) {
        boolean active = false;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Active only when the status equals ENCRYPTION_STATUS_ACTIVE; any other status gives
            // false.
            active = (dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        } catch (Exception ex) {
            // Any exception while reading the status leaves the result false.
            ex.printStackTrace();
        }
        return active;
    }
    
 // convert milliSeconds to n days, n hours and n minutes string
    private static String countdownString(long milliSeconds)
    {
        long numDays;
        long numHours;
        long numMins;

        // Whole days, then the hours and minutes remaining; for example, 90,061,000 ms gives 1
        // day, 25 % 24 = 1 hour and 1501 % 60 = 1 minute, so the result is 1d1h1m.
        numDays = milliSeconds / (MS_PER_DAY);
        numHours = (milliSeconds / (MS_PER_HOUR)) % 24;
        numMins = (milliSeconds / (MS_PER_MINUTE)) % 60;
        return numDays + "d" + numHours +   "h" + numMins + "m";
    }
    
    public static void onPasswordExpiring(Context context, Intent intent) {
        DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName profileName = new ComponentName(context, AdminFunction.class);
        long expr = dpm.getPasswordExpiration(profileName);
        // A negative delta means the expiry time is already past.
        long delta = expr - System.currentTimeMillis();
        boolean expired = false;
        if (delta < 0) expired = true;
        // When expired, the text comes from a string resource; otherwise the countdown text is
        // built from the absolute delta.
        String countdownString = (expired) ? context.getString(R.string.expired_password) :  new String("Password will expire " + countdownString(Math.abs(delta)) + (expired?" ago":" from now"));
        if (expired == true) {
            // force user to change password
            Intent intentSetPassword = new Intent("android.app.action.SET_NEW_PASSWORD");
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that is
            // not an Activity.
            intentSetPassword.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentSetPassword);
            Toast toast = Toast.makeText(context, countdownString, Toast.LENGTH_SHORT);
            toast.show();
        }   
    }
    
    public static void honeycombSetScrollTranslationY(ScrollView sv, float pixel) {
        // Moves the view vertically by the given number of pixels without changing its layout
        // position.
        sv.setTranslationY(pixel);
    }
}
