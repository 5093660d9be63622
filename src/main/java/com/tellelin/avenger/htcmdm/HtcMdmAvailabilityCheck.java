package com.tellelin.avenger.htcmdm;

import com.pelvaro.work.log.Logger;

public class HtcMdmAvailabilityCheck { 

  static Object checkLock = new Object();
  
  static Logger logger = Logger.getLogger("htcmdm.ReallyCheck2");
  
  static volatile boolean checkDone = false;
  
  /** makes sense just when 'check-done-yet' is true */
  static volatile boolean haveFullHtcMdmIfaceAvailable = false;

  /**
   * this call will cache any "check-if-available" result and return it on repeated calls
   */
  public static boolean checkForHtcAPI() { 
    // The lock makes the probe run at most once, even when called from several threads.
    synchronized(checkLock) { 
      if(checkDone) { 
        return haveFullHtcMdmIfaceAvailable;
      }
      // Set before probing, so a failing probe is never retried and the cached result stays false.
      checkDone = true;
  
  
      try {
        logger.d("checking for HTC MDM");
        Class theClass = Class.forName("android.app.admin.HtcIfDevicePolicyManager");
        theClass.getMethod("getEdmVersion");
        // the method is only looked up, never called, so the check has no side effects
        
        logger.i("HTC MDM found)");
        haveFullHtcMdmIfaceAvailable = true;
  
      } catch(ClassNotFoundException cnfe) { 
        logger.i("HTC MDM not found");
      } catch(NoSuchMethodException ignore) { 
        logger.i("HTC MDM not found (no version)");
      } catch(Exception e) { 
        logger.i("HTC MDM not found");   
        logger.i("", e);
      } 
 
      return haveFullHtcMdmIfaceAvailable;
    }
  }
}
