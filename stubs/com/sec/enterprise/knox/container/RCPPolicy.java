// Stand-in for the Samsung Knox SDK (device firmware): RCPPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox.container;

import java.util.ArrayList;
import java.util.List;
import android.app.enterprise.PolicyState;

public class RCPPolicy extends PolicyState {
    public RCPPolicy(String scope) { super(scope); }
    public boolean allowMoveAppsToContainer(Boolean allow) { return set("allowMoveAppsToContainer", allow); }
    public List<String> getListFromAllowChangeDataSyncPolicy(String property, boolean value) { return new ArrayList<String>(list(property + "." + value)); }
    public boolean setAllowChangeDataSyncPolicy(List<String> apps, String property, boolean value) { removeAll(property + "." + !value, apps); return addAll(property + "." + value, apps); }
}
