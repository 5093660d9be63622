package com.tellelin.avenger.amazonmdm;

import android.content.ComponentName;
import android.content.Context;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.tellelin.avenger.configuration.AdminFunction;

public class Device {

    /**
     * Reboots the device with Amazon MDM API.
     *
     * @param context Context of the application
     */
    public static void reboot(Context context) {

		ComponentName mPolicyAdmin = new ComponentName(context, AdminFunction.class);
		AmazonPolicyManager amznPolicyMgr = AmazonPolicyManager.newInstance(context);
        amznPolicyMgr.setPolicy(mPolicyAdmin, Policy.newPolicy("POLICY_REBOOT"));
    }
}
