/*
 * Receives package broadcasts and hands each usable one to a PackageBroadcastHandler thread,
 * passing the action, the package name taken from the intent data and the replacing flag. A
 * broadcast that lacks an action or a package name is only logged.
 */
package com.pelvaro.work.MAM.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;

public class PackageBroadcast extends BroadcastReceiver
{
  private static final Logger m_logger = Logger.getLogger(PackageBroadcast.class);
  private String strExtraReplacing = "android.intent.extra.REPLACING";
  
  public void onReceive(Context context, Intent pkgIntent)
  {
    m_logger.i("onReceive");
    // The replacing extra is read up front and defaults to false when absent; the handler uses it
    // to tell an update from a real install or removal.
    boolean extra = pkgIntent.getBooleanExtra(this.strExtraReplacing, false);
    String pkgNamefromIntent;
    if (pkgIntent.getData() != null)
    	pkgNamefromIntent = pkgIntent.getData().toString().substring(8).trim();    // Remove the prefix
    else
    	pkgNamefromIntent = null;
    
    if ((!TextUtils.isEmpty(pkgIntent.getAction())) && (!TextUtils.isEmpty(pkgNamefromIntent)))
    {
      // The work runs on a new thread so that database and VPN calls stay off the receiver's call.
      PackageBroadcastHandler handler = new PackageBroadcastHandler(context, pkgIntent.getAction(), pkgNamefromIntent, extra);
      handler.start();
    }
    else
    {
      m_logger.e("Action received = " + pkgIntent.getAction() + " Package name = " + 
        pkgNamefromIntent);
    }
  }
}
