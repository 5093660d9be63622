package com.pelvaro.work.deliveryservices.accountservice.asynctasks.callbacks;

import com.pelvaro.work.deliveryservices.accountservice.results.DSAccountServiceDetectionResult;

/**
 * Receives the outcome of Account Service detection. Success and failure both deliver a result;
 * cancellation delivers nothing.
 */
public interface DSAccountServiceDetectionTaskCallback {

	/**
	 * When detection succeeded
	 */
	void onAccountServiceDetectionSucceeded(DSAccountServiceDetectionResult result);

	/**
	 * When detection failed
	 */
	void onAccountServiceDetectionFailed(DSAccountServiceDetectionResult result);

	/**
	 * when this task has been cancelled outside
	 */
	void onAccountServiceDetectionCancelled();

}
