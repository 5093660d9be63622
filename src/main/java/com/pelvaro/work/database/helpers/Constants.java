package com.pelvaro.work.database.helpers;

public class Constants {
	/** Used to denote no deviceManagementId */
	public static final int INVALID_DEVICE_MANAGEMENT_ID = -1;
	public static final int INVALID_ROW_ID = -1;
	public static final String INVALID_PKG_ID = "invalid";
	public static final int DEVICE_NOT_CHECKED = -1;

	public static final String REQUIRED_KEYWORD = "REQUIRED";
	/** character separator */
	public static final char SEPARATOR = ','; 

	public static final int RESERVED_SHORTCUT_COOKIE_VALUE = -1;
	
	public static final int REQCODE_VPN_LAUNCH_ACTIVITY = 0x3E9; // 1001;
	
	// Profile types
	/** A PNA Profile */
	public static final int PROFILE_TYPE_PNA = 0;
	/** A WI Profile */
	public static final int PROFILE_TYPE_WI = 1;
	/** A StoreFront Profile */
	public static final int PROFILE_TYPE_STOREFRONT = 2;
	/** A AGPNA Profile */
	public static final int PROFILE_TYPE_AGPNA = 3;
	/** A AGDS Profile */
	public static final int PROFILE_TYPE_AGDS = 4;
	/** A ZDM Profile */
	public static final int PROFILE_TYPE_ZDM = 5;

}
