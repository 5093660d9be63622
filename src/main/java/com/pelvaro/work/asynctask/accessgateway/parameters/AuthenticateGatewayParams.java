/*
 * Holds an authentication target and a user-input callback handler in public mutable fields set by
 * the constructor. These are the two values AccessGateway.authenticate takes besides its socket
 * factory.
 */
package com.pelvaro.work.asynctask.accessgateway.parameters;

import com.pelvaro.work.authmanager.accessgateway.AccessGateway;
import com.pelvaro.work.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;

public class AuthenticateGatewayParams
{
	public AccessGateway.AuthenticationTarget authTarget;
	public GatewayUserInputCallbackHandler pinTokencodeCallback;

	public AuthenticateGatewayParams(AccessGateway.AuthenticationTarget authTarget, GatewayUserInputCallbackHandler pinTokencodeCallback)
	{
		this.authTarget = authTarget;
		this.pinTokencodeCallback = pinTokencodeCallback;
	}
}
