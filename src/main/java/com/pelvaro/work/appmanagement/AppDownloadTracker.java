package com.pelvaro.work.appmanagement;

import com.pelvaro.work.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes download progress and install results to the handler registered for an app's package
 * name.
 */
public class AppDownloadTracker 
{
	private static final Logger logger = Logger.getLogger("AppDownloadTracker");
	/**
	 * A plain HashMap with no synchronization. Keys match exactly and case-sensitively, unlike the
	 * case-insensitive tile lookup.
	 */
	public static final Map<String,AppDownloadProgressHandler> map = new HashMap<String,AppDownloadProgressHandler>();

	/**
	 * Adds the provided {@link AppDownloadProgressHandler} to the internal map, keyed by its app's package name.
	 * If the key already exists, it is replaced with the new value.	
	 * 
	 * @param appProgressHandler handler to register.
	 */
	public static void registerAppDownloadCallback(AppDownloadProgressHandler appProgressHandler) 
	{
		// The handler must have a non-null app. A null package name is logged and nothing is
		// registered.
		String key = appProgressHandler.getApp().getMAMPkgName();

		if (key != null) 
		{
			logger.d("Registering app download callback for " + key);
			map.put(key, appProgressHandler);
		}
		else 
		{
			logger.e("Invalid package name " + key);
		}
	}	

	/**
	 * Forwards the download progress to the callback registered for the given package, if any.
	 * 
	 * @param key Package name of the application.
	 * @param percentComplete download progress value.
	 */
	public static void updateAppDownloadProgressStatus(String key, int percentComplete) 
	{
		IAppInstallProgressCallback callback = map.get(key);

		if (null != callback) 
		{
			callback.onUpdateDataProgressValue(percentComplete);
		}
		else 
		{
			if (Logger.isDebugEnabled()) 
			{
				logger.d("No pending app download found for package: " + key);
			}
		}
	}	


	public static void updateAppInstallStatus(String key, boolean status) 
	{
		IAppInstallProgressCallback callback = map.get(key);

		if (null != callback) 
		{
			// The handler is not removed here; AppDownloadProgressHandler unregisters itself on a
			// final outcome.
			callback.onInstallCompleted(status);
		}
		else 
		{
			if (Logger.isDebugEnabled()) 
			{
				logger.d("No pending app install found for package: " + key);
			}
		}
	}	

	//This MUST be called by the final client
	// who knows if the download succedded or failed.
	public static void unregisterAppDownloadCallback(final String key) 
	{		
		if (null!=key) 
		{			
			// A null key is ignored.
			map.remove(key);
		}
	}
}
