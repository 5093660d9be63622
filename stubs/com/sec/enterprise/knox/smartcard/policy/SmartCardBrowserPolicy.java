// Stand-in for the Samsung Knox SDK (device firmware): SmartCardBrowserPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox.smartcard.policy;

import android.app.enterprise.PolicyState;

public class SmartCardBrowserPolicy extends PolicyState {
    public SmartCardBrowserPolicy(String scope) { super(scope); }
    public boolean enableAuthentication() { return set("authentication", true); }
    public boolean disableAuthentication() { return set("authentication", false); }
}
