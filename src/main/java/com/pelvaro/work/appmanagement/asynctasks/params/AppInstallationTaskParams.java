/*
 * Carries a database helper, store id, user id and app URL into an install task, and also serves
 * as a delivery-services result.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class AppInstallationTaskParams extends DeliveryServicesResult {
	public String m_storeId;
	public String m_userId;
	public String m_appUrl;
	public AndroidDatabaseHelper m_helper;
	/**
	 * The constructor leaves this null; callers assign it.
	 */
	public String m_appId;
	
	public AppInstallationTaskParams(AndroidDatabaseHelper helper, String storeId, String userId, String appurl)
	{
		m_helper = helper;
		m_storeId = storeId;
		m_userId = userId;
		m_appUrl = appurl;
	}
}
