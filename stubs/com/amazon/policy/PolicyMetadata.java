// Stand-in for the Amazon policy SDK (device firmware): PolicyMetadata, the one-time actions
// (install, uninstall, profile...) sent with a policy. Plain stand-in: it keeps what is set.
package com.amazon.policy;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class PolicyMetadata {
    final Map<String, Bundle> values = new LinkedHashMap<String, Bundle>();

    public static PolicyMetadata newMetadata() {
        return new PolicyMetadata();
    }

    public PolicyMetadata addValue(String action, Bundle params) {
        values.put(action, params);
        return this;
    }
}
