/*
 * Gathers the endpoint path suffixes, HTTP header names and values, and device token parts used by
 * the device-management clients. It also defines the DeviceState and AppState enums, each with an
 * integer mapping.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

public class DeviceManagementConstants {

	public static final String DEVICE_UPDATE_ADDRESS_ENDPOINT_SUFFIX = "/Update";
	public static final String DEVICE_CHECK_DS_ADDRESS_ENDPOINT_SUFFIX = "/Check";
	public static final String DEVICE_REGISTER_ADDRESS_ENDPOINT_SUFFIX = "/Register";
	public static final String DEVICE_RETRIEVE_KEY_ADDRESS_ENDPOINT_SUFFIX = "/retrieve_key";
	public static final String DEVICE_DELETE_KEY_ADDRESS_ENDPOINT_SUFFIX = "/delete_key";
	/**
	 * Used by AGDeviceCheckClient as the whole path of the device-check URL, replacing any path on
	 * the server address.
	 */
	public static final String DEVICE_CHECK_AG_ADDRESS_SUFFIX = "/AGServices/device_check";
	public static final String DEVICE_TOKEN_DELIMETER = ":";
	public static final String DEVICE_TOKEN_VERSION_PREFIX = "1";
	public static final String DEVICE_TOKEN_RECEIVER_PREFIX = "CitrixReceiver";
	public static final String ANDROID_MAGIC_ID = "9774d56d682e549c";
	public static final String DEVICE_PROPERTIES_CONTENT_TYPE = "application/vnd.citrix.deviceproperties+xml";
	
    /**
     * Carries the caller's device token in token-based checks.
     */
    public static final String DEVICE_TOKEN_HEADER_KEY = "X-Citrix-Device-Token";
    public static final String DEVICE_ID_HEADER_KEY = "X-Citrix-Device-ID";

    /**
     * Read from a 200 response; AGDeviceCheckClient treats its absence as DeviceState.OK.
     */
    public static final String DEVICE_STATE_HEADER_KEY = "X-Citrix-Device-State";
    public static final String DEVICE_STATE_LOCK = "Lock";
    public static final String DEVICE_STATE_WIPE = "Wipe";

    public static final String APP_ID_HEADER_KEY = "X-Citrix-AppID";
    
    public static final String APP_STATE_HEADER_KEY = "X-Citrix-App-State";
    /**
     * DeviceCheckClientCommon.getAppState accepts both ENABLE and ENABLED, ignoring case, as
     * AppState.Enable.
     */
    public static final String APP_STATE_ENABLE = "Enable";
    public static final String APP_STATE_ENABLED = "Enabled";
    public static final String APP_STATE_DISABLED = "Disabled";
    public static final String APP_STATE_NOT_FOUND = "NotFound";
    
    /**
     * Sent, with the value below, only when a check is made for a first launch.
     */
    public static final String APP_FIRST_TIME_LAUNCH_HEADER_KEY = "X-Citrix-FTI";
    public static final String APP_FIRST_TIME_LAUNCH_HEADER_VALUE= "1";
    
    public static final String DEVICE_TYPE = "Android";

	public static final String DEVICE_X_CITRIX_KMS_CREATE_HEADER_KEY = "X-Citrix-KMS-Create";

	public enum DeviceState {
		Wipe,
		Lock,
		OK,
		Unknown;
		
		/**
		 * Maps 0 to Wipe, 1 to Lock and 2 to OK, the same as declaration order, so
		 * fromInt(s.ordinal()) gives back s for those three. Any other value, such as -1 or 3,
		 * gives Unknown.
		 */
		public static DeviceState fromInt(int val) {
			switch(val)
			{
			case 0:
				return Wipe;
			case 1:
				return Lock;
			case 2:
				return OK;
			default:
				return Unknown;
			}
		}
	}
	
	public enum AppState {
		Enable,
		Disabled,
		NotFound,
		Unknown;
		
		/**
		 * Maps 0 to Enable, 1 to Disabled and 2 to NotFound, matching declaration order. Any other
		 * value, such as 5, gives Unknown.
		 */
		public static AppState fromInt(int val) {
			switch(val)
			{
			case 0:
				return Enable;
			case 1:
				return Disabled;
			case 2:
				return NotFound;
			default:
				return Unknown;
			}
		}
	}
}
