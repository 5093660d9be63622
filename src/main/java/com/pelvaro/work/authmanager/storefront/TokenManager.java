/*
 * Requests a token from a token service over HTTP and turns the reply into a TokenRequestResult.
 * Initialise must run first to store the HTTP client and service URL, which RequestToken then
 * reads. RequestToken checks its arguments and that state, sends the request through
 * TokenServiceClient and accepts only a successful response with status 200 and the
 * request-token-response XML content type, whose body it parses into a RequestTokenResponse. Other
 * outcomes are recorded on the returned result as a status or a copied result; only bad arguments
 * or a missing Initialise call throw.
 */
package com.pelvaro.work.authmanager.storefront;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestToken;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.tokenservice.TokenServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;

public class TokenManager
{
	private static final Logger m_logger = Logger.getLogger(TokenManager.class);
	private String TokenServiceUrl;
	private DSHttpClient m_dsHttpClient;
	/**
	 * Rejects a null client or a null or empty URL with IllegalArgumentException naming the
	 * parameter; neither field is assigned unless both checks pass.
	 */
	public void Initialise(DSHttpClient dsHttpClient, String tokenServiceUrl)
	{
		if(null == dsHttpClient)
		{
			throw new IllegalArgumentException("dsHttpClient");
		}
		if(TextUtils.isEmpty(tokenServiceUrl))
		{
			throw new IllegalArgumentException("tokenServiceUrl");
		}
		
		TokenServiceUrl = tokenServiceUrl;
		m_dsHttpClient = dsHttpClient;
	}
	/**
	 * Always returns a result unless an argument or state check throws; the token is set only when
	 * every check on the response passes.
	 */
	public TokenRequestResult RequestToken(RequestToken requestToken, String primaryToken)
	{
		TokenRequestResult result = new TokenRequestResult();
		if(null == requestToken)
		{
			throw new IllegalArgumentException("requestToken");
		}
		if(TextUtils.isEmpty(primaryToken))
		{
			throw new IllegalArgumentException("primaryToken");
		}
		
		// Checking the URL alone is enough, because Initialise assigns the URL and the client
		// together only after both are validated.
		if(TextUtils.isEmpty(TokenServiceUrl))
		{
			throw new IllegalStateException("Not Initialzed");
		}
		
		DSHttpResponse response = TokenServiceClient.SendTokenRequest(m_dsHttpClient, TokenServiceUrl, requestToken, primaryToken, null, null, null, null);
		// On a failed response no status is chosen here; the response's own result is copied into
		// ours in the else branch.
		if(response.isSuccess())
		{
			int statusCode = response.getStatusCode();
			// Only 200 is accepted; any other code, for example 204 or 302, is logged and mapped
			// to StatusErrorUnexpectedTokenResponse.
			if(HttpStatus.SC_OK == statusCode)
			{
				try
				{
					Header header = response.getFirstHeader(HTTP.CONTENT_TYPE);
					if(null != header)
					{
						String contentType = header.getValue();
						// startsWith lets media-type parameters follow, so a value such as the
						// expected type plus "; charset=utf-8" still matches.
						if(contentType.startsWith("application/vnd.citrix.requesttokenresponse+xml"))
						{
							XMLReadResult xmlReadResult = XmlUtils.readXml(response.getContent());
							// When the body is not readable XML, the reader's result is copied so
							// the caller sees that failure instead of a token-specific status.
							if(xmlReadResult.isSuccess())
							{
								// createFromDocument may throw XPathExpressionException, which the
								// catch below maps to StatusXPathException.
								RequestTokenResponse token = RequestTokenResponse.createFromDocument(xmlReadResult.getDocument());
								result.setToken(token);
							}
							else
							{
								result.copyResult(xmlReadResult);
							}
						}
						else
						{
							m_logger.e("Received invalid content type of + " + contentType + " when expecting content type of application/vnd.citrix.requesttokenresponse+xml");
		
							result.setStatus(AsyncTaskStatus.StatusErrorUnexpectedTokenResponse);
						}
					}
					else
					{
						m_logger.e("Failed to get Content-Type header");
						result.setStatus(AsyncTaskStatus.StatusErrorUnexpectedTokenResponse);
					}
				}
				catch(XPathExpressionException e)
				{
					e.printStackTrace();
					result.storeException(e);
					result.setStatus(AsyncTaskStatus.StatusXPathException);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					result.storeException(e);
					result.setStatus(AsyncTaskStatus.StatusIOException);
				}	
			}
			else
			{
				m_logger.e("Received invalid response code of " + statusCode + " for SendTokenRequest");
				result.setStatus(AsyncTaskStatus.StatusErrorUnexpectedTokenResponse);
			}			
		}
		else
		{

			result.copyResult(response);
		}
		//The response content has been read into the result by now,
		//so close any stream that is still open.
		response.consume();
		
		return result;
	}
}
