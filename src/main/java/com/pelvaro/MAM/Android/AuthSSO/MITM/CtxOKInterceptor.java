/*
 * On a 200 response, calls PKOperations.destroyContext when the context's "PKCS_CERT_IMPORTED"
 * attribute is the string "true".
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.pkop.PKOperations;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class CtxOKInterceptor implements HttpResponseInterceptor
{
	public void process(HttpResponse resp, HttpContext cntx) throws HttpException, IOException
	{
		switch (resp.getStatusLine().getStatusCode())
		{
			case 200:
				// The attribute must be a String or absent; only the exact lowercase "true"
				// matches.
				String certImportFlagStr = (String)cntx.getAttribute("PKCS_CERT_IMPORTED");
				if (!TextUtils.isEmpty(certImportFlagStr) && "true".equals(certImportFlagStr)) {
					PKOperations.destroyContext(cntx);
				}
				break;
			default:
				break;
		}
	}
}
