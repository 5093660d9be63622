package com.pelvaro.vpn.util;

import android.util.Patterns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RouteHelper {

	public static List<RouteEntry> CIDRtoMask(List<String> CIDRList) {
		List<RouteEntry> retList = new ArrayList<RouteEntry>();
		String DestNetwork = null;

		for (String x : CIDRList) {
			String[] items = x.split("/");
			int CIDR = 0;
			DestNetwork = items[0];
			if (items.length < 2) {
				CIDR = 0;
			} else {
				CIDR = Integer.parseInt(items[1]);
			}

			// toHexString gives the unsigned bit pattern, so the long is non-negative. For
			// example, /24 gives 0xFFFFFF00 = 4294967040.
			long hexMask = Long.decode("0x"
					+ Integer.toHexString(CIDR2MASK[CIDR]));

			String mask = longToIP(hexMask);

			retList.add(new RouteEntry(DestNetwork, mask));
		}

		return retList;
	}

	/**
	 * Indexed by prefix length, 0..32.
	 */
	public static final int[] CIDR2MASK = new int[] { 0x00000000, 0x80000000,
			0xC0000000, 0xE0000000, 0xF0000000, 0xF8000000, 0xFC000000,
			0xFE000000, 0xFF000000, 0xFF800000, 0xFFC00000, 0xFFE00000,
			0xFFF00000, 0xFFF80000, 0xFFFC0000, 0xFFFE0000, 0xFFFF0000,
			0xFFFF8000, 0xFFFFC000, 0xFFFFE000, 0xFFFFF000, 0xFFFFF800,
			0xFFFFFC00, 0xFFFFFE00, 0xFFFFFF00, 0xFFFFFF80, 0xFFFFFFC0,
			0xFFFFFFE0, 0xFFFFFFF0, 0xFFFFFFF8, 0xFFFFFFFC, 0xFFFFFFFE,
			0xFFFFFFFF };

	/**
	 * IpRange to CIDR. eg 1) 192.168.56.0 - 192.168.56.3 get mapped to
	 * 192.168.56.0/30 2) 1.2.3.4 - 1.2.3.5 get mapped to 1.2.3.4/31.
	 * 
	 * @param ip1
	 *            first address of the range, e.g. 192.168.56.0
	 * @param ip2
	 *            last address of the range, e.g. 192.168.56.3
	 * @return List of CIDR strings covering the range.
	 */
	public static List<String> ipRangeToCIDRList(String ip1, String ip2) {
		return ipRangeToCIDRList(ipToLong(ip1), ipToLong(ip2));
	}

	public static List<String> ipRangeToCIDRList(long startIp, long endIp) {
		List<String> CIDRList = new ArrayList<String>();
		long start;
		byte cidr2Bit;
		while (endIp >= startIp) {
			start = startIp;
			cidr2Bit = 32;
			// Find the shortest prefix whose mask leaves start unchanged,
			// i.e. the largest block aligned at start.
			// CIDR2MASK holds signed ints; they are sign-extended to long
			// here, which keeps the low 32 bits of the mask intact.
			while (cidr2Bit > 0
					&& (CIDR2MASK[cidr2Bit - 1] & start) == start) {
				--cidr2Bit;
			}

			// The block may not extend past endIp.
			byte maxCidr2Bit;
			// The block size is capped by the remaining count. For example, 5 addresses give
			// floor(log2 5) = 2, so no block larger than /30.
			maxCidr2Bit = (byte) (32 - Math.floor(Math.log(endIp - startIp + 1)
					/ Math.log(2)));
			if (cidr2Bit < maxCidr2Bit)
				cidr2Bit = maxCidr2Bit;
			CIDRList.add(longToIP(start) + "/" + cidr2Bit);

			// Advances past the emitted block of 2^(32-n) addresses.
			startIp += Math.pow(2, (32 - cidr2Bit));
		}
		return CIDRList;
	}

	/**
	 * IPV4 to Integer Conversion
	 * 
	 * @param ip
	 *            192.168.56.12
	 * @return the address as a (possibly negative) int
	 */
	public static int ipToInt(String ip) {
		int[] ipParts = new int[4];
		String[] ipStrParts = ip.split("\\.");
		for (int i = 0; i < 4; i++) {
			ipParts[i] = Integer.valueOf(ipStrParts[i]);
		}
		// The shifts are done in int, so a first octet of 128 or more gives a negative result.
		// intTolong recovers the unsigned value.
		return (ipParts[0] << 24) + (ipParts[1] << 16) + (ipParts[2] << 8)
				+ (ipParts[3]);
	}

	/**
	 * IPV4 to Long Conversion
	 * 
	 * @param ip
	 *            192.198.56.21
	 * @return Long value of the IP
	 */
	public static long ipToLong(String ip) {
		long[] ipParts = new long[4];
		String[] ipStrParts = ip.split("\\.");
		for (int i = 0; i < 4; i++) {
			ipParts[i] = Long.valueOf(ipStrParts[i]);
		}
		return (ipParts[0] << 24) + (ipParts[1] << 16) + (ipParts[2] << 8)
				+ (ipParts[3]);
	}

	/**
	 * 
	 * @param value
	 *            IPv4 address held in the low 32 bits
	 * @return the address as dotted IP String
	 */
	public static String longToIP(long value) {
		StringBuffer sb = new StringBuffer("");
		// Each octet is masked, so only the low 32 bits matter and sign-extended ints print
		// correctly.
		sb.append(String.valueOf((value >> 24) & 255));
		sb.append(".");
		sb.append(String.valueOf((value & 0xFF0000) >> 16));
		sb.append(".");
		sb.append(String.valueOf((value & 0xFF00) >> 8));
		sb.append(".");
		sb.append(String.valueOf(value & 0xFF));
		return (sb.toString());
	}

	/**
	 * 
	 * @param value
	 *            host name or dotted IP String
	 * @return IpAddress in bytes, or null if it can't be resolved.
	 */
	public static byte[] ipTobyte(String value) {
		InetAddress peer = null;

		try {
			// A host name triggers a DNS lookup, which can block.
			peer = InetAddress.getByName(value);
			if (peer == null)
				return null;

		} catch (UnknownHostException eN) {
			eN.printStackTrace();
			return null;
		}
		return peer.getAddress();
	}

	public static boolean isIPAddress(String inIPAddress) {
		return Patterns.IP_ADDRESS.matcher(inIPAddress)
				.matches();
	}

	public static long intTolong(int value) {
		// For example, -1 becomes 4294967295.
		return value & 0xFFFFFFFFL;
	}

	public static byte byteOfInt(long value, int index) {
		// Index 0 is the least significant byte.
		return (byte) (value >> (8 * index));
	}

	public static InetAddress intToInet(long value) {
		InetAddress inetAddress = null;
		byte[] bytes = new byte[4];
		// InetAddress expects network order, most significant byte first.
		bytes[3] = byteOfInt(value, 0);
		bytes[2] = byteOfInt(value, 1);
		bytes[1] = byteOfInt(value, 2);
		bytes[0] = byteOfInt(value, 3);
		try {
			inetAddress = InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			inetAddress = null;
		}
		return inetAddress;
	}
}
