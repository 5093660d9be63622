/*
 * Checks whether the Amazon policy manager accepts calls for this app's device-admin component,
 * and keeps in a private preferences file the deactivation-blocked flag that was last stored.
 * canDo tests the manager by setting the blocked flag to true and then to the value read through
 * fetchAdminActivationBlocked. Callers must keep that stored flag current through
 * storeAdminActivationBlocked so the check leaves the recorded state in place.
 */
package com.tellelin.avenger.amazonmdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.policy.AmazonPolicyManager;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.configuration.AdminFunction;

public class Admin {

    private static Logger logger = Logger.getLogger("amazonmdm.Admin");

    /**
     * This method tests if the Amazon MDM feature is available on the device by
     * calling an AmazonPolicyManager method.
     *
     * @param context Context of the application
     * @return true if MDM feature is available, otherwise false.
     */
    public static boolean canDo(Context context) {

        boolean canDo = true;

        try {
            ComponentName mPolicyAdmin = new ComponentName(context, AdminFunction.class);
            AmazonPolicyManager amznPolicyMgr = AmazonPolicyManager.newInstance(context);
            // Setting true first and then the stored value leaves the device in its recorded
            // state; with nothing stored, the default of false unblocks deactivation.
            amznPolicyMgr.setDeactivationBlocked(mPolicyAdmin, true);
            amznPolicyMgr.setDeactivationBlocked(mPolicyAdmin, fetchAdminActivationBlocked(context));

        } catch (Exception e) {
            logger.w("Amazon MDM cannot be used");
            logger.w(e.getMessage());
            // An exception from any of the calls, including the second setDeactivationBlocked,
            // makes the method report false.
            canDo = false;
        }

        return canDo;
    }

    public static final String CHECK_PREFS = "amazonMdmcheckPrefs";
    private static final String CHECK_PREF_ADMIN_ACTIVATION_BLOCKED = "adminActivationBlocked";

    public static void storeAdminActivationBlocked(Context context, boolean adminActivationBlocked) {
        SharedPreferences preference = context.getSharedPreferences(CHECK_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.putBoolean(CHECK_PREF_ADMIN_ACTIVATION_BLOCKED, adminActivationBlocked);
        edit.commit();
    }

    public static boolean fetchAdminActivationBlocked(Context context) {
        SharedPreferences preference = context.getSharedPreferences(CHECK_PREFS, Context.MODE_PRIVATE);
        return preference.getBoolean(CHECK_PREF_ADMIN_ACTIVATION_BLOCKED, false);
    }
}
