/*
 * Detects whether the Samsung MDM and Knox APIs are present and usable by this app, caching each
 * answer in static flags guarded by the class lock. A check is marked done only while the app is
 * an active device administrator. When admin is not active, the cached answer is dropped and the
 * next call probes again. The is*OnDevice methods report presence alone and run the full check on
 * first use, and resetStatus forces a new probe. canRemoteControl and the ELM and KLMS probes test
 * for specific classes and are not cached.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.configuration.AdminUtil;
import com.tellelin.avenger.configuration.ReadConfig;

public class Check {

    private static Logger logger = Logger.getLogger("samsungmdm.Check");

    /**
     * mdmCheckDone marks haveMDM as settled. isMDMOnDevice records that the platform was found; it
     * is only ever set to true, so neither losing admin nor resetStatus clears it.
     */
    private static boolean mdmCheckDone = false;
    private static boolean haveMDM = false;
    private static boolean isMDMOnDevice = false;

    public static synchronized boolean haveSamsungAPI(Context context) {
        boolean result = false;

        // Losing admin rights drops the cache, so once admin is granted a later call runs the
        // probe again instead of returning an earlier answer.
        boolean isAdmin = AdminUtil.isAdminActive(context, logger);
        if (!isAdmin) {
            mdmCheckDone = false;
            haveMDM = false;
        }

        if (mdmCheckDone) {
            result = haveMDM;
        } else {
            // MDM counts as absent only when the system service is missing and no SDK version is
            // reported; either one alone marks it present.
            if(context.getSystemService("enterprise_policy") == null && Version.getSdkVersionInt(context) == Version.ENTERPRISE_SDK_VERSION_NONE) {
                logger.i("Samsung MDM not found");
                mdmCheckDone = true;
            } else {
                isMDMOnDevice = true;
                logger.i("Samsung MDM version " + Version.getSdkVersion(context) +
                        " (" + Version.getSdkVersionInt(context) + ") found");
                // Without admin the check is not marked done, so each call repeats the probe and
                // returns false until admin is active.
                if (!isAdmin) {
                    logger.w("Samsung MDM not available until ZDM agent is a device administrator");
                } else {
                    mdmCheckDone = true;
                    if (context.getSystemService("enterprise_policy") == null) {
                        logger.i("Samsung MDM is hidden");
                    } else {
                        try {
                            // A real policy call on the app's own package shows the API can be
                            // called. If it throws, the check stays done with haveMDM false, so
                            // later calls return false until resetStatus or loss of admin.
                            Apps.getCPU(context, Util.getPackageName(context));
                            haveMDM = true;
                        } catch (Exception e) {
                            logger.w("Samsung MDM cannot be used");
                            logger.w(e.getMessage());
                            return result;
                        }
                        logger.i("Samsung MDM can be used");
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public static synchronized boolean isSamsungAPIOnDevice(Context context) {
        // Runs the full probe once if needed, only so that isMDMOnDevice gets set.
        if (!mdmCheckDone) haveSamsungAPI(context);
        return isMDMOnDevice;
    }

    private static boolean knoxCheckDone = false;
    private static boolean haveKnox = false;
    private static boolean isKnoxOnDevice = false;

    // Reset the Variables for next Run
    public static synchronized void resetStatus() {
        // Only the done flags are cleared, so the next haveSamsungAPI or haveKnoxAPI call probes
        // again.
        mdmCheckDone = false;
        knoxCheckDone = false;
    }

    // Checks whether " Samsung Remote Control Permission" and "Samsung API is available or not. Certain APIs
    // are used here to find out certain classes" availability in the system.
    public static synchronized boolean canRemoteControl(Context context) {
        boolean result = false;
        // The config flag is tested first. haveSamsungAPI is consulted only when the permission is
        // not denied, so with the flag off no MDM probe runs.
        if (ReadConfig.getSamsungPremiumRS()) {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission("android.permission.sec.MDM_REMOTE_CONTROL",
                    Util.getPackageName(context)) != PackageManager.PERMISSION_DENIED &&
                    haveSamsungAPI(context)) {
                try { // ...any class will do...
                    Class.forName("android.app.enterprise.remotecontrol.RemoteInjection");
                } catch (ClassNotFoundException e) {
                    logger.w("no Samsung Remote Control API");
                    return result;
                }
                logger.i("Samsung Premium Remote Support enabled");
                result = true;
            }
        }
        return result;
    }

    public static synchronized boolean haveKnoxAPI(Context context) {
        boolean result = false;

        boolean isAdmin = AdminUtil.isAdminActive(context, logger);
        if (!isAdmin) {
            knoxCheckDone = false;
            haveKnox = false;
        }

        if (knoxCheckDone) {
            result = haveKnox;
        } else {
            // As with MDM, Knox counts as absent only when the service is missing and no Knox
            // version is reported.
            if (context.getSystemService("knox_enterprise_policy") == null) {
                if (Version.getKnoxVersionInt(context) == Version.KNOX_ENTERPRISE_SDK_VERSION_NONE) {
                    logger.i("Samsung Knox not found");
                    knoxCheckDone = true;
                    return result;
                }
            }
            isKnoxOnDevice = true;
            logger.i("Samsung Knox version " + Version.getKnoxVersion(context) +
                      " (" + Version.getKnoxVersionInt(context) + ") found");
            if (!isAdmin) {
                logger.w("Samsung Knox not available until ZDM agent is a device administrator");
            } else {
                knoxCheckDone = true;
                if (context.getSystemService("knox_enterprise_policy") == null) {
                    logger.i("Samsung Knox is hidden");
                } else {
                    PackageManager pm = context.getPackageManager();
                    // Without the container permission, a valid KLMS configuration still counts as
                    // usable, with the log noting it becomes available once an ELM license is
                    // activated. Otherwise the check is cached as unusable.
                    if (pm.checkPermission("android.permission.sec.MDM_ENTERPRISE_CONTAINER",
                            Util.getPackageName(context)) == PackageManager.PERMISSION_GRANTED) {
                        haveKnox = true;
                        logger.i("Samsung Knox can be used");
                    } else {
                        logger.d("Samsung Knox permission not granted yet");

                        if (ReadConfig.isValidKLMS(context)) {
                            haveKnox = true;
                            logger.i("Samsung Knox will be available once an ELM license is activated");
                        } else {
                            logger.w("Samsung Knox is missing a KLMS license");
                            return result;
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public static synchronized boolean isKnoxAPIOnDevice(Context context) {
        if (!knoxCheckDone) haveKnoxAPI(context);
        return isKnoxOnDevice;
    }

    /**
     * Checks for the license manager class by name, again on every call, with no caching.
     */
    public static boolean isELMOnDevice(Context context) {
        try { // ...any class will do...
            Class.forName("android.app.enterprise.license.EnterpriseLicenseManager");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Checks for the Knox license manager class by name in the same uncached way.
     */
    public static boolean isKLMSOnDevice(Context context) {
        try { // ...any class will do...
            Class.forName("com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }
}
