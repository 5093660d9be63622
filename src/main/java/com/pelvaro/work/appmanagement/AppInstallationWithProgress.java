/*
 * Gives IAppInstallProgressCallback an implementation that shows no progress; AppDownloadTracker's
 * map holds only AppDownloadProgressHandler instances, so this class never receives events through
 * that tracker.
 */
package com.pelvaro.work.appmanagement;

import com.pelvaro.work.database.Dao.Application;

/**
 * Ignores every event. Download completion only drops its reference to the app.
 */
public class AppInstallationWithProgress implements IAppInstallProgressCallback 
{
	Application mApplication = null;
	
	public AppInstallationWithProgress(Application app)
	{
		mApplication = app;
	}

	@Override
	public void onDownloadStarting(Application app) 
	{	
	}

	@Override
	public void onUpdateDataProgressValue(Integer updateProgress) 
	{	
	}

	@Override
	public void onDownloadCompleted(boolean success) 
	{
		// Cleared whether the download succeeded or failed.
		mApplication = null;
	}

	@Override
	public void onInstallCompleted(boolean success) 
	{		
	}	

}
