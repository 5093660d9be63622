/*
 * Extends DeliveryServicesResult with the parsed token response, which TokenManager sets only when
 * a response passes all of its checks.
 */
package com.pelvaro.work.authmanager.storefront;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class TokenRequestResult extends DeliveryServicesResult
{
	private RequestTokenResponse m_token;
	public RequestTokenResponse getToken()
	{
		return m_token;
	}
	public void setToken(RequestTokenResponse m_token)
	{
		this.m_token = m_token;
	}
	
}
