package com.pelvaro.work.deliveryservices.storeservice.asynctask.result;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;

/**
 * The result of an async task to subscribe to a resource in a delivery services
 * context.
 * 
 */
public class DSSubscribeTaskResult extends DeliveryServicesResult
{
	/**
	 * The results of subscribing to the resource on a delivery services server.
	 */
	public DSSubscriptionResult m_result;
}
