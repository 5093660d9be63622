/*
 * Holds the access gateways configured for one profile, keyed by the host-with-port string
 * UriUtils derives from each address, and tracks which of them is the default. The constructor
 * reads the gateway rows from the database once. Later lookups only read the in-memory map and the
 * default.
 */
package com.pelvaro.work.profile;

import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.helpers.GatewayHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileGateways
{
	private final static Logger					m_logger	= Logger.getLogger(ProfileGateways.class);

	private HashMap<String, AccessGatewayInformation>	m_configuredGateways;
	private AccessGatewayInformation					m_defaultGateway;

	private int											m_profileRowId;

	/**
	 * Rows whose address yields no host and port are logged and skipped, and if two rows give the
	 * same key the later one replaces the earlier. The default is the row whose key matches the
	 * default gateway's, ignoring case. If none matches, a separate default is built outside the
	 * map.
	 */
	public ProfileGateways(int profileRowId, AndroidDatabaseHelper dbhelper, Gateway defaultGateway)
	{
		m_profileRowId = profileRowId;
		m_configuredGateways = new HashMap<String, AccessGatewayInformation>();

		String defaultGatewayHostNameWithPort = UriUtils.getHostNameWithPort(defaultGateway.m_gatewayAddress);
		if (null == defaultGatewayHostNameWithPort)
			m_logger.w("Invalid Host name for Default Gateway :" + defaultGateway.m_gatewayAddress);

		for (Gateway gateway : GatewayHelper.getAllGateways(dbhelper, m_profileRowId))
		{
			AccessGatewayInformation gatewayInfo = new AccessGatewayInformation(gateway, m_profileRowId, false);
			String gateWayHostNameWithPort = UriUtils.getHostNameWithPort(gateway.m_gatewayAddress);
			if (null != gateWayHostNameWithPort)
			{
				m_configuredGateways.put(gateWayHostNameWithPort, gatewayInfo);
				if (null != defaultGatewayHostNameWithPort && defaultGatewayHostNameWithPort.equalsIgnoreCase(gateWayHostNameWithPort))
				{
					m_defaultGateway = gatewayInfo;
					m_defaultGateway.setDefault(true);
				}
			}
			else
			{
				m_logger.w("Invalid Host name for Gateway :" + gateway.m_gatewayAddress);
			}
		}
		if (m_defaultGateway == null)
		{
			m_defaultGateway = new AccessGatewayInformation(defaultGateway, m_profileRowId, true);
		}
	}

	/**
	 * False when the address cannot be reduced to host and port, or when no row has that key. This
	 * includes a default built outside the map.
	 */
	public boolean isGatewayConfigured(String accessGatewayAddress)
	{
		boolean result = false;
		String hostNameWithPortForAG = UriUtils.getHostNameWithPort(accessGatewayAddress);
		if (null != hostNameWithPortForAG && null != m_configuredGateways.get(hostNameWithPortForAG))
			result = true;
		else
			result = false;
		return result;
	}

	public AccessGatewayInformation getConfiguredGateway(String accessGatewayAddress) throws DeliveryServicesException
	{
		AccessGatewayInformation result = null;
		// An empty address means the default gateway, even one that is not in the map.
		if (TextUtils.isEmpty(accessGatewayAddress))
			result = m_defaultGateway;
		else
		{
			String hostNameWithPortForAG = UriUtils.getHostNameWithPort(accessGatewayAddress);
			if (!TextUtils.isEmpty(hostNameWithPortForAG))
				result = m_configuredGateways.get(hostNameWithPortForAG);
		}

		// Thrown both for an unknown gateway and for an address with no parsable host.
		if (null == result)
			throw new DeliveryServicesException(AsyncTaskStatus.StatusGatewayNotConfigured);

		return result;
	}

	public AccessGatewayInformation getDefaultGateway()
	{
		return m_defaultGateway;
	}

	public ArrayList<String> getConfiguredGatewaysOtherThan(String accessGatewayAddress)
	{
		ArrayList<String> result = new ArrayList<String>();
		// If the argument cannot be parsed this is null, so no key matches it and every configured
		// gateway is returned. The order follows HashMap iteration and is not fixed.
		String accessGatewayAddressHostNameWithPort = UriUtils.getHostNameWithPort(accessGatewayAddress);
		for (String agAddress : m_configuredGateways.keySet())
		{
			if (!agAddress.equalsIgnoreCase(accessGatewayAddressHostNameWithPort))
				result.add(m_configuredGateways.get(agAddress).getAccessGatewayAddress());
		}
		return result;
	}
}
