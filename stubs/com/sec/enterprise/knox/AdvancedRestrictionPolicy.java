// Stand-in for the Samsung Knox SDK (device firmware): AdvancedRestrictionPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

import android.app.enterprise.PolicyState;

public class AdvancedRestrictionPolicy extends PolicyState {
    public AdvancedRestrictionPolicy(String scope) { super(scope); }
    public boolean enableODETrustedBootVerification(Boolean enable) { return set("enableODETrustedBootVerification", enable); }
    public boolean setCCMode(Boolean enable) { return set("setCCMode", enable); }
}
