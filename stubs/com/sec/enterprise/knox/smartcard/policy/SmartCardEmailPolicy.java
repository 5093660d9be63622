// Stand-in for the Samsung Knox SDK (device firmware): SmartCardEmailPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox.smartcard.policy;

import android.app.enterprise.PolicyState;

public class SmartCardEmailPolicy extends PolicyState {
    public SmartCardEmailPolicy(String scope) { super(scope); }
    public boolean requireCredentials(String account, boolean require) { return set("requireCredentials", account, require); }
}
