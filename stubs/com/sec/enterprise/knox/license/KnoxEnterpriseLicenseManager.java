// Stand-in for the Samsung Knox SDK (device firmware): KnoxEnterpriseLicenseManager.
// Plain stand-in: it keeps what is set and answers from it.
// It stands for the licence server: every activation is refused, through the status broadcast.
package com.sec.enterprise.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "edm.intent.action.knox_license.status";
    public static final int ERROR_INVALID_LICENSE = 201;
    private final Context context;
    private KnoxEnterpriseLicenseManager(Context context) { this.context = context.getApplicationContext(); }
    public static KnoxEnterpriseLicenseManager getInstance(Context context) { return new KnoxEnterpriseLicenseManager(context); }
    public void activateLicense(String key) { context.sendBroadcast(new Intent(ACTION_LICENSE_STATUS).setPackage(context.getPackageName()).putExtra("edm.intent.extra.knox_license.status", "fail").putExtra("edm.intent.extra.knox_license.errorcode", ERROR_INVALID_LICENSE)); }
}
