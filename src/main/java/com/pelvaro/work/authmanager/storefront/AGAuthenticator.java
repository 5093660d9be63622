package com.pelvaro.work.authmanager.storefront;

import android.text.TextUtils;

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

/**
 * Implements the credential/primary token portion of the AG authentication protocol
 */
class AGAuthenticator
{
	private final static Logger m_logger = Logger.getLogger(AGAuthenticator.class);

	private String m_serviceURL;
	private String m_tokenForServiceID;
	private String m_tokenForServiceURL;
	private String m_requestedTokenLifetime;

	private DSHttpClient m_dsHttpClient;

	/**
	 * Initializes the authenticator with the appropriate parameters necessary to complete the authentication protocol
	 */
	public void SetTokenRequestParameters(DSHttpClient dsHttpClient, String serviceURL, String tokenForServiceID, String tokenForServiceURL, String requestedTokenLifetime)
	{
		if (dsHttpClient == null)
		{
			throw new IllegalArgumentException("httpClient");
		}
		if (TextUtils.isEmpty(serviceURL))
		{
			throw new IllegalArgumentException("serviceURL");
		}
		if (TextUtils.isEmpty(tokenForServiceID))
		{
			throw new IllegalArgumentException("tokenForServiceID");
		}
		if (TextUtils.isEmpty(tokenForServiceURL))
		{
			throw new IllegalArgumentException("tokenForServiceURL");
		}
		if (TextUtils.isEmpty(requestedTokenLifetime))
		{
			throw new IllegalArgumentException("requestedTokenLifetime");
		}

		m_serviceURL = serviceURL;
		m_tokenForServiceID = tokenForServiceID;
		m_tokenForServiceURL = tokenForServiceURL;
		m_requestedTokenLifetime = requestedTokenLifetime;
		m_dsHttpClient = dsHttpClient;
	}

	/**
	 * Performs the authentication work necessary to obtain a primary token
	 * 
	 * @return AGAuthenticationResult containing the result of the authentication. If authentication was successful, this result will contain the primary token.
	 */
	public AGAuthenticationResult Authenticate()
	{
		AGAuthenticationResult result = new AGAuthenticationResult();

		String[] contentAccept = { "application/vnd.citrix.requesttokenresponse+xml" };

		m_logger.d("Sending token request");
		DSHttpResponse response = TokenServiceClient.SendTokenRequest(m_dsHttpClient, m_serviceURL, m_tokenForServiceID, m_tokenForServiceURL, m_requestedTokenLifetime, null, null, null,
				contentAccept, null);

		if (response == null || response.isSuccess() == false)
		{
			m_logger.e("Received null response to token request");
			result.setStatus(AsyncTaskStatus.StatusUnexpectedResponseToTokenRequest);
		}
		else
		{
			int statusCode = response.getStatusCode();
			switch (statusCode)
			{
			case 200:
				try
				{
					// Process the response
					Header contentTypeHeader = response.getFirstHeader("Content-Type");
					if (contentTypeHeader == null)
					{
						m_logger.e("Received no Content-Type header");
						result.setStatus(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
					}
					else
					{
						String contentTypeValue = contentTypeHeader.getValue();
						if (!contentTypeValue.startsWith("application/vnd.citrix.requesttokenresponse+xml"))
						{
							m_logger.e("Received invalid Content-Type of " + contentTypeValue);
							result.setStatus(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
						}
						else
						{
							// Create the RequestTokenResponse object
							XMLReadResult parseResult = XmlUtils.readXml(response.getContent());
							if (parseResult.isSuccess())
							{
								m_logger.d("Received token via AG authentication");
								RequestTokenResponse tokenResponse = RequestTokenResponse.createFromDocument(parseResult.getDocument());
								result.ProtocolState = AGAuthState.TokenReceived;
								result.PrimaryToken = tokenResponse;
							}
							else
							{
								result.copyResult(parseResult);
							}
						}
					}
				}
				catch (XPathExpressionException e)
				{
					result.processException(e);
				}
				catch (IOException e)
				{
					result.processException(e);
				}
				break;

			default:
				m_logger.e("Received invalid HTTP response of " + statusCode);
				result.setStatus(AsyncTaskStatus.StatusErrorUnexpectedTokenResponse);
				break;
			}

			// Consume the response
			response.consume();
		}

		return result;
	}

	/**
	 * Returns the parameter that was specified as the serviceURL in SetTokenRequestParameters
	 */
	public String getServiceURL()
	{
		return m_serviceURL;
	}

	/**
	 * Returns the parameter that was specified as the tokenForServiceID in SetTokenRequestParameters
	 */
	public String getTokenForServiceID()
	{
		return m_tokenForServiceID;
	}

	/**
	 * Returns the parameter that was specified as the tokenForServiceURL in SetTokenRequestParameters
	 */
	public String getTokenForServiceURL()
	{
		return m_tokenForServiceURL;
	}

	/**
	 * Returns the parameter that was specified as the requestedTokenLifetime in SetTokenRequestParameters
	 */
	public String getRequestedTokenLifetime()
	{
		return m_requestedTokenLifetime;
	}
}
