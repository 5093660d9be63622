/*
 * Web-store launch inputs that can be built in two ways: from a store id and user id, or from a
 * profile row id.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class WebStoreLaunchTaskParams extends DeliveryServicesResult{
	public WebStoreLaunchTaskParams(AndroidDatabaseHelper helper,String storeId,String userId) {
		m_helper = helper;
		m_storeId = storeId;
		m_userId = userId;
	}
	
	
	
	/**
	 * Leaves m_storeId and m_userId null; the first constructor instead leaves m_profileRowId
	 * null.
	 */
	public WebStoreLaunchTaskParams(AndroidDatabaseHelper helper,
			String profileRowId) {
		m_helper = helper;
		m_profileRowId = profileRowId;
	}



	public String m_profileRowId;
	public AndroidDatabaseHelper m_helper;
	public String m_storeId;
	public String m_userId;
	
	public int getProfileRowId()
	{
		// -1 is the fallback passed to Utils.getInt.
		return Utils.getInt(m_profileRowId, -1);
	}
	
	
	
}
