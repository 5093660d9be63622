/*
 * Launch outcome that can also hold a policy-compliance failure and a profile row id. When a
 * failure is set, getErrorString maps its policy type to a localized message, adding the VPN state
 * or the allowed network list where they apply. When no failure is set, and for any other policy
 * type, it uses the base class message.
 */
package com.pelvaro.work.appmanagement.asynctasks.results;

import android.content.Context;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.exception.PolicyComplianceException;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;
import com.tellelin.avenger.R;

public class AppLaunchTaskResult extends DeliveryServicesResult {

	/**
	 * Stays -1 until setProfilerowId stores a real row id.
	 */
	private  int m_profileRowId = -1; 
	private PolicyComplianceException m_policycheckFailedError = null;
	
	public void setPolicyCheckFailureError(PolicyComplianceException pce)
	{
		m_policycheckFailedError = pce;
	}
	
	public String getErrorString(Context applicationContext)
	{
		String error = null;
		if(m_policycheckFailedError == null)
		{
			error = super.getErrorString(applicationContext);
		}
		else
		{
			switch(m_policycheckFailedError.m_policyFailed)
			{
				case ROOTED_DEVICE_CHECK:
				{
					error = getErrorMessage(applicationContext, R.string.strResourcePolicyCheckFailedRootedDevice);
				}
				break;
				case WIFI_ONLY:
				{
					error = getErrorMessage(applicationContext, R.string.strResourcePolicyCheckFailedWifiOnly);
				}
				break;
				case REQUIRE_INTERNAL_NETWORK:
				{
					// The same internal-network failure gets a different message when the VPN
					// messenger reports a connection.
					if(VpnServiceMessenger.instance().isConnected())
						error = getErrorMessage(applicationContext, R.string.strResourcePolicyCheckFailedInternalNetworkWithVPN);
					else
						error = getErrorMessage(applicationContext, R.string.strResourcePolicyCheckFailedInternalNetwork);
					
				}
				break;
				case REQUIRE_INTERNAL_NETWORK_LIST:
				{
					// Builds the header message followed by one allowed SSID per line; with SSIDs
					// "A" and "B" the result is the header plus "\nA\nB", and a null list gives
					// the header alone.
					StringBuilder sb = new StringBuilder(getErrorMessage(applicationContext, R.string.strResourcePolicyCheckFailedInternalNetworkList));
					if(m_policycheckFailedError.m_allowedNetworksList != null)
					{
						for(String ssid : m_policycheckFailedError.m_allowedNetworksList)
						{
							sb.append("\n").append(ssid);
						}
					}
					
					error = sb.toString();
				}
				break;
				default:
				{
					error = super.getErrorString(applicationContext);
				}
				break;
				
			}
		}
		
		return error;
	}
	public int getProfileRowId()
	{
		return m_profileRowId;
	}
	public void setProfilerowId(int id)
	{
		m_profileRowId = id;
	}
}
