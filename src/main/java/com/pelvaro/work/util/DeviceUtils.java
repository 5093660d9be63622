package com.pelvaro.work.util;

import android.os.Build;

import com.pelvaro.work.log.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceUtils {

	private static final String LoopbackAddress = "127.0.0.1";
	/**
	 * LITERAL makes "." split on the dot itself rather than on any character.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile(".", Pattern.LITERAL);

	/** Get IP address from a non-loopback interface
	 * @return  address or null
	*/
	public static byte[] getDeviceIp() {

		byte [] address = null;
		
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						address = inetAddress.getAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
			address = null;
		}
		return address;
	}

	public static String getLocalIPAddress() {
		StringBuilder str = new StringBuilder("");
		byte[] address = DeviceUtils.getDeviceIp();
		
		// The counter puts dots between the four octets only, giving e.g. 192.168.0.5. The "&
		// 0xFF" turns signed bytes such as -64 into 192.
		int i = 4;
		
		if (address != null)
		{
			for (byte raw : address)
			{
				str.append( raw & 0xFF );
				if (--i > 0)
					str.append(".");
			}
		}	
		else
		{
			Logger.e("getLocalIPAddress", "Unable to get IP address returning loopback address");
			str = new StringBuilder(LoopbackAddress);
		}
		
		return str.toString();
	}

	/**
	 * Check to see if the current device is in a list of excluded devices
	 * 
	 * @param strExcluded
	 *            - comma seperated list of devices
	 * @return true if the current device is in the list, false otherwise
	 */
	public static boolean IsDeviceInExcludedList(String strExcluded)
	{
		boolean isExcluded = false;
		// Manufacturer and model are joined, lowercased and stripped of whitespace. An entry then
		// matches as a substring, so a partial name matches every model that contains it.
		// strExcluded must not be null.
		String deviceBuild = new String(Build.MANUFACTURER + Build.MODEL).toLowerCase(Locale.getDefault())
				.replaceAll("\\s", "");
		strExcluded = strExcluded.toLowerCase(Locale.getDefault()).replaceAll("\\s", "");
		String[] excludedDevicesList = Pattern.compile(",", Pattern.LITERAL).split(
				strExcluded);
		for (int i = 0; i < excludedDevicesList.length; i++)
		{
			// Empty entries, such as those from ",," or a trailing comma, are skipped.
			if (excludedDevicesList[i].trim().length() > 0
					&& deviceBuild.contains(excludedDevicesList[i].trim()))
			{
				isExcluded = true;
				break;
			}

		}
		return isExcluded;
	}

	/**
	 * Check to see if the current device supports the minimum platform required for the app
	 * 
	 * @param appMinVersion
	 * 
	 * @return true if the current device supports the minimum platform required checks
	 *                  else returns false
	 */

	public static boolean CheckMinPlaformSupported (String appMinVersion)
	{
		boolean versionSupported = true;
		String deviceAndVersion = Build.VERSION.RELEASE;
		int[] intminversion;
		int[] intandversion;

		try {
			intminversion = DeviceUtils.getVersionValue(appMinVersion);
			intandversion = DeviceUtils.getVersionValue(deviceAndVersion);

			if (intminversion[0] < intandversion[0])
				versionSupported = true;
			else if (intminversion[0] > intandversion[0])
				return false;
			else
			{
				if (intminversion[0] == intandversion[0])
				{
					if (intminversion[1] < intandversion[1])
						versionSupported = true;
					else if (intminversion[1] > intandversion[1])
						return false;
					else
					{
						if (intminversion[1] == intandversion[1])
						{
							if (intminversion[2] < intandversion[2])
								versionSupported = true;
							else if (intminversion[2] > intandversion[2])
								return false;
							else
							{
								if (intminversion[2] == intandversion[2])
									versionSupported = true;
								else
									versionSupported = false;
							}
						}
					}
				}
			}
			return versionSupported;
		} catch (NumberFormatException e) {
			return versionSupported;
		}
	}
	
	/**
	 * Check to see if the current device supports the maximum platform required for the app
	 * 
	 * @param appMaxVersion
	 * 
	 * @return true if the current device supports the maximum platform required checks
	 *                  else returns false
	 */

	public static boolean CheckMaxPlatformSupported (String appMaxVersion)
	{
		boolean versionSupported = true;
		String deviceAndVersion = Build.VERSION.RELEASE;
		int[] intmaxversion;
		int[] intandversion;

		try {
			intmaxversion = DeviceUtils.getVersionValue(appMaxVersion);
			intandversion = DeviceUtils.getVersionValue(deviceAndVersion);

			if (intmaxversion[0] < intandversion[0])
				versionSupported = false;
			else if (intmaxversion[0] > intandversion[0])
				return true;
			else
			{
				if (intmaxversion[0] == intandversion[0])
				{
					if (intmaxversion[1] < intandversion[1])
						versionSupported = false;
					else if (intmaxversion[1] > intandversion[1])
						return true;
					else
					{
						if (intmaxversion[1] == intandversion[1])
						{
							if (intmaxversion[2] < intandversion[2])
								versionSupported = false;
							else if (intmaxversion[2] > intandversion[2])
								return true;
							else
							{
								if (intmaxversion[2] == intandversion[2])
									versionSupported = true;
								else
									versionSupported = true;
							}
						}
					}
				}
			}
			return versionSupported;
		} catch (NumberFormatException e) {
			return versionSupported;
		}
	}
		
	private static int[] getVersionValue(String strversion) throws NumberFormatException
	{
		int[] intversion = new int[3];
		String[] splitVersions = VERSION_PATTERN.split(strversion);
		for (int i = 0; i < splitVersions.length && i < intversion.length; i++)
		{
			intversion[i] = Integer.valueOf(splitVersions[i]);
		}		
		return intversion;
	}
}
