package com.tellelin.avenger.sonymdm;

import android.content.Context;

import java.lang.reflect.Method;

public class Version {

    // returned when the Sony enterprise SDK is not accessible
    public static final int ENTERPRISE_SDK_VERSION_NONE = -99;

    /**
     * Return recognized Sony MDM SDK version as string.
     */
    public static String getSdkVersion(Context ctx) {
        return String.valueOf(getSdkVersionInt(ctx));
    }

    /**
     * Return recognized Sony MDM SDK version as int. Returns
     * {@link Version#ENTERPRISE_SDK_VERSION_NONE} if SDK not accessible.
     */
    public static int getSdkVersionInt(Context ctx) {
        int result;
        try {
            //check for Sony Mobile enterprise manager exist
            Class c = Class.forName("com.sonymobile.enterprise.DevicePolicies");
            int latestSdkVersionInt = 1;
            for (final Method m : c.getDeclaredMethods()) {
                final String name = m.getName();
                // Each branch only raises the value, so the highest marker wins whatever order
                // getDeclaredMethods returns. For example, with setBrowserDisabled and
                // setDataRoamingDisabled present but not setUsbMassStorageDisabled, the result is
                // 4.
                if (latestSdkVersionInt < 2 && name.equals("setLocalDesktopSyncDisabled")) {
                    latestSdkVersionInt = 2;
                } else if (latestSdkVersionInt < 3 && name.equals("setBrowserDisabled")) {
                    latestSdkVersionInt = 3;
                } else if (latestSdkVersionInt < 4 && name.equals("setDataRoamingDisabled")) {
                    latestSdkVersionInt = 4;
                } else if (latestSdkVersionInt < 5 && name.equals("setUsbMassStorageDisabled")) {
                    latestSdkVersionInt = 5;
                }
            }

            result = latestSdkVersionInt;

        } catch (Throwable e) {
            // A missing class or any reflection error maps to ENTERPRISE_SDK_VERSION_NONE (-99).
            result = ENTERPRISE_SDK_VERSION_NONE;
        }
        return result;
    }
}
