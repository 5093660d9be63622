package com.pelvaro.work.authmanager.networklocation;

/**
 * A Class to hold beacon detection constants
 */
public class Constants {
    /**
     * Beacon lookup timeouts, in milliseconds.
     */
    public static final int BeaconLookupTimeoutLong = 10000; // 10 seconds
    public static final int BeaconLookupTimeoutShort = 5000; // 5 seconds
}
