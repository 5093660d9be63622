/*
 * Wraps the policy's pending-account removal so any exception is logged with the server address
 * and swallowed, letting account creation continue afterwards.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.ExchangeAccountPolicy;

import com.pelvaro.work.log.Logger;

public class ExchangeActiveSyncV4 {
	private static Logger logger = Logger.getLogger("samsungmdm.ExchangeActiveSyncV4");

  public static void removePendingAccount(ExchangeAccountPolicy ex, 
      String emailAddress, String easUser, String easDomain, String serverAddress) {
    try {
      ex.removePendingAccount(
          emailAddress, easUser, easDomain, serverAddress);
    } catch(Exception ee) {
      logger.w("Could not remove pending EAS account for " + serverAddress, ee);
    }
  }
}
