/*
 * Reads the Knox enterprise SDK version from the knox_enterprise_policy system service, either as
 * a dotted string or as the enum ordinal.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.Context;

import com.sec.enterprise.knox.EnterpriseKnoxManager;

class InternalKnoxVersion {
    private static final String VERSION_PREFIX = "KNOX_ENTERPRISE_SDK_VERSION_";

    public static String getKnoxVersion(Context context) {
        String s;
        try {
            EnterpriseKnoxManager ekm = (EnterpriseKnoxManager) context.getSystemService("knox_enterprise_policy");
            // Example: KNOX_ENTERPRISE_SDK_VERSION_2_0 becomes "2.0". A name without the prefix is
            // returned unchanged, and any exception yields an empty string.
            s = ekm.getVersion().toString();
            if (s.startsWith(VERSION_PREFIX))
                s = s.substring(VERSION_PREFIX.length()).replace('_', '.');
        } catch(Exception e) {
            s = "";
        }
        return s;
    }

    public static int getKnoxVersionInt(Context context) {
        int i = Version.KNOX_ENTERPRISE_SDK_VERSION_NONE;
        try {
            EnterpriseKnoxManager ekm = (EnterpriseKnoxManager) context.getSystemService("knox_enterprise_policy");
            // The ordinal is what callers compare with Version constants. On any exception, such
            // as a null service, the NONE value stays.
            i = ekm.getVersion().ordinal();
        } catch(Exception e) {
        }
        return i;
    }
}
