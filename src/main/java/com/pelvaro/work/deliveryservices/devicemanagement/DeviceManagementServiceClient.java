/*
 * Wraps the device management endpoints of the delivery service: registration, property update and
 * state check, each addressed by appending a path suffix ("/Register", "/Update", "/Check") to the
 * server address held by the base class. Each call fills an HttpRequestParameters with headers,
 * sends it through the inherited post or get, and maps the HTTP status either to a result object
 * or to a DeliveryServicesException carrying an AsyncTaskStatus. Every response is consumed in a
 * finally block, whether the call returns or throws. Registration returns the device ID from a
 * response header and a device name parsed from the XML body, while the three state-check entry
 * points differ only in which headers they add before delegating to getDeviceStatus.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.parser.DevicePropertiesParser;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceRegistrationResult;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

/**
 * Declares no instance fields of its own; the server address and auth handler passed to the
 * constructor live in DeliveryServiceClient and are read here through m_serverAddress.
 */
public class DeviceManagementServiceClient extends DeliveryServiceClient {
    private static final Logger m_logger = Logger.getLogger("DeviceManagementServiceClient");

    public DeviceManagementServiceClient(String serverAddress, ISFAuthHandler authHandler) {
        super(serverAddress, authHandler);
    }

    /**
     * Synchronously perform device registration
     */
    public DSDeviceRegistrationResult registerDevice(DSClientExecutionContext context) throws DeliveryServicesException {
        final DSDeviceRegistrationResult result = new DSDeviceRegistrationResult();

        String hashedDeviceToken = null;
        try {
            // The hash is derived from the application context together with the server address; a
            // missing digest algorithm surfaces as its own hashing status rather than a generic
            // registration failure.
            hashedDeviceToken = DeviceManagementUtility.getHashedDeviceTokenForDeviceManagement(context.getApplicationContext(), this.m_serverAddress);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationTokenHashingFailed);
        }

        // An empty token is rejected before any request is built, because the token is sent as a
        // request header and also serves as the fallback mobile identity.
        if (TextUtils.isEmpty(hashedDeviceToken)) {
            m_logger.e("Device token is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationFailed);
        }

        final HttpRequestParameters params = new HttpRequestParameters();
        params.setContentType("application/vnd.citrix.deviceproperties+xml");
        // The server identifies the registering device by this token header; the same token is
        // stored in the result on success.
        params.addHeader("X-Citrix-Device-Token", hashedDeviceToken);

        // Throws DeliveryServicesException on a malformed address, so registration fails before
        // any device properties are gathered.
        URL deviceRegistrationServiceAddressURL = getDeviceManagementServiceAddressWithSuffix(m_serverAddress, "/Register");
        DSHttpResponse response = null;
        if (deviceRegistrationServiceAddressURL != null) {
            // This properties object is both the request body and, on success, the result's
            // properties, so the values sent are the values returned.
            final DevicePropertiesDto deviceProperties = getDeviceProperties(context.getApplicationContext(), hashedDeviceToken);
            try {
                response = post(context, deviceRegistrationServiceAddressURL, params, deviceProperties);
                // A response that reports failure is mapped to the unexpected-response status
                // here, whereas updateDevice wraps the whole response instead.
                if (!response.isSuccess()) {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationUnexpectedResponse);
                }

                int statusCode = response.getStatusCode();
                m_logger.d("Received response code " + statusCode + " for " + deviceRegistrationServiceAddressURL.toExternalForm());

                // DeviceManagement is only successful when StatusCode is 200
                switch (statusCode) {
                    // Only HTTP 200 yields a populated result; every other status listed below
                    // throws.
                    case HttpStatus.SC_OK:
                        Header deviceIdHeader = response.getFirstHeader("X-Citrix-Device-ID");
                        // A 200 without the device ID header still fails, since later update and
                        // check calls depend on a device ID.
                        if (deviceIdHeader != null) {
                            // parse device name from response
                            XMLReadResult xmlResult = XmlUtils.readXml(response.getContent());
                            // Unreadable XML is thrown with the read result so its status reaches
                            // the caller.
                            if (xmlResult.getStatus() != AsyncTaskStatus.StatusSuccess) {
                                throw new DeliveryServicesException(xmlResult);
                            }

                            // The device name comes from the response body, not a header; a null
                            // name is treated as a failed registration.
                            final DevicePropertiesParser parser = DevicePropertiesParser.createFromDocument(xmlResult.getDocument());
                            String deviceName = parser.getDeviceName();

                            if (deviceName == null) {
                                m_logger.e("Did not receive device name from server");
                                // TODO : If server is not sending a name, should we fail the call for device registration?
                                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationDeviceNameNotReceived);
                            }

                            // Only the name is replaced; platform, model, OS version and mobile
                            // identity stay as they were sent.
                            result.deviceProperties = deviceProperties;
                            result.deviceProperties.setName(deviceName);
                            result.deviceID = deviceIdHeader.getValue();
                            result.deviceToken = hashedDeviceToken;

                            m_logger.d("Received device name and id from server successfully");
                        } else {
                            m_logger.e("Did not receive device Id from server");
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationIDNotReceived);
                        }
                        break;
                    case HttpStatus.SC_BAD_REQUEST:
                        m_logger.e("Received HTTP 400 error for " + deviceRegistrationServiceAddressURL.toExternalForm());
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationBadRequest);
                    case HttpStatus.SC_NOT_FOUND:
                        m_logger.e("Received HTTP " + statusCode + " response to request for " + deviceRegistrationServiceAddressURL.toExternalForm());
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationAddressNotFound);
                    default:
                        m_logger.e("Received HTTP " + statusCode + " response to request for " + deviceRegistrationServiceAddressURL.toExternalForm());

                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceRegistrationUnexpectedResponse);
                }
            } catch (XPathExpressionException e) {
                throw new DeliveryServicesException(e);
            } catch (IOException e) {
                throw new DeliveryServicesException(e);
            } finally {
                // Releasing the response here covers both normal return and every throw inside the
                // switch.
                if (response != null) {
                    response.consume();
                }
            }

        }
        return result;
    }

    /**
     * Generates the Url to be used for device management
     *
     * @param deviceManagementEndpointAddress
     * @param serviceSuffix
     * @return Url for device management
     * @throws DeliveryServicesException
     */
    private static URL getDeviceManagementServiceAddressWithSuffix(String deviceManagementEndpointAddress, String serviceSuffix) throws DeliveryServicesException {
        // Concatenates the two strings with no separator handling, so an address already ending in
        // "/" produces a double slash before the suffix. This never returns null; failure is a
        // thrown DeliveryServicesException.
        URL serviceAddressURL;
        try {
            String serviceAddressString = deviceManagementEndpointAddress + serviceSuffix;
            serviceAddressURL = new URL(serviceAddressString);
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        }
        return serviceAddressURL;
    }

    /**
     * Send Host Device update data to the Delivery Service
     */
    public void updateDevice(DSClientExecutionContext context, IXmlDocumentProducer deviceProperties) throws DeliveryServicesException {
        // The device ID is read from the execution context; unlike registration, no device token
        // header is added to this request.
        if (isDeviceIdEmpty(context)) {
            m_logger.d("Device ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateFailed);
        }

        final HttpRequestParameters params = new HttpRequestParameters();
        params.setContentType("application/vnd.citrix.deviceproperties+xml");

        URL deviceUpdateServiceAddressURL = getDeviceManagementServiceAddressWithSuffix(m_serverAddress, "/Update");
        DSHttpResponse response = null;
        try {
            if (deviceUpdateServiceAddressURL == null) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateUnexpectedResponse);
            }

            // The device properties are supplied by the caller through the XML producer rather
            // than built here.
            response = post(context, deviceUpdateServiceAddressURL, params, deviceProperties);
            if (!response.isSuccess()) {
                // The failed response itself is wrapped, so its own status is preserved instead of
                // a fixed update status.
                throw new DeliveryServicesException(response);
            }

            int statusCode = response.getStatusCode();
            m_logger.d("Received response code " + statusCode + " for " + deviceUpdateServiceAddressURL.toExternalForm());

            switch (statusCode) {
                case HttpStatus.SC_OK:
                    m_logger.d("Successfully updated device details");
                    break;

                // HTTP 304 counts as success: the server already holds these properties, and the
                // method returns normally.
                case HttpStatus.SC_NOT_MODIFIED:
                    m_logger.d("Device details are already upto date on server. No data modified");
                    break;
                // Remaining statuses throw; 400 and 404 get specific statuses, anything else is an
                // unexpected response.
                case HttpStatus.SC_BAD_REQUEST:
                    m_logger.d("Received HTTP 400 error for " + deviceUpdateServiceAddressURL.toExternalForm());
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateBadRequest);
                case HttpStatus.SC_NOT_FOUND:
                    m_logger.d("Received HTTP " + statusCode + " response to request for " + deviceUpdateServiceAddressURL.toExternalForm());
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateDeviceNotFound);
                default:
                    m_logger.d("Received HTTP " + statusCode + " response to request for " + deviceUpdateServiceAddressURL.toExternalForm());
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceUpdateUnexpectedResponse);
            }
        } finally {
            if (response != null) {
                response.consume();
            }
        }
    }

    /**
     * Gets the Device status from the DM server using the supplied device token
     */
    protected DSDeviceStateCheckResult getDeviceStatusUsingDeviceToken(DSClientExecutionContext context, String deviceToken) throws DeliveryServicesException {
        // The token is the only identifier for this check, so an empty one fails immediately with
        // the generic state-check status.
        if (TextUtils.isEmpty(deviceToken)) {
            m_logger.e("getDeviceStatusUsingDeviceToken: Device token is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        HttpRequestParameters params = new HttpRequestParameters();
        params.addHeader("X-Citrix-Device-Token", deviceToken);

        return getDeviceStatus(context, params);
    }

    /**
     * Gets the Device status from the DM server using the Device ID
     */
    protected DSDeviceStateCheckResult getDeviceStatusUsingDeviceId(DSClientExecutionContext context) throws DeliveryServicesException {
        if (isDeviceIdEmpty(context)) {
            m_logger.e("getDeviceStatusUsingDeviceId: Device ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        // No extra parameters are passed; only the emptiness of the context's device ID is checked
        // here.
        return getDeviceStatus(context, null);
    }

    /**
     * Gets the Device status from the DM server using the Device ID
     * This method is similar to getDeviceStatusUsingDeviceId method except it adds the X-Citrix-AppID
     * header.
     */
    protected DSDeviceStateCheckResult getDeviceAndAppStatusUsingDeviceId(DSClientExecutionContext context, String appId, boolean bFirstTimeLaunch) throws DeliveryServicesException {
        if (isDeviceIdEmpty(context)) {
            m_logger.e("getDeviceAndAppStatusUsingDeviceId: Device ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        HttpRequestParameters params = new HttpRequestParameters();

        // The app ID is mandatory for this variant; an empty one fails with the same status as an
        // empty device ID.
        if (!TextUtils.isEmpty(appId)) {
            params.addHeader("X-Citrix-AppID", appId);
        } else {
            m_logger.e("getDeviceAndAppStatusUsingDeviceId: App ID is null or empty");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
        }

        // The first-launch header is added only when the flag is true; otherwise it is absent
        // rather than sent as "0".
        if (bFirstTimeLaunch) {
            params.addHeader("X-Citrix-FTI", "1");
        }

        return getDeviceStatus(context, params);
    }

    /**
     * Gets the Device status from the DM server
     */
    protected DSDeviceStateCheckResult getDeviceStatus(DSClientExecutionContext context, HttpRequestParameters params) throws DeliveryServicesException {

        // Fields not set below keep their defaults; appState, for example, is left untouched
        // unless the app state header arrives.
        DSDeviceStateCheckResult result = new DSDeviceStateCheckResult();

        URL deviceCheckServiceAddressURL = getDeviceManagementServiceAddressWithSuffix(m_serverAddress, "/Check");
        DSHttpResponse response = null;
        try {
            // params may be null, as getDeviceStatusUsingDeviceId passes.
            response = get(context, deviceCheckServiceAddressURL, params);

            if (response.isSuccess()) {
                int statusCode = response.getStatusCode();
                m_logger.d("Received HTTP " + statusCode + " response for " + deviceCheckServiceAddressURL);

                switch (statusCode) {
                    case HttpStatus.SC_OK:
                        // Get Device state response Header
                        Header deviceStateHeader = response.getFirstHeader("X-Citrix-Device-State");
                        // A 200 without a device state header is read as state OK, so servers that
                        // omit the header never block the device.
                        if (deviceStateHeader != null) {
                            result.deviceState = DeviceManagementUtility.getDeviceState(deviceStateHeader);
                        } else {
                            result.deviceState = DeviceManagementConstants.DeviceState.OK;
                        }
                        m_logger.d("Recieved device state: " + result.deviceState.name());

                        // Get App state response header
                        Header appStateHeader = response.getFirstHeader("X-Citrix-App-State");
                        if (appStateHeader != null) {
                            result.appState = DeviceCheckClientCommon.getAppState(appStateHeader);
                        }
                        break;
                    // HTTP 404 is the only successful-transport status that throws; it marks a
                    // wrong check address rather than a device state.
                    case HttpStatus.SC_NOT_FOUND:
                        m_logger.d("Received HTTP " + statusCode + " response to request for " + deviceCheckServiceAddressURL.toExternalForm());
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceCheckAddressNotFound);
                    default:
                        // Set the device state to OK for all other responses
                        result.deviceState = DeviceManagementConstants.DeviceState.OK;
                        m_logger.d("Received HTTP " + statusCode + " response to request for " + deviceCheckServiceAddressURL.toExternalForm());
                        break;
                }
            } else {
                // An I/O failure such as no network is tolerated and reported as OK, so a check
                // that cannot reach the server does not fail; every other failure status is thrown
                // with the response.
                if (response.getStatus() == AsyncTaskStatus.StatusIOException) {
                    m_logger.w("Error in doing device check, AsyncTaskStatus.StatusIOException.Ignoring this.");
                    result.deviceState = DeviceManagementConstants.DeviceState.OK;
                } else {
                    throw new DeliveryServicesException(response);
                }
            }
        } finally {
            if (response != null) {
                response.consume();
            }
        }
        return result;
    }

    /**
     * Joins the list with ", ", for example ["sales", "hr"] gives "sales, hr". An empty list gives
     * "", a null list gives "" after logging, and null elements appear as the text "null".
     */
    public static String getCommaSeparatedAccountNames(ArrayList<String> accountNamesList) {
        final StringBuilder accountNames = new StringBuilder();

        if (accountNamesList != null) {
            for (String accountName : accountNamesList) {
                accountNames.append(accountName).append(", ");
            }
            int accountNamesStrLength = accountNames.length();

            // The length check keeps the delete from running on an empty builder, where start
            // would be -2.
            if (accountNamesStrLength > 0) {
                // Removes only the trailing ", " left after the last name.
                accountNames.delete(accountNamesStrLength - 2, accountNamesStrLength);
            }
        } else {
            m_logger.e("getCommaSeparatedAccountNames : Account names list is null");
        }

        return accountNames.toString();
    }

    /**
     * Platform is fixed to "Android", the model comes from Build.MODEL and the OS version from
     * StoreFrontUtilities; only the mobile identity varies by enrollment.
     */
    private static DevicePropertiesDto getDeviceProperties(Context context, String hashedDeviceToken) {
        /*
		 * Mobile Identity for the device. Mobile Identity is same as the DeviceToken if the device is not
		 * MDM enrolled or no MDM device id is available.
		 */
        return new DevicePropertiesDto("Android", Build.MODEL, StoreFrontUtilities.getCurrentOSVersion(), getMobileIdentity(context, hashedDeviceToken));
    }

    /**
     * Chooses the identity sent with device properties: the MDM device ID when the context is
     * non-null and the device is MDM enrolled, otherwise the hashed token.
     */
    public static String getMobileIdentity(Context context, String hashedDeviceToken) {
        String mobileIdentity = hashedDeviceToken;
        if (context != null && WorkUtils.isMDMEnrolled(context)) {
            mobileIdentity = WorkUtils.getDeviceId(context);
        }
        // An enrolled device that reports an empty MDM device ID falls back to the hashed token,
        // so the identity is empty only when the token is too.
        if (TextUtils.isEmpty(mobileIdentity)) {
            mobileIdentity = hashedDeviceToken;
        }

        return mobileIdentity;
    }
}
