/*
 * Path suffixes that probes append to a server's protocol, host and port.
 */
package com.pelvaro.work.deliveryservices.accountservice;

public class AccountServicePaths
{
	public static final String SF_ACCOUNT_SERVICE_SUFFIX = "/Citrix/Roaming/accounts";

	public static final String AG_ACCOUNT_SERVICE_SUFFIX = "/AGServices/discover";
	public static final String AGEE_INDEX_PAGE_SUFFIX =  "/vpn/index.html";
}
