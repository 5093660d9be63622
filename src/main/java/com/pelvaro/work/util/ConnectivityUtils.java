package com.pelvaro.work.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Helper functions to interact with the android connectivity manager
 */
public class ConnectivityUtils
{
	private static final String WIFI = "WIFI";

	/**
	 * True if Wi-Fi, mobile or Ethernet reports connected, checked in that order. A null context
	 * gives false. Unlike isOnline, a network that is still connecting does not count.
	 */
	public static boolean isNetworkConnected(Context cont)
	{
		boolean bIsConnected = false;
		if (cont != null)
		{
			ConnectivityManager connManager = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			NetworkInfo m3GNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo mLAN = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

			if (mWifi != null)
				bIsConnected = mWifi.isConnected();

			// Later types are consulted only while nothing earlier is connected, so the first
			// connected type wins.
			if (!bIsConnected && m3GNetwork != null)
				bIsConnected = m3GNetwork.isConnected();
			
			if (!bIsConnected && mLAN != null)
				bIsConnected = mLAN.isConnected();
        }
		return bIsConnected;
	}

	/**
	 * Check to see if there is a network connection
	 * 
	 * @return true - there is connectivity, false otherwise
	 */
	public static boolean isOnline(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

	/**
	 * Get a hash code based on the currently active network interface.
	 * 
	 * Note: Currently only the Wi-Fi network id is used to get a different hash between Wi-Fi networks
	 *       
	 * @return A hash code for the currently active network interface, -1 if no network is connected
	 */
	public static int getActiveInterfaceHash(Context context)
	{
		// A real hash can equal -1 too, so callers cannot fully tell "no network" apart by value
		// alone.
		int hash = -1; // No active network exists

		NetworkInfo networkInfo = getActiveNetwork(context);

		if (networkInfo != null && networkInfo.isConnected())
		{
			String networkType = networkInfo.getTypeName();
			String unique = null;

			// Only Wi-Fi is told apart per network, by type name plus network id, so two access
			// points hash differently. Every other type hashes by name alone, so moving between
			// two mobile networks keeps the same hash.
			if (WIFI.equals(networkType))
			{

					int id = getWifiNetworkId(context);
					// If the id cannot be read, getWifiNetworkId gives -1 and the string hashed is
					// "WIFI-1".
					unique = networkType + Integer.toString(id, 10);
					hash = unique.hashCode();

			}
			else
			{
				hash = networkType.hashCode();
			}
		}

		return hash;
	}

	/**
	 * Is the current active network connected on some sort of mobile connection (e.g. 2/3g/EDGE)
	 * 
	 * @return true if a current mobile connection is used
	 */
	public static boolean isConnectedOnMobileNetwork(Context context)
	{
		boolean result = false;

		NetworkInfo networkInfo = getActiveNetwork(context);

		if (networkInfo != null && networkInfo.isConnected())
		{
			// Every mobile subtype (MMS, SUPL, DUN, HIPRI) counts as mobile. Any other type leaves
			// the result false.
			switch (networkInfo.getType())
			{
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Get the NetworkInfo for the currently connected network
	 */
	private static NetworkInfo getActiveNetwork(Context context)
	{
		// The result is null when no network is active, and both callers check for that.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		return connectivityManager.getActiveNetworkInfo();
	}

	/**
	 * Get the Wi-Fi network id from the active Wi-Fi
	 * 
	 * @return The network identifier assigned to this connection by the wireless AP
	 */
	private static int getWifiNetworkId(Context context)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// -1 is returned when the Wi-Fi service or its connection info is unavailable.
		int id = -1;

		if (wifiManager != null)
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			if (wifiInfo != null)
			{
				id = wifiInfo.getNetworkId();
			}
		}

		return id;
	}
}
