/*
 * Builds a plain-text dump of the kernel IPv4 and IPv6 routing tables and stores it in the support
 * bundle as RoutingTable.txt while the VPN messenger reports a connection; when there is no
 * connection, it removes that entry instead. IPv4 rows come from the tab-separated
 * /proc/net/route, and IPv6 rows come from /proc/net/ipv6_route, matched by a regex. Both paths
 * turn hex addresses into readable form and turn the hex flag word into letters through
 * getRouteFlags. A missing or unreadable file yields an empty section under its heading.
 */
package com.pelvaro.work.vpnutils;

import com.pelvaro.work.log.Logger;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VpnDiagnosticHelper {

	private static final Logger m_logger      = Logger.getLogger(VpnDiagnosticHelper.class);
	
	public static final String SUPPORT_BUNDLE_ROUTING_TABLE_FILE_NAME = "RoutingTable.txt";
	
	
	public static void addRoutingTableToSupportBundle()
	{
		// Retrieving the routing table
		if(VpnServiceMessenger.instance().isConnected())
		{
			StringBuilder routingTable = new StringBuilder();
			routingTable.append("#### Kernel IP Routing Table ####\n\n");
			routingTable.append(getIPV4RoutingTable());
			routingTable.append("\n\n#### Kernel IPv6 Routing Table ####\n\n");
			routingTable.append(getIPV6RoutingTable());
			
			// getBytes encodes with the platform default charset.
			CtxLog.addToSupportBundle(SUPPORT_BUNDLE_ROUTING_TABLE_FILE_NAME, routingTable.toString().getBytes());	
		}
		else
		{
			m_logger.i("addRoutingTableToSupportBundle: failed because VPN is not connected");
			// Drops any table stored by an earlier connected call.
			CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_ROUTING_TABLE_FILE_NAME);
		}
	}
	
	private static String getIPV4RoutingTable()
	{
		File ipv4RouteFile = new File("/proc/net/route");
		StringBuilder rtable = new StringBuilder();
 
		if (ipv4RouteFile.exists() && ipv4RouteFile.canRead()) {
 
            try  {
            	BufferedReader br  = new BufferedReader(new FileReader(ipv4RouteFile));
            	// The first line is the column header and is printed as split, without conversion.
            	String line = br.readLine();
                if (line != null)
                {
                	// Eleven tab-separated fields are expected on each line; each is
                	// left-justified in a fixed-width column.
                	String[] s = line.split("\\t+");
                	rtable.append(String.format("%-8s %-15s %-15s %-8s %-8s %-8s %-8s %-15s %-8s %-8s %-8s\n", s[0],s[1],s[2],s[3],s[4],s[5],s[6],s[7],s[8],s[9],s[10]));
                	
                	while((line = br.readLine()) != null)
                	{
                		// Destination, gateway and mask are stored as byte-reversed hex, which
                		// getIPV4AddressFromHexBytes reads back to front; the flags column is hex
                		// as well.
                		s = line.split("\\t+");
                		// Convert hex bytes to IP bytes:  Iface Destination Gateway 
                		s[1] = getIPV4AddressFromHexBytes(s[1]);
                		s[2] = getIPV4AddressFromHexBytes(s[2]); 
                		// and mask
                		s[7] = getIPV4AddressFromHexBytes(s[7]); 
                		// parsing the flags
                		s[3] = getRouteFlags(Long.parseLong(s[3],16));
                		
                		rtable.append(String.format("%-8s %-15s %-15s %-8s %-8s %-8s %-8s %-15s %-8s %-8s %-8s\n", s[0],s[1],s[2],s[3],s[4],s[5],s[6],s[7],s[8],s[9],s[10]));
                	}
                }
                br.close();    
            }catch (FileNotFoundException e) {
                e.printStackTrace();        
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		
		// After a read error, the rows built so far are returned.
		return rtable.toString();
	}
	
	private static String getIPV6RoutingTable()
	{
		File ipv6RouteFile = new File("/proc/net/ipv6_route");	
		StringBuilder rtable = new StringBuilder();
 
		if (ipv6RouteFile.exists() && ipv6RouteFile.canRead()) {

            try  {
            	BufferedReader br  = new BufferedReader(new FileReader(ipv6RouteFile));
            	// The header is written here because /proc/net/ipv6_route has no header line.
            	rtable.append(String.format("%-8s %-43s %-39s %-8s %-8s %-8s %-8s\n", "Iface" ,"Destination", "Next Hop",   "Flags", "RefCnt",   "Use",      "Metric"));

            	// grouping index       1        2        3        4        5       6        7         8              9          10  
            	Pattern p = Pattern.compile("^([0-9A-Fa-f]+)\\s(\\d+)\\s([0-9A-Fa-f]+)\\s(\\d+)\\s([0-9A-Fa-f]+)\\s([0-9A-Fa-f]+)\\s(\\d+)\\s([0-9A-Fa-f]+)\\s(\\d+)\\s+(.*)$");
            	String line;
       
            	while((line = br.readLine()) != null)
            	{
            		 Matcher m = p.matcher(line);
            		 // Lines that do not match are skipped. Groups: 1 destination, 2 its prefix
            		 // length, 3 and 4 the source and its prefix (not printed), 5 next hop, 6
            		 // metric, 7 refcount, 8 use, 9 flags, 10 device. The prefix length is hex, so
            		 // "40" prints as /64.
            		 if(m.matches())
            		 {		            	 
            			 // IP6 dest addr
            			 String destAddr = getCompressedIPV6Address(convertToIPV6AddressFromHexBytes(m.group(1)));
            			 
            			 // append mask to dest address
            			 destAddr = destAddr + "/" + Integer.parseInt(m.group(2), 16); 
            			          			 
            			 // IP6 nexthop
            			 String nextHop = getCompressedIPV6Address(convertToIPV6AddressFromHexBytes(m.group(5))); 
            			 
            			 // Metric parsing
            			 long metric = Long.parseLong(m.group(6), 16);
            			 // Rows whose metric is all ones are skipped, after that metric has been
            			 // parsed.
            			 if (m.group(6).equalsIgnoreCase("ffffffff"))
            				 continue;
            			 
            			 // RefCount
            			 long refCount = Long.parseLong(m.group(7),16);
            			 
            			 // Use
            			 long use = Long.parseLong(m.group(8),16);
            			 
            			 // Flags
                		 String flags = getRouteFlags(Long.parseLong(m.group(9),16));
                	
                		 // device name
                		 rtable.append(String.format("%-8s %-43s %-39s %-8s %-8d %-8d %-8d\n", m.group(10), destAddr, nextHop, flags, refCount, use, metric)); 
            		 }
            	}
                br.close();    
            }catch (FileNotFoundException e) {
                e.printStackTrace();        
            } catch (IOException e) {
                e.printStackTrace();
            }
		}	
		return rtable.toString();
	}
	
	/**
	 * Reads the string two hex digits at a time and prepends each byte, which reverses the order.
	 * For example, "0100A8C0" builds "1.", then "0.1.", then "168.0.1.", then "192.168.0.1.", and
	 * the trailing dot is cut to give 192.168.0.1.
	 */
	private static String getIPV4AddressFromHexBytes(String hexIp)
	{
		String ip = "";
		for(int i=0; i< hexIp.length(); i+=2)
			ip = Integer.valueOf(hexIp.substring(i, i+2),16) + "." + ip;
		return ip.substring(0, ip.length()-1); // remove the trailing '.'
	}
	
	/**
	 * Splits the first 32 hex digits into eight groups of four joined by colons; a shorter string
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String convertToIPV6AddressFromHexBytes(String hexbytes)
	{	
		return String.format("%s:%s:%s:%s:%s:%s:%s:%s", 
				hexbytes.substring(0, 4),
				hexbytes.substring(4, 8), 
				hexbytes.substring(8, 12), 
				hexbytes.substring(12, 16), 
				hexbytes.substring(16, 20), 
				hexbytes.substring(20, 24), 
				hexbytes.substring(24, 28), 
				hexbytes.substring(28, 32));
	}
	
	/**
	 * getByName parses a literal address without a DNS lookup, and getHostAddress drops leading
	 * zeros, giving for example fe80:0:0:0:0:0:0:1. The regex then replaces the first run of two
	 * or more zero groups, with the colons around it, by ::, giving fe80::1.
	 */
	public static String getCompressedIPV6Address(String longAddress) throws UnknownHostException
	{
		return Inet6Address.getByName(longAddress).getHostAddress().replaceFirst("(^|:)(0+(:|$)){2,8}", "::");
	}
	
	/**
	 * Appends one letter per set bit in the fixed order U G H R D M ! n C; for example, 0x0003
	 * gives UG, and bits not defined in RouteFlags are ignored.
	 */
	private static String getRouteFlags(long flag)
	{
		String flagStr = "";
		if((flag & RouteFlags.RTF_UP) != 0x00)
			flagStr += "U";
		if((flag & RouteFlags.RTF_GATEWAY) != 0x00)
			flagStr += "G";
		if((flag & RouteFlags.RTF_HOST) != 0x00)
			flagStr += "H";
		if((flag & RouteFlags.RTF_REJECT) != 0x00)
			flagStr += "R";
		if((flag & RouteFlags.RTF_DYNAMIC) != 0x00)
			flagStr += "D";
		if((flag & RouteFlags.RTF_MODIFIED) != 0x00)
			flagStr += "M";
		if((flag & RouteFlags.RTF_REJECT_ROUTE) != 0x00)
			flagStr += "!";
		if((flag & RouteFlags.RTF_NONEXTHOP) != 0x00)
			flagStr += "n";
		if((flag & RouteFlags.RTF_CACHE) != 0x00)
			flagStr += "C";
		return flagStr;
	}
	
	/**
	 * Bit masks for the route flag word; 0x0008 prints as R and 0x0200 prints as !.
	 */
	private static class RouteFlags
	{
		public static final long RTF_UP                 		= 0x0001; // route usable                 
		public static final long RTF_GATEWAY            		= 0x0002; // destination is a gateway     
		public static final long RTF_HOST               		= 0x0004; // host entry (net otherwise)   
		public static final long RTF_REJECT             		= 0x0008; // host or net unreachable      
		public static final long RTF_DYNAMIC            		= 0x0010; // created dynamically (by redirect) 
		public static final long RTF_MODIFIED           		= 0x0020; // modified dynamically (by redirect)
		public static final long RTF_REJECT_ROUTE       		= 0x0200; // host or net unreachable      
		public static final long RTF_NONEXTHOP          		= 0x00200000; // route with aNextHop == NULL  
		public static final long RTF_CACHE             		    = 0x01000000; // cached route					

	}
}
