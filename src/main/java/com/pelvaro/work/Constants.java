/*
 * Holds shared integer codes for activity launches and results, plus an enum of server types. The
 * sign-in request code anchors the next two codes: 10000 + 1 gives 10001 for offline password
 * creation, and 10000 + 2 gives 10002 for sending email. The three codes therefore stay contiguous
 * if the base changes.
 */
package com.pelvaro.work;

public class Constants
{
	public static final int MAM_LAUNCH_INSTALLER = 1003;
	public static final int MAM_LAUNCH_INSTALLER_FORUPGRADE = 1004;
	public static final int VPN_LAUNCH_ACTIVITY = 1001;
	
	/**
	 * FragmentUICallback uses this as the request code for results it blocks on.
	 */
	public static final int FRAGMENT_UI_CALLBACK_ACTIVITY = 1007;
	public static final int UI_CALLBACK_ACTIVITY = 1006;
	public static final int SLIDING_FRAGMENT_UI_CALLBACK_ACTIVITY = 1008;
	public static final int APPCOMPAT_FRAGMENT_UI_CALLBACK_ACTIVITY = 1009;
	public static final int SLIDING_FRAGMENT_CALLBACK_ACTIVITY = 1010;
    
	/**
	 * AuthControllerActivityHandler uses this code both to launch sign-in and to match its result.
	 */
	public static final int REQUEST_CODE_SIGNIN_ACTIVITY = 10000;
	public static final int REQUEST_CODE_OFFLINE_PASSWORD_CREATION_ACTIVITY = REQUEST_CODE_SIGNIN_ACTIVITY + 1;
	public static final int REQUEST_CODE_SEND_EMAIL = REQUEST_CODE_SIGNIN_ACTIVITY + 2;
	public static final int FILECHOOSER_ACTIVITY_RESULTCODE = 99;
	
	public static enum ServerType {
		UNKNOWN,
		DELIVERY_SERVICES_WITH_ACCOUNT_SERVICE,
		ACCESS_GATEWAY_EE_PASSWORD_ONLY_WITH_ACCOUNT_SERVICE,
		ACCESS_GATEWAY_EE_PASSWORD_SECURITYTOKEN_WITH_ACCOUNT_SERVICE,
		ACCESS_GATEWAY_EE_CERT_ONLY_WITH_ACCOUNT_SERVICE,
		ACCESS_GATEWAY_EE_CERT_DOMAIN_WITH_ACCOUNT_SERVICE,
		TELLELIN_DEVICE_MANAGER_PASSWORD_ONLY,
		TELLELIN_DEVICE_MANAGER_PASSWORD_SECURITYTOKEN
	}
	
}
