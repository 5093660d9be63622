/*
 * Delivery services result that adds the token XML, null until set.
 */
package com.pelvaro.work.deliveryservices.sharefiletokenservice.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class SAMLTokenResult extends DeliveryServicesResult
{
	public String m_tokenXML = null;
}
