/*
 * Handles 401 responses in one of two ways. When PKOperations finds a custom challenge, the
 * computed answer is added to the response as a CustomPKOpChallengeResponse header. Otherwise, a
 * WWW-Authenticate value of exactly "Negotiate" on a "direct" connection with "modeSwitching" true
 * makes it drain the body and throw KerberosAuthException. Other statuses are ignored.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.pkop.PKOperations;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class CtxKerberosInterceptor implements HttpResponseInterceptor
{
	private Context appContext;
	private static final String TAG = CtxKerberosInterceptor.class.getName();

	public CtxKerberosInterceptor(Context cntx){
		this.appContext = cntx;
	}

	public void process(HttpResponse resp, HttpContext cntx) throws HttpException, IOException
	{
		int status = resp.getStatusLine().getStatusCode();
		Boolean modeSwitching;
		Connection wrappedSocket;
		switch (status)
		{
			case 401:
				CtxLog.Detail(TAG, "Got 401 response, start PK processing");
				// Get the custom PK operation challenge, if any
				String customChallengeBlob = PKOperations.getPKOpChallenge(resp);
				if (!TextUtils.isEmpty(customChallengeBlob)) {
						String challengeRespBlob = PKOperations.processResponse(customChallengeBlob, cntx,appContext);
						if (!TextUtils.isEmpty(challengeRespBlob))
							resp.addHeader("CustomPKOpChallengeResponse", challengeRespBlob);
				 		else
							CtxLog.Detail(TAG, "Respose blob is empty or null");

			}
			else {
					Header[] authHeaders = resp.getHeaders("www-authenticate");
				for (Header authHeader : authHeaders) {
					// This is an exact, case-sensitive match, so a value with a token after
					// "Negotiate" is skipped; the loop stops at the first match even when nothing
					// is thrown.
					if (authHeader.getValue().equals("Negotiate")) {
						modeSwitching = (Boolean) cntx.getAttribute("modeSwitching");
						wrappedSocket = (Connection) cntx.getAttribute("wrappedSocket");
						if (wrappedSocket.isMode("direct") && modeSwitching) {
							HttpEntity responseEntity = resp.getEntity();
							// Reads the rest of the body before the exception leaves, so the
							// connection is not left holding unread content.
							if (responseEntity != null)
								responseEntity.consumeContent();
							CtxLog.Detail(TAG, "Fallback to securebrowse");
							throw new KerberosAuthException();
						}
						break;
					}
				}
				break;
			}
			default:
				break;
		}
	}
}
