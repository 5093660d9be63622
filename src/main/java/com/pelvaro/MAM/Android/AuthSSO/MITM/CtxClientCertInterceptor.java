/*
 * Response interceptor that turns an AG certificate error into a ClientCertException. On status
 * 403 or 504 it checks the NS-Error header, and it throws only when the value matches
 * CERT_ERROR_VALUE, the context's connection is in "AG" mode and the "modeSwitching" attribute is
 * true. Every other status is only logged.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class CtxClientCertInterceptor implements HttpResponseInterceptor
{
	private final static String CERT_ERROR = "NS-Error";
	private final static Object CERT_ERROR_VALUE = "X-Citrix-SSL-Error";

	private final int agClientCertCode = 504;

	private static final String TAG = CtxClientCertInterceptor.class.getName();

	private void processResponse(HttpResponse response, HttpContext context) throws ClientCertException
	{
		Header ctxErrorHeader = response.getFirstHeader(CERT_ERROR);
		if(ctxErrorHeader == null || !CERT_ERROR_VALUE.equals(ctxErrorHeader.getValue())) return;
		// Both context attributes must be set before a matching response arrives;
		// ConnectionFactory stores "wrappedSocket".
		Boolean modeSwitching = (Boolean) context.getAttribute("modeSwitching");
		Connection wrappedSocket = (Connection) context.getAttribute("wrappedSocket");
		if ( wrappedSocket.isMode("AG") && modeSwitching)
			throw new ClientCertException();
	}

	public void process(HttpResponse resp, HttpContext cntx) throws HttpException, IOException
	{
		int status = resp.getStatusLine().getStatusCode();
		switch(status)
		{
			case 403:
			case agClientCertCode:
				processResponse(resp, cntx);
				break;

			default:
				CtxLog.Info(TAG, "AG returned " + status);
				break;
		}
	}
}
