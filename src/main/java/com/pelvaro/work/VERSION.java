/*
 * Caches the app's version name and version code, read from the package manager and kept in static
 * fields. Only the Context overload of getVersionString runs initialize on first use; the other
 * getters return whatever has been stored so far, which is "1.0" and 0 before initialize.
 */
package com.pelvaro.work;

import android.content.Context;
import android.content.pm.PackageManager;

public class VERSION {
    static private String m_versionString = "1.0";
    static private int m_versionCode = 0;

    static private boolean m_initialized = false;

    synchronized static public void initialize(Context context) {

        try {
            String packageName = context.getApplicationInfo().packageName;
            // If the package lookup fails, both fields keep their previous values and the class is
            // still marked initialized.
            m_versionString = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            m_versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
        }

        m_initialized = true;
    }

    static public String getVersionString(Context context) {
        if(false == m_initialized)
            initialize(context);

        return m_versionString;
    }

    static public String getVersionString(){
        return m_versionString;
    }

    static public int getVersionCode(){
        return m_versionCode;
    }
}
