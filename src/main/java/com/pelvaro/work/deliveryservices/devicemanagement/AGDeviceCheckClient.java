/*
 * Asks a server's device-check endpoint for the device's state, and optionally an app's state,
 * with an HTTP GET. It identifies the device either by a token or by the device ID held since
 * construction. The constructor keeps the scheme, host and port of the given server URL and
 * replaces its path with a fixed device-check suffix. Each public check validates its identifiers,
 * builds request headers and passes them to getDeviceStatus. That method sends the request through
 * the auth handler's HTTP client and reads the state headers from the response. On SSL or network
 * failures it refetches the certificate, retries, throws, or reports the device as OK.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import android.text.TextUtils;

import com.pelvaro.work.Utils;
import com.pelvaro.work.certificatehandling.CertificateUtility;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

public class AGDeviceCheckClient implements IDeviceCheckClient {
    private static final Logger m_logger = Logger.getLogger(AGDeviceCheckClient.class);
    /**
     * Built once in the constructor and shared by the three public checks.
     */
    private URL m_deviceCheckServiceAddressURL;
    /**
     * Supplies the HTTP client for each attempt and is asked to refetch the certificate or
     * recalibrate the network after I/O failures.
     */
    private DeliveryServiceClient.ISFAuthHandler m_sfAuthHandler;
    /**
     * Sent as the device ID header by the ID-based checks; if it is null or empty, those checks
     * throw before any request is made.
     */
    private String m_deviceId;

	public AGDeviceCheckClient(URL agServerAddressUrl, HttpClient httpClient, String deviceId, DeliveryServiceClient.ISFAuthHandler sfAuthHandler) {
        m_sfAuthHandler = sfAuthHandler;
        m_deviceId = deviceId;
        URL agServerAddress = null;
        // Only protocol, host and port are kept; the path and query of the given URL are dropped.
        // For example, host H, port 8443, path /x becomes host H, port 8443, path
        // /AGServices/device_check. A port of -1 (none given) stays -1, so the scheme's default
        // port applies.
        try {
	        if (Utils.isIPAddress(agServerAddressUrl.getHost())) {
	            agServerAddress =
	            		new URL(
	            				agServerAddressUrl.getProtocol(),
	            				agServerAddressUrl.getHost(),
	            				agServerAddressUrl.getPort(),
	            				DeviceManagementConstants.DEVICE_CHECK_AG_ADDRESS_SUFFIX);
	        }
	        else {
	            agServerAddress =
	            		new URL(
	            				agServerAddressUrl.getProtocol(),
	            				agServerAddressUrl.getHost(),
	            				agServerAddressUrl.getPort(),
	            				 DeviceManagementConstants.DEVICE_CHECK_AG_ADDRESS_SUFFIX);
	        }
        } catch (MalformedURLException e) {
        	e.printStackTrace();
        }
        setDeviceCheckAddress(agServerAddress);
	}

	public URL getDeviceCheckAddress() {
        return m_deviceCheckServiceAddressURL;
    }

    /**
     * Protected, so subclasses can replace the address that later checks use.
     */
    protected void setDeviceCheckAddress(URL deviceCheckAddress) {
        m_deviceCheckServiceAddressURL = deviceCheckAddress;
    }

    @Override
    public DSDeviceStateCheckResult getDeviceStatusUsingDeviceToken(DSClientExecutionContext executionContext, String deviceToken) throws DeliveryServicesException {

        // TextUtils.isEmpty covers both null and the empty string; failing here sends no request
        // and reports StatusErrorDeviceStateCheckFailed.
        if (TextUtils.isEmpty(deviceToken)) {
            m_logger.e("getDeviceStatusUsingDeviceToken: Device token is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        HttpRequestParameters requestProperties = new HttpRequestParameters();
        requestProperties.addHeader(DeviceManagementConstants.DEVICE_TOKEN_HEADER_KEY, deviceToken);

        return getDeviceStatus(executionContext, m_deviceCheckServiceAddressURL, requestProperties);
    }

    @Override
    public DSDeviceStateCheckResult getDeviceStatusUsingDeviceId(DSClientExecutionContext executionContext) throws DeliveryServicesException {

        if (TextUtils.isEmpty(m_deviceId)) {
            m_logger.e("getDeviceStatusUsingDeviceId: Device ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        HttpRequestParameters requestProperties = new HttpRequestParameters();
        requestProperties.addHeader(DeviceManagementConstants.DEVICE_ID_HEADER_KEY, m_deviceId);

        return getDeviceStatus(executionContext, m_deviceCheckServiceAddressURL, requestProperties);
    }
    
    @Override
    public DSDeviceStateCheckResult getDeviceAndAppStatusUsingDeviceId(DSClientExecutionContext executionContext, String appId, boolean bFirstTimeLaunch) throws DeliveryServicesException {

        if (TextUtils.isEmpty(m_deviceId)) {
            m_logger.e("getDeviceAndAppStatusUsingDeviceId: Device ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        // The device ID header is always sent; the app ID and first-launch headers are added
        // below.
        HttpRequestParameters requestProperties = new HttpRequestParameters();
        requestProperties.addHeader(DeviceManagementConstants.DEVICE_ID_HEADER_KEY, m_deviceId);
        
        // The app ID is checked after the device ID header is added, but the throw discards
        // requestProperties, so nothing is sent.
        if(TextUtils.isEmpty(appId)) {
            m_logger.e("getDeviceAndAppStatusUsingDeviceId: App ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);        	
        }

        requestProperties.addHeader(DeviceManagementConstants.APP_ID_HEADER_KEY, appId);
        // When the flag is false the first-launch header is left out entirely rather than sent
        // with another value.
        if(bFirstTimeLaunch) {
        	requestProperties.addHeader(DeviceManagementConstants.APP_FIRST_TIME_LAUNCH_HEADER_KEY, DeviceManagementConstants.APP_FIRST_TIME_LAUNCH_HEADER_VALUE);
        }

        return getDeviceStatus(executionContext, m_deviceCheckServiceAddressURL, requestProperties);
    }

    
    /**
     * Public entry point; starts the retry counter at zero.
     */
    public DSDeviceStateCheckResult getDeviceStatus(DSClientExecutionContext executionContext, URL deviceCheckServiceAddressURL, HttpRequestParameters requestParams) throws DeliveryServicesException {
    	return getDeviceStatus(executionContext, deviceCheckServiceAddressURL, requestParams, 0);
    }
    
    /**
     * nRetryCount is 0 on the first attempt and grows by one on each recursive retry; it is
     * consulted only on the certificate-refetch path.
     */
    private DSDeviceStateCheckResult getDeviceStatus(DSClientExecutionContext executionContext, 
    		URL deviceCheckServiceAddressURL, HttpRequestParameters requestParams, int nRetryCount) throws DeliveryServicesException {
        DSDeviceStateCheckResult result = new DSDeviceStateCheckResult();
        HttpResponse httpResponse = null;
        try {
            // The HTTP client is requested from the auth handler on every attempt, so a retry uses
            // whatever client the handler returns after refetchCertificate.
            httpResponse = HttpHelpers.get(m_sfAuthHandler.getHttpClient(executionContext), null, deviceCheckServiceAddressURL, requestParams);

            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            m_logger.d("Received HTTP " + httpStatusCode + " response for " + deviceCheckServiceAddressURL);

            // A 200 response is parsed from its headers, a 404 is reported as an error, and any
            // other status yields OK.
            switch (httpStatusCode) {
                case HttpURLConnection.HTTP_OK:
                    // A missing device state header means the device is OK
                    Header deviceStatusHeader = httpResponse.getFirstHeader(DeviceManagementConstants.DEVICE_STATE_HEADER_KEY);
                    if (deviceStatusHeader != null) {
                        // The header value is turned into a DeviceState by
                        // DeviceManagementUtility.
                        result.deviceState = DeviceManagementUtility.getDeviceState(deviceStatusHeader);
                    } else {
                        result.deviceState = DeviceManagementConstants.DeviceState.OK;
                    }

                    m_logger.d("Recieved device state: " + result.deviceState.name());

                    // The same variable is reused for the app-state header; appState keeps the
                    // result's initial value when the header is missing, while an empty or
                    // unrecognised value makes getAppState throw.
                    deviceStatusHeader = httpResponse.getFirstHeader(DeviceManagementConstants.APP_STATE_HEADER_KEY);
                    if (deviceStatusHeader != null) {
                        result.appState = DeviceCheckClientCommon.getAppState(deviceStatusHeader);
                    }

                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    m_logger.d("Received HTTP " + httpStatusCode + " response to request for " + deviceCheckServiceAddressURL.toExternalForm());
                    // A 404 is the only HTTP status that fails the check.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceCheckAddressNotFound);

                default:
                    // Assuming that unknown status codes are successes not to stop the app
                    result.deviceState = DeviceManagementConstants.DeviceState.OK;
                    m_logger.d("Received HTTP " + httpStatusCode + " response to request for " + deviceCheckServiceAddressURL.toExternalForm());
            }
        }
        catch (ClientProtocolException e) {
            throw new DeliveryServicesException(e);
        }
        catch (URISyntaxException e) {
            throw new DeliveryServicesException(e);
        }
        catch (IOException e) {
            // Known SSL failures split two ways. A certificate-check failure is thrown at once.
            // Any other known SSL failure refetches the certificate and retries once. For example,
            // the call with count 0 fails, refetches, and recurses with count 1; if that attempt
            // fails the same way, it refetches again and then throws.
            if(CertificateUtility.isKnownSSLException(e)){
            	if(CertificateUtility.isCtxCertificateCheckException(e)){
            		throw new DeliveryServicesException(e);
            	}
            	else{
            		m_sfAuthHandler.refetchCertificate(executionContext);
            		if(nRetryCount > 0){
            			throw new DeliveryServicesException(e);
            		}
            		return getDeviceStatus(executionContext, deviceCheckServiceAddressURL, requestParams, nRetryCount+1);
            	}
            }
            // Other I/O failures retry only when recalibration reports success and the task is not
            // cancelled. The retry carries an incremented count, so a later non-certificate-check
            // SSL failure on it is thrown after a refetch rather than retried.
            if(true == m_sfAuthHandler.doNetworkRecaliberation(executionContext) && (!executionContext.isCancelled())) {
        		return getDeviceStatus(executionContext, deviceCheckServiceAddressURL, requestParams, nRetryCount+1);        	
            }
            // Failures of the device check are ignored so the app still runs when the server is unavailable
            result.deviceState = DeviceManagementConstants.DeviceState.OK;
            
            e.printStackTrace();
            m_logger.w("Error in doing device check, ignoring this : " + e.getMessage());
        }
        finally {
            // Runs whether the method returns or throws; the entity's content is consumed so the
            // response's stream is released.
            if (httpResponse != null) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null)
                    try {
                        entity.consumeContent();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        return result;
    }
}
