// Stand-in for the Samsung enterprise SDK (device firmware): SSOPolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

import android.content.Context;
import android.os.Bundle;

public class SSOPolicy extends PolicyState {
    private final Context context;
    private final String service;
    public SSOPolicy(Context context, String service) { super("device"); this.context = context; this.service = service; }
    public boolean isSSOReadyInUserSpace(String servicePackage) { return new ApplicationPolicy(context, scope).isApplicationInstalled(servicePackage); }
    public int pushSSODataInUserSpace(String servicePackage, Bundle data) { return isSSOReadyInUserSpace(servicePackage) && set("ssoData", data) ? 0 : -1; }
    public int setSSOWhiteListInUserSpace(String key, java.util.List<String> packageNames) { return isSSOReadyInUserSpace(service) && addAll("ssoWhiteList." + key, packageNames) ? 0 : -1; }
}
