// Stand-in for the Samsung Knox SDK (device firmware): ContainerApplicationPolicy.
// Plain stand-in: it keeps what is set and answers from it.
// The package of an archive is its file name without ".apk" on the stand-in.
package com.sec.enterprise.knox;

import android.os.Bundle;
import java.util.Collections;
import android.app.enterprise.PolicyState;

public class ContainerApplicationPolicy extends PolicyState {
    public ContainerApplicationPolicy(String scope) { super(scope); }
    public String[] getPackages() { return list("installed").toArray(new String[0]); }
    public boolean getApplicationStateEnabled(String packageName) { return list("installed").contains(packageName) && !list("disabled").contains(packageName); }
    public boolean setDisableApplication(String packageName) { return list("installed").contains(packageName) && addAll("disabled", Collections.singletonList(packageName)); }
    public boolean setEnableApplication(String packageName) { return list("installed").contains(packageName) && (removeAll("disabled", Collections.singletonList(packageName)) || true); }
    public boolean installPackage(String apkPath, int flags, final EnterpriseContainerCallback cb) { final String pkg = new java.io.File(apkPath).getName().replaceAll("\\.apk$", ""); final boolean ok = new java.io.File(apkPath).isFile() && addAll("installed", Collections.singletonList(pkg)); new Thread() { public void run() { Bundle b = new Bundle(); b.putInt("pmerrorcode", ok ? 1 : -3); cb.updateStatus(ok ? 1006 : 1007, b); } }.start(); return true; }
    public boolean uninstallPackage(String packageName, final EnterpriseContainerCallback cb) { final boolean ok = removeAll("installed", Collections.singletonList(packageName)); new Thread() { public void run() { Bundle b = new Bundle(); b.putInt("pmerrorcode", ok ? 1 : -1); cb.updateStatus(ok ? 1008 : 1009, b); } }.start(); return true; }
}
