/*
 * Carries the two inputs that AutoDiscoverTask reads from its first parameter: the address to
 * discover and the database helper used to store branding.
 */
package com.pelvaro.work.common.discover.asynctasks.params;

import com.pelvaro.work.database.AndroidDatabaseHelper;

public class AutoDiscoverTaskParams {


	private String m_emailOrServerAddress;
	
	private AndroidDatabaseHelper m_helper;
	
	
	
	public String getEmailOrServerAddress() {
		return m_emailOrServerAddress;
	}

	public AutoDiscoverTaskParams(String emailOrServerAddress, AndroidDatabaseHelper helper)
	{
		this.m_emailOrServerAddress = emailOrServerAddress;
		this.m_helper = helper;
	}

	public AndroidDatabaseHelper getHelper() {
		return m_helper;
	}
}
