package com.pelvaro.vpn.util;

/**
 * Holds a destination network and its dotted netmask, both as strings.
 */
public class RouteEntry {
	String	destNetwork;
	String	netMask;

	public RouteEntry(String dest, String mask) {
		destNetwork = dest;
		netMask = mask;
	}

	public String getDest() {
		return destNetwork;
	}

	public String getMask() {
		return netMask;
	}

	@Override
	public String toString() {
		return "Dest = " + destNetwork + ":netMask = " + netMask;
	}

}
