/*
 * Uninstall inputs (helper, profile row id and app row id) are kept as strings; the getters
 * convert them with Utils.getInt, passing -1 as the fallback.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class AppUnInstallationTaskParams extends DeliveryServicesResult {

	public String m_profileRowId;
	public AndroidDatabaseHelper m_helper;
	public String m_AppRowId;

	public AppUnInstallationTaskParams(AndroidDatabaseHelper helper, String profileId, String appRowId)
	{
		m_helper = helper;
		// The constructor's profileId argument is stored as the profile row id.
		m_profileRowId = profileId;
		m_AppRowId = appRowId;
	}
	
	public int getProfileRowId()
	{
		return Utils.getInt(m_profileRowId, -1);
	}
	
	public int getAppRowId()
	{
		return Utils.getInt(m_AppRowId, -1);
	}
}
