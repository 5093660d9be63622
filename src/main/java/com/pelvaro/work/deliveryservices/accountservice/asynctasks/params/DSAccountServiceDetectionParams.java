/*
 * Wraps one domain address string in a public field, stored unchecked, even if null.
 */
package com.pelvaro.work.deliveryservices.accountservice.asynctasks.params;

public class DSAccountServiceDetectionParams {

	public String domainAddress;

	public DSAccountServiceDetectionParams(String domainAddress) {
		this.domainAddress = domainAddress;
	}

}
