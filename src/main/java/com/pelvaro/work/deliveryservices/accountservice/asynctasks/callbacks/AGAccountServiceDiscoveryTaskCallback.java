package com.pelvaro.work.deliveryservices.accountservice.asynctasks.callbacks;

import com.pelvaro.work.deliveryservices.accountservice.results.AGAccountServiceUrlResult;

/**
 * Receives the outcome of Account Service discovery. Success and failure both carry a result;
 * cancellation carries none.
 */
public interface AGAccountServiceDiscoveryTaskCallback {

	/**
	 * When Account Service discovery succeeded
	 */
	void onAGAccountServiceDiscoverySucceeded(AGAccountServiceUrlResult result);

	/**
	 * When Account Service discovery failed
	 */
	void onAGAccountServiceDiscoveryFailed(AGAccountServiceUrlResult result);

	/**
	 * when this task has been cancelled outside
	 */
	void onAGAccountServiceDiscoveryCancelled();

}
