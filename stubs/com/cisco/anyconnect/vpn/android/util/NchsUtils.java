package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;

import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.permissions.Prerequisites;

/**
 * Stand-in for the VPN app's helpers that show or hide its notification through the NCHS: it keeps
 * whether the notification is shown.
 */
public class NchsUtils {
	private static boolean displayed = false;

	public static synchronized void SetDisplayNotification(INetworkComponentHostService nchs, Context context, String title, boolean display) {
		displayed = display;
	}

	public static synchronized void AdjustVpnNotificationDisplay(Context context, INetworkComponentHostService nchs,
			Prerequisites.Permissions mode, boolean isScepInProgress) {
		if (isScepInProgress)
			displayed = true;
	}

	public static synchronized boolean IsDisplayed() {
		return displayed;
	}
}
