// Stand-in for the Amazon policy SDK (device firmware): AmazonPolicyManager. Plain stand-in: it
// keeps, per policy, the attributes set and the actions asked for (apps to install or uninstall,
// VPN profiles, certificates), and answers from them. Only an active device administrator may
// set policies, as on the device.
package com.amazon.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AmazonPolicyManager {
    private static final Map<String, Map<String, Object>> ATTRIBUTES = new LinkedHashMap<String, Map<String, Object>>();
    private static final List<String> ACTIONS = new ArrayList<String>();
    private static boolean deactivationBlocked = false;

    private final Context context;

    private AmazonPolicyManager(Context context) {
        this.context = context;
    }

    public static AmazonPolicyManager newInstance(Context context) {
        return new AmazonPolicyManager(context);
    }

    private void checkAdmin(ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isAdminActive(admin))
            throw new SecurityException(admin + " is not an active device administrator");
    }

    public void setPolicy(ComponentName admin, Policy policy) {
        checkAdmin(admin);
        synchronized (ATTRIBUTES) {
            Map<String, Object> attrs = ATTRIBUTES.get(policy.getName());
            if (attrs == null) {
                attrs = new LinkedHashMap<String, Object>();
                ATTRIBUTES.put(policy.getName(), attrs);
            }
            for (PolicyAttribute a : policy.attributes)
                attrs.put(a.name, a.value);
            for (PolicyMetadata m : policy.metadata)
                for (Map.Entry<String, Bundle> e : m.values.entrySet())
                    ACTIONS.add(policy.getName() + "/" + e.getKey() + " " + describe(e.getValue()));
        }
    }

    private static String describe(Bundle b) {
        StringBuilder sb = new StringBuilder();
        for (String k : new java.util.TreeSet<String>(b.keySet()))
            if (!k.contains("password") && !k.contains("secret"))
                sb.append(sb.length() == 0 ? "" : ",").append(k).append('=').append(b.get(k));
        return sb.toString();
    }

    public void deletePolicy(ComponentName admin, String policyName) {
        checkAdmin(admin);
        synchronized (ATTRIBUTES) {
            ATTRIBUTES.remove(policyName);
        }
    }

    public void setDeactivationBlocked(ComponentName admin, boolean blocked) {
        checkAdmin(admin);
        synchronized (ATTRIBUTES) {
            deactivationBlocked = blocked;
        }
    }

    /** What the device holds: the attributes of a policy (null when it is not set). */
    public static Map<String, Object> getAttributes(String policyName) {
        synchronized (ATTRIBUTES) {
            Map<String, Object> a = ATTRIBUTES.get(policyName);
            return a == null ? null : new LinkedHashMap<String, Object>(a);
        }
    }

    /** What the device was asked to do, "POLICY/ACTION key=value,...", oldest first. */
    public static List<String> getActions() {
        synchronized (ATTRIBUTES) {
            return new ArrayList<String>(ACTIONS);
        }
    }

    public static boolean isDeactivationBlocked() {
        synchronized (ATTRIBUTES) {
            return deactivationBlocked;
        }
    }
}
