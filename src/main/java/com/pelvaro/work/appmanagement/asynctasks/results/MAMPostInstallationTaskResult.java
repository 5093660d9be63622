/*
 * Post-install result that keeps the params it was built from, so the completion side can reach
 * the application, helper and context again.
 */
package com.pelvaro.work.appmanagement.asynctasks.results;

import com.pelvaro.work.appmanagement.asynctasks.params.MAMAppPostInstallationTaskParams;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class MAMPostInstallationTaskResult extends DeliveryServicesResult {
	
	public MAMAppPostInstallationTaskParams m_params;

	public MAMPostInstallationTaskResult(MAMAppPostInstallationTaskParams params) {
		m_params = params;
	}
}
