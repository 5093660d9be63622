/*
 * Applies, verifies and tears down kiosk mode through the enterprise device APIs, using two
 * private preference files as its memory between calls. configure enables or disables kiosk mode,
 * then polls until the device reports the requested state. It then syncs home shortcuts against a
 * stored inventory of packages, applies task manager, system bar and password settings, and sets
 * the home wallpaper. It then calls KioskV4.configure on SDK level 4 and up. selectiveWipe
 * reverses these settings in an order that still calls KioskV4.configure while kiosk mode is on.
 * The inventory, the enforced-wallpaper flag and the wallpaper checksum are read and written only
 * through the private helpers at the end.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.WallpaperManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.FileTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Kiosk {
  /**
   * Result codes returned by configure and by KioskV4.configure. 0 is success, and each failing
   * step reports its own code from 100 to 110.
   */
  static final int ERROR_SUCCESS = 0;
  static final int ERROR_CANNOT_ENABLE = 100;
  static final int ERROR_CANNOT_DISABLE = 101;
  static final int ERROR_TASKMANAGER = 102;
  static final int ERROR_SYSTEMBAR = 103;
  static final int ERROR_ALLOWWALLPAPERCHANGE = 104;
  static final int ERROR_SETWALLPAPER = 105;
  static final int ERROR_NAVIGATIONBAR = 106;
  static final int ERROR_STATUSBAR = 107;
  static final int ERROR_MULTIWINDOW = 108;
  static final int ERROR_PASSWORD = 109;
  static final int ERROR_ADDSHORTCUT = 110;
  
  /**
   * Preference file whose keys are the packages that currently have a kiosk home shortcut; every
   * value is written as true and only the keys are read.
   */
  public static final String APPS_INVENTORY="KioskApps";
  /**
   * Preference file holding the enforcedWallpaper flag and the wallpaperCRC32 checksum of the last
   * home wallpaper written.
   */
  public static final String KIOSK_SETTINGS="WallpaperSettings";
  static Logger logger = Logger.getLogger("Kiosk");
  
  /**
   * A SecurityException from the unwrapped kiosk and restriction calls reaches the caller; the
   * KioskV4.configure step, the wallpaper clear and Password.relax are wrapped and only logged.
   */
  public static void selectiveWipe(Context ctx) throws SecurityException {
    KioskMode kms = KioskMode.getInstance(ctx);

    // disable kiosk mode
    if (kms.isKioskModeEnabled()) {
      // KioskV4.configure runs only while kiosk mode is still on. Its arguments show both bars,
      // remove the emergency number (empty string), reset the lock wallpaper (null) and allow
      // multi window.
      if (Version.getSdkVersionInt(ctx)>=Version.ENTERPRISE_SDK_VERSION_4) {
        try {
          KioskV4.configure(ctx,
              true, // allowNavigationBar
              true, // allowStatusBar
              "",   // emergencyPhone
              null, // lockscreenWallpaper filename
              true  // allowMultiWindowMode
              );
        } catch (Exception e) {
          logger.w("selectiveWipe",e);
        }
      }
      kms.disableKioskMode();
    }

    // With the inventory empty, a later configure treats every requested app as new and adds its
    // shortcut again.
    inventoryClear(ctx);
    
    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
    RestrictionPolicy rp = edm.getRestrictionPolicy();
    // allow changing the wallpaper again
    rp.allowWallpaperChange(true);
    // clear wallpaper if enforcedWallpaper flag is up
    if (isEnforcedWallpaper(ctx)) {
      WallpaperManager wm=WallpaperManager.getInstance(ctx);
      try {
        wm.clear();
      } catch (Exception e) {
        logger.w("",e);
      }
      // The stored checksum is left in place; configure still rewrites the wallpaper, because its
      // skip test also needs this flag to be true.
      setEnforcedWallpaper(ctx, false);
    }
    // allow task manager
    kms.allowTaskManager(true);
    // show system bar
    kms.hideSystemBar(false);

    if (Version.getSdkVersionInt(ctx)>=Version.ENTERPRISE_SDK_VERSION_4) {
      // Shows the navigation and status bars and resets the lock screen overlay, including the
      // emergency number and lock wallpaper.
      KioskV4.selectiveWipe(ctx);
    }

    // remove password enforcements
    try {
      // A failure here is only logged, so the wipe still returns normally.
      Password.relax(ctx);
    } catch (Exception e) {
      logger.w("",e);
    }
  }
  
  /**
   * Returns ERROR_SUCCESS or the first error hit. It can block for about 20 seconds while polling,
   * plus 2 seconds per new shortcut. apps must be non-null when enabling, and phone must be
   * non-null on SDK 4 and up. A null password is caught and returned as ERROR_PASSWORD.
   */
  public static int configure(
      Context ctx,
      boolean enable,
      String launcherPackage,
      boolean allowNavigationBar,
      boolean allowStatusBar,
      boolean allowSystemBar,
      boolean allowTaskManager,
      List<String> apps,
      String password,
      String phone,
      String homeWallpaper,
      String lockWallpaper,
      boolean allowMultiWindowMode
      ) {
    
    int result = ERROR_SUCCESS;
    
    KioskMode kms = KioskMode.getInstance(ctx);
    EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx.getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
    RestrictionPolicy rp = edm.getRestrictionPolicy();
    ApplicationPolicy ap = edm.getApplicationPolicy();
    boolean justEnabled=false;
    
    if (enable) {
      // check if apps are installed before adding any shortcut
      PackageManager pm = ctx.getPackageManager();
      // All packages are checked before kiosk mode is touched, so a missing app returns
      // ERROR_ADDSHORTCUT with the device unchanged.
      for (String packageName: apps) {
        try {
          pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
          logger.e(packageName + " is not installed");
          return ERROR_ADDSHORTCUT;
        }
      }

      // enable kiosk mode
      if (launcherPackage!=null && launcherPackage.length()>0) {
        // A named launcher is passed to the API. Only the default-launcher path sets justEnabled,
        // which later adds a 2 second pause before the first shortcut.
        kms.enableKioskMode(launcherPackage);
      } else {
        kms.enableKioskMode();
        // mark as just enabled so we won't call API right after enabling
        justEnabled=true;
      }
    } else {
      if (kms.isKioskModeEnabled()) {
        kms.disableKioskMode();
      }
      // Disabling also forgets the shortcut inventory, so the next enable re-adds every app.
      inventoryClear(ctx);
    }

    // wait a few seconds for enablement to finish
    for (int i=0; i<20;i++) {
      // Checks once a second, at most 20 times, and stops at once if the reported state already
      // matches enable.
      if (enable==kms.isKioskModeEnabled()) {
        break;
      }
      SHTP.Sleep(1000);
    }

    if (!enable && kms.isKioskModeEnabled()) {
      logger.e("Could not disable kiosk mode");
      return ERROR_CANNOT_DISABLE;
    } else if (enable && !kms.isKioskModeEnabled()) {
      logger.e("Could not enable kiosk mode");
      return ERROR_CANNOT_ENABLE;
    } else {
      logger.d("Kiosk mode:" + enable);
      if (enable) {
        String home = kms.getKioskHomePackage();
        // Example: launcherPackage "a.b" while the device reports another home package fails with
        // ERROR_CANNOT_ENABLE; a null or empty launcher accepts whatever home package is reported.
        boolean rightLauncher = launcherPackage==null || launcherPackage.length()==0 || launcherPackage.equals(home);
        if (!rightLauncher) {
          logger.e("Could not enable kiosk mode for " + launcherPackage);
          return ERROR_CANNOT_ENABLE;
        }
        // apps that were added awhile ago
        Set<String> installed = inventoryGet(ctx);
        // apps that should be added just now
        List<String> toAdd = new ArrayList<String>();
        // iterate over the apps that ought to be in kiosk
        for (String packageName: apps) {
          // Example: inventory {a, b} and apps [b, c] give toAdd [c]; a is removed in the loop
          // further down.
          if (!installed.contains(packageName)) {
            toAdd.add(packageName);
          }
        }
        if (justEnabled && !toAdd.isEmpty()) {
          // give the freshly enabled kiosk mode a moment before adding shortcuts
          SHTP.Sleep(2000);
        }
        // add new apps
        for (String packageName: toAdd) {
          // A failed shortcut returns at once. Shortcuts added earlier in this loop stay in the
          // inventory, so a retry only adds the rest.
          if (!ap.addHomeShortcut(packageName, home)) {
            logger.e("cannot add " + packageName + " to kiosk");
            return ERROR_ADDSHORTCUT;
          }
          logger.d("Added " + packageName + " shortcut to " + home);
          inventoryAdd(ctx, packageName);
          // Pauses 2 seconds after every new shortcut except the last; three new apps give two
          // pauses, four seconds in all.
          if (toAdd.size()>1 && toAdd.indexOf(packageName)<toAdd.size()-1) {
            // wait few seconds for next addShortcut
            SHTP.Sleep(2000);
          }
        }
        // Re-read so the shortcuts just added count as installed and are kept.
        installed = inventoryGet(ctx);
        // remove apps that are no longer needed
        for (String packageName: installed) {
          if (!apps.contains(packageName)) {
            // A failed delete is only logged, and the package still leaves the inventory, so it is
            // not retried later.
            if (!ap.deleteHomeShortcut(packageName, home)) {
              logger.w("cannot remove " + packageName + " from kiosk");
            }
            logger.d("Removed " + packageName + " shortcut from " + home);
            inventoryRemove(ctx, packageName);
          }
        }
      }
      // Runs for both enable and disable. Through the else-if chain, the first failing step sets
      // result and skips everything after it, including password and wallpaper.
      if (!kms.allowTaskManager(allowTaskManager)) {
        logger.e("allowTaskManager");
        result = ERROR_TASKMANAGER;
      } else if (!kms.hideSystemBar(!allowSystemBar)) {
        logger.e("allowSystemBar");
        result = ERROR_SYSTEMBAR;
      } else {
        try {
          // An empty password relaxes the policy; a null one throws here and is caught as
          // ERROR_PASSWORD.
          if (password.length()==0) {
            Password.relax(ctx);
          } else {
            Password.enforce(ctx, password);
          }
        } catch (Exception e) {
          logger.e("password",e);
          return ERROR_PASSWORD;
        }
        
        /////////////////////////////////////////////////////////////////////////
        // Home Screen Configuration
        /////////////////////////////////////////////////////////////////////////
        WallpaperManager wm=WallpaperManager.getInstance(ctx);
        // make sure we can change the wallpaper at this time,
        // so we can update it with the home wallpaper 
        rp.allowWallpaperChange(true);
        // Wallpaper change was just unlocked above. It stays unlocked if this branch returns early
        // or if homeWallpaper is null.
        if (homeWallpaper!=null) {
        
          // update home screen wallpaper from enforced settings.
          // to avoid redoing this after every check, we rely on 
          // flag indicating enforced wallpaper is set
          boolean doIt=true;
          try {
            /////////////////////////////////////////////////////
            // wallpaper in inventory. compare file signatures
            // before setting wallpaper again
            /////////////////////////////////////////////////////
            
            // wallpaper filename may be full path or relative
            File f = new File(homeWallpaper);
            // Example: "w.png" becomes the data directory plus "/data/", the app's package name
            // and "/w.png"; absolute paths are used unchanged.
            if (!f.isAbsolute()) {
              f = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" +
                  Util.getPackageName(ctx) + File.separator + homeWallpaper);
            }
            FileTransfer ft = new FileTransfer(ctx);
            long crc32=ft.checkSum(f.getAbsolutePath());
            // compare crc32 to last wallpaper checksum 
            if (isEnforcedWallpaper(ctx) && crc32==getWallpaperCRC32(ctx)) {
              doIt = false;
            }
            if (doIt) {
              FileInputStream fis=new FileInputStream(f);
              try {
                wm.setStream(fis);
              } finally {
                try {
                  fis.close();
                } catch (Exception e) {
                  logger.w("", e);
                }
              }
              // The checksum is stored only after setStream succeeds, so a failed write is retried
              // on the next call.
              setWallpaperCRC32(ctx, crc32);
            }
          } catch (Exception e) {
            logger.e("wallpaper", e);
            // Returns with wallpaper change still unlocked and the enforced flag unchanged.
            return ERROR_SETWALLPAPER;
          }
          /////////////////////////////////////////////////////
          // disable changing the home wallpaper 
          /////////////////////////////////////////////////////
          if (!rp.allowWallpaperChange(false)) {
            logger.e("Cannot forbid changing Samsung home wallpaper");
            // On failure the enforced flag is not set and the lock screen step is skipped.
            result = ERROR_ALLOWWALLPAPERCHANGE;
          } else {
            // time to set the enforcedWallpaper flag
            setEnforcedWallpaper(ctx, true);

            /////////////////////////////////////////////////////////////////
            // Samsung MDM 4: lockscreen
            /////////////////////////////////////////////////////////////////
            if (Version.getSdkVersionInt(ctx)>=Version.ENTERPRISE_SDK_VERSION_4) {
              // The lock screen result replaces result, which is still ERROR_SUCCESS at this
              // point.
              result = KioskV4.configure(
                  ctx, 
                  allowNavigationBar, 
                  allowStatusBar, 
                  phone, 
                  lockWallpaper,
                  allowMultiWindowMode
                  );
            }
          }
        } else {
          // no wallpaper needed - clear wallpaper if enforcedWallpaper flag is up
          if (isEnforcedWallpaper(ctx)) {
            try {
              // Clearing happens only when an enforced wallpaper was set here earlier; wallpaper
              // change stays unlocked in this branch.
              wm.clear();
            } catch (Exception e) {
              logger.w("",e);
            }
            setEnforcedWallpaper(ctx, false);
          }
          ////////////////////////////////////////////////////////////////
          // Samsung MDM 4: lockscreen
          ////////////////////////////////////////////////////////////////
          if (Version.getSdkVersionInt(ctx)>=Version.ENTERPRISE_SDK_VERSION_4) {
            // The same lock screen step runs even when no home wallpaper is configured.
            result = KioskV4.configure(
                ctx, 
                allowNavigationBar, 
                allowStatusBar, 
                phone, 
                lockWallpaper,
                allowMultiWindowMode
                );
          }
        }
      }
    }
    return result;
  }
  public static boolean isEnabled(Context ctx) {
    // Reports false both when kiosk mode is off and when the query throws.
    boolean enabled=false;
    try {
      KioskMode kms = KioskMode.getInstance(ctx);
      enabled = kms.isKioskModeEnabled();
    } catch (Exception e) {
      logger.w("",e);
    }
    return enabled;
  }
  
  //////////////////////////////////////////////////////
  //
  //   Apps Inventory
  //
  //////////////////////////////////////////////////////
  
 //delete inventory.
  private static void inventoryClear(Context ctx){
    // commit writes synchronously, so the next inventoryGet sees the cleared file.
    SharedPreferences preference =  ctx.getSharedPreferences(APPS_INVENTORY, Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preference.edit();
    edit.clear();
    edit.commit();
  }

  private static Set<String> inventoryGet(Context ctx){
    SharedPreferences preference = ctx.getSharedPreferences(APPS_INVENTORY, Context.MODE_PRIVATE);
    Map<String, ?> map=preference.getAll();
    // Only the package names matter; the stored Boolean values are ignored.
    return map.keySet();
  }

  //write app to inventory. overwrite if same, add otherwise.
  private static void inventoryAdd(Context ctx, String capp){
    SharedPreferences preference =  ctx.getSharedPreferences(APPS_INVENTORY, Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preference.edit();
    // Adding a package already present rewrites the same key, so the inventory never holds
    // duplicates.
    edit.putBoolean(capp, true);
    edit.commit();
  }
  
  private static void inventoryRemove(Context ctx, String capp){
    SharedPreferences preference =  ctx.getSharedPreferences(APPS_INVENTORY, Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = preference.edit();
    edit.remove(capp);
    edit.commit();
  }

  //////////////////////////////////////////////////////
  //
  //     Samsung Wallpaper
  //
  //////////////////////////////////////////////////////
  
  private static void setEnforcedWallpaper(Context ctx, boolean value) {
    // Writes only when the value differs from the stored one.
    if (value != isEnforcedWallpaper(ctx)) {
      SharedPreferences preference =  ctx.getSharedPreferences(KIOSK_SETTINGS, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = preference.edit();
      edit.putBoolean("enforcedWallpaper", value);
      edit.commit();
    }
  }

  private static boolean isEnforcedWallpaper(Context ctx) {
    SharedPreferences preference =  ctx.getSharedPreferences(KIOSK_SETTINGS, Context.MODE_PRIVATE);
    return preference.getBoolean("enforcedWallpaper", false);
  }
  
  private static void setWallpaperCRC32(Context ctx, long value) {
    // Skips the write when the checksum is unchanged.
    if (value != getWallpaperCRC32(ctx)) {
      SharedPreferences preference =  ctx.getSharedPreferences(KIOSK_SETTINGS, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = preference.edit();
      edit.putLong("wallpaperCRC32", value);
      edit.commit();
    }
  }

  private static long getWallpaperCRC32(Context ctx) {
    SharedPreferences preference =  ctx.getSharedPreferences(KIOSK_SETTINGS, Context.MODE_PRIVATE);
    // Returns 0 when no checksum has been stored yet.
    return preference.getLong("wallpaperCRC32", 0);
  }
}
