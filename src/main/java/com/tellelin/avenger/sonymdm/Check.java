/*
 * Decides whether the Sony enterprise API can be used and caches the answer in static fields
 * shared by all calls. The answer is true only when the enterprise classes load, the app is an
 * active device administrator, and the enterprise permission is granted to this package.
 */
package com.tellelin.avenger.sonymdm;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.configuration.AdminUtil;

public class Check {
    private static Logger logger = Logger.getLogger("sonymdm.Check");
    private static boolean mdmCheckDone = false;
    private static boolean haveMDM = false;

    /**
     * Check if Sony enterprise SDK is available and usable.
     */
    public synchronized static boolean haveSonyAPI(Context ctx) {
        boolean result = false;
        boolean isAdmin = AdminUtil.isAdminActive(ctx, logger);

        // reset cached value if not a device administrator
        if (!isAdmin) {
            mdmCheckDone = false;
            haveMDM = false;
        }
        // While admin stays active, a cached answer is returned without repeating the SDK and
        // permission checks.
        if (mdmCheckDone) {
            result = haveMDM;
        } else {
            final int version = Version.getSdkVersionInt(ctx);
            if (version == Version.ENTERPRISE_SDK_VERSION_NONE) {
                logger.i("no Sony MDM API");
                // A missing SDK is cached, but the non-admin reset above means the cache is only
                // reused while admin stays active.
                mdmCheckDone = true;
            } else if (!isAdmin) {
                // The check is not marked done here, so the next call repeats it once the agent
                // becomes an administrator.
                logger.w("Sony MDM not available until ZDM agent is a device administrator");
            } else {
                // The check is marked done before the permission lookup, so a denied permission
                // stays cached as false until admin is lost.
                mdmCheckDone = true;
                // check permission
                PackageManager pm = ctx.getPackageManager();
                final int granted =
                        pm.checkPermission("com.sonymobile.permission.ENTERPRISE_API",
                                Util.getPackageName(ctx));
                if (granted == PackageManager.PERMISSION_DENIED) {
                    logger.i("No permission for Sony MDM");
                } else {
                    haveMDM = true;
                    logger.i("Sony MDM can be used");
                    result = true;
                }

            }
        }

        return result;
    }
}
