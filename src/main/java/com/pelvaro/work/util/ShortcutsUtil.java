/*
 * Adds and removes home-screen shortcuts by broadcasting the launcher's install and uninstall
 * actions, with a name, a launch intent and an icon as extras. addShortCutIcon scales a supplied
 * bitmap to a density-dependent size through getScaledBitmap, or falls back to this app's icon
 * resource. createMobileAppShortcut(Context, Application) checks the stored app state, renders the
 * package's icon and then hands off to the overload that builds the broadcast from the package's
 * launch intent.
 */
package com.pelvaro.work.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelvaro.work.MAM.MAMAppState;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.database.Dao.Application;
import com.tellelin.avenger.R;

public class ShortcutsUtil 
{
	/**
	 * Each size is 48 dp at the matching DENSITY_ value below: 48 × dpi / 160, e.g. 48 × 240 / 160
	 * = 72 px.
	 */
	private static final int SIZE_XHIGH = 96;
	private static final int SIZE_HIGH = 72;
	private static final int SIZE_MEDIUM = 48;
	private static final int SIZE_LOW = 36;
	
	private static final int DENSITY_XHIGH = 320;
	private static final int DENSITY_HIGH = 240;
	private static final int DENSITY_MEDIUM = 160;
	private static final int DENSITY_LOW = 120;
	
	private static String ACTION_CREATE_SHORTCUT 	= "com.android.launcher.action.INSTALL_SHORTCUT"; 
	private static String ACTION_REMOVE_SHORTCUT 	= "com.android.launcher.action.UNINSTALL_SHORTCUT";
	
	public static void addShortCutIcon(Context context, String appname,
			Bitmap iconbitmap, Intent launchintent) 
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CREATE_SHORTCUT);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appname);

		if (launchintent != null) 
		{
			// These flags change the caller's Intent object; removeShortCut adds the same flags,
			// so both broadcasts carry identical launch intents.
			launchintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchintent);
		}
		// Add Bitmap Icon
		if (iconbitmap != null) 
		{
			Bitmap scaledIconBitmap = getScaledBitmap(context,iconbitmap);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaledIconBitmap);
		}
		else 
		{
			// With no bitmap, the launcher loads this app's R.drawable.icon from the resource
			// reference.
			Intent.ShortcutIconResource shortcutIcon = Intent.ShortcutIconResource.fromContext(context,R.drawable.icon);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcon);
		}
		context.sendBroadcast(intent);
	}

	public static Bitmap getScaledBitmap(Context context,Bitmap iconbitmap) 
	{
		int bitmapSize = SIZE_LOW;
		
		final DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
        windowmanager.getDefaultDisplay().getMetrics(dm);
        
        // Below 120 dpi no branch matches and the 36 px default stays; e.g. 213 dpi lies in [160,
        // 240) and gives 48 px, and 480 dpi gives 96 px.
        if(dm.densityDpi >= DENSITY_LOW && dm.densityDpi < DENSITY_MEDIUM)
        {
        	bitmapSize = SIZE_LOW;
        }
        else if(dm.densityDpi >= DENSITY_MEDIUM && dm.densityDpi < DENSITY_HIGH)
        {
        	bitmapSize = SIZE_MEDIUM;
        }
        else if(dm.densityDpi >= DENSITY_HIGH && dm.densityDpi < DENSITY_XHIGH)
        {
        	bitmapSize = SIZE_HIGH;
        }
        else if(dm.densityDpi >= DENSITY_XHIGH)
        {
        	bitmapSize = SIZE_XHIGH;
        }

		// Always square, so a non-square icon is stretched; true turns on filtering to smooth the
		// result.
		return Bitmap.createScaledBitmap(iconbitmap, bitmapSize, bitmapSize,true);
	}

	public static void removeShortCut(Context context, String appname,
			Intent launchintent) 
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_REMOVE_SHORTCUT);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appname);

		if (launchintent != null) 
		{
			launchintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchintent);
		}
		context.sendBroadcast(intent);
	}
	
	public static void createMobileAppShortcut(Context context,Application application)
	{
		PackageManager pkgManager = context.getPackageManager();
		String pkgName = application.m_mamPackage;
		int profileId = application.m_profileId;
		
		MAMAppState mamAppState= MAMDBHelper.getMAMAppState(context, pkgName, profileId);
		// A shortcut is made only when a stored state exists and its installed-receiver flag is
		// set; otherwise nothing is sent.
		if(mamAppState != null && mamAppState.getAppInstalledReceiver())
		{
			Bitmap iconBitmap = null;
			try
			{
				Drawable dicon = pkgManager.getApplicationIcon(application.m_mamPackage);
				// Drawn at intrinsic size with no density scaling. If the package is not found,
				// no shortcut is sent.
				iconBitmap = Bitmap.createBitmap(dicon.getIntrinsicWidth(), dicon.getIntrinsicHeight(), 
						Bitmap.Config.ARGB_8888); 
				Canvas canvas = new Canvas(iconBitmap); 
				dicon.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() ); 
				dicon.draw(canvas);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				return;
			}
			createMobileAppShortcut(context, application.m_fName, pkgName, iconBitmap);
		}
	}

	public static void createMobileAppShortcut(Context context,String appname, String packagename,Bitmap iconBitmap)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CREATE_SHORTCUT);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appname);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);	
		
		// getLaunchIntentForPackage returns null when the package has no launcher activity, and
		// the shortcut intent extra is then null.
		Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(packagename);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
		
		context.sendBroadcast(intent);
	}
}
