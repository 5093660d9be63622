/*
 * Acts on one package event on its own thread. Install and update events go to handlePackageAdded,
 * which checks the package's signing certificates against hashes stored for it and then registers
 * the app in the MAM database, depending on MDM enrollment or public store origin. Removal events
 * go to handlePackageRemoved, which deletes the app's records, updates flags in the
 * PACKAGE_BROADCAST preferences and removes the app from the VPN's allowed list, stopping the VPN
 * when no VPN-enabled app remains on the connected profile. onAppUnInstallCalled sets a
 * pending-uninstall flag in the same preferences, and the removal path clears it.
 */
package com.pelvaro.work.MAM.broadcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.database.helpers.MobileOfflineKeysHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.PackageManagerUtils;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageBroadcastHandler extends Thread
{
  private static final Logger m_logger = Logger.getLogger(PackageBroadcastHandler.class);
  private static final String strPackageAdded = "android.intent.action.PACKAGE_ADDED";
  private static final String strPackageReplaced = "android.intent.action.PACKAGE_REPLACED";
  private static final String strPackageRemoved = "android.intent.action.PACKAGE_REMOVED";
  private String m_action;
  private String m_packageName;
  private boolean m_extra;
  private Context m_appContext;
  /**
   * Name of the preferences file shared by the removal path, the pre-ICS install path and
   * onAppUnInstallCalled.
   */
  public static final String SHARED_PREF_PACKAGEBROADCAST = "PACKAGE_BROADCAST";
  public static final String BROADCAST_PACKAGES_LIST = "PACKAGES_LIST";
  public static final String BROADCAST_PACKAGE_ADDED = "PACKAGE_ADDED";
  public static final String BROADCAST_PACKAGE_REMOVED = "PACKAGE_REMOVED";
  /**
   * Preference flag that decides whether an unknown package is registered, read only on platform
   * levels below ICS.
   */
  public static final String BROADCAST_PACKAGE_INSTALLER = "PACKAGE_INSTALLER";
  public static final String BROADCAST_PACKAGE_UPGRADEINSTALLER = "PACKAGE_UPGRADE";
  private static final String BROADCAST_PACKAGE_UNINSTALLER = "PACKAGE_UNINSTALLER";
  public static final String BROADCAST_TOREMOVE_PKGNAME = "PACKAGE_NAME_TOREMOVE";
  public static final String BROADCAST_TOREMOVE_PROFILEID = "PROFILEID_NAME_TOREMOVE";
  
  /**
   * The package name is expected already trimmed by the receiver, because it is compared with
   * trimmed names from the database.
   */
  PackageBroadcastHandler(Context appContext, String action, String packageName, boolean extra)
  {
    this.m_appContext = appContext;
    this.m_action = action;
    this.m_packageName = packageName;
    this.m_extra = extra;
  }
  
  public void run()
  {
    m_logger.d("run called");
    // During an update Android sends REMOVED and ADDED with the replacing extra set, and then
    // REPLACED. Only REPLACED is acted on, so an update is handled once as an add and never as a
    // removal.
    if (((strPackageAdded.equals(this.m_action)) && (this.m_extra == false)) || (strPackageReplaced.equals(this.m_action))) {
      handlePackageAdded();
    } else if ((strPackageRemoved.equals(this.m_action)) && (this.m_extra == false)) {
      handlePackageRemoved();
    }
  }
  
  private void handlePackageAdded()
  {
    m_logger.i("handlePackageAdded: " + this.m_packageName);
    // The app counts as valid only if some row matches. With no rows, or with an empty certificate
    // list, it stays invalid and is only logged.
    boolean bValidApp = false;
    Integer[] sigs = PackageManagerUtils.getCertsFromPM(this.m_appContext, this.m_packageName);
    Integer dsHash = Integer.valueOf(0);
    AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(m_appContext);
    Cursor cursor = ApplicationHelper.getApplicationByMAMPackageName(helper, m_packageName);
    // The loop stops at the first row that makes the app valid; a row that cannot be built from
    // the cursor is skipped.
    while (cursor.moveToNext() && (bValidApp == false)) {
      Application entry = Application.createFromCursor(helper, cursor);
      if (entry == null) {
        continue;
      }
      
      dsHash = entry.m_mdxcertificatehash;
      if (sigs != null && sigs.length != 0) {
        // A stored hash of 123 is matched if any certificate hash from the PackageManager equals
        // 123.
        if (dsHash != 0) {
          for (Integer hash : sigs) {
            if (hash.equals(dsHash)) {
              bValidApp = true;
              break;
            }
          }
          
          if (bValidApp == false)
            m_logger.w("signature mismatch with " + entry.m_dsResourceId);
          else
            m_logger.i("signature match with " + entry.m_dsResourceId);
        }
        else { // A hash of 0 means that this is a non-MDX application
          m_logger.w("Found install of non-MDX application = " + this.m_packageName);
          bValidApp = true;   // Consider all non-MDX applications as valid
          dsHash = sigs[0];
        }
      } else {
        m_logger.w("PackageManager returned empty list of signatures for " + this.m_packageName);
      }
    }
    cursor.close();
    
    if (bValidApp == false) {
      m_logger.w("Found impersonating package with different signatures = " + this.m_packageName);
    }
    else if (WorkUtils.isMDMEnrolled(this.m_appContext))
    {
      if (WorkUtils.isMDMInstalledApp(this.m_appContext, this.m_packageName) 
          || WorkUtils.isManagedAppInstalling(this.m_appContext, this.m_packageName)) {
        MAMDBHelper.setupMDMAppEntriesInDb(this.m_appContext, this.m_packageName);
        
      }
      else {
        m_logger.d("Intent Received for package not pushed by MDM. May be ISV/SDK/Mobile link: " + this.m_packageName);
        MAMDBHelper.AppUpdateOnInstallSuccess(this.m_packageName, this.m_appContext);
      }
    }
    else if (ApplicationHelper.isPublicStoreApp(this.m_appContext, this.m_packageName)) {
      MAMDBHelper.AppUpdateOnInstallSuccess(this.m_packageName, this.m_appContext);
    } else { // not found and not from the public store
      // On ICS and later an app that is neither enrolled-managed nor from the public store is left
      // alone; below ICS the PACKAGE_INSTALLER flag decides, and it is not reset here.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        SharedPreferences broadcastPreference = this.m_appContext.getSharedPreferences(
            SHARED_PREF_PACKAGEBROADCAST, 0);
        boolean isInstall = broadcastPreference.getBoolean(BROADCAST_PACKAGE_INSTALLER, false);
        if (isInstall) {
          MAMDBHelper.AppUpdateOnInstallSuccess(this.m_packageName, this.m_appContext);
        }
      }
    }
  }
  
  private void handlePackageRemoved() {
    m_logger.i("handlePackageRemoved: " + m_packageName);
    
    // Removals during un-enrollment are ignored, so the records of apps the un-enroll itself
    // removes are left in place.
    if (TellelinHelper.isMDMUnEnrolling()) {
      m_logger.w("Device is un-enrolling, ignored package removal for " + m_packageName);
      return;
    }
    AndroidDatabaseHelper rawdbloader = AndroidDatabaseHelper.getHelper(this.m_appContext);
    Cursor pkgRemovedCursor = MobileAppManagementHelper.getPackageRemovedCursor(rawdbloader);
    // VPN state and the connected profile are read once, before the loop, and used for every row.
    boolean vpnRunning = VpnServiceMessenger.instance().isConnected();
    
    int vpnProfileID = -1;
    int removedAppProfileID = -1;
    boolean vpnEnabled = false;
    int appsCount = 0;
    
    if (vpnRunning) {
      vpnProfileID = VpnServiceMessenger.instance().profileConnected();
    }

    // appsCount counts every row whose app has VPN enabled on the connected profile, the removed
    // app included, and the match below subtracts it again. For example, with apps A and B both
    // VPN-enabled on connected profile 3, removing A gives 1 and the VPN stays up; with only A, it
    // gives 0.
    if ((pkgRemovedCursor != null) && (pkgRemovedCursor.getCount() > 0) && (pkgRemovedCursor.moveToFirst())) {
      do {
        // Reset for each row, so one app's VPN policy does not carry over to the next row.
        vpnEnabled = false; // default value as false
        
        String pkgName = pkgRemovedCursor.getString(pkgRemovedCursor.getColumnIndex("appPackageName"));
        int profileId = pkgRemovedCursor.getInt(pkgRemovedCursor.getColumnIndex("profileID"));
        if (vpnRunning) {
          String policies = MobileAppManagement.getAppPolicies(pkgName);
          if (! TextUtils.isEmpty(policies)) {
            vpnEnabled = ApplicationHelper.isVPNPolicyEnabled(new PolicyParser(policies), rawdbloader, profileId);
          }
          
          if (vpnEnabled && (profileId == vpnProfileID)) {
            appsCount++;
          }
          
        }
        
        // Stored names are trimmed before comparison; rows with a null name never match.
        String prefixPkgname = pkgName != null ? pkgName.trim() : pkgName;
        if ((prefixPkgname != null) && (this.m_packageName.equals(prefixPkgname))) {
          m_logger.d("Package Removed " + pkgName);
          // The MAM entry, the application record and the offline key for this profile are removed
          // for the matched package.
          MobileAppManagementHelper.removeMAMApp(rawdbloader, pkgName);
          ApplicationHelper.onApplicationUninstalled(this.m_appContext, rawdbloader, pkgName);
          MobileOfflineKeysHelper.deleteOfflineKey(rawdbloader, profileId, pkgName);
          
          SharedPreferences broadcastPreference = this.m_appContext.getSharedPreferences(
              SHARED_PREF_PACKAGEBROADCAST, 0);
          
          SharedPreferences.Editor shareEditor = broadcastPreference.edit();
          // Records that a removal happened; commit writes synchronously before the next read.
          shareEditor.putBoolean(BROADCAST_PACKAGE_REMOVED, true);
          shareEditor.commit();
          
          // Clears the pending-uninstall flag set by onAppUnInstallCalled. The stored package name
          // and profile id are left as they are.
          boolean isUninstall = broadcastPreference.getBoolean("PACKAGE_UNINSTALLER", false);
          if (isUninstall) {
            SharedPreferences.Editor editor = broadcastPreference.edit();
            editor.putBoolean("PACKAGE_UNINSTALLER", false);
            editor.commit();
          } 
          
          // removedAppProfileID is set only for a VPN-enabled match, so it stays -1 otherwise and
          // the VPN is not stopped.
          if (vpnEnabled) {
            removedAppProfileID = profileId;
            if (profileId == vpnProfileID) {
              ArrayList<String> appsLists = new ArrayList<String>(Arrays.asList(new String[] {
                pkgName.trim() }));
              appsCount--;
              
              VpnServiceMessenger.instance().removeAppsFromAllowedList(appsLists);
            }
          }
        }
        
      }
      while (pkgRemovedCursor.moveToNext());
    }
    
    if (pkgRemovedCursor != null) {
      pkgRemovedCursor.close();
    }
    rawdbloader.close();
    
    // Stops the VPN only when it was running, the removed app was VPN-enabled on the connected
    // profile, and no other VPN-enabled app remains on that profile.
    if ((appsCount == 0) && vpnRunning && (removedAppProfileID == vpnProfileID)) {
      VpnServiceMessenger.instance().stopVPNService();
    }
  }
  
  /**
   * Marks a pending uninstall and stores the trimmed package name and profile id. appPackageName
   * must be non-null.
   */
  public static void onAppUnInstallCalled(Context appContext, String appPackageName, int profileID) {
    SharedPreferences broadcastPreference = appContext.getSharedPreferences(SHARED_PREF_PACKAGEBROADCAST, 0);
    
    SharedPreferences.Editor shareEditor = broadcastPreference.edit();
    shareEditor.putBoolean("PACKAGE_UNINSTALLER", true);
    shareEditor.putString(BROADCAST_TOREMOVE_PKGNAME, appPackageName.trim());
    shareEditor.putInt(BROADCAST_TOREMOVE_PROFILEID, profileID);
    shareEditor.commit();
  }
}
