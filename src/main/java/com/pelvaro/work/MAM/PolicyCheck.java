/*
 * Static device posture checks used for policy decisions: Wi-Fi connection and SSID allow-list,
 * storage encryption, PIN or password lock, root detection, and a wipe of the app's data
 * directory. Checks that depend on the API level return the three-state PolicyResult. A null
 * context or an API level that is too low gives CAN_NOT_CHECK rather than FAIL. Root detection
 * runs three probes but decides only on the su/mu-in-PATH probe; the other two are just logged.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.versionspecific.HoneycombHelper;
import com.pelvaro.work.util.versionspecific.JelleyBeanApi;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolicyCheck {
    private static final Logger m_logger = Logger.getLogger(PolicyCheck.class);
    /**
     * CAN_NOT_CHECK separates "could not test" from a failed check, so the caller decides how to
     * treat it.
     */
    public enum PolicyResult {
        PASS,
        FAIL,
        CAN_NOT_CHECK
    }

    /**
     * False for a null context, for no Wi-Fi NetworkInfo, or for a Wi-Fi network that is not
     * connected.
     */
    public static boolean isWifiConnected(Context context) {
        boolean rtrn = false;
        if (context != null) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi != null) {
                rtrn = mWifi.isConnected();
            }
        }
        return rtrn;
    }

    public static PolicyResult isEncrypted(Context context) {
        PolicyResult rtrn = PolicyResult.CAN_NOT_CHECK;

        if (context != null ) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                if (HoneycombHelper.isEncryptionEnabled(context) == true) {
                    //ENCRYPTED
                    rtrn = PolicyResult.PASS;
                } else {
                    //NOT ENCRYPTED
                    rtrn = PolicyResult.FAIL;
                }
            } else {
                rtrn = PolicyResult.CAN_NOT_CHECK;
            }
        }
        return rtrn;
    }

    /**
     * Exact, case-sensitive comparison of the current SSID with each entry. An empty list or no
     * connection info returns false. The context must be non-null.
     */
    public static boolean isOnAuthorizedInternalWifiNetwork(Context context, String[] authorizedWifiList) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        boolean rtrn = false;
        if (wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            for (String wifiSsid : authorizedWifiList) {
                if (wifiSsid.equals(ssid)) {
                    rtrn = true;
                    break;
                }
            }
        }
        return rtrn;
    }

    /**
     * The pattern check comes first, so a pattern lock gives FAIL even if the PIN/password helper
     * would report a lock.
     */
    public static PolicyResult isPinOrPassEnabled(Context context) {
        PolicyResult rtrn = PolicyResult.CAN_NOT_CHECK;

        if (context != null ) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                if (isPatternEnabled(context) == true) {
                    rtrn = PolicyResult.FAIL;   // Pattern locking is set, but this doesn't count as set
                } else if (JelleyBeanApi.isPinOrPasswordEnabled(context) == true) {
                    rtrn = PolicyResult.PASS;
                } else {
                    rtrn = PolicyResult.FAIL;
                }
            } else {
                rtrn = PolicyResult.CAN_NOT_CHECK;
            }
        }
        return rtrn;
    }


    /**
     * A missing setting leaves the value at 0. Only the value 1 counts as a pattern being set.
     */
    public static boolean isPatternEnabled(Context context) {
        int isPatternSet = 0; // Default to off/false/unchecked
        try {
            isPatternSet = android.provider.Settings.Secure.getInt(context.getContentResolver(), "lock_pattern_autolock");
        }
        catch (Settings.SettingNotFoundException s)  {
        }
        return isPatternSet == 1;
    }

    /**
     * Example: a test-keys build with a Superuser package but no executable su or mu on PATH logs
     * two "probably rooted" lines and returns false.
     */
    public static boolean isRooted(Context ctx) {
        // get from build info
        boolean buildTestFlag = isTestBuild();
        boolean superUserTestFlag = isSuperUserAppInstalled(ctx);
        boolean suInPathTestFlag = isSuInPath();

        // The flag is always true, so the summary of all three probes is always logged at warn
        // level.
        boolean debug = true; // need to figure out whether to keep the logging here
        if (debug) {
            String message = "";
            if (buildTestFlag) {
                message += "BuildTag Test advisory ----- > is probably rooted";
                message += "\n";
            } else {
                message += "BuildTag Test ----- > is NOT rooted";
                message += "\n";
            }
            if (superUserTestFlag) {
                message += "SuperUser APKs Test advisory ---- > is probably rooted";
                message += "\n";
            } else {
                message += "SuperUser APKs Test ---- > is NOT rooted";
                message += "\n";
            }
            if (suInPathTestFlag) {
                message += "su In Path Test --- > is rooted";
                message += "\n";
            } else {
                message += "su In Path Test --- > is NOT rooted";
                message += "\n";
            }
            m_logger.w(message);
        }

        return suInPathTestFlag;
    }

    private static boolean isTestBuild() {
        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isSuperUserAppInstalled(Context ctx) {
        boolean rtrn = false;
        // If this APK file exists, the package scan is skipped and the result is true.
        File f = new File("/system/app/Superuser.apk");
        if (f.exists() == false) {
            // list of known APKs requiring the device to be rooted.
            PackageManager pm = ctx.getPackageManager();
            // matches() requires the whole package name: at least one word character or dot,
            // followed by one of the listed endings. For example, "eu.chainfire.supersu" matches
            // and "com.example.app" does not.
            Pattern pat = Pattern.compile("[\\w\\.]+(unrooting4nakyup|hidemyroot|superuser|su|supersu|otarootkeeper|rommanger|busybox)$");
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {
                // Only user-installed packages are tested; system apps and updated system apps are
                // skipped.
                if ((packageInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0) {
                    String pkgName = packageInfo.packageName;
                    Matcher matcher = pat.matcher(pkgName);
                    if (matcher.matches()) {
                        m_logger.w("Found an APK requiring rooted device: " + pkgName);
                        rtrn = true;
                        break;
                    }
                }
            }
        } else {
            rtrn = true;
        }
        return rtrn;
    }

    private static boolean isSuInPath() {
        boolean rtrn = false;
        Map<String, String> envVars = System.getenv();
        if (envVars != null) {
            String systemPath = envVars.get("PATH");
            if (systemPath != null) {
                // Look for 'su' and 'mu' executables in all directories in the "PATH"
                String[] paths = systemPath.split(":");
                for (String path : paths) {
                    String suPath = path + "/su";
                    File suFile = new File(suPath);
                    String muPath = path + "/mu";
                    File muFile = new File(muPath);
                    if (suFile != null) {
                        if (suFile.canExecute()) {
                            m_logger.w("Root detection - Found executable SU in path: " + suPath);
                            rtrn = true;
                        }
                    }
                    if (muFile != null) {
                        if (muFile.canExecute()) {
                            m_logger.w("Root Detection - Found executable MU in path: " + muPath);
                            rtrn = true;
                        }
                    }
                }
            }
        }
        return rtrn;
    }
    
    /**
     * The data directory is taken as the parent of the cache directory. Each child except "lib" is
     * cleared through delRecur, so top-level subdirectories remain but are emptied. A failure is
     * logged for each child and never thrown.
     */
    protected static void wipeData(Context context) {
        File dataDir = context.getCacheDir();
        File appDir = new File(dataDir.getParent());

        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String childName : children) {
                //Skip the lib directory
                if(childName.equals("lib"))
                    continue;
                // log each child that can not be cleared
                if (!delRecur(new File(appDir, childName))) {
                    m_logger.e("Failed to clear "  + appDir.getPath() + File.separator + childName);
                }
            }
        }
    }

    /**
     * Returns true only if every file underneath was deleted. A path that does not exist returns
     * false, and an empty directory returns true. The non-short-circuit & keeps deleting after a
     * failure: for a directory with a and b where a fails, the result is false but b is still
     * deleted.
     */
    public static boolean delRecur(File fileName) {
        boolean successDelete = true;
        if (!fileName.exists()) {
            successDelete = false;
        } else if (fileName.isFile()) {
            successDelete = fileName.delete();
        } else if (fileName.isDirectory()) {
            // only the contents are deleted; the directory itself is kept
            for (File childFile : fileName.listFiles()) {
                successDelete = successDelete & delRecur(childFile);
            }
        } else {
            successDelete = false;
        }
        return successDelete;
    }

}
