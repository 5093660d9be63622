/*
 * Packs a result code, an application record, a database helper and the application context for
 * post-install work on a MAM app.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import android.content.Context;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;

public class MAMAppPostInstallationTaskParams {
	
	public MAMAppPostInstallationTaskParams(int resultCode,
			Application app, AndroidDatabaseHelper helper, Context applicationContext) {
		// Invokes Object's constructor, since the class extends nothing.
		super();
		m_resultCode = resultCode;
		m_application = app;
		m_helper = helper;
		m_applicationContext = applicationContext;
	}
	public int m_resultCode;
	public Application m_application;
	public AndroidDatabaseHelper m_helper;
	public  Context m_applicationContext;
}
