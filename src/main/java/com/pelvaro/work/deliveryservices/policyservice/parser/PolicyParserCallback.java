/*
 * Evaluates parsed policies against the current device and records the first failing policy, along
 * with the schema-version flag, for callers to read afterwards through the getters. Checks run in
 * a fixed order (rooted device, Wi-Fi only, internal network, then allowed internal Wi-Fi list)
 * and stop at the first failure.
 */
package com.pelvaro.work.deliveryservices.policyservice.parser;

import android.content.Context;

import com.pelvaro.work.MAM.PolicyCheck;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.pelvaro.work.deliveryservices.policyservice.parser.AppPolicies.PolicyType;
import com.pelvaro.work.profile.ProfileData;

import org.xml.sax.SAXException;

public class PolicyParserCallback implements IPoliciesParserCallback {

	private ProfileData m_ProfileData;
	private Context m_Context;
	/**
	 * NONE until a check fails; onPoliciesParsed never resets it, so a failure from an earlier
	 * call stays recorded.
	 */
	private PolicyType m_policyFailed = PolicyType.NONE;
	private boolean m_bInCompatibleVersion;
	private String[] m_allowedNetworksList;
	
	public PolicyParserCallback(Context context, ProfileData profileData) {
		m_Context = context;
		m_ProfileData = profileData;
	}
	
	@Override
	public void onInCompatibleSchemaVersion() throws SAXException {
		m_bInCompatibleVersion = true;
	}


	@Override
	public void onPoliciesParsed(AppPolicies policies) throws SAXException {

		if (policies.getBlockJailBrokenDevices() && PolicyCheck.isRooted(m_Context))
			m_policyFailed = PolicyType.ROOTED_DEVICE_CHECK;
		else if (policies.getWifiOnly() && !PolicyCheck.isWifiConnected(m_Context))
			m_policyFailed = PolicyType.WIFI_ONLY;
		else {
			// Require internal network supercedes Require Internal network list
			NetworkLocation networkLocation = m_ProfileData.getNetworkLocation(m_Context);
			if (policies.getRequireInternalNetwork() && networkLocation != NetworkLocation.Inside)
				m_policyFailed = PolicyType.REQUIRE_INTERNAL_NETWORK;
			else {
				// check if we are on internal network & the network is part of allowed list
				String[] allowedNetworks = policies.getInternalWifiNetworks();
				// The list is checked only when the device is inside; a device outside with no
				// internal-network requirement passes even when a list is set.
				if (allowedNetworks != null && networkLocation == NetworkLocation.Inside) {
					if (!PolicyCheck.isOnAuthorizedInternalWifiNetwork(m_Context, allowedNetworks)) {
						m_policyFailed = PolicyType.REQUIRE_INTERNAL_NETWORK_LIST;
						// Kept only for the list failure, so callers can show which networks are
						// allowed.
						m_allowedNetworksList= allowedNetworks;
					}
				}
			}
		}
	}
	
	public boolean isPolicyCheckFailed(){
		return m_policyFailed != PolicyType.NONE;
	}
	
	public PolicyType getPolicyFailed(){
		return m_policyFailed;
	}
	
	public String[] getAllowedNetworksList(){
		return m_allowedNetworksList;
	}
	
	public boolean isInCompatibleVersion(){
		return m_bInCompatibleVersion;
	}
}
