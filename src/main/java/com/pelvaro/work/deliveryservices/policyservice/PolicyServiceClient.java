/*
 * Fetches an application's policy document from the policy service over HTTP. GetPolicy builds the
 * URL by appending the URL-encoded app id to the server address and issues a GET. It then checks,
 * in order, the HTTP status, the device state header, the app state header and the Content-Type
 * before handing the response entity to a DSPoliciesResult. Every rejected case becomes a
 * DeliveryServicesException carrying an AsyncTaskStatus, while on success the connection is left
 * open so the caller can stream the body from the result.
 */
package com.pelvaro.work.deliveryservices.policyservice;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceCheckClientCommon;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;

public class PolicyServiceClient extends DeliveryServiceClient {

    private static final Logger m_logger = Logger.getLogger(PolicyServiceClient.class);

    // Charset used to encode the appId passed as part of the Get request
    private static final String URL_ENCODER_CHARSET_NAME = "UTF-8";

    private static final String POLICIES_XML_FORMAT_CONTENT_TYPE = "application/vnd.citrix.policies+xml";

    public PolicyServiceClient(String serverAddress, ISFAuthHandler auth) {
        super(serverAddress, auth);
    }

    /**
     * Returns a result whose entity stream is still open; the caller reads it through
     * getEntityContent and then calls consumeContent. Encoding, URL and I/O errors are rethrown as
     * DeliveryServicesException, and in every failing case the finally block consumes the
     * response.
     */
    public DSPoliciesResult GetPolicy(DSClientExecutionContext executionContext, String appId)
            throws DeliveryServicesException {

        DSPoliciesResult result = new DSPoliciesResult();

        DSHttpResponse httpResponse = null;
        try {
            String fullPolicyUrl = getPolicyUrl(appId);
            URL policyServiceAddressUrl = new URL(fullPolicyUrl);
            if (policyServiceAddressUrl != null) {
                // Issue the request
                httpResponse = get(executionContext, policyServiceAddressUrl);

                // isSuccess is checked before the status code, so a failed exchange reports the
                // response's own status instead of reaching the switch.
                if (!httpResponse.isSuccess()) {
                    // Failed, this indicates a network failure or bad server
                    throw new DeliveryServicesException(httpResponse.getStatus());
                }

                // Handle the response as specified by the given HTTP status code
                switch (httpResponse.getStatusCode()) {
                    case HttpStatus.SC_OK:
                        m_logger.d("Received HTTP 200 response with resources");
                        DeviceManagementConstants.DeviceState deviceState;
                        // A missing device state header is treated as OK, so a server that never
                        // sends it still reaches the app state check.
                        Header header = httpResponse.getFirstHeader("X-Citrix-Device-State");
                        if (header == null) {
                            deviceState = DeviceManagementConstants.DeviceState.OK;
                        } else {
                            deviceState = DeviceManagementUtility.getDeviceState(header);
                        }
                        if (deviceState == DeviceManagementConstants.DeviceState.OK) {
                            checkAppState(result, httpResponse, httpResponse.getEntity());
                            // Nulling the local stops the finally block from consuming the
                            // response, which would close the entity stream now owned by result.
                            httpResponse = null; // HttpResponse no longer needed since we've streamed
                        } else {
                            // checkDeviceState always throws, so a non-OK device state never
                            // reaches the break with a usable result.
                            checkDeviceState(deviceState);
                        }

                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        m_logger.e("Received HTTP 404 response");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);

                    default:
                        m_logger.e("Received unexpected HTTP " + httpResponse.getStatusCode()
                                + " response");
                        throw new DeliveryServicesException(
                                AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new DeliveryServicesException(e);
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            // Shutdown the connection
            if (httpResponse != null) {
                httpResponse.consume();
                httpResponse = null;
            }
        }

        return result;
    }

    /**
     * Throws for every input: Wipe, Lock and Unknown each map to their own status, and any other
     * value, OK included, maps to the unexpected-response status.
     */
    private static void checkDeviceState(DeviceManagementConstants.DeviceState deviceState) throws DeliveryServicesException {
        switch (deviceState) {
            case Wipe:
                m_logger.d("Resource state is wiped");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusWiped);
            case Lock:
                m_logger.d("Device state is locked");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusLocked);
            case Unknown:
                m_logger.d("Device state is unknown");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
            default:
                m_logger.d("Unexpected Device State");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
        }
    }

    /**
     * A missing app state header counts as Enable, mirroring the device state handling. When the
     * app is enabled, the entity is attached to result only if Content-Type starts with the
     * policies media type; prefix matching lets parameters such as a charset follow it. Every
     * other outcome throws, so result is left untouched on failure.
     */
    private static void checkAppState(DSPoliciesResult result, DSHttpResponse httpResponse, HttpEntity entity) throws DeliveryServicesException, IOException {
        DeviceManagementConstants.AppState appState;
        Header header = httpResponse.getFirstHeader("X-Citrix-App-State");
        if (header == null) {
            appState = DeviceManagementConstants.AppState.Enable;
        } else {
            appState = DeviceCheckClientCommon.getAppState(header);
        }
        if (appState == DeviceManagementConstants.AppState.Enable) {
            String applicationResponseType = null;
            Header contentTypeheader = httpResponse.getFirstHeader("Content-Type");
            if (contentTypeheader != null) {
                applicationResponseType = contentTypeheader.getValue();
            }
            if (applicationResponseType != null && applicationResponseType.startsWith(POLICIES_XML_FORMAT_CONTENT_TYPE)) {
                result.setEntity(entity);
            } else {
                m_logger.e("Unexpected response header :" +
                        (applicationResponseType != null ? applicationResponseType : "No Content-Type returned"));
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }
        } else {
            // Disabled and NotFound map to their own statuses; NotFound reuses the same status
            // that an HTTP 404 produces in GetPolicy.
            switch (appState) {
                case Disabled:
                    m_logger.d("Resource is disabled");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
                case NotFound:
                    m_logger.d("Resource not found");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
                default:
                    m_logger.d("Unexpected Application State");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }
        }
    }

    /**
     * The server address given to the constructor is the base, and the app id becomes the final
     * path segment.
     */
    private String getPolicyUrl(String appId) throws UnsupportedEncodingException {
        return AppendAppID(m_serverAddress, appId);
    }

    /**
     * Appends the appId to the policy service URL.
     *
     * @param resourcesServiceUrl The base policy service URL
     * @param appId               The ID of the application to append to the base URL
     * @return The full URL to use for fetching the application's policies
     * @throws UnsupportedEncodingException
     */
    private static String AppendAppID(String resourcesServiceUrl, String appId)
            throws UnsupportedEncodingException {
        StringBuilder appendAppIdUrl = new StringBuilder();

        // Add the base URL
        appendAppIdUrl.append(resourcesServiceUrl);
        appendAppIdUrl.append("/");

        // Encode the app id using the UTF-8 character set
        appendAppIdUrl.append(URLEncoder.encode(appId, URL_ENCODER_CHARSET_NAME));

        // Replace "+" with "%20"
        String appendAppIdUrlFinal = appendAppIdUrl.toString();
        // URLEncoder does form encoding, which turns spaces into "+", whereas a path segment needs
        // "%20". An id of "My App" becomes "My+App" and then "My%20App". A literal "+" in the id
        // was already encoded as "%2B", so the replacement does not touch it.
        appendAppIdUrlFinal = appendAppIdUrlFinal.replace("+", "%20");

        return appendAppIdUrlFinal;
    }
}
