/*
 * Turns a set of nullable allow flags into Amazon device policies and sets or deletes them through
 * AmazonPolicyManager, reporting failures as a bit mask. apply walks nine policy groups in a fixed
 * order. The instance fields mPolicyAdmin and amznPolicyMgr must be filled before set or delete
 * run. errorMask moves up one bit after each group, so a failure in the k-th group adds bit k to
 * result. selectiveWipe deletes the same nine policies on a fresh instance.
 */
package com.tellelin.avenger.amazonmdm;

import android.content.ComponentName;
import android.content.Context;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.configuration.AdminFunction;

/**
 * Implements Amazon restrictions
 */
public class Restriction {
    // 0 means no error
    private int result = 0;
    /**
     * Bit added to result when the current group's set or delete throws; apply starts it at 1 and
     * doubles it after each group.
     */
    private int errorMask;

    static Logger logger = Logger.getLogger("amazonmdm.Restriction");

    /**
     * For most flags, null leaves the policy untouched, true deletes it and false installs a
     * locking policy; WiFi and WAN are handled differently in apply.
     */
    public Boolean allowNonMarketApps;
    public Boolean allowProfiles;
    public Boolean allowUsbDebugging;
    public Boolean allowLocation;
    public Boolean allowSocial;
    public Boolean allowFactoryReset;
    public Boolean allowBluetooth;
    public Boolean allowWiFi;
    public Boolean allowWiFiSettings;
    public Boolean allowCellularData;
    public Boolean allowRoamingData;

    private ComponentName mPolicyAdmin;
    private AmazonPolicyManager amznPolicyMgr;

    /**
     * @param ctx context
     * @param cfg restriction configuration
     * @return 0 if success, bit mask with error bit set otherwise.
     */
    public static int apply(Context ctx, Restriction cfg) {
        Policy policy;

        // Stored on cfg rather than in locals because set and delete read them from the instance.
        cfg.mPolicyAdmin = new ComponentName(ctx, AdminFunction.class);
        cfg.amznPolicyMgr = AmazonPolicyManager.newInstance(ctx);
        // Bit order follows the blocks below: unknown apps 1, factory reset 2, USB 4, location 8,
        // social 16, Bluetooth 32, WiFi 64, WAN 128, profiles 256. If the USB and WAN calls fail,
        // result is 4 + 128 = 132.
        cfg.errorMask = 0x1;

        if (cfg.allowNonMarketApps != null) {
            if (cfg.allowNonMarketApps.booleanValue()) {
                cfg.delete("POLICY_UNKNOWN_APPS");
            } else {
                policy = Policy.newPolicy("POLICY_UNKNOWN_APPS");
                add(policy, "ENABLED", false);
                add(policy, "DISABLE_STATE_CHANGE", true);
                cfg.set(policy);
            }
        }
        // The shift runs even when the flag is null, so each group keeps its bit position
        // whichever flags are given.
        cfg.errorMask <<= 1;

        if (cfg.allowFactoryReset != null) {
            if (cfg.allowFactoryReset.booleanValue()) {
                cfg.delete("POLICY_FACTORY_RESET");
            } else {
                policy = Policy.newPolicy("POLICY_FACTORY_RESET");
                add(policy, "DISABLE", true);
                cfg.set(policy);
            }
        }
        cfg.errorMask <<= 1;

        if (cfg.allowUsbDebugging != null) {
            if (cfg.allowUsbDebugging.booleanValue()) {
                cfg.delete("POLICY_USB");
            } else {
                policy = Policy.newPolicy("POLICY_USB");
                add(policy, "ENABLE_ADB_DEBUGGING", false);
                add(policy, "DISABLE_STATE_CHANGE", true);
                cfg.set(policy);
            }
        }
        cfg.errorMask <<= 1;

        if (cfg.allowLocation != null) {
            if (cfg.allowLocation.booleanValue()) {
                cfg.delete("POLICY_LBS");
            } else {
                policy = Policy.newPolicy("POLICY_LBS");
                add(policy, "ENABLED", false);
                add(policy, "DISABLE_STATE_CHANGE", true);
                cfg.set(policy);
            }
        }
        cfg.errorMask <<= 1;

        if (cfg.allowSocial != null) {
            if (cfg.allowSocial.booleanValue()) {
                cfg.delete("POLICY_SOCIAL_NETWORK");
            } else {
                policy = Policy.newPolicy("POLICY_SOCIAL_NETWORK");
                add(policy, "BLOCK", true);
                cfg.set(policy);
            }
        }
        cfg.errorMask <<= 1;

        if (cfg.allowBluetooth != null) {
            if (cfg.allowBluetooth.booleanValue()) {
                cfg.delete("POLICY_BLUETOOTH");
            } else {
                policy = Policy.newPolicy("POLICY_BLUETOOTH");
                add(policy, "ENABLED", false);
                add(policy, "DISABLE_STATE_CHANGE", true);
                cfg.set(policy);
            }
        }
        cfg.errorMask <<= 1;

        // WiFi is always sent, even with both flags null, in which case the policy carries no
        // attributes; these flags only lock state or settings changes and do not switch WiFi off.
        policy = Policy.newPolicy("POLICY_WIFI");
        if (cfg.allowWiFi != null)
            add(policy, "DISABLE_STATE_CHANGE", !cfg.allowWiFi.booleanValue());
        if (cfg.allowWiFiSettings != null)
            add(policy, "DISABLE_SETTINGS_CHANGE", !cfg.allowWiFiSettings.booleanValue());
        cfg.set(policy);
        cfg.errorMask <<= 1;

        policy = Policy.newPolicy("POLICY_WAN");
        // false both switches mobile data off and locks the state change; true only unlocks the
        // state change and leaves the current on/off state alone.
        if (cfg.allowCellularData != null) {
            if (! cfg.allowCellularData.booleanValue())
                add(policy, "ENABLE_MOBILE_DATA", false);
            add(policy, "DISABLE_MOBILE_DATA_STATE_CHANGE", !cfg.allowCellularData.booleanValue());
        }
        // Roaming follows the same pattern as mobile data.
        if (cfg.allowRoamingData != null) {
            if (! cfg.allowRoamingData.booleanValue())
                add(policy, "ENABLE_ROAMING_DATA", false);
            add(policy, "DISABLE_ROAMING_DATA_STATE_CHANGE", !cfg.allowRoamingData.booleanValue());
        }
        cfg.set(policy);
        cfg.errorMask <<= 1;

        // Last group, so no shift follows and its bit stays 256.
        if (cfg.allowProfiles != null) {
            if (cfg.allowProfiles.booleanValue()) {
                cfg.delete("POLICY_PROFILES");
            } else {
                policy = Policy.newPolicy("POLICY_PROFILES");
                add(policy, "ENABLED", false);
                cfg.set(policy);
            }
        }

        // Each group calls set or delete at most once, so each bit is added at most once and the
        // sum equals a bitwise OR of the failed groups.
        return cfg.result;
    }

    private static Policy add(Policy policy, String field, boolean value) {
        logger.d("adding " + field + "=" + value + " to " + policy.getName());
        return policy.addAttribute(PolicyAttribute.newBoolAttribute(field, value));
    }

    /**
     * Any exception is logged and turned into the current errorMask bit instead of propagating, so
     * apply carries on with the later groups.
     */
    private void set(Policy policy) {
        try {
            logger.d("setting " + policy.getName());
            amznPolicyMgr.setPolicy(mPolicyAdmin, policy);
        } catch (Exception e) {
            error(e, policy.getName());
            result += errorMask;
        }
    }

    /**
     * Removes a policy by name, with the same exception handling as set.
     */
    private void delete(String policy) {
        try {
            logger.d("deleting " + policy);
            amznPolicyMgr.deletePolicy(mPolicyAdmin, policy);
        } catch (Exception e) {
            error(e, policy);
            result += errorMask;
        }
    }

    private void error(Exception e, String restriction) {
        logger.w("Could not remove " + restriction, e);
    }

    // remove all remotely managed restrictions
    public static void selectiveWipe(Context ctx) {
        // errorMask stays 0 on this new instance, so failed deletes are only logged and add
        // nothing to result.
        Restriction cfg = new Restriction();

        cfg.mPolicyAdmin = new ComponentName(ctx, AdminFunction.class);
        cfg.amznPolicyMgr = AmazonPolicyManager.newInstance(ctx);
        cfg.delete("POLICY_UNKNOWN_APPS");
        cfg.delete("POLICY_FACTORY_RESET");
        cfg.delete("POLICY_USB");
        cfg.delete("POLICY_LBS");
        cfg.delete("POLICY_SOCIAL_NETWORK");
        cfg.delete("POLICY_BLUETOOTH");
        cfg.delete("POLICY_WIFI");
        cfg.delete("POLICY_WAN");
        cfg.delete("POLICY_PROFILES");
    }
}
