/*
 * Signals an authentication failure. It carries a status for the base exception and the LoginRet
 * from the last login attempt, which callers read back with getLastLoginResult. The setter can
 * replace that LoginRet after construction, and a null value is stored as given.
 */
package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.authmanager.storefront.LoginRet;
import com.pelvaro.work.enums.AsyncTaskStatus;

/**
 * Special exception, should be used when Authentication fails
 */
public class DeliveryServicesAuthenticationException extends DeliveryServicesException 
{
	private static final long serialVersionUID = 12L;

	private LoginRet m_lastAuthResult;
	
	public DeliveryServicesAuthenticationException(AsyncTaskStatus err, LoginRet loginRet) 
	{
		super(err);
		m_lastAuthResult  = loginRet;
	}
	
	public LoginRet getLastLoginResult ()
	{
		return this.m_lastAuthResult;
	}

	public void setLastAuthResult(LoginRet lastAuthResult) {
		m_lastAuthResult = lastAuthResult;
	}
}
