/*
 * Holds the policy flags read from a policy document, with defaults of jailbroken-device blocking
 * on and both Wi-Fi-only and internal-network requirement off.
 */
package com.pelvaro.work.deliveryservices.policyservice.parser;

import android.text.TextUtils;

public class AppPolicies {

	private boolean m_bBlockJailBrokenDevices = true;
	private boolean m_bWifiOnly = false;
	public String m_PolicySchemaVersion;
	private boolean m_bRequireInternalNetwork = false;
	private String m_InternalWifiNetworks;

	public enum PolicyType {
		NONE, ROOTED_DEVICE_CHECK, WIFI_ONLY, REQUIRE_INTERNAL_NETWORK, REQUIRE_INTERNAL_NETWORK_LIST
	}

	public void setBlockJailBrokenDevices(boolean val)
	{
		m_bBlockJailBrokenDevices = val;
	}
	
	public boolean getBlockJailBrokenDevices()
	{
		return m_bBlockJailBrokenDevices;
	}
	
	public void setWifiOnly(boolean val)
	{
		m_bWifiOnly = val;
	}
	
	public boolean getWifiOnly()
	{
		return m_bWifiOnly;
	}
	
	public void setRequireInternalNetwork(boolean val)
	{
		m_bRequireInternalNetwork = val;
	}
	
	public boolean getRequireInternalNetwork()
	{
		return m_bRequireInternalNetwork;
	}
	
	public void setInternalWifiNetworks(String val)
	{
		m_InternalWifiNetworks = val;
	}
	
	public String[] getInternalWifiNetworks()
	{
		// Splits the stored text on commas without trimming, so "a, b" gives "a" and " b"; null or
		// empty text gives null rather than an empty array.
		return TextUtils.isEmpty(m_InternalWifiNetworks) ? null : m_InternalWifiNetworks.split(",");
	}
}
