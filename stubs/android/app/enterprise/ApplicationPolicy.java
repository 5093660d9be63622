// Stand-in for the Samsung enterprise SDK (device firmware): ApplicationPolicy.
// Plain stand-in: it keeps what is set and answers from it.
// Installed apps are the host's packages plus those installed through it; the stand-in reads package names from the archives it is given.
package android.app.enterprise;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.util.ArrayList;
import java.util.List;

public class ApplicationPolicy extends PolicyState {
    private final Context context;
    public ApplicationPolicy(Context context, String scope) { super(scope); this.context = context; }
    private String packageOf(String apkPath) { PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(apkPath, 0); return pi == null ? null : pi.packageName; }
    public boolean installApplication(String apkPath, boolean installOnSdCard) { String pkg = packageOf(apkPath); return pkg != null && addAll("installed", java.util.Collections.singletonList(pkg)); }
    public boolean installApplication(String packageName) { return isApplicationInstalled(packageName) || (scope.startsWith("container") && new ApplicationPolicy(context, "device").isApplicationInstalled(packageName) && addAll("installed", java.util.Collections.singletonList(packageName))); }
    public boolean uninstallApplication(String packageName, boolean keepData) { if (list("uninstallDisabled").contains(packageName)) return false; return removeAll("installed", java.util.Collections.singletonList(packageName)) | set("uninstalled." + packageName, true); }
    public boolean isApplicationInstalled(String packageName) { if (list("installed").contains(packageName)) return true; if (scope.startsWith("container") || get("uninstalled." + packageName, Boolean.FALSE)) return false; try { context.getPackageManager().getPackageInfo(packageName, 0); return true; } catch (PackageManager.NameNotFoundException e) { return false; } }
    public String[] getInstalledApplicationsIDList() { List<String> l = new ArrayList<String>(list("installed")); if (!scope.startsWith("container")) for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) if (!l.contains(pi.packageName)) l.add(pi.packageName); return l.toArray(new String[0]); }
    public String getApplicationName(String packageName) { return isApplicationInstalled(packageName) ? packageName : null; }
    public long getApplicationTotalSize(String packageName) { return 0; }
    public String getApplicationVersion(String packageName) { try { return context.getPackageManager().getPackageInfo(packageName, 0).versionName; } catch (Exception e) { return null; } }
    public int getApplicationVersionCode(String packageName) { try { return context.getPackageManager().getPackageInfo(packageName, 0).versionCode; } catch (Exception e) { return 0; } }
    public long getApplicationCpuUsage(String packageName) { if (!isApplicationInstalled(packageName)) throw new IllegalArgumentException(packageName + " is not installed"); return 0; }
    public boolean setApplicationUninstallationDisabled(String packageName) { return addAll("uninstallDisabled", java.util.Collections.singletonList(packageName)); }
    public boolean setApplicationUninstallationEnabled(String packageName) { return removeAll("uninstallDisabled", java.util.Collections.singletonList(packageName)) || true; }
    public boolean setDisableApplication(String packageName) { return isApplicationInstalled(packageName) && addAll("disabled", java.util.Collections.singletonList(packageName)); }
    public boolean setEnableApplication(String packageName) { return isApplicationInstalled(packageName) && (removeAll("disabled", java.util.Collections.singletonList(packageName)) || true); }
    public boolean getApplicationStateEnabled(String packageName) { return !list("disabled").contains(packageName); }
    public boolean addAppPackageNameToBlackList(String packageName) { return addAll("blackList", java.util.Collections.singletonList(packageName)); }
    public boolean addAppPackageNameToWhiteList(String packageName) { return addAll("whiteList", java.util.Collections.singletonList(packageName)); }
    public boolean removeAppPackageNameFromBlackList(String packageName) { return removeAll("blackList", java.util.Collections.singletonList(packageName)); }
    public boolean removeAppPackageNameFromWhiteList(String packageName) { return removeAll("whiteList", java.util.Collections.singletonList(packageName)); }
    public boolean clearAppPackageNameFromList() { return clear("blackList") && clear("whiteList"); }
    public boolean addPackagesToNotificationBlackList(ArrayList<String> packages) { return addAll("notificationBlackList", packages); }
    public boolean addPackagesToNotificationWhiteList(ArrayList<String> packages) { return addAll("notificationWhiteList", packages); }
    public boolean removePackagesFromNotificationBlackList(ArrayList<String> packages) { return removeAll("notificationBlackList", packages); }
    public boolean removePackagesFromNotificationWhiteList(ArrayList<String> packages) { return removeAll("notificationWhiteList", packages); }
    public boolean clearPackagesFromNotificationList() { return clear("notificationBlackList") && clear("notificationWhiteList"); }
    public boolean addHomeShortcut(String packageName, String homePackage) { return isApplicationInstalled(packageName) && addAll("shortcuts." + homePackage, java.util.Collections.singletonList(packageName)); }
    public boolean deleteHomeShortcut(String packageName, String homePackage) { return removeAll("shortcuts." + homePackage, java.util.Collections.singletonList(packageName)); }
    public boolean disableAndroidBrowser() { return set("androidBrowser", false); }
    public boolean enableAndroidBrowser() { return set("androidBrowser", true); }
    public boolean disableAndroidMarket() { return set("androidMarket", false); }
    public boolean enableAndroidMarket() { return set("androidMarket", true); }
    public boolean disableVoiceDialer() { return set("voiceDialer", false); }
    public boolean enableVoiceDialer() { return set("voiceDialer", true); }
    public boolean disableYouTube() { return set("youTube", false); }
    public boolean enableYouTube() { return set("youTube", true); }
}
