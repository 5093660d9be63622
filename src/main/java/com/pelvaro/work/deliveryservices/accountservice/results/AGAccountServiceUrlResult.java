/*
 * Holds only an account service address, with no status fields.
 */
package com.pelvaro.work.deliveryservices.accountservice.results;

import java.net.URL;

public class AGAccountServiceUrlResult
{
	public URL m_AccountServiceAddress;
}
