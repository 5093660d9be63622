/*
 * Builds a lookup from tunnel port to destination host out of the "FileConfig" shared preferences.
 * The constructor reads every preference once and puts ports and destination hosts into two tables
 * keyed by the tunnel name found in each key. mergeHashTables then joins those tables on that name
 * into the port-to-host table that getDestHostName reads. The tables are never reloaded after
 * construction.
 */
package com.tellelin.avenger.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class TunnelMapper {

	public static final String PORT_TAG = "Port" ;
	public static final String PORTDEST_TAG = "DestPort" ;
    public static final String DESTHOST_TAG = "DestHost" ;
 	static final Logger logger = new Logger("TunnelMapper");
	
	private  SharedPreferences prefTunnelDefinition = null;
	private Hashtable <String, Integer> tunnelHashNamePort;
	private Hashtable <String, String> tunnelHashNameDestHost;
	private Hashtable <Integer, String> tunnelHashPortDestHost;

	public TunnelMapper(Context ctx) {
		prefTunnelDefinition =   ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
		tunnelHashNamePort = new Hashtable <String, Integer>();
		tunnelHashNameDestHost = new Hashtable <String, String>();
		tunnelHashPortDestHost = new Hashtable <Integer, String>();
		readTunnelConfig();
	}

	// Read the tunnel configuration from shared preference.
	private void readTunnelConfig () {
		if (prefTunnelDefinition == null) {
			logger.e("Tunnel Definition Shared Prefs SETTING is NULL");
		}
		else {
			Map<String,?> prefTunnelMap = prefTunnelDefinition.getAll();
			logger.d("$$$$#### prefTunnelMap.size() ="+ prefTunnelMap.size());
			Iterator<String> itKey=  prefTunnelMap.keySet().iterator();
			while (itKey.hasNext()) {
				String key = itKey.next().toString();
				if (prefTunnelMap.get(key) == null) {
					continue;
				}
				// "DestPort" also contains "Port", so the second test keeps "Tunnels\Web\DestPort"
				// out, while "Tunnels\Web\Port" gives the port of tunnel "Web".
				if (key.contains(PORT_TAG ) && !key.contains(PORTDEST_TAG)) {
					String tunnelName = getTunnelName(key);
					if (tunnelName == null ) continue; 
					// The value is read through toString, so an Integer 8080 and the string "8080"
					// both give 8080; any other text makes Integer.valueOf throw
					// NumberFormatException.
					Integer intPort = Integer.valueOf(prefTunnelMap.get(key).toString());
					tunnelHashNamePort.put(tunnelName, intPort);
				}

				if (key.contains(DESTHOST_TAG )) {
					String tunnelName = getTunnelName(key);
					if (tunnelName == null ) continue; 
					String destHost = prefTunnelMap.get(key).toString();
					tunnelHashNameDestHost.put(tunnelName, destHost);
				}
			}
			mergeHashTables();
		}
	}
	
	// Parse the Shared Preference key to get the Tunnel Name
	private String getTunnelName (String key) {
		// Splits on single backslashes and returns the segment after the first one equal to
		// "Tunnels", ignoring case; a key without that segment gives null.
		StringTokenizer tokens = new StringTokenizer(key, "\\");
		String tunnelName= null;
		while (tokens.hasMoreTokens()) {
			if (tokens.nextToken().equalsIgnoreCase("Tunnels")) {
				tunnelName = tokens.nextToken();
				logger.d("Tunnel Name\t" + tunnelName);
				break;
			}
		}
		return tunnelName;
	}
	
	// Create Port and DestHost Map from Tunnel Name, port and DestHost Map.
	private void mergeHashTables () {
		// A tunnel with only a port or only a host gets no entry, and when tunnels share a port
		// the host visited last is kept.
		Iterator<String>  portHashit = tunnelHashNamePort.keySet().iterator();
		while (portHashit.hasNext()) {
			String portHashkey = portHashit.next();
			Iterator<String>  destHostHashit = tunnelHashNameDestHost.keySet().iterator();
			while (destHostHashit.hasNext()) { 
				String destHostHashkey=destHostHashit.next();
				logger.d("portHashkey"+portHashkey);
				logger.d("destHostHashkey"+destHostHashkey);
				if(portHashkey.equals(destHostHashkey)) {
					logger.d("Tunnel POrt  " + tunnelHashNamePort.get(portHashkey) + 
							 "Tunnel DestHost "   + tunnelHashNameDestHost.get(destHostHashkey));
					tunnelHashPortDestHost.put(tunnelHashNamePort.get(portHashkey), tunnelHashNameDestHost.get(destHostHashkey));
				}
			} 
		} 
	}
	
	/**
	 * Returns null for an unmapped port, because the lookup replaces the initial empty string;
	 * every call first prints the whole table to standard output.
	 */
	public String  getDestHostName (int port) {
		printtunnelHashPortDestHost();
		String destHostName = ""; 
		if (tunnelHashPortDestHost != null) {
			destHostName  = tunnelHashPortDestHost.get(new Integer(port));
		} else {
			logger.e("tunnelHashPortDestHost is null");
		}
		return destHostName;
	}
	
	private void	printtunnelHashPortDestHost() {
	    for(Map.Entry<Integer, String> entry:tunnelHashPortDestHost.entrySet()){
	         System.out.println(entry.getKey()+", "+entry.getValue());
	    }
	}
}
