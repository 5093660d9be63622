/*
 * Holds the URI scheme, host, action names and query keys used by the deep-link handling in
 * AppManagementActivity. The parameter names also serve as the intent extra keys passed on to the
 * worker activity.
 */
package com.pelvaro.work.activities;

public class AppManagementConstants {
    /**
     * The incoming URI's scheme and host must both equal these values before any action is
     * forwarded.
     */
    public static final String ME_AT_WORK_INTENT_SCHEME = "com.pelvaro.meatwork";
    public static final String APP_MGMT_HOST = "AppMgmt";

    // Actions
    public static final String ACTION_GO_TO_LAUNCH_PAD = "GoToLaunchPad";
    public static final String ACTION_OPEN_STORE = "OpenStore";
    public static final String ACTION_LAUNCH_WEB_STORE = "LaunchWebStore";
    public static final String ACTION_LAUNCH = "AppLaunch";
    public static final String ACTION_INSTALL = "AppInstall";
    public static final String ACTION_UNINSTALL = "AppUnInstall";

    // extra constants
    public static final String PARAM_STORE_ID = "store";
    public static final String PARAM_USER_ID = "user";
    public static final String PARAM_APP_URL = "appURL";
    public static final String PARAM_APP_ID = "app";
    public static final String PARAM_PROFILE_ID = "profileId";
    public static final String PARAM_APP_ROW_ID = "appRowId";

}
