/*
 * Asks the server's token validation endpoint who the current token belongs to. The endpoint URL
 * is built from the server address, then the inherited get issues the request with the claims
 * identity media type, and the XML body is parsed into a ClaimsPrincipal whose identity name is
 * returned. A value comes back only from a successful response with status 200, a matching
 * Content-Type, readable XML and a non-empty name. Every other outcome throws
 * DeliveryServicesException. The response is consumed on every path once get has returned.
 */
package com.pelvaro.work.deliveryservices.tokenvalidationservice;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.tokenvalidationservice.parser.ClaimsPrincipalParser;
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

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;

public class TokenValidationServiceClient extends DeliveryServiceClient {

    /**
     * This path replaces any path or query in the configured server address; only its protocol,
     * host and port are kept.
     */
    private static final String TVS_SUFFIX = "/Citrix/Authentication/auth/v1/token/validate";
    private static final String CLAIMS_IDENTITY_XML = "application/vnd.citrix.claimsidentity+xml";

    private static final Logger m_logger = Logger.getLogger("TokenValidationServiceClient");

    public TokenValidationServiceClient(String serverAddress, DeliveryServiceClient.ISFAuthHandler authHandler) {
        super(serverAddress, authHandler);
    }

    public String getUserName(DSClientExecutionContext context) throws DeliveryServicesException {
        String contentType = null;
        String userName = "";

        URL tokenServiceAddress = getTokenValidationServiceAddress(m_serverAddress);
        // The same media type is checked later against the Content-Type of the response.
        HttpRequestParameters param = new HttpRequestParameters(null,
            CLAIMS_IDENTITY_XML, null);

        // m_serverAddress and get come from the superclass. The server address is set there by the
        // constructor.
        DSHttpResponse response = get(context, tokenServiceAddress, param);
        try {
            // A failed response is wrapped in the exception whole, before its status code is read.
            if (!response.isSuccess()) {
                m_logger.e("Token validation failed");
                throw new DeliveryServicesException(response);
            } else {
                int statusCode = response.getStatusCode();
                // Only 200 yields a name. Any other code that reaches here, such as 204, goes to
                // default and throws.
                switch (statusCode) {
                    case HttpStatus.SC_OK:
                        m_logger.d("Received HTTP 200 response with claims principal");
                        Header header = response.getFirstHeader(HTTP.CONTENT_TYPE);
                        if (header != null) {
                            contentType = header.getValue();
                        }

                        // startsWith lets parameters follow the media type, so a value with ";
                        // charset=utf-8" appended still matches.
                        if (contentType != null
                                && (contentType.startsWith(CLAIMS_IDENTITY_XML) || contentType.startsWith(CLAIMS_IDENTITY_XML))) {
                            InputStream is = response.getContent();
                            XMLReadResult xmlReadResult = (XmlUtils.readXml(is));
                            // Any read status other than StatusSuccess is reported as an
                            // unexpected response and not as the read error.
                            if (xmlReadResult.getStatus() != AsyncTaskStatus.StatusSuccess) {
                                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedTokenValidationServiceResponse);
                            }
                            ClaimsPrincipal claimsPrincipal = ClaimsPrincipalParser.getClaimsPrincipal(xmlReadResult.getDocument());
                            userName = claimsPrincipal.getIdentityName();
                            // A null or empty identity name counts as an unexpected response, so
                            // callers never receive an empty user name.
                            if (TextUtils.isEmpty(userName)) {
                                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedTokenValidationServiceResponse);
                            }
                        } else {
                            m_logger.e("Unexpected response header :" + (contentType == null ? "No Content-Type returned" : contentType));
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedTokenValidationServiceResponse);
                        }
                        break;
                    default:
                        m_logger.e("Received unexpected HTTP " + statusCode + " response");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedTokenValidationServiceResponse);
                }
            }
        } catch (IOException e) {
            // An IOException from reading the content is wrapped in a DeliveryServicesException.
            throw new DeliveryServicesException(e);
        } finally{
            if (response != null){
                response.consume();
            }
        }

        return userName;
    }

    private static URL getTokenValidationServiceAddress(String serverAddress) throws DeliveryServicesException {
        try {
            URL serverAddressUrl = new URL(serverAddress);
            return new URL(serverAddressUrl.getProtocol(), serverAddressUrl.getHost(),
                    serverAddressUrl.getPort(),TVS_SUFFIX);
        } catch (MalformedURLException e) {
            // A malformed server address fails here, before any request is sent.
            throw new DeliveryServicesException(e);
        }
    }

}
