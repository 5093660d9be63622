/*
 * Extends the delivery-services result, whose status AutoDiscoverTask checks, with the discovery
 * outcome in m_Result.
 */
package com.pelvaro.work.common.discover.results;

import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class AutoDiscoveryTaskResult extends DeliveryServicesResult {

	public AutoDiscoveryResult m_Result;
}
