// Stand-in for the Samsung Knox SDK (device firmware): EnterpriseSSOPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

import android.os.Bundle;
import java.util.List;
import android.app.enterprise.PolicyState;

public class EnterpriseSSOPolicy extends PolicyState {
    public EnterpriseSSOPolicy(String scope) { super(scope); }
    public boolean isSSOReady(String type) { return get("setupSSO", null) != null; }
    public int setupSSO(String type) { return set("setupSSO", type) ? 0 : -1; }
    public int pushSSOData(String type, Bundle data) { return isSSOReady(type) && set("ssoData", data) ? 0 : -1; }
    public int setSSOWhiteList(String type, String key, List<String> packages) { return isSSOReady(type) && addAll("whiteList." + key, packages) ? 0 : -1; }
}
