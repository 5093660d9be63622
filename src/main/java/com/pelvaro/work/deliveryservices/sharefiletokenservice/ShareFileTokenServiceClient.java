/*
 * Fetches a SAML token document from the token service at the configured server address with an
 * HTTP GET, optionally tagged with a device-id header. The body of a 200 response is read into a
 * string. Other statuses, a missing address or an absent body become DeliveryServicesException,
 * and a received response is consumed on every path.
 */
package com.pelvaro.work.deliveryservices.sharefiletokenservice;

import android.text.TextUtils;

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

public class ShareFileTokenServiceClient extends DeliveryServiceClient {
	
	private static final Logger m_logger = Logger.getLogger(ShareFileTokenServiceClient.class);
	private static final String DEVICE_ID_HEADER = "X-Citrix-ShareFile-Device-Id";


	public ShareFileTokenServiceClient(String serverAddress, DeliveryServiceClient.ISFAuthHandler sfAuthHandler) {
		super(serverAddress, sfAuthHandler);
	}
	//Returns the SAML token fetched from the token service
	public String getDataSAMLToken(DSClientExecutionContext context, String deviceID) throws DeliveryServicesException {
		String result = null;
		HttpRequestParameters params = null;
		params = new HttpRequestParameters();
		
		// The header is left out for null or empty ids rather than sent blank.
		if(!TextUtils.isEmpty(deviceID)){
			params.addHeader(DEVICE_ID_HEADER, deviceID);
			m_logger.d("Adding deviceId as header");
		}
		
		DSHttpResponse response = null;
		try {
			if (TextUtils.isEmpty(m_serverAddress)){
			 m_logger.d("Server address is NULL, skipping SAML fetch");
			 throw new DeliveryServicesException(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);
			}
			response = get(context, new URL(m_serverAddress), params);
		 	// When isSuccess() is false no exception is thrown here and the method returns null,
		 	// which the task treats as a failed fetch.
		 	if (response.isSuccess()) {
				int statusCode = response.getStatusCode();
				switch (statusCode) {

				case HttpURLConnection.HTTP_OK:
					m_logger.d("Received HTTP " + HttpURLConnection.HTTP_OK + " response for request for " + m_serverAddress);
					InputStream is = response.getContent();
					if (is == null) {
						throw new DeliveryServicesException(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);
					}
					m_logger.d("Reading the SAML response");

					result = CtxIoUtils.toString(is);
					break;
				default:
					m_logger.e("Received HTTP " + statusCode + " response to request for " + m_serverAddress);
					throw new DeliveryServicesException(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);
				}
			}

		} catch (MalformedURLException e) {
			// URL and I/O failures are wrapped so callers handle one exception type.
			throw new DeliveryServicesException(e);
		} catch (IOException e) {
			throw new DeliveryServicesException(e);
		} finally {
			// Runs after the body has already been read into a string, so the stream is no longer
			// needed.
			if (response != null) {
				response.consume();
			}
		}

		return result;
	}

}
