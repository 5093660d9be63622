/*
 * Carries a fetched policy result as a public field on top of the common delivery-services result
 * type.
 */
package com.pelvaro.work.deliveryservices.policyservice.asynctasks.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.policyservice.DSPoliciesResult;

public class PoliciesFetchResult extends DeliveryServicesResult {

	public DSPoliciesResult m_policyResult;

	public PoliciesFetchResult() {

	}

}
