/*
 * Asks a pre-launch service to turn an app URL into one that carries an SSO token.
 * getURLWithSSOToken sends the content app URL in a POST to the given service address and returns
 * the HTTP 200 body as the new URL. A 404 and other status codes throw DeliveryServicesException
 * with different statuses, and IO and URL errors are wrapped in the same exception. Once a
 * response exists, it is consumed on every path.
 */
package com.pelvaro.work.deliveryservices.storeservice;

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
 * A DeliveryServiceClient which connects to the SSO pre-launch service.
 */

public class SSOPreLaunchClient extends DeliveryServiceClient {
    /**
     * The logger.
     */
    private static final Logger m_logger = Logger.getLogger(SSOPreLaunchClient.class);

    /**
     * Initializes a new instance of the <c>SSOPreLaunchClient</c> class.
     *
     * @param serverAddress The server address.
     * @param authHandler   The Netscaler auth handler.
     */
    public SSOPreLaunchClient(String serverAddress, ISFAuthHandler authHandler)
	{
        super(serverAddress, authHandler);
    }

	/**
	 * Gets Application URL with SSO token
	 */
	public String getURLWithSSOToken(DSClientExecutionContext executionContext, String ssoPreLaunchServiceURL, String contentAppUrl) throws DeliveryServicesException {
		m_logger.d("getURLWithSSOToken Entry");

		// Starts empty, so a response that isSuccess rejects returns an empty string instead of
		// throwing.
		String appUrlWithSSOToken = new String();
        URL preLaunchServiceUrl;
        DSHttpResponse response = null;
		try {
			// The target comes from this argument, not from the address passed to the constructor.
			preLaunchServiceUrl = new URL(ssoPreLaunchServiceURL);
			HttpRequestParameters parameters = new HttpRequestParameters();
			// contentAppUrl is passed as the fourth argument of post.
			response = post(executionContext, preLaunchServiceUrl, parameters,contentAppUrl);

			if (response.isSuccess()) {
				switch (response.getStatusCode()) {
					case HttpURLConnection.HTTP_NOT_FOUND:

						m_logger.d("Received HTTP 404 response");
						throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);

					case HttpURLConnection.HTTP_OK:

						m_logger.d("Received HTTP 200 response with resources");
						InputStream responseContent = response.getContent();
                        // The whole body is taken as the new URL.
                        appUrlWithSSOToken = CtxIoUtils.toString(responseContent);
						break;

					default:

						m_logger.e("Received unexpected HTTP " + response.getStatusCode() + " response");
						throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedAccountServiceResponse);
				}
			}
		} catch (MalformedURLException ex) {
			throw new DeliveryServicesException(ex);
		} catch (IOException ex) {
			throw new DeliveryServicesException(ex);
		} finally {
            if (response != null) {
                response.consume();
            }
		}

		// An empty string when isSuccess was false; otherwise the 200 body.
		return appUrlWithSSOToken;
	}

}
