/*
 * Reads the enterprise SDK version from the enterprise_policy system service, either as a dotted
 * string or as the enum ordinal.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

class InternalVersion {
    private static final String VERSION_PREFIX = "ENTERPRISE_SDK_VERSION_";

    public static String getSdkVersion(Context context) {
        String s;
        try {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            // Example: an enum name ENTERPRISE_SDK_VERSION_5 becomes "5", and any underscores
            // after the prefix turn into dots. Any exception yields an empty string.
            s = edm.getEnterpriseSdkVer().toString();
            if (s.startsWith(VERSION_PREFIX))
                s = s.substring(VERSION_PREFIX.length()).replace('_', '.');
        } catch(Exception e) {
            s = "";
        }
        return s;
    }

    public static int getSdkVersionInt(Context context) {
        int i = Version.ENTERPRISE_SDK_VERSION_NONE;
        try {
            EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
            // Callers compare this ordinal with Version constants such as
            // ENTERPRISE_SDK_VERSION_5. Any exception keeps the NONE value.
            i = edm.getEnterpriseSdkVer().ordinal();
        } catch(Exception e) {
        }
        return i;
    }
}
