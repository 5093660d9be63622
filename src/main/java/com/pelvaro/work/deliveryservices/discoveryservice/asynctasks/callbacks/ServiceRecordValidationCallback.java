/*
 * Completion callback for ServiceRecordValidationTask: succeeded and failed both get the full
 * result, and cancelled gets nothing.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.callbacks;

import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.results.ServiceRecordValidationResult;

public interface ServiceRecordValidationCallback {
	public void onServiceRecordValidationSucceeded(ServiceRecordValidationResult result);
	public void onServiceRecordValidationFailed(ServiceRecordValidationResult result);
	public void onServiceRecordValidationCancelled();
}
