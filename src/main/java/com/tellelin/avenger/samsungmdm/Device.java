/*
 * Issues device-wide queries and actions through the Samsung enterprise policy service: serial
 * number, reboot, power off, external SD card presence and root status. Each method fetches the
 * EnterpriseDeviceManager from the context itself. Root checks go to DeviceV3 only when the
 * enterprise SDK ordinal is at least Version.ENTERPRISE_SDK_VERSION_3.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;

import com.pelvaro.work.log.Logger;

public class Device {
	static Logger logger = Logger.getLogger("samsungmdm.Device");

	public static String getSerial(Context ctx) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx.getSystemService("enterprise_policy");
		DeviceInventory di = edm.getDeviceInventory();
		return di.getSerialNumber();
	}

	public static void reboot(Context ctx) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx.getSystemService("enterprise_policy");
		PasswordPolicy pp = edm.getPasswordPolicy();
		// The reboot is reached through the enterprise password policy object.
		pp.reboot(null);
	}

	public static void powerOff(Context ctx) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx.getSystemService("enterprise_policy");
		SecurityPolicy sp = edm.getSecurityPolicy();
		sp.powerOffDevice();
	}


	public static boolean hasExternalSdCard(Context ctx) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx.getSystemService("enterprise_policy");
		DeviceInventory di = edm.getDeviceInventory();
		// Any external capacity above 0 counts as an SD card, and 0 gives false.
		return( di.getTotalCapacityExternal()>0 );
	}

	public static boolean isRooted(Context ctx) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx.getSystemService("enterprise_policy");
		// Below SDK 3 the answer is false without any check; otherwise it is DeviceV3's cached
		// flag, which is only as recent as the last refreshRootStatus run.
		return( edm.getEnterpriseSdkVer().ordinal()<Version.ENTERPRISE_SDK_VERSION_3 ? false : DeviceV3.isRooted() );
	}

	public static void refreshRootStatus(Context ctx) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx.getSystemService("enterprise_policy");
		// Below SDK 3 nothing is refreshed.
		if( edm.getEnterpriseSdkVer().ordinal()>=Version.ENTERPRISE_SDK_VERSION_3 )
			DeviceV3.refreshRootStatus(ctx);
	}


}
