/*
 * Tracks the device's active network and its DNS servers. getdns caches the server list as
 * integers and rebuilds it only on the first call after a refresh. On Wi-Fi it reads DhcpInfo; on
 * other networks it reflects on the connectivity service's link properties and keeps only IPv4
 * addresses. As an Observer of connectivity intents, update marks the cache stale and asks the VPN
 * service to restart when checkIfChangedInterface reports a change, at most once per instance.
 */
package com.pelvaro.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelvaro.vpn.util.RouteHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * <b>This class will update the list of dns servers in case of any network interface changes
 */
public class RealDnsListUpdater implements Observer {
  private static final Logger Log = Logger.getLogger(RealDnsListUpdater.class
	      .getName());
  private static final String TAG = RealDnsListUpdater.class.getName();
  private static final int BUILD_VERSION_CODES_LOLLIPOP = 21;

  private ArrayList<Integer> dnsServers = new ArrayList<Integer>();
  /**
   * Volatile so that a write in update is seen by the thread calling getdns; true makes the next
   * getdns call rebuild the list.
   */
  private volatile boolean refresh = true;
  private Context con;
  /**
   * Type and subtype of the last recorded network, compared in checkIfChangedInterface; both stay
   * zero if no network was active at construction.
   */
  private int mNetType;
  private int mNetSubType;
 
  /**
   * Set when a connected network is lost, and cleared when one comes back.
   */
  boolean mNotConnected= false;
  /**
   * Set once a restart is requested; nothing in this class clears it, so later updates never
   * request another restart.
   */
  private boolean mRestartInQ = false;
  /**
   * Records the active interface, if any, when this object is created.
   * @param context
   */
  public RealDnsListUpdater(Context context) {

	  con =context;
	  dnsServers.clear();
	  NetworkInfo currentInt = findActiveInt();
	   if(currentInt!=null){
		   mNetType = currentInt.getType();
		   mNetSubType = currentInt.getSubtype();
	   }	   
      // refresh is still true here, so this call fills the cache.
      getdns();
  }

  /**
   * Returns true if a new network became active or the active network's type or subtype changed.
   */
  private boolean checkIfChangedInterface(NetworkInfo intface){
	  // Cases: none to none gives false; none to a network gives true and records its type; a
	  // network to none gives false and sets mNotConnected; a network to a network gives true only
	  // when the type or subtype differs.
	  boolean isChanged =true;
		   if(mNotConnected){
			   /* We were not connected to any network from before */
			    if(intface==null){
			    	/* Now we are not */
			    	Log.info("old : not connected : ," + "new : not connected ");
			    	isChanged=false;
			    }else{
		    	Log.info("old: not connected, new : connected : " + intface.getTypeName());
		    	/* update */
		    	updateNetTypes(intface);
		    	mNotConnected=false;
			    }
		   }else{
			   /* from last time we were connected */
			   if(intface==null){
				   Log.info("old: connected , new : not connected  " );
				   mNotConnected = true;
				   isChanged = false;
			   }else{
			   if(mNetType==intface.getType()){
				   if(mNetSubType==intface.getSubtype()){
					   isChanged = false;
				   }else{
				   Log.info("old : "+mNetSubType +" new :  "+ intface.getSubtype());
				   }
			   }else{
				   Log.info("network change (now):  "+intface.getTypeName());
			   }
			   }
		   }
		   return isChanged;
  }
  
  private void updateNetTypes(NetworkInfo intface){
	   mNetType = intface.getType();
	   mNetSubType = intface.getSubtype();
  }
  /**
   * returns the active interface
   *
   */
  public NetworkInfo findActiveInt()
  {
    ConnectivityManager connManager = (ConnectivityManager) con
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeInt= connManager.getActiveNetworkInfo();

    if ((activeInt != null) && (activeInt.isConnected() == true) )
    {

      return activeInt;

    }
    else
    {

      return null;
    }

  }

  /** 
   * returns first DNS list for an active interface
   * */
  @SuppressWarnings("unchecked")
public int getdns()
  {
    // refresh is cleared before the lookup, so if the lookup finds nothing, later calls return 0
    // until update sets refresh again.
    if (refresh)
    {
      refresh = false;
      dnsServers.clear();
    }
    else
    {
      if (dnsServers.size() > 0)
      {
        return dnsServers.get(0);
      }
      else
      {
        return 0;
      }

    }

    NetworkInfo currentInt = findActiveInt();
    if(currentInt==null){
    	Log.info("Network information for active interface returned null ");
    	return 0;	
    	
    }else{
    	Log.info("Network now is : "+currentInt.getTypeName() +" and subtype is : " +currentInt.getSubtypeName());
    }
   

    if (currentInt.getTypeName().equals("WIFI"))
    {
      WifiManager wifiManager = (WifiManager) this.con.getSystemService(Context.WIFI_SERVICE);

      if (wifiManager != null)
      {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        if (dhcpInfo != null)
        {
          // DhcpInfo holds addresses in network order. Both entries are added whenever DhcpInfo is
          // present, so get(0) returns dns1.
          dnsServers.add(networkToHostOrder(dhcpInfo.dns1));
          dnsServers.add(networkToHostOrder(dhcpInfo.dns2));
        }
      }
    }
    else
    {

      ConnectivityManager conman = (ConnectivityManager) this.con.getSystemService(Context.CONNECTIVITY_SERVICE);

        Object linkProperties = null;
        Method method = null;
        try {
            // getActiveLinkProperties is looked up by reflection, and the DNS getter's name
            // depends on the SDK level: getDnsServers from 21 on, getDnses below. Any reflection
            // failure is printed and leaves the list as it stands.
            method = conman.getClass().getMethod("getActiveLinkProperties", (Class[]) null);
            linkProperties = method.invoke(conman, (Object[]) null);
            if(linkProperties != null){
              Method dns;
              if (Build.VERSION.SDK_INT < BUILD_VERSION_CODES_LOLLIPOP){
                 dns = linkProperties.getClass().getMethod("getDnses", (Class[]) null);
              } else {
                 dns = linkProperties.getClass().getMethod("getDnsServers", (Class[]) null);
              }
              Collection<InetAddress> addr = (Collection<InetAddress>) dns.invoke(linkProperties, (Object[]) null);
              if(addr != null && addr.size() > 0){
                for(InetAddress ip : addr){
                  String hostAddress = ip.getHostAddress();
                  Log.info("mobile dns address : " + hostAddress);
                  if(InetAddressUtils.isIPv4Address(hostAddress)){
                    // IPv4 addresses are converted by RouteHelper.ipToLong and narrowed to int;
                    // other addresses are skipped.
                    dnsServers.add((int)RouteHelper.ipToLong(hostAddress));
                    Log.info("Ipv4 address");
                  }else{
                    Log.info("DNS is not IPV4"+ hostAddress);
                  }
                }
              }
            }else{
              Log.info("No active interface");
            }
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
    }

    if (dnsServers.size() > 0)
    {
      return dnsServers.get(0);
    }

    return 0;
  }

  /**
   *  This method is used to convert the IPaddress from network order to host order
   * @param addr
   * @return int
   */
  int networkToHostOrder(int addr)
  {

    // Reverses the four bytes on every platform; for example, 0x0102A8C0 becomes 0xC0A80201.
    addr = ((addr & 0xff000000) >>> 24) & 0x000000ff | ((addr & 0x00ff0000) >>> 16) << 8 & 0x0000ff00 | ((addr & 0x0000ff00) >>> 8) << 16 & 0x00ff0000 | ((addr & 0x000000ff) << 24);

    return addr;

  }


  /**
   * Remove all protectec sockets.
   */
  void removeAllProtectedSocket(){
	 try {
		// Asks the VPN service instance to unprotect all sockets; an IOException is logged and not
		// rethrown.
		CitrixVpnService.getInstance().unProtectAll();
	} catch (IOException e) {
		Log.info("Got exception while unprotecting sockets");
		e.printStackTrace();
	}	  
  }
  
  
  /**
   * Callback on change of network connection
   */
  @Override
  public void update(Observable observable, Object data) {
	  // data must be an Intent, or this cast throws.
	  Intent intent = (Intent) data;
	  Log.info(" Action : "+intent.getAction()); 
	  Log.info("component : "+intent.getComponent());
	  
	  if(intent.getAction()!=null && intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
		 // noConnectivity is only logged; the restart decision uses findActiveInt instead.
		 boolean noConnectivity =        intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		  Log.info("network availability status : "+noConnectivity);
	  }  
	  
	  // Marks the DNS cache stale on every notification, whatever the action.
	  refresh = true;
	 long time =  System.currentTimeMillis();

    Log.info("realDnsListUpdater::update called at : " + time);

		 // mRestartInQ is tested first, so once a restart is pending the interface is not checked
		 // and mNotConnected is not updated.
		 if(!mRestartInQ && checkIfChangedInterface(findActiveInt())){
			 Log.info("Vpn Restart triggerred at : " + time );
			 mRestartInQ = true;
			 CitrixVpnService.getInstance().disconnectVPN(VpnConstants.MSG_RESTART_VPN_SERVICE);
		 }
	  
  }

}
