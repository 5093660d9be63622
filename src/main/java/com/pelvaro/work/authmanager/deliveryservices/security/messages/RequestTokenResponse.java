package com.pelvaro.work.authmanager.deliveryservices.security.messages;

import android.text.TextUtils;

import java.io.Serializable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * This object contains parsed response to a request token request
 * which is obtained at the end of the Access Gateway authentication.
 */
public class RequestTokenResponse implements Serializable {

    /**
     * Changing this value makes instances serialized with the current value unreadable.
     */
    private static final long serialVersionUID = 1L;

    // XPath expressions for parsing the response to the request token request.
    private static final String expiryQuery = "//requesttokenresponse/expiry";
    /**
     * Each query starts with //, so the element is found at any depth. When several elements
     * match, the text of the first in document order is used.
     */
    private static final String lifetimeQuery = "//requesttokenresponse/lifetime";
    private static final String issuedQuery = "//requesttokenresponse/issued";
    private static final String forServiceQuery = "//requesttokenresponse/for-service";
    private static final String tokenTemplateQuery = "//requesttokenresponse/token-template";
    private static final String tokenQuery = "//requesttokenresponse/token";
    private static final String forServiceUrlQuery = "//requesttokenresponse/for-service-url";

    // Content type for the HTTP requests
    public static final String ContentType = "application/vnd.citrix.requesttokenresponse+xml";

    private String m_expiry; // Expiry date time
    private String m_lifetime; // Lifetime
    private String m_issued; // Creation date/time

    /**
     * Only these two fields start as "". On an instance not built by createFromDocument, the
     * others stay null and isValid returns false.
     */
    private String m_serviceId = ""; // Service id for which this token was requested
    private String m_tokenTemplate = ""; // Template of the returned token
    private String m_token; // The token
    private String m_forServiceUrl; // Service URL for which this token was issued

    /**
     * Creates the RequestTokenResponse object out of the provided parsed Document.
     *
     * @param doc This the parsed Document that is expected to contain the response to a
     * token request.
     *
     * @return The RequestTokenResponse object.
     *
     * @throws XPathExpressionException
     */
    public static RequestTokenResponse createFromDocument(Document doc) throws XPathExpressionException {

        // This factory is the only place that fills the fields, since there are no setters.
        RequestTokenResponse response = new RequestTokenResponse();

        XPath xpath = XPathFactory.newInstance().newXPath();

        // A STRING result is "" for a missing element, never null, so every field is non-null
        // after these calls.
        response.m_expiry = (String) xpath.evaluate(expiryQuery, doc, XPathConstants.STRING);
        response.m_lifetime = (String) xpath.evaluate(lifetimeQuery, doc, XPathConstants.STRING);
        response.m_issued = (String) xpath.evaluate(issuedQuery, doc, XPathConstants.STRING);
        response.m_serviceId = (String) xpath.evaluate(forServiceQuery, doc, XPathConstants.STRING);
        response.m_tokenTemplate = (String) xpath.evaluate(tokenTemplateQuery, doc, XPathConstants.STRING);
        response.m_token = (String) xpath.evaluate(tokenQuery, doc, XPathConstants.STRING);
        response.m_forServiceUrl = (String) xpath.evaluate(forServiceUrlQuery, doc, XPathConstants.STRING);

        return response;
    }

    /**
     * Checks if the object is valid.
     *
     * @return true if valid.
     */
    public boolean isValid() {

        // The token template may be empty, and forServiceUrl is not checked. Every other field
        // must be non-empty.
        return !TextUtils.isEmpty(m_serviceId) && !TextUtils.isEmpty(m_token) && (m_tokenTemplate != null) && !TextUtils.isEmpty(m_expiry)
               && !TextUtils.isEmpty(m_issued) && !TextUtils.isEmpty(m_lifetime);

    }

    /**
     * Gets the returned token string.
     *
     */
    public String getToken() {

        return m_token;

    }

    /**
     * Gets the Expiry string.
     *
     */
    public String getExpiry() {

        return m_expiry;

    }

    /**
     * Gets the Issued string.
     *
     */
    public String getIssued() {

        return m_issued;

    }

    /**
     * Gets the Lifetime string.
     *
     */
    public String getLifetime() {

        return m_lifetime;

    }

    /**
     * Gets the returned token template string.
     *
     */
    public String getTokenTemplate() {

        return m_tokenTemplate;

    }

    /**
     * Gets the Service Id string.
     */
    public String getServiceId() {

        return m_serviceId;

    }

    /**
     * Gets the Service Url string.
     */
    public String getForServiceUrl() {

        return m_forServiceUrl;

    }
}
