/*
 * Decides whether an app asking for keys must wait for the user entropy vault, and posts or clears
 * two notifications: one asking the user to log on and one asking for app upgrades. Two static
 * maps keyed by app label are shared by every call in the process. They record which apps are
 * waiting and which need an upgrade, and the notification lines and counts are built from them. An
 * open vault clears the logon list and cancels its notification.
 */
package com.pelvaro.work.MAM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class UserEntropyHelper {
	
	private static final Logger m_logger = Logger.getLogger(UserEntropyHelper.class);
	/**
	 * Serializable marker stored as the AppState value of the key bundle when the vault is closed
	 * and the app's policies lack OnlineSessionRequired.
	 */
	public static class ApplicationDoesNotSupportUserEntropy implements Serializable
	{
		public static final String message = "This class added to deliberately prevent legacy MDX application from corrupting data";
		private static final long serialVersionUID = 1L;
	}
	private static final int WORXHOME_LOGON_NOTIFICATION_ID = 49425;
	private static final int WORXHOME_UPGRADE_NOTIFICATION_ID = 790802;
	
	/**
	 * Keyed by application label, with the SystemClock.elapsedRealtime() value at insertion; each
	 * app shown by either notification is added here.
	 */
	private static HashMap<String, Long> appsRequiringEntropy = new HashMap <String, Long>();
	private static HashMap<String, Long> appsRequiringUpgrade = new HashMap <String, Long>();
	
	/**
	 * Only logs when both private and public file encryption are Disabled. Otherwise it acts only
	 * when user entropy is enabled. An open vault clears the logon notification. A closed vault
	 * with no OnlineSessionRequired policy marks the bundle and posts the upgrade notification. A
	 * closed vault whose policies include OnlineSessionRequired changes nothing.
	 */
	public static void checkUserEntropySupport(final Context ctx, final String pkgName, final Bundle outKeyBundles, final PolicyParser globalPolicies)
	{
		if ("Disabled".equalsIgnoreCase(globalPolicies.getString("PrivateFileEncryptionEnum")) &&
			"Disabled".equalsIgnoreCase(globalPolicies.getString("PublicFileEncryptionEnum")) )
		{
			m_logger.i("Encryption-disabled app running = " + pkgName);
		}
		else if (GenericSecretVault.getUserEntropyEnabled(ctx))
		{
			if (EntropySecretVault.isOpen())
			{
				m_logger.i("Entropy Vault open for " + pkgName);
				clearEntropyNotification(ctx,pkgName);
				appsRequiringEntropy.clear();
			}
			else
			{
				m_logger.i("Entropy Vault not open for " + pkgName);
				if (globalPolicies.getString("OnlineSessionRequired") == null)
				{
					m_logger.e("Application does not support Entropy Vaults = " + pkgName);
					outKeyBundles.putSerializable("AppState", new ApplicationDoesNotSupportUserEntropy());
					createNotification(ctx,pkgName, false);
				}
			}
		}
	}
	
	/**
	 * Builds the logon notification when isUserEntropySupportedByApp is true, first dropping the
	 * app from the upgrade list if it is there; when the flag is false it builds the upgrade
	 * notification. Nothing is posted when the app is already in appsRequiringEntropy or when this
	 * package has no launch intent. An unknown package name ends the call through the caught
	 * NameNotFoundException.
	 */
	public static void createNotification(final Context ctx, final String packageName, boolean isUserEntropySupportedByApp)
	{
		try
		{
			String appName = null;
			int notificationId = WORXHOME_LOGON_NOTIFICATION_ID;
			PackageManager pkgMgr = ctx.getPackageManager();
			
			appName = (String) pkgMgr.getApplicationLabel(pkgMgr.getApplicationInfo(packageName,0));
			if (appName == null) 
				appName = packageName;
			
			if (isUserEntropySupportedByApp && appsRequiringUpgrade.containsKey(appName))
			{
				clearUpgradeNotification(ctx, appName);
			}
			
			if (!appsRequiringEntropy.containsKey(appName))
			{
				long now = SystemClock.elapsedRealtime();
				appsRequiringEntropy.put(appName, now);
				// The notification opens this package's own launcher activity, not the app that
				// asked for keys.
				Intent intent = pkgMgr.getLaunchIntentForPackage(ctx.getPackageName());
				if (intent != null)
				{
					Intent actIntent = new Intent();
					actIntent.setComponent(intent.getComponent());
					actIntent.setAction(Intent.ACTION_MAIN);
					actIntent.addCategory(Intent.CATEGORY_LAUNCHER); //Bring existing
					actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					int iconId = R.drawable.launcher;
					int flags = 0;
					// On the logon path, sound and vibration play only for the first app in the
					// list, so a second app updates the notification silently. The upgrade path
					// always sets them.
					if (appsRequiringEntropy.size() == 1)
						flags = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
					
					String title = null;
					String tickerText = null;
					String contentText = null;
					String summaryText = null;
					String contentInfo = null;

					if (isUserEntropySupportedByApp) 
					{
						title = ctx.getString(R.string.mam_logon_required_title);
						tickerText = String.format(ctx.getString(R.string.mam_logon_required_ticker), appName);
						contentText = String.format(ctx.getString(R.string.mam_logon_required_message), appName);
						summaryText = ctx.getString(R.string.mam_logon_required_summary);
						contentInfo = String.valueOf(appsRequiringEntropy.size());
					}
					else 
					{
						title = ctx.getString(R.string.mam_upgrade_required_title);
						tickerText = String.format(ctx.getString(R.string.mam_upgrade_required_ticker), appName);
						contentText = String.format(ctx.getString(R.string.mam_upgrade_required_message), appName);
						summaryText = ctx.getString(R.string.mam_upgrade_required_summary);
						if (!appsRequiringUpgrade.containsKey(appName))
						{
							appsRequiringUpgrade.put(appName, now);
						}
						contentInfo = String.valueOf(appsRequiringUpgrade.size());
						notificationId = WORXHOME_UPGRADE_NOTIFICATION_ID;
						flags = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE; 
					}

					// The notification id doubles as the request code, so the logon and upgrade
					// notifications each keep their own PendingIntent.
					PendingIntent pendIntent = PendingIntent.getActivity(ctx, notificationId /* requestCode */ , actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					if (pendIntent != null)
					{
						Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
						inboxStyle.setBigContentTitle(title);
						inboxStyle.setSummaryText(summaryText);
						
						// Sorting the labels keeps the inbox lines in a stable alphabetical order;
						// both notification kinds list appsRequiringEntropy.
						SortedSet<String> sortedKeys = new TreeSet <String>(appsRequiringEntropy.keySet());
						for (String display : sortedKeys)
						{
							inboxStyle.addLine(display);
						}

						Notification notification = new Notification.Builder(ctx)
							.setContentTitle(title)
							.setContentText(contentText)
							.setContentInfo(contentInfo)
							.setSmallIcon(iconId)
							.setTicker(tickerText)
							.setStyle(inboxStyle)
							.setVibrate(new long[]{2})
							.setDefaults(flags)
							.setContentIntent(pendIntent)
							.build();

						NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
						notificationManager.notify(notificationId, notification);
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException npe)
		{
			
		}
	}
	
	/**
	 * Empties the whole logon list whatever pkgName is, then cancels the logon notification.
	 */
	public static void clearEntropyNotification(final Context ctx, final String pkgName)
	{
		appsRequiringEntropy.clear(); 
		m_logger.d("Entropy clearing logon notification");
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(WORXHOME_LOGON_NOTIFICATION_ID);
	}
	
	/**
	 * The upgrade notification is cancelled only once no app remains in the upgrade list.
	 */
	private static void clearUpgradeNotification(final Context ctx, final String appName)
	{
		appsRequiringUpgrade.remove(appName);
		
		if (0 == appsRequiringUpgrade.size())
		{
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(WORXHOME_UPGRADE_NOTIFICATION_ID);
		}
	}
	
}
