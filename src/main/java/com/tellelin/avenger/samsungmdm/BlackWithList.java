/*
 * Pushes account, Bluetooth and application allow and deny lists to the Samsung enterprise policy
 * objects. Each static method first resets the matching lists, then applies the caller's additions
 * and removals. Account and application policy come from the device-wide EnterpriseDeviceManager,
 * or from the first Knox container when isKnox is set; Bluetooth always uses the device-wide
 * manager. A policy call is made only for a non-empty list, and each method returns the boolean of
 * the last call it made, so false means either nothing was applied or the last step was refused.
 * Results of individual calls are written only to the debug log.
 */
package com.tellelin.avenger.samsungmdm;

import android.annotation.SuppressLint;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BluetoothPolicy;
import android.app.enterprise.DeviceAccountPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;

public class BlackWithList {

	static final Logger logger = Logger.getLogger("BlackWithList");

	/**
	 * Replaces the account addition and removal rules. Each of the eight lists pairs with the type
	 * string just before it, so one call targets one account type per list. Before any policy is
	 * touched, it throws when the API level is too low: Knox below 2.0, or device MDM below 5.0.
	 * Every list must be non-null, because each is tested with isEmpty.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static boolean configureAccount(Context context,
			String typeAddAccountsAddBlackList,
			ArrayList<String> addAccountsAddBlackList,
			String typeAddAccountsAddWhiteList,
			ArrayList<String> addAccountsAddWhiteList,
			String typeAddAccountsRemoveBlackList,
			ArrayList<String> addAccountsRemoveBlackList,
			String typeAddAccountsRemoveWhiteList,
			ArrayList<String> addAccountsRemoveWhiteList,
			String typeRemoveAccountsAddWhiteList,
			ArrayList<String> removeAccountsAddWhiteList,
			String typeRemoveAccountsAddBlackList,
			ArrayList<String> removeAccountsAddBlackList,
			String typeRemoveAccountsRemoveWhiteList,
			ArrayList<String> removeAccountsRemoveWhiteList,
			String typeRemoveAccountsRemoveBlackList,
			ArrayList<String> removeAccountsRemoveBlackList, boolean isKnox)
			throws Exception {

		DeviceAccountPolicy dap = null;
		if (isKnox) {
			if (Version.getKnoxVersionInt(context) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0) {
				throw new Exception("Knox API < 2.0");
			}
			EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
			// The first entry of getContainers() is the one configured, so with several containers
			// the others are left untouched.
			KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(
					context,
					KnoxContainerManager.getContainers().get(0));
			dap = containerMgr.getDeviceAccountPolicy();
		} else {
		  if (Version.getSdkVersionInt(context) < Version.ENTERPRISE_SDK_VERSION_5)
			  throw new Exception("MDM API < 5.0");
		  EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
					.getSystemService("enterprise_policy");
			dap = edm.getDeviceAccountPolicy();
		}

		// Every supported account type has all six of its lists cleared, including types the
		// caller does not pass. Afterwards the lists hold only what this call adds, so the method
		// replaces the earlier rules rather than merging with them.
		String[] supportedAccountTypes = dap.getSupportedAccountTypes();
		for (String type : supportedAccountTypes) {
			dap.clearAccountsFromAdditionBlackList(type);
			dap.clearAccountsFromAdditionList(type);
			dap.clearAccountsFromAdditionWhiteList(type);
			dap.clearAccountsFromRemovalBlackList(type);
			dap.clearAccountsFromRemovalList(type);
			dap.clearAccountsFromRemovalWhiteList(type);
		}

		// Each call that runs overwrites result. For example, if the addition blacklist call
		// returns true and the removal whitelist call later returns false, the method returns
		// false. With all eight lists empty, result stays false even though the clearing above
		// ran.
		boolean result = false;
		// Additions run before removals. A name that is in an add list and also in the matching
		// remove list therefore has its removal applied last.
		if (!addAccountsAddBlackList.isEmpty()) {
			result = dap.addAccountsToAdditionBlackList(
					typeAddAccountsAddBlackList, addAccountsAddBlackList);
			logger.d("addAccountsToAdditionBlackList : " + result);
		}
		if (!addAccountsAddWhiteList.isEmpty()) {
			result = dap.addAccountsToAdditionWhiteList(
					typeAddAccountsAddWhiteList, addAccountsAddWhiteList);
			logger.d("addAccountsAddWhiteList : " + result);
		}
		if (!addAccountsRemoveBlackList.isEmpty()) {
			result = dap.addAccountsToRemovalBlackList(
					typeAddAccountsRemoveBlackList, addAccountsRemoveBlackList);
			logger.d("addAccountsAddWhiteList : " + result);
		}

		if (!addAccountsRemoveWhiteList.isEmpty()) {
			result = dap.addAccountsToRemovalWhiteList(
					typeAddAccountsRemoveWhiteList, addAccountsRemoveWhiteList);
			logger.d("addAccountsRemoveWhiteList : " + result);
		}

		// The lists of supported types were just cleared, so these removals can only take out
		// entries added earlier in this same call.
		if (!removeAccountsAddBlackList.isEmpty()) {
			result = dap.removeAccountsFromAdditionBlackList(
					typeRemoveAccountsAddBlackList, removeAccountsAddBlackList);
			logger.d("removeAccountsAddBlackList : " + result);
		}

		if (!removeAccountsAddWhiteList.isEmpty()) {
			result = dap.removeAccountsFromAdditionWhiteList(
					typeRemoveAccountsAddWhiteList, removeAccountsAddWhiteList);
			logger.d("removeAccountsAddWhiteList : " + result);
		}

		if (!removeAccountsRemoveBlackList.isEmpty()) {
			result = dap
					.removeAccountsFromRemovalBlackList(
							typeRemoveAccountsRemoveBlackList,
							removeAccountsRemoveBlackList);
			logger.d("removeAccountsRemoveBlackList : " + result);
		}

		if (!removeAccountsRemoveWhiteList.isEmpty()) {
			result = dap.removeAccountsFromRemovalWhiteList(
					typeRemoveAccountsRemoveWhiteList,
					removeAccountsRemoveWhiteList);
			logger.d("removeAccountsRemoveWhiteList : " + result);
		}

		return result;
	}

	/**
	 * Uses the same clear-then-edit pattern for Bluetooth, with device lists and service UUID
	 * lists. There is no isKnox path and no version check; the device-wide policy is always used.
	 */
	public static boolean configureBluetooth(Context context,
			ArrayList<String> addUuidsBlackList,
			ArrayList<String> addUuidsWhiteList,
			ArrayList<String> removeUuidsWhiteList,
			ArrayList<String> removeUuidsBlackList,
			ArrayList<String> addDevicesBlackList,
			ArrayList<String> addDevicesWhiteList,
			ArrayList<String> removeDevicesWhiteList,
			ArrayList<String> removeDevicesBlackList) {

		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
				.getSystemService("enterprise_policy");
		BluetoothPolicy btp = edm.getBluetoothPolicy();
		
		// All six device and UUID lists are cleared before anything else. Passing only empty lists
		// therefore wipes any earlier Bluetooth restriction and returns false.
		btp.clearBluetoothDevicesFromBlackList();
		btp.clearBluetoothDevicesFromList();
		btp.clearBluetoothDevicesFromWhiteList();
		btp.clearBluetoothUUIDsFromBlackList();
		btp.clearBluetoothUUIDsFromList();
		btp.clearBluetoothUUIDsFromWhiteList();

		boolean result = false;
		// Calls run in this order: device additions, UUID additions, device removals, UUID
		// removals. The returned value comes from whichever non-empty list was handled last.
		if (!addDevicesBlackList.isEmpty()) {
			result = btp.addBluetoothDevicesToBlackList(addDevicesBlackList);
			logger.d("addDevicesBlackList : " + result);
		}

		if (!addDevicesWhiteList.isEmpty()) {
			result = btp.addBluetoothDevicesToWhiteList(addDevicesWhiteList);
			logger.d("addDevicesWhiteList : " + result);
		}

		if (!addUuidsBlackList.isEmpty()) {
			result = btp.addBluetoothUUIDsToBlackList(addUuidsBlackList);
			logger.d("addUuidsBlackList : " + result);
		}

		if (!addUuidsWhiteList.isEmpty()) {
			result = btp.addBluetoothUUIDsToWhiteList(addUuidsWhiteList);
			logger.d("addUuidsWhiteList : " + result);
		}

		if (!removeDevicesBlackList.isEmpty()) {
			result = btp
					.removeBluetoothDevicesFromBlackList(removeDevicesBlackList);
			logger.d("removeDevicesBlackList : " + result);
		}

		if (!removeDevicesWhiteList.isEmpty()) {
			result = btp
					.removeBluetoothDevicesFromWhiteList(removeDevicesWhiteList);
			logger.d("removeDevicesWhiteList : " + result);
		}

		if (!removeUuidsBlackList.isEmpty()) {
			result = btp.removeBluetoothUUIDsFromBlackList(removeUuidsBlackList);
			logger.d("removeUuidsBlackList : " + result);
		}
		if (!removeUuidsWhiteList.isEmpty()) {
			result = btp.removeBluetoothUUIDsFromWhiteList(removeUuidsWhiteList);
			logger.d("removeUuidsWhiteList : " + result);
		}

		return result;
	}

	/**
	 * Which lists are applied depends on isKnox. The Knox branch applies only the four
	 * package-name lists inside the container; the device branch applies only the four
	 * notification lists. The other four arguments are not read, and neither branch checks the API
	 * version.
	 */
	public static boolean configureApplication(Context context,
			ArrayList<String> addAppPackageNameToBlackList,
			ArrayList<String> addAppPackageNameToWhiteList,
			ArrayList<String> removeAppPackageNameFromBlackList,
			ArrayList<String> removeAppPackageNameFromWhiteList,
			ArrayList<String> addAppNotifPackageNameToBlackList,
			ArrayList<String> addAppNotifPackageNameToWhiteList,
			ArrayList<String> removeAppNotifPackageNameFromBlackList,
			ArrayList<String> removeAppNotifPackageNameFromWhiteList, boolean isKnox) {

		boolean result = false;
		if (isKnox) {
			EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
			// Like configureAccount, this targets the first container and throws if there is none.
			KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(
					context,
					KnoxContainerManager.getContainers().get(0));
			ApplicationPolicy ap = containerMgr.getApplicationPolicy();
			
			// Clears the container's package list so that the per-package loops below start from
			// empty.
			ap.clearAppPackageNameFromList();

			if (!addAppPackageNameToBlackList.isEmpty()) {
				// These calls take one package name each, so result reflects the last package of
				// the last non-empty list. For example, with blacklist [a, b], where a is accepted
				// and b is refused, result is false.
				for (String packageName : addAppPackageNameToBlackList) {
					result = ap.addAppPackageNameToBlackList(packageName);
					logger.d("addAppPackageNameToBlackList : " + result);
				}
			}
			if (!addAppPackageNameToWhiteList.isEmpty()) {
				for (String packageName : addAppPackageNameToWhiteList) {
					result = ap.addAppPackageNameToWhiteList(packageName);
					logger.d("addAppPackageNameToWhiteList : " + result);
				}
			}

			if (!removeAppPackageNameFromBlackList.isEmpty()) {
				for (String packageName : removeAppPackageNameFromBlackList) {
					result = ap.removeAppPackageNameFromBlackList(packageName);
					logger.d("removeAppPackageNameFromBlackList : " + result);
				}
			}

			if (!removeAppPackageNameFromWhiteList.isEmpty()) {
				for (String packageName : removeAppPackageNameFromWhiteList) {
					result = ap.removeAppPackageNameFromWhiteList(packageName);
					logger.d("removeAppPackageNameFromWhiteList : " + result);
				}
			}

		} else {
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
					.getSystemService("enterprise_policy");
			ApplicationPolicy ap = edm.getApplicationPolicy();
			// Only the notification list is reset here; the device policy's package black and
			// white lists stay as they were.
			ap.clearPackagesFromNotificationList();
			
			if (!addAppNotifPackageNameToBlackList.isEmpty()) {
				// Each notification list is passed whole in one call, unlike the per-package loops
				// in the Knox branch.
				result = ap
						.addPackagesToNotificationBlackList(addAppNotifPackageNameToBlackList);
				logger.d("addAppNotifPackageNameToBlackList : " + result);

			}
			if (!addAppNotifPackageNameToWhiteList.isEmpty()) {
				result = ap
						.addPackagesToNotificationWhiteList(addAppNotifPackageNameToWhiteList);
				logger.d("addAppNotifPackageNameToWhiteList : " + result);
			}

			if (!removeAppNotifPackageNameFromBlackList.isEmpty()) {
				result = ap
						.removePackagesFromNotificationBlackList(removeAppNotifPackageNameFromBlackList);
				logger.d("removeAppNotifPackageNameFromBlackList : " + result);
			}

			if (!removeAppNotifPackageNameFromWhiteList.isEmpty()) {
				result = ap
						.removePackagesFromNotificationWhiteList(removeAppNotifPackageNameFromWhiteList);
				logger.d("removeAppPackageNameFromWhiteList : " + result);
			}
		}
		return result;
	}
}
