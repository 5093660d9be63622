/*
 * Fetches the user's account record from a StoreFront server. The constructor rewrites the server
 * URL to the accounts path. GetAccountRecord then sends a GET through the base class and parses
 * the XML body of a 200 reply into an AccountRecord. A failed request, any other status,
 * unreadable XML and checked I/O or XPath errors all become DeliveryServicesException. The
 * response is consumed whether the call returns or throws.
 */
package com.pelvaro.work.deliveryservices.accountservice;

import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountRecord;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpStatus;

/**
 * This class provides methods of interacting with the StoreFront account service, such as retrieving the User's account record.
 *
 */
public class AccountServicesClient extends DeliveryServiceClient
{
	private static final Logger m_logger = Logger.getLogger(AccountServicesClient.class);	
	/**
	 * Has the same text as AccountServicePaths.SF_ACCOUNT_SERVICE_SUFFIX, and
	 * AccountServicesHelper reads this copy.
	 */
	public static final String SF_ACCOUNT_SERVICE_SUFFIX = "/Citrix/Roaming/accounts";
	
	public AccountServicesClient(String serverAddress, DeliveryServiceClient.ISFAuthHandler authHandler)
	{
		super(getAccountServiceAddress(serverAddress), authHandler);
	}

	/**
	 * Keeps protocol, host and port and replaces path and query, so a path of "/Citrix/Store"
	 * becomes "/Citrix/Roaming/accounts". A port of -1 keeps the protocol default. A malformed
	 * input yields an empty string.
	 */
	private static String getAccountServiceAddress(String serverAddress) {
		URL accountServiceURL = null;
		try {
			URL serverAddressUrl = new URL(serverAddress);
			accountServiceURL = new URL(serverAddressUrl.getProtocol(), serverAddressUrl.getHost(),
					serverAddressUrl.getPort(),
					SF_ACCOUNT_SERVICE_SUFFIX);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return (accountServiceURL == null) ? "" : accountServiceURL.toExternalForm();
	}

	/**
	 * Get the User's account information from the SFServer
	 * @throws DeliveryServicesException
	 */
	public AccountRecord GetAccountRecord(DSClientExecutionContext ctx)	throws DeliveryServicesException 
	{
		return this.GetAccountRecord(ctx, null);
	}

	/**
	 * Get the User's account information from the SFServer
	 * @throws DeliveryServicesException
	 */
	public AccountRecord GetAccountRecord(DSClientExecutionContext ctx,
			SignInActivity.UserInputData userInputData) throws DeliveryServicesException
	{
		DSHttpResponse response = null;
		try
		{

			HttpRequestParameters params;

			params = new HttpRequestParameters();	

			response = get(ctx, new URL(m_serverAddress), params, userInputData);

			// A transport-level failure is reported with the response's own status before the HTTP
			// code is examined.
			if (!response.isSuccess())
			{
				throw new DeliveryServicesException(response.getStatus());
			}

			int statusCode = response.getStatusCode();
			switch(statusCode)
			{
			case HttpStatus.SC_OK:
				m_logger.d("Received HTTP 200 response with resources");

				// parse the account record document
				InputStream is = response.getContent();                		
				XMLReadResult xmlReadResult = XmlUtils.readXml(is);

				// A body that cannot be read as XML is reported as an unexpected account service
				// response, not as an I/O error.
				if(xmlReadResult.getStatus() != AsyncTaskStatus.StatusSuccess)
				{
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedAccountServiceResponse);
				}

				return AccountRecord.createFromDocument(xmlReadResult.getDocument());

			case HttpStatus.SC_NOT_FOUND:
				m_logger.d("Received HTTP 404 response");
				throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);       		

			default:
				m_logger.e("Received unexpected HTTP " + statusCode + " response");
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedAccountServiceResponse);      		
			}
		} catch (MalformedURLException e) {
			throw new DeliveryServicesException(e);
		} catch (IOException e) {
			throw new DeliveryServicesException(e);
		} catch (XPathExpressionException e) {
			throw new DeliveryServicesException(e);
		} finally
		{
			// This runs after AccountRecord.createFromDocument has returned, so the document is
			// fully parsed before the content is consumed.
			if(response != null)
			{
				response.consume();
			}
		}
	}



}
