/*
 * Groups an HTTP client, a URL and authentication info into one holder so they travel together as
 * a single argument.
 */
package com.pelvaro.work.deliveryservices.accountservice.asynctasks.params;

import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;

import java.net.URL;

import org.apache.http.client.HttpClient;

public class AGAccountServiceDiscoveryParams {

	public HttpClient httpClient;
	public URL address;
	public AGAuthenticationInfo agInfo;

	/**
	 * Stores each reference as given, with no null checks.
	 */
	public AGAccountServiceDiscoveryParams(HttpClient httpClient, URL address, AGAuthenticationInfo agInfo) {
		this.httpClient = httpClient;
		this.address = address;
		this.agInfo = agInfo;
	}

}
