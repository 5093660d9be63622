/*
 * Drives StoreFront explicit forms logon as a sequence of HTTP exchanges. Initialise stores the
 * HTTP client and endpoint settings, and Authenticate is then called once per step: first with
 * Login to send a token request, then with LoginAttempt, ChangePassword, ChangePasswordConfirm or
 * Cancel to post to URLs taken from the previous form reply. Each reply is sorted by its
 * Content-Type into either a parsed logon token or a parsed generic form, and returned in a
 * LoginRet. The postback and cancel URLs are kept in instance fields between calls, so one
 * instance must serve every step of a logon, and a form must have arrived before any step other
 * than Login.
 */
package com.pelvaro.work.authmanager.storefront;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.work.deliveryservices.tokenservice.TokenServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;

/**
 * Authenticates with StoreFront using Explicit Forms
 */
public class ExplicitAuthenticator {
    private static final Logger m_logger = Logger.getLogger(ExplicitAuthenticator.class);

    /**
     * Content type of a generic forms reply; it is advertised in the accepted types and matched by
     * prefix against the reply's Content-Type.
     */
    private static final String FormsProtocolContentType = "application/vnd.citrix.authenticateresponse-1+xml";

    private DSHttpClient m_dsHttpClient;

    /**
     * Set to true only by an Initialise call that passes every check; Authenticate reads it.
     */
    private boolean m_bInitialized;

    private String m_explicitLogonUrl;
    private String m_tokenServiceId;
    private String m_tokenServiceUrl;
    private String m_languagesHeader;
    private String m_lifeTime;
    /**
     * Cancel and postback URLs for the current form. Both are rebuilt each time a forms reply is
     * parsed and stay null until the first one arrives, so the posting steps depend on an earlier
     * Login that returned a form.
     */
    private String m_currentCancelUrl;
    private String m_currentFormsUrl;

    public void Initialise(DSHttpClient dsHttpClient, String explicitURL, String tokenServiceId, String tokenServiceUrl, String lifeTime, String languagesHeader) {
        // Cleared first, so a call that throws on a bad argument leaves the instance marked
        // uninitialised even if an earlier call succeeded.
        m_bInitialized = false;

        //Validate parameters
        if (TextUtils.isEmpty(explicitURL))
            throw new IllegalArgumentException("explicitUrl");
        if (TextUtils.isEmpty(tokenServiceUrl))
            throw new IllegalArgumentException("tokenServiceUrl");
        if (TextUtils.isEmpty(tokenServiceId)) {
            throw new IllegalArgumentException("tokenServiceId");
        }

        if (dsHttpClient == null) {
            throw new IllegalArgumentException("httpClient");
        }
        m_dsHttpClient = dsHttpClient;
        m_explicitLogonUrl = explicitURL;
        m_tokenServiceId = tokenServiceId;
        m_tokenServiceUrl = tokenServiceUrl;
        // languagesHeader and lifeTime are not checked and may be stored as null or empty.
        m_languagesHeader = languagesHeader;
        m_lifeTime = lifeTime;

        m_bInitialized = true;
    }

    /**
     * Performs the one step chosen by action and reports failures through the result's status
     * rather than by throwing. formsParameters are sent with Login and posted with the form steps;
     * Cancel ignores them. A token reply sets ProtocolState to TokenReceived and fills
     * PrimaryToken. A form reply sets it to FormReceived and fills parser.
     */
    public LoginRet Authenticate(ActionType action, Map<String, String> formsParameters) {
        LoginRet result = new LoginRet();

        if (!m_bInitialized) {
            result.setStatus(AsyncTaskStatus.StatusClientUninitializedException);
        }

        DSHttpResponse response = null;
        try {
            // Accepted reply types for the first token request: a token, a generic form or plain
            // XML.
            String[] contentTypesAccepted = new String[] {"application/vnd.citrix.requesttokenresponse+xml",
                    ExplicitAuthenticator.FormsProtocolContentType, "text/xml"};
            switch (action) {
                case Login:
                    response = TokenServiceClient.SendTokenRequest( m_dsHttpClient, m_explicitLogonUrl, m_tokenServiceId, m_tokenServiceUrl, m_lifeTime, null, m_languagesHeader, null, contentTypesAccepted, formsParameters );
                    break;
                // The three form steps share one request shape: the fields are posted URL-encoded
                // to the postback URL from the last form.
                case LoginAttempt:
                case ChangePassword:
                case ChangePasswordConfirm:
                    String acceptsHeader = "application/vnd.citrix.requesttokenresponse+xml, text/xml , " + ExplicitAuthenticator.FormsProtocolContentType;
                    String contentTypeHeader = "application/x-www-form-urlencoded";
                    HttpRequestParameters options = new HttpRequestParameters(acceptsHeader,contentTypeHeader, null);
                    response = m_dsHttpClient.post(new URL(m_currentFormsUrl), options, formsParameters );
                    break;
                // Cancel posts no body, only the accept and content type headers, to the cancel
                // URL from the last form.
                case Cancel:
                    String formData = null;
                    acceptsHeader = "application/vnd.citrix.requesttokenresponse+xml, text/xml , " +  ExplicitAuthenticator.FormsProtocolContentType;
                    contentTypeHeader = "application/x-www-form-urlencoded";
                    options = new HttpRequestParameters(acceptsHeader,contentTypeHeader, null);
                    response = m_dsHttpClient.post(new URL(m_currentCancelUrl), options, formData );
                    break;
                default:
                    result.setStatus(AsyncTaskStatus.StatusErrorUnsupportedAction);
                    break;
            }
            String contentType;
            // A null response and a response that is not successful both end here, and nothing is
            // parsed.
            if ((response == null) || (!response.isSuccess())) {
                m_logger.e("Received null response to token request" );
                result.setStatus(AsyncTaskStatus.StatusUnexpectedResponseToTokenRequest);
            }
            else {
                // status code 200
                switch (response.getStatusCode()){
                    // Only status 200 is parsed; any other status that counted as success is
                    // reported as an unexpected content type.
                    case 200:
                        try
                        {
                            Header header = response.getFirstHeader("Content-Type");

                            if ( header != null){
                                contentType = header.getValue();

                                // Matched by prefix, so parameters such as a charset after the
                                // media type are still accepted.
                                if (contentType.startsWith("application/vnd.citrix.requesttokenresponse+xml"))
                                {
                                    XMLReadResult xmlReadResult = XmlUtils.readXml(response.getContent());

                                    if(xmlReadResult.isSuccess()) {
                                        RequestTokenResponse response1 = RequestTokenResponse.createFromDocument(xmlReadResult.getDocument());
                                        m_logger.d("Received logon token" );
                                        result.ProtocolState = ExplicitState.TokenReceived;
                                        result.PrimaryToken = response1;
                                    }
                                    else {
                                        // When the XML cannot be read, the reader's status is
                                        // copied and ProtocolState stays UnInitialised.
                                        result.copyResult(xmlReadResult);
                                    }
                                }
                                else if (contentType.startsWith(FormsProtocolContentType))
                                {
                                    XMLReadResult xmlReadResult = XmlUtils.readXml(response.getContent());

                                    if( xmlReadResult.isSuccess() ){
                                        result.parser = GenericFormsParser.createFromDocument(xmlReadResult.getDocument());
                                        result.ProtocolState = ExplicitState.FormReceived;
                                        m_logger.d("Received generic forms protocol response" );

                                        //build urls for postback and cancel actions
                                        URL authUrl = new URL(m_explicitLogonUrl);
                                        URL postbackUrl = new URL(authUrl.getProtocol(), authUrl.getHost(), authUrl.getPort() ,result.parser.getPostbackPath());
                                        URL cancelUrl = new URL(authUrl.getProtocol(), authUrl.getHost(), authUrl.getPort(), result.parser.getCancelPostbackPath());

                                        // Stored for the next LoginAttempt, ChangePassword,
                                        // ChangePasswordConfirm or Cancel call on this instance.
                                        m_currentFormsUrl =  postbackUrl.toExternalForm();
                                        m_currentCancelUrl = cancelUrl.toExternalForm();
                                    }
                                    else {
                                        result.copyResult(xmlReadResult);
                                    }

                                }
                                else {
                                    m_logger.e("Unknown content type " + contentType + " received" );
                                    if (null != response)
                                    {
                                        result.setStatus(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                                    }
                                }
                            }
                            else {
                                m_logger.e("No Content-Type header received!" );
                                result.setStatus(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                            }
                        }
                        catch (XPathExpressionException e)
                        {
                            result.processException(e);
                        } catch (IOException e) {
                            result.processException(e);
                        }
                        break;
                    default:
                        result.setStatus(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                        break;
                }

                // Reached for every non-null successful response, whatever was parsed, and
                // releases it.
                response.consume();
            }
        } catch (MalformedURLException e) {
            // Raised when the forms URL, the cancel URL or the logon URL used to build them is not
            // a valid URL; processException turns it into the result's status.
            result.processException(e);
        }

        return result;
    }
}
