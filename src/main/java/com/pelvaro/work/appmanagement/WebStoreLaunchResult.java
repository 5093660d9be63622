package com.pelvaro.work.appmanagement;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * Result object for Launching Web Stores
 */
public class WebStoreLaunchResult extends DeliveryServicesResult
{
	/**
	 * Associated Profile ID
	 */
	public int m_profileId = -1;
}
