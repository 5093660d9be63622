/*
 * Sends GET and POST requests to a delivery-services server through HTTP clients supplied by an
 * ISFAuthHandler, attaching a secondary token to each request. Each request method sets the token
 * via getTokenString, sends once, then hands the response to checkAndAuthenticate; if that reports
 * the error was resolved (AG re-authentication, an answered server challenge, network
 * recalibration or a certificate refetch), the request is sent exactly once more and that second
 * response is returned unchecked. The token and a stored challenge are shared state: a received
 * challenge is kept with its reason set to "notoken", so a later call that finds the token empty
 * can answer it again to obtain one. Token methods are synchronized; the challenge accessors are
 * not.
 */
package com.pelvaro.work.deliveryservices;

import android.text.TextUtils;

import com.pelvaro.work.Result;
import com.pelvaro.work.accessgateway.AGHttpClient;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

public class DeliveryServiceClient {
    private static final Logger logger = Logger.getLogger("DeliveryServiceClient");
    /**
     * Starts as an empty response and is only replaced through setToken or clearToken, so it is
     * never null.
     */
    private RequestTokenResponse m_secondaryToken = new RequestTokenResponse();
    /**
     * Null means no challenge is stored; otherwise getTokenString answers it whenever the current
     * token string is empty.
     */
    private CitrixAuthChallenge mNoTokenServiceChallenge = null;

    /**
     * Provides the HTTP clients and performs every authentication and recovery step on behalf of
     * this class.
     */
    private ISFAuthHandler m_authHandler;
    protected String m_serverAddress;


    /* this class serves as a callback for the Storefront Authentication Handler implementing classes
    * so that it can use the common operations from the callers of this classes */
    public interface ISFAuthHandler {
        void clearTokensChallengesAndProtocolList(DSClientExecutionContext context);

        /**
         * The returned flag decides whether checkAndAuthenticate asks the caller to resend after a
         * network-related error.
         */
        boolean doNetworkRecaliberation(DSClientExecutionContext context) throws DeliveryServicesException;

        AGHttpClient getAGHttpClient(DSClientExecutionContext context);

        DSHttpClient getDSHttpClient(DSClientExecutionContext context);

        HttpClient getHttpClient(DSClientExecutionContext context);

        RequestTokenResponse handleStoreFrontChallenge(DSClientExecutionContext context, CitrixAuthChallenge citrixAuthChallenge, SignInActivity.UserInputData userInputData) throws DeliveryServicesException;

        void reAuthenticateWithAG(DSClientExecutionContext context) throws DeliveryServicesException;

        void refetchCertificate(DSClientExecutionContext context) throws DeliveryServicesException;
    }

    public DeliveryServiceClient(String serverAddress,
                                 ISFAuthHandler authHandler) {
        m_serverAddress = serverAddress;
        m_authHandler = authHandler;
    }

    /**
     * Rejecting null keeps the invariant that m_secondaryToken always holds a response object.
     */
    public synchronized void setToken(RequestTokenResponse secondaryToken) {
        if (secondaryToken == null)
            throw new IllegalArgumentException("secondaryToken");
        m_secondaryToken = secondaryToken;
    }

    public synchronized void clearToken() {
        m_secondaryToken = new RequestTokenResponse();
    }

    /**
     * Drops both pieces of authentication state, so the next request goes out without a token and
     * without a stored challenge to answer.
     */
    public synchronized void reset() {
        clearToken();
        setNoTokenServiceChallenge(null);
    }

    /**
     * Takes over the other client's token object and challenge by reference; the other client's
     * token is never null, so setToken does not throw here.
     */
    public synchronized void copyFrom(DeliveryServiceClient client) {
        setToken(client.getToken());
        setNoTokenServiceChallenge(client.getNoTokenServiceChallenge());
    }

    protected synchronized RequestTokenResponse getToken() {
        return m_secondaryToken;
    }

    // returns the token to use for the calls.  If it's empty and a no-token challenge is stored, this will challenge and obtain one
    public synchronized String getTokenString(DSClientExecutionContext context,
                                              SignInActivity.UserInputData userInputData) {
        String secondaryToken = m_secondaryToken.getToken();
        // TextUtils.isEmpty covers both a null and an empty token string.
        if (TextUtils.isEmpty(secondaryToken)) {
            if (mNoTokenServiceChallenge != null) {
                try {
                    // Answers the stored challenge, which may prompt the user, and stores the
                    // resulting token for later calls.
                    RequestTokenResponse newToken = m_authHandler.handleStoreFrontChallenge(context, mNoTokenServiceChallenge, userInputData);
                    setToken(newToken);
                    secondaryToken = newToken.getToken();
                } catch (DeliveryServicesException e) {
                    e.printStackTrace();
                    // On failure the handler clears its state and the empty token is returned, so
                    // the request is sent without one and may draw a fresh challenge.
                    m_authHandler.clearTokensChallengesAndProtocolList(context);
                }
            }
        }

        return secondaryToken;
    }

    public CitrixAuthChallenge getNoTokenServiceChallenge() {
        return mNoTokenServiceChallenge;
    }

    public void setNoTokenServiceChallenge(CitrixAuthChallenge mNoTokenServiceChallenge) {
        this.mNoTokenServiceChallenge = mNoTokenServiceChallenge;
    }

    protected DSHttpResponse get(DSClientExecutionContext context, URL url) throws DeliveryServicesException {
        HttpRequestParameters options = new HttpRequestParameters();
        return get(context, url, options);
    }

    protected DSHttpResponse get(DSClientExecutionContext context, URL url, HttpRequestParameters options) throws DeliveryServicesException {
        return get(context, url, options, null);
    }

    protected DSHttpResponse get(DSClientExecutionContext context, URL url, HttpRequestParameters options,
                                 SignInActivity.UserInputData userInputData) throws DeliveryServicesException {
        // Options given by the caller are changed in place: the token is written into them here
        // and may be replaced again during a challenge.
        if (options == null)
            options = new HttpRequestParameters();
        options.setToken(getTokenString(context, userInputData));
        DSHttpClient dsHttpClient = m_authHandler.getDSHttpClient(context);
        DSHttpResponse response = dsHttpClient.get(url, options);

        // Only one retry happens; if the resent request fails again, that response goes back to
        // the caller without another check.
        if (checkAndAuthenticate(url, response, context, options, userInputData)) {
            // There was an error received from the server or AG, but now we may have the information required to successfully make a connection
            // retry the request
            response = m_authHandler.getDSHttpClient(context).get(url, options);
        }
        return response;
    }
    // usage of this encourages encapsulation of httpclient from the using classes
    protected DSHttpResponse get(DSClientExecutionContext context, HttpContext httpContext, URL url, HttpRequestParameters options, SignInActivity.UserInputData userInputData) throws DeliveryServicesException {
        if (options == null)
            options = new HttpRequestParameters();
        options.setToken(getTokenString(context, userInputData));
        DSHttpClient dsHttpClient = m_authHandler.getDSHttpClient(context);
        DSHttpResponse response = dsHttpClient.get(httpContext, url, options);

        if (checkAndAuthenticate(url, response, context, options, userInputData)) {
            // There was an error received from the server or AG, but now we may have the information required to successfully make a connection
            // retry the request
            response = m_authHandler.getDSHttpClient(context).get(httpContext, url, options);
        }
        return response;
    }

    protected DSHttpResponse post(DSClientExecutionContext context, URL serviceUrl, HttpRequestParameters options, String data) throws DeliveryServicesException {
        if (options == null)
            options = new HttpRequestParameters();
        // POST requests pass no user input, so a challenge met here is answered without user input
        // data.
        options.setToken(getTokenString(context, null));
        DSHttpClient dsHttpClient = m_authHandler.getDSHttpClient(context);
        DSHttpResponse response = dsHttpClient.post(serviceUrl, options, data);
        // The same body string is sent on the retry.
        if (checkAndAuthenticate(serviceUrl, response, context, options, null)) {
            response = m_authHandler.getDSHttpClient(context).post(serviceUrl, options, data);
        }
        return response;
    }

    /**
     * Same flow as the string POST, with the body produced from an XML document producer on each
     * attempt.
     */
    protected DSHttpResponse post(DSClientExecutionContext context, URL serviceUrl, HttpRequestParameters options, IXmlDocumentProducer data) throws DeliveryServicesException {
        if (options == null)
            options = new HttpRequestParameters();
        options.setToken(getTokenString(context, null));
        DSHttpClient dsHttpClient = m_authHandler.getDSHttpClient(context);
        DSHttpResponse response = dsHttpClient.post(serviceUrl, options, data);
        if (checkAndAuthenticate(serviceUrl, response, context, options, null)) {
            response = m_authHandler.getDSHttpClient(context).post(serviceUrl, options, data);
        }
        return response;
    }

    /**
     * Same flow as the other POSTs, but with no request body.
     */
    protected DSHttpResponse post(DSClientExecutionContext context, URL serviceUrl, HttpRequestParameters options) throws DeliveryServicesException {
        if (options == null)
            options = new HttpRequestParameters();
        options.setToken(getTokenString(context, null));
        DSHttpClient dsHttpClient = m_authHandler.getDSHttpClient(context);
        DSHttpResponse response = dsHttpClient.post(serviceUrl, options);
        if (checkAndAuthenticate(serviceUrl, response, context, options, null)) {
            response = m_authHandler.getDSHttpClient(context).post(serviceUrl, options);
        }
        return response;
    }

    // true if error response was received was resolved by challenges etc. (caller must retry), and false if no such response was received
    private boolean checkAndAuthenticate(URL requestAddress, DSHttpResponse response, DSClientExecutionContext context,
                                         HttpRequestParameters options, SignInActivity.UserInputData userInputData) throws DeliveryServicesException {
        boolean tryAgain = false;
        boolean bSuccess = false;
        try {
            // Checking first means no re-authentication prompt starts once the operation has been
            // cancelled.
            context.throwIfCancelled();

            if (response.getStatus() == AsyncTaskStatus.StatusErrorInvalidAGCookie) {
                // reauthenticate with AG (prompt user if required)
                m_authHandler.reAuthenticateWithAG(context);
                // The failed response is consumed before the caller resends.
                response.consume();
                tryAgain = true;
            } else if (response.getStatus() == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
                // reauthenticate with StoreFront (prompt user if required)
                CitrixAuthChallenge authChallenge = response.getAuthChallenge();
                // Throws if the challenge cannot be answered; the finally block then consumes the
                // response.
                RequestTokenResponse newToken = m_authHandler.handleStoreFrontChallenge(context, authChallenge, userInputData);
                setToken(newToken);
                // keep the challenge as replacement and turn on the "notoken" flag
                response.consume();
                // clear it before the assignment
                if (mNoTokenServiceChallenge != null) {
                    // A previously stored challenge makes the handler clear its state after the
                    // new token is stored; the token is re-read below through getTokenString,
                    // which answers the new challenge again if the token came back empty.
                    m_authHandler.clearTokensChallengesAndProtocolList(context);
                }
                mNoTokenServiceChallenge = authChallenge;
                // Any other reason is overwritten, so the stored challenge is always marked
                // "notoken".
                if(!"notoken".equals(authChallenge.getReason())) {
                    mNoTokenServiceChallenge.setReason("notoken");
                }
                tryAgain = true; //need to continue
                // Need to set it again because it has been replaced.
                options.setToken(getTokenString(context, userInputData));
            } else if (Result.isNetworkRelatedError(response.getStatus())) {
                // When recalibration declines, the response is left unconsumed and tryAgain stays
                // false, so the caller returns this error response as is.
                tryAgain = m_authHandler.doNetworkRecaliberation(context);
                if (tryAgain)
                    response.consume();
            } else if (Result.isCertificateRelatedError(response.getStatus())) {
                logger.d("Certificate error: calling refetch certificate");
                m_authHandler.refetchCertificate(context);
                response.consume();
                tryAgain = true;
            } else if(!response.isSuccess()) {
                // Unhandled error status
                throw new DeliveryServicesException(response);
            }

            // Checked again because the recovery steps may prompt the user, and a cancel during
            // that prompt should stop the retry.
            context.throwIfCancelled();
            bSuccess = true;
        }
        finally {
            // Any exception, including a cancel, leaves bSuccess false, so the response is
            // consumed before the exception leaves this method.
            if (!bSuccess) {
                if(response != null)
                    response.consume();
            }
        }

        return tryAgain;
    }

    /**
     * Asks the handler's current client, so the answer can change if the handler supplies a
     * different client.
     */
    protected boolean isDeviceIdEmpty(DSClientExecutionContext context){
        DSHttpClient dsHttpClient = m_authHandler.getDSHttpClient(context);
        return dsHttpClient.isDeviceIdEmpty();
    }

    public String getServerAddress() {
        return m_serverAddress;
    }
}
