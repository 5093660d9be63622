/*
 * Handles the kiosk settings that Kiosk uses only on enterprise SDK level 4 and up: navigation
 * bar, status bar, multi window mode, and the lock screen overlay's emergency number and
 * wallpaper. configure applies them in a fixed order and stops at the first failing kiosk call,
 * returning 0 or one of Kiosk's error codes. selectiveWipe shows the bars again and resets the
 * overlay.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.kioskmode.KioskMode;
import android.app.enterprise.lso.LockscreenOverlay;
import android.content.Context;
import android.os.Environment;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;

import java.io.File;

public class KioskV4 {
  static Logger logger = Logger.getLogger("KioskV4");

  /**
   * A SecurityException from these calls reaches the caller.
   */
  public static void selectiveWipe(Context ctx) throws SecurityException {
    KioskMode kms = KioskMode.getInstance(ctx);

    // show navigation and status bars
    kms.hideNavigationBar(false);
    kms.hideStatusBar(false);

    // reset lockscreen
    LockscreenOverlay lso = LockscreenOverlay.getInstance(ctx);
    // reset emergency call phone number 
    // and restore the default idle screen wallpaper
    lso.resetAll();
  }
  
  /**
   * The three kiosk toggles are chained, so a failure leaves every later setting, including the
   * lock screen, untouched. emergencyPhone must be non-null or length() throws, and nothing here
   * catches that.
   */
  public static int configure(Context ctx, 
      boolean allowNavigationBar,
      boolean allowStatusBar,
      String emergencyPhone, 
      String lockscreenWallpaper, // filename
      boolean allowMultiWindowMode) {
    
    // assume no errors
    int result = 0;

    KioskMode kms = KioskMode.getInstance(ctx);
    LockscreenOverlay lso = LockscreenOverlay.getInstance(ctx);

    /////////////////////////////////////////////////////////
    // navigation bar
    /////////////////////////////////////////////////////////
    if (!kms.hideNavigationBar(!allowNavigationBar)) {
      logger.e("hideNavigationBar");
      result = Kiosk.ERROR_NAVIGATIONBAR;
    } else {
      /////////////////////////////////////////////////////////
      // status bar
      /////////////////////////////////////////////////////////
      if (!kms.hideStatusBar(!allowStatusBar)) {
        logger.e("hideStatusBar");
        result = Kiosk.ERROR_STATUSBAR;
      } else {
        /////////////////////////////////////////////////////////
        // multi window mode
        /////////////////////////////////////////////////////////
        if (!kms.allowMultiWindowMode(allowMultiWindowMode)) {
          logger.e("allowMultiWindowMode");
          result = Kiosk.ERROR_MULTIWINDOW;
        } else {
          /////////////////////////////////////////////////////////
          // Configure Lockscreen
          /////////////////////////////////////////////////////////
          if (emergencyPhone.length()>0) {
            // The return of setEmergencyPhone is not checked, so a rejected number still yields 0.
            lso.setEmergencyPhone(emergencyPhone);
          } else {
            // an empty number removes the emergency phone
            lso.removeEmergencyPhone();
          }
          if (lockscreenWallpaper != null) {
            File f = new File(lockscreenWallpaper);
            // A relative filename is resolved under the data directory, "/data/" and the app's
            // package name, as Kiosk.configure does for the home wallpaper.
            if (!f.isAbsolute()) {
              f = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" +
                  Util.getPackageName(ctx) + File.separator + lockscreenWallpaper);
            }
            // available option since Samsung MDM 4
            int err = lso.setWallpaper(f.getAbsolutePath());
            // Any nonzero code from setWallpaper is logged and reported as ERROR_SETWALLPAPER.
            if (err != 0) {
              logger.e("Cannot configure Samsung lock wallpaper. Error " + err);
              result = Kiosk.ERROR_SETWALLPAPER;
            }
          } else {
            // A null filename restores the default lock wallpaper instead of leaving the old one.
            lso.resetWallpaper();
          }
        }
      }
    }
    return result;
  }

}
