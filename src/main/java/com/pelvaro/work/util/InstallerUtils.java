package com.pelvaro.work.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.versionspecific.ICSHelper;

import java.io.File;

import org.apache.http.Header;

/**
 * Static helpers that start the platform installer, uninstaller and settings screens and check
 * whether a file or download looks like an APK.
 */
public class InstallerUtils 
{
	public static final String APK_EXT = ".apk";
	public static final String APK_DATA_TYPE = "application/vnd.android.package-archive";
	public static final String PNG_EXT = ".png";
	private static final String strManuMotorola = "Motorola";
	private static final String strManuAsus = "Asus";
	
	private static final Logger	m_logger		= Logger.getLogger(InstallerUtils.class);
	
	/**
	 * To check whether Install of non-markets apks is allowed or not. 
	 * @return true -> Install of non-market apps is enabled. 
	 * 		   false -> Install of non-market apps is not enabled. 
	 */
	public static boolean IsInstallOfNonMarketAppsEnabled(Context applicationContext)
	{
		int result = 0;
		result = Settings.Secure.getInt(applicationContext.getContentResolver(),
													Settings.Secure.INSTALL_NON_MARKET_APPS,
													0	
													);
		
		// A missing setting reads as 0, so only an explicit value of 1 counts as enabled.
		return result == 1; 								
	}
	
	/**
	 * To launch the settings page to manually enable the install of non-market apps.
	 * @param activity
	 */
	public static void EnableInstallOfNonMarketApps(Activity activity)
	{
		try
		{
			Intent intentSettings = new Intent();
			
			// Motorola and Asus devices are sent to the security settings screen and all others to
			// the application settings screen. The manufacturer match ignores case.
			if(Build.MANUFACTURER.equalsIgnoreCase(strManuMotorola) || Build.MANUFACTURER.equalsIgnoreCase(strManuAsus) )
			{
				intentSettings.setAction(Settings.ACTION_SECURITY_SETTINGS);
			}
			else
			{
				intentSettings.setAction(Settings.ACTION_APPLICATION_SETTINGS);	
			}
			
			intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intentSettings);
		}
		catch(ActivityNotFoundException e)
		{
			// A missing settings screen is only logged, so the caller gets no signal and the user
			// has to change the setting by hand.
			m_logger.d("Activity Not Found - Go and Manually do the settings");
		}
	}
	
	/**
	 * To launch the Default Platform Application installer.
	 * @param activity
	 * @param apkfilePath  - The path of the package to be installed. 
	 */
	public static void InstallApplication(Activity activity, String apkfilePath, String pkgName, int requestCode)
	{
		File filepath;
		
		filepath = new File(apkfilePath);
		
		// Below Ice Cream Sandwich the file is opened with ACTION_VIEW and the APK MIME type. On
		// that path pkgName and requestCode are not used, so no result comes back to the activity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			Intent intentInstall = new Intent(Intent.ACTION_VIEW);
			intentInstall.setDataAndType(Uri.fromFile(filepath), APK_DATA_TYPE);
			activity.startActivity(intentInstall);
		}
		else 
		{
			ICSHelper.launchInstaller(activity,  filepath, pkgName, requestCode);
		}
		
		m_logger.d("InstallApplication : Package installer Called for "+ pkgName);
	}
	
	/**
	 * To launch the Default Platform Application installer to uninstall the existing application.
	 * @param activity
	 * @param pkgName  - The name of the package to be uninstalled.  
	 * @return - True if uninstall is launched. 
	 * 				false if not launched. 
	 */
    public static boolean UnInstallApplication(Activity activity, String pkgName)
	{
    	boolean bSuccess = false;
    	
    	if(!TextUtils.isEmpty(pkgName))
    	{
    		// The name is trimmed first, so " com.x " becomes "package:com.x". True means the
    		// uninstall screen was requested, not that the package was removed.
    		Intent intentUninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+pkgName.trim()));
    		activity.startActivity(intentUninstall);
    		m_logger.d("Package Uninstaller Called For "+ pkgName);
    		bSuccess = true;
    	}
    	else
    	{
    		m_logger.e("UnInstallApplication : Empty Package Name ");
    	}
		return bSuccess; 	
	}
    
    public static boolean isApkExists(String apkfilepath)
	{
		// ".apk" may appear anywhere in the path, so "a.apk.tmp" passes if that file exists.
		return ((apkfilepath != null && apkfilepath.contains(InstallerUtils.APK_EXT)) 
					&& new File(apkfilepath).exists() );
	}
	
	public static boolean isDownloadedFileApk(DSHttpResponse resp)
	{
		if(resp != null)
		{
			Header filename = resp.getFirstHeader("Content-Disposition");
			if(filename != null)
			{
				String strFileName = filename.getValue();
				// This is a substring test on the whole header value, not a check of the file
				// name's ending.
				if(strFileName != null && strFileName.contains(InstallerUtils.APK_EXT))
				{
					return true;
				}
			}
		}
		return false;
	}
}
