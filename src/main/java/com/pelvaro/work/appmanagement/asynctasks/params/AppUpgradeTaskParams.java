/*
 * Plain mutable holder for an upgrade task: database helper, resource id, profile, package name,
 * app directory, display name and icon bitmap.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import android.graphics.Bitmap;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.profile.ProfileData;

public class AppUpgradeTaskParams
{
	public AndroidDatabaseHelper m_dbHelper;

	public String m_resourceId;

	public ProfileData m_profileData;
	
	public String m_pkgName;
	
	public String m_appDir;
	
	public String m_appName;
	
	public Bitmap m_appIcon;
}
