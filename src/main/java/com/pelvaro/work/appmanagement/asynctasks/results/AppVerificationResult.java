/*
 * Verification result that carries a store resource and a subscription flag on top of the
 * delivery-services outcome.
 */
package com.pelvaro.work.appmanagement.asynctasks.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.storeservice.parser.Resource;

public class AppVerificationResult extends DeliveryServicesResult
{
	public Resource resource;
	public boolean isSubscribed;
}
