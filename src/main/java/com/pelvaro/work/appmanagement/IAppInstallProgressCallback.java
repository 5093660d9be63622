package com.pelvaro.work.appmanagement;

import com.pelvaro.work.database.Dao.Application;

/**
 * Receives events for one app's download and install. AppDownloadTracker delivers progress and
 * install results to it by package name.
 */
public interface IAppInstallProgressCallback 
{
    /**
     * Called when download starts
     */	
	public void onDownloadStarting(Application app);
    /**
     * Report on current value of download progress
     * @param updateProgress progress value
     */
	public void onUpdateDataProgressValue(Integer updateProgress);	
	/**
     * Called when download finishes with success value
     * @param success download success value
     */	
	public void onDownloadCompleted(boolean success);
    /**
     * Called when installation finishes.
     * @param success install success value
     */	
	public void onInstallCompleted(boolean success);
}
