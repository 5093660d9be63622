package com.cisco.android.nchs.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

/* Stand-in for the VPN app's network component host (NCHS) contract, which StateManager uses. */
public class Prerequisites {
	public enum Permissions {
		NONE, VPN_SERVICE
	}

	/** VPN_SERVICE when the app may bind a VPN service. */
	public static Permissions CheckPrerequisites(Context context) {
		return context.checkCallingOrSelfPermission("android.permission.BIND_VPN_SERVICE") == PackageManager.PERMISSION_GRANTED
				? Permissions.VPN_SERVICE : Permissions.NONE;
	}
}
