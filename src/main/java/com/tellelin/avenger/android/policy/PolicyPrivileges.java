/*
 * Holds three numeric ids and a map from privilege name to a granted flag, and copies them to and
 * from an Android Bundle. The map is flattened into a count under "privilageItemcount" plus
 * indexed pairs "privilageItemkey0"/"privilageItemvalue0",
 * "privilageItemkey1"/"privilageItemvalue1" and so on. loadFromBundle reads the count first and
 * then fetches exactly that many pairs, so both methods must keep the same key scheme.
 */
package com.tellelin.avenger.android.policy;

import android.os.Bundle;

import com.tellelin.avenger.android.util.BundleLoader;

import java.util.HashMap;
import java.util.Map;

public class PolicyPrivileges implements BundleLoader {

    /**
     * db id.
     */
    private long dbId;

    /**
     * document Control Policy id.
     */
    private long documentControlPolicyId;

    /**
     * container id.
     */
    private long containerId;

    /**
     * list which encapsulate user privilages with true or false values.
     */
    private Map<String, Boolean> privilageItem = new HashMap<String, Boolean>();

    public long getContainerId() {
        return containerId;
    }

    /**
     * Adding a key that already exists replaces its earlier flag.
     */
    public void addPrivilageItem(String key, boolean status) {
        privilageItem.put(key, status);
    }

    /**
     * Returns the live map, so changes made by the caller change this object.
     */
    public Map<String, Boolean> getPrivilageItem() {
        return privilageItem;
    }

    /**
     * Keeps the reference that was passed in rather than a copy.
     */
    public void setPrivilageItem(Map<String, Boolean> privilageItem) {
        this.privilageItem = privilageItem;
    }

    public void setContainerId(long containerId) {
        this.containerId = containerId;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public long getDocumentControlPolicyId() {
        return documentControlPolicyId;
    }

    public void setDocumentControlPolicyId(long documentControlPolicyId) {
        this.documentControlPolicyId = documentControlPolicyId;
    }

    @Override
    public void loadFromBundle(Bundle bundle) {

        dbId = bundle.getLong("dbId");
        documentControlPolicyId = bundle
                .getLong("documentControlPolicyId");
        containerId = bundle.getLong("containerId");

        // A bundle without the count key yields 0, which leaves the map empty.
        int count = bundle.getInt("privilageItemcount");

        // Replaces any entries the object held before loading.
        privilageItem = new HashMap<String, Boolean>(count);
        for (int i = 0; i < count; i++) {
            privilageItem.put(
                    bundle.getString("privilageItemkey" + i),
                    bundle.getBoolean("privilageItemvalue" + i));
        }

    }

    @Override
    public Bundle loadToBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong("dbId", dbId);
        bundle.putLong("documentControlPolicyId",
                documentControlPolicyId);
        bundle.putLong("containerId", containerId);
        // With two entries the count is 2 and the pairs sit under indexes 0 and 1; their order
        // follows HashMap iteration, not insertion order.
        bundle.putInt("privilageItemcount", privilageItem.size());
        // One counter indexes both the key and the value, so each name stays paired with its own
        // flag.
        int i = 0;
        for (Map.Entry<String, Boolean> entry : privilageItem.entrySet()) {
            bundle.putString("privilageItemkey" + i,
                    entry.getKey());
            bundle.putBoolean("privilageItemvalue" + i,
                    entry.getValue());
            i++;
        }
        return bundle;
    }

}
