/*
 * Mutable record of one managed app's package, policies, profile, timestamps and enum states, with
 * package-private fields read and written directly.
 */
package com.pelvaro.work.MAM;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

public class MAMPackageInfo
{
    boolean bVpnRequired = false;
    long lastStateCheck = 0;
    String policies = null;
    /**
     * -1 is the value the provider code uses for no profile row.
     */
    int profileId = -1;
    int ireason = 0;
    String packageid = null;
    long policytime = 0;
    long updateavailtime = 0;
    MAMAppInfo.DeviceState devState = MAMAppInfo.DeviceState.OK;
    MAMAppInfo.SubscriptionState subState = MAMAppInfo.SubscriptionState.NOT_AVAILABLE;
    MAMAppInfo.AppState          mamAppState = MAMAppInfo.AppState.NotFound;
    String resourceID = null;
    boolean isUpgrading = false;
    boolean isCrashReportingEnabled = false;
    boolean isLoggingEnabled = true;
}
