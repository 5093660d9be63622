/*
 * Detection outcome that starts empty: null address, auth result and key manager, with server type
 * UNKNOWN until a detection step fills them.
 */
package com.pelvaro.work.deliveryservices.accountservice.results;

import com.pelvaro.work.Constants;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;

import java.net.URL;

public class DSAccountServiceDetectionResult
{
	public URL accountServiceAddress = null;
	public Constants.ServerType serverType = Constants.ServerType.UNKNOWN;
	public AgAuthResult agAuthResult = null;
	public X509CtxKeyManager keyManager = null;
}
