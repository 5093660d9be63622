/*
 * Hands a database helper, store id and user id to the launch-pad task; as a delivery-services
 * result it can also carry the outcome.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class GoToLaunchPadTaskParams extends DeliveryServicesResult {
	
	public GoToLaunchPadTaskParams(AndroidDatabaseHelper helper, String storeId, String userId)
	{
		m_helper = helper;
		m_storeId = storeId;
		m_userId = userId;
	}

	public String m_storeId;
	public String m_userId;
	public AndroidDatabaseHelper m_helper;
}
