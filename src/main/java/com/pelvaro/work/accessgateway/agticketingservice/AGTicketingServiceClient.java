/*
 * Requests a one-time URL from the gateway's ticketing endpoint for a URL the caller supplies.
 * getOnetimeUrl builds the endpoint address from the gateway's protocol, host and port and
 * Base64-encodes the target URL into the query string. It posts with no body through post and
 * expects a 200 reply whose body is "Y:" followed by the new URL. post takes the client and
 * headers from the auth handler on each attempt. On a 403, on a 302 marked as an expired cookie,
 * or on a retriable SSL failure, post re-authenticates or refetches the certificate and then calls
 * itself once more with retryCount raised to 1.
 */
package com.pelvaro.work.accessgateway.agticketingservice;

import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.work.accessgateway.AGHttpClient;
import com.pelvaro.work.authmanager.accessgateway.AGEnterpriseEdition;
import com.pelvaro.work.certificatehandling.CertificateUtility;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class AGTicketingServiceClient {
    private final static Logger m_logger = Logger
            .getLogger(AGTicketingServiceClient.class);

    private final static String AG_TICKETING_SERVICE_SUFFIX = "/AGServices/ticketing?";
    private final static String SECURE_BROWSE_SUFFIX = "securebrowse=Y&";
    private final static String URL_SUFFIX = "url=";
    private final static String PREFIX_Y = "Y:";

    private DeliveryServiceClient.ISFAuthHandler m_sfAuthHandler;
    private String m_gatewayAddress;

    public AGTicketingServiceClient(String gatewayAddress, DeliveryServiceClient.ISFAuthHandler sfAuthHandler) {
        m_gatewayAddress = gatewayAddress;
        m_sfAuthHandler = sfAuthHandler;
    }

    /**
     * Returns null, with no exception, when the reply is 200 with an empty body. Every other
     * failure surfaces as DeliveryServicesException.
     */
    public URL getOnetimeUrl(DSClientExecutionContext context, String originalURL, boolean bSecureBrowseEnabled) throws DeliveryServicesException {

        URL oneTimeURL = null;
        DSHttpResponse response = null;
        try {

            // A null or empty target URL fails with StatusErrorOther before any network call is
            // made.
            if (TextUtils.isEmpty(originalURL)) {
                m_logger.e("getOnetimeUrl : Not authenticated to AG");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
            }
            URL agTicketingServiceURL = null;

            URL gatewayURL = new URL(m_gatewayAddress);
            String urlSuffix;
            // With the secure-browse flag the suffix becomes
            // "/AGServices/ticketing?securebrowse=Y&url=" plus the encoded text; without it, the
            // "securebrowse=Y&" part is left out.
            String encodedURL = Base64.encodeToString(originalURL.getBytes("UTF-8"), Base64.NO_WRAP);
            if (bSecureBrowseEnabled) {
                urlSuffix = AG_TICKETING_SERVICE_SUFFIX + SECURE_BROWSE_SUFFIX + URL_SUFFIX + encodedURL;
            } else {
                urlSuffix = AG_TICKETING_SERVICE_SUFFIX + URL_SUFFIX + encodedURL;
            }
            // Only the protocol, host and port of the configured address are kept, so any path in
            // it is dropped; a port of -1 means the address had no explicit port.
            agTicketingServiceURL = new URL(gatewayURL.getProtocol(), gatewayURL.getHost(), gatewayURL.getPort(), urlSuffix);

            // A null payload and a retry count of 0 mark this as the first attempt, which allows
            // post one retry.
            response = post(context, agTicketingServiceURL, null, 0);
            int statusCode = response.getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    // Success
                    InputStream is = response.getContent();
                    if (is == null)
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);

                    String resContent = CtxIoUtils.toString(is);

                    // An empty body skips this block and leaves oneTimeURL null.
                    if (!TextUtils.isEmpty(resContent)) {
                        if (resContent.startsWith(PREFIX_Y)) {
                            String onetimeURL = resContent.substring(PREFIX_Y.length());
                            oneTimeURL = new URL(onetimeURL);
                        } else {
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
                        }

                        m_logger.d("getOnetimeUrl : One time URL from AG ticketing service received");
                    }

                    break;

                default:
                    m_logger.d("getOnetimeUrl : Unexpected response from AG ticketing service: " + statusCode);
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new DeliveryServicesException(e);

        } catch (IOException e) {
            e.printStackTrace();
            throw new DeliveryServicesException(e);
        } finally {
            // The response is released on success and on failure; the returned URL does not depend
            // on it afterwards.
            if (response != null) {
                response.consume();
            }
        }
        return oneTimeURL;
    }

    /**
     * Sends one POST and returns the response with its status untouched, except where a 403, a
     * cookie-expiry 302 or an SSL failure triggers a retry. Only a call with retryCount 0
     * recurses, so at most two requests are made.
     */
    private DSHttpResponse post(DSClientExecutionContext context, URL url, String payload, int retryCount) throws DeliveryServicesException {
        DSHttpResponse response = new DSHttpResponse();
        try {
            // The client is fetched on every call, so a retry uses whatever client and headers the
            // handler holds after re-authentication.
            AGHttpClient agHttpClient = m_sfAuthHandler.getAGHttpClient(context);
            // Missing gateway headers are reported as StatusErrorInvalidAGCookie without sending
            // the request.
            if (agHttpClient.m_AGHeaders == null || agHttpClient.m_AGHeaders.isEmpty()) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAGCookie);
            }
            HttpRequestParameters params = new HttpRequestParameters();
            params.addHeaders(agHttpClient.m_AGHeaders);
            response.setHttpResponse(HttpHelpers.post(agHttpClient.m_httpClient, url, params, payload));
            int statusCode = response.getStatusCode();
            // If the operation was cancelled, the finally block releases the response before the
            // cancellation exception propagates; otherwise the response stays open for the caller.
            boolean bCancelled = true;
            try {
                context.throwIfCancelled();
                bCancelled = false;
            } finally {
                if (bCancelled) {
                    response.consume();
                }
            }
            switch (statusCode) {
                case HttpStatus.SC_FORBIDDEN:
                    // On the retry a 403 is returned to the caller as is, and getOnetimeUrl then
                    // treats it as an unexpected status.
                    if (retryCount > 0) {
                        break;
                    }
                    // Could be access denied response due to failure of StoreFront passthrough operation over existing AG session.
                    // Retry full AAA with AG
                    response.consume();
                    // The old response is released first, and the recursive result replaces it as
                    // the value this call returns.
                    m_sfAuthHandler.reAuthenticateWithAG(context);
                    context.throwIfCancelled();
                    retryCount++;
                    response = post(context, url, payload, retryCount);
                    break;
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    // Only a 302 that this check marks as StatusErrorInvalidAGCookie leads to a
                    // retry; any other 302 is logged and returned.
                    AGEnterpriseEdition.checkAndMarkCookieExpiry(response);
                    // The first two branches break, so the re-authentication after the unbraced
                    // else runs only for an expired cookie on the first attempt.
                    if (response.getStatus() != AsyncTaskStatus.StatusErrorInvalidAGCookie) {
                        m_logger.e("Received unexpected 302 response");
                        break;
                    } else if (retryCount > 0) {
                        break;
                    } else
                        response.consume();
                    // Could be response due to AG cookie timeout, retire full AAA with AG
                    m_sfAuthHandler.reAuthenticateWithAG(context);
                    context.throwIfCancelled();
                    retryCount++;
                    response = post(context, url, payload, retryCount);
                    break;
            }
        }
        // Handle valid SSL cases
        catch (SSLProtocolException e) {
            // This catch must stay ahead of the SSLException catch because SSLProtocolException is
            // its subclass. The certificate is refetched even when no retry follows, and
            // cancellation is checked before and after the refetch.
            context.throwIfCancelled();
            m_sfAuthHandler.refetchCertificate(context);
            context.throwIfCancelled();
            if (retryCount > 0) {
                throw new DeliveryServicesException(e);
            } else {
                retryCount++;
                response = post(context, url, payload, retryCount);
            }
        } catch (SSLException e) {
            // Failures of the certificate check are never retried; other SSL failures refetch the
            // certificate and retry once.
            if (CertificateUtility.isCtxCertificateCheckException(e)) {
                throw new DeliveryServicesException(e);
            } else {
                context.throwIfCancelled();
                m_sfAuthHandler.refetchCertificate(context);
                context.throwIfCancelled();
                if (retryCount > 0) {
                    throw new DeliveryServicesException(e);
                } else {
                    retryCount++;
                    response = post(context, url, payload, retryCount);
                }
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException and URISyntaxException are wrapped without a retry. The
            // ClientProtocolException catch must precede the IOException catch, since it is a
            // subclass of IOException.
            throw new DeliveryServicesException(e);
        } catch (URISyntaxException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            // An IOException that the utility recognises as an SSL failure follows the same
            // refetch-and-retry-once rule as the SSL catches above; any other IOException is
            // wrapped.
            if (!CertificateUtility.isKnownSSLException(e)) {
                // non-SSL exception. should not happen
                throw new DeliveryServicesException(e);
            } else {
                if (CertificateUtility.isCtxCertificateCheckException(e)) {
                    throw new DeliveryServicesException(e);
                } else {
                    context.throwIfCancelled();
                    m_sfAuthHandler.refetchCertificate(context);
                    context.throwIfCancelled();
                    if (retryCount > 0) {
                        throw new DeliveryServicesException(e);
                    } else {
                        retryCount++;
                        response = post(context, url, payload, retryCount);
                    }
                }
            }
        }

        // Statuses other than 403 and 302, including 200, pass through untouched for the caller to
        // judge.
        return response;
    }
}
