/*
 * Public holder for launch inputs; the row ids are kept as strings, and the two getters convert
 * them to ints through Utils.getInt, passing -1 as the fallback.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;

public class AppLaunchTaskParams {
	public AndroidDatabaseHelper m_helper;
	public String m_profileRowId;
	public String m_appId;
	public String m_AppRowId;
	public String m_storeId;
	public String m_userId;
	
	public int getProfileRowId()
	{
		return Utils.getInt(m_profileRowId, -1);
	}
	
	public int getAppRowId()
	{
		return Utils.getInt(m_AppRowId, -1);
	}
}
