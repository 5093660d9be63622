/*
 * Fetches a ticket by sending a POST with an app ID header to the server address given at
 * construction, and returns the response body as a string. A ticket comes back only from a
 * response that isSuccess accepts and that has HTTP 200. A 404 maps to an application-removed
 * status and any other code to an unexpected-response status, and both are thrown as
 * DeliveryServicesException. IO and URL errors are wrapped in the same exception, and once a
 * response exists it is consumed on every path.
 */
package com.pelvaro.work.deliveryservices.staticketservice;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A STA ticket service client.
 */
public class STATicketServiceClient extends DeliveryServiceClient {
    /**
     * The logger.
     */
    private static final Logger m_logger = Logger.getLogger(STATicketServiceClient.class);

    /**
     * Header that carries the caller's app ID on the ticket request.
     */
    private static final String CITRIX_APP_ID_HEADER_KEY = "X-Citrix-AppID";

    /**
     * Initializes a new instance of the <c>STATicketServiceClient</c> class.
     *
     * @param serverAddress The server address.
     * @param authHandler   The Netscaler auth handler.
     */
    public STATicketServiceClient(String serverAddress, ISFAuthHandler authHandler) {
        // Stores the address and auth handler in the base client; GetSTATicket reads
        // m_serverAddress from there.
        super(serverAddress, authHandler);
    }

    /**
     * Gets STA Ticket
     *
     */
    public String GetSTATicket(DSClientExecutionContext executionContext, String appID)
            throws DeliveryServicesException {

        DSHttpResponse response = null;
        URL staTicketServiceAddressUrl;
		String encodedSTATicket=null;

        try
        {
            // The stored server address itself is the POST target, and a malformed one is wrapped
            // by the outer catch.
            staTicketServiceAddressUrl = new URL(m_serverAddress);

            if (staTicketServiceAddressUrl != null)
            {
                try
                {
                    HttpRequestParameters parameters = new HttpRequestParameters();
					parameters.addHeader(CITRIX_APP_ID_HEADER_KEY,appID);
                    response = post(executionContext, staTicketServiceAddressUrl, parameters);

                    // A response that isSuccess rejects is thrown whole, so the switch below only
                    // sees responses that isSuccess accepted.
                    if (!response.isSuccess())
                    {
                        throw new DeliveryServicesException(response);
                    }

                    switch (response.getStatusCode())
                    {
                        // A 404 is read as the app no longer existing.
                        case HttpURLConnection.HTTP_NOT_FOUND:

                            m_logger.e("Received HTTP 404 response");
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);

                        case HttpURLConnection.HTTP_OK:

                            m_logger.d("Received HTTP 200 response with resources");
                            InputStream responseContent = response.getContent();
							// The whole body is taken as the ticket text, with no parsing or
							// checks.
							encodedSTATicket = CtxIoUtils.toString(responseContent);
                            break;

                        default:

                            m_logger.e("Received unexpected HTTP " + response.getStatusCode() + " response");
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                    }

                }
                catch (MalformedURLException ex)
                {
                    throw new DeliveryServicesException(ex);
                }
                catch (IOException ex)
                {
                    throw new DeliveryServicesException(ex);
                }
                finally
                {
                    // Consume follows any post that returned a response, whether the ticket was
                    // read or an exception was thrown.
                    if (response != null)
                    {
                        response.consume();
                    }
                }
            }

        }
        catch (MalformedURLException ex)
        {
            throw new DeliveryServicesException(ex);
        }
		// Reached only through the 200 branch, since every other path throws.
		return encodedSTATicket;
	}
}
