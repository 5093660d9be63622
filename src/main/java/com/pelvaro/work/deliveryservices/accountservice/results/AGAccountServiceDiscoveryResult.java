/*
 * Discovery result carrying the storefront account service address and the access gateway
 * authentication details found alongside it.
 */
package com.pelvaro.work.deliveryservices.accountservice.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.profile.AccessGatewayInformation;

import java.net.URL;

public class AGAccountServiceDiscoveryResult extends DeliveryServicesResult
{
	public URL sfAccountServiceAddress;
	public AccessGatewayInformation agAuthInfo;
}
