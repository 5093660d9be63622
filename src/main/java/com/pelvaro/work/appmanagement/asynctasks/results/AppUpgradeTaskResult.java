/*
 * Upgrade result that adds a public APK path string to the delivery-services result.
 */
package com.pelvaro.work.appmanagement.asynctasks.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class AppUpgradeTaskResult extends DeliveryServicesResult
{
	public String m_apkPath;
}
