// Stand-in for the Samsung enterprise SDK (device firmware): EnterpriseLicenseManager.
// Plain stand-in: it keeps what is set and answers from it.
// It stands for the licence server: every activation is refused, through the status broadcast.
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "edm.intent.action.license.status";
    public static final int ERROR_INVALID_LICENSE = 201;
    private final Context context;
    private EnterpriseLicenseManager(Context context) { this.context = context.getApplicationContext(); }
    public static EnterpriseLicenseManager getInstance(Context context) { return new EnterpriseLicenseManager(context); }
    public void activateLicense(String key) { context.sendBroadcast(new Intent(ACTION_LICENSE_STATUS).setPackage(context.getPackageName()).putExtra("edm.intent.extra.license.status", "fail").putExtra("edm.intent.extra.license.errorcode", ERROR_INVALID_LICENSE)); }
}
