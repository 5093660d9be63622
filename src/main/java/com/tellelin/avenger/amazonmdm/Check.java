package com.tellelin.avenger.amazonmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.configuration.AdminUtil;

public class Check {

	private static Logger logger = Logger.getLogger("amazonmdm.Check");

    private static boolean mdmCheckDone = false;

    private static boolean haveMDM = false;

    private static boolean isMDMOnDevice = false;

    /**
     * Tests if the Amazon MDM feature is available.
     *
     * @param context Context of the application
     * @return true if the Amazon MDM feature is available
     */
    public static boolean haveAmazonAPI(Context context) {

        boolean isAmazonAPICallable;
        boolean isAdmin = AdminUtil.isAdminActive(context, logger);
        if (!isAdmin) {
            mdmCheckDone = false;
            haveMDM = false;
        }

        if (mdmCheckDone) {
            isAmazonAPICallable = haveMDM;
        } else {
            // cached only while admin, so the check runs again once admin rights are granted
            mdmCheckDone = isAdmin;

            try {
                Class.forName("com.amazon.policy.AmazonPolicyManager");
                isMDMOnDevice = true;
            } catch (ClassNotFoundException e) {
                logger.i("Amazon MDM not found");
                return false;
            }

            if (Admin.canDo(context)) {
                haveMDM = true;
                logger.i("Amazon MDM can be used");
                isAmazonAPICallable = true;
            } else {
                isAmazonAPICallable = false;
            }
        }
        return isAmazonAPICallable;
    }

    /**
     * Tests if the Amazon MDM feature is on the device.
     *
     * @param context Context of the application
     * @return true if the Amazon MDM feature is on the device
     */
    public static synchronized boolean isAmazonAPIOnDevice(Context context) {

        if (!mdmCheckDone) {
            haveAmazonAPI(context);
        }

        return isMDMOnDevice;
    }
}
