package com.pelvaro.work.deliveryservices.utilities;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * The HttpRequestParameters defines parameters impacting the HTTP request. It contains the accept
 * and content types, as well as the authentication token information and redirection indication
 * for the HTTP request.
 */
public class HttpRequestParameters {
    // holds any Citrix specific headers
    private Map<String, String> m_headers = new HashMap<String, String>();
    // these can be null
    private String m_accept;
    /**
     * Stays null unless set. Then no Content-Type header is added to the request.
     */
    private String m_contentType;
    // holds the Citrix AuthToken, sent in the Authorization header when set
    private String m_citrixAuthToken;
    /**
     * Defaults to false, so requests built with these parameters do not follow redirects unless
     * setRedirection(true) is called.
     */
    private boolean m_handleRedirects = false;

    /**
     * 
     * @param accept - Value of "Accept:" HTTP header
     * @param contentType - Value of "Content-Type:" HTTP header
     */
    public HttpRequestParameters(String accept, String contentType) {
        m_accept = accept;
        m_contentType = contentType;
    }

    /**
     * 
     * @param accept - Value of "Accept:" HTTP header
     * @param contentType - Value of "Content-Type:" HTTP header
     * @param extraHeaders - Dictionary to extra HTTP headers (name, value pairs).
     */
    public HttpRequestParameters(String accept, String contentType, Map<String, String> extraHeaders) {
        m_accept = accept;
        m_contentType = contentType;

        if (extraHeaders != null) {
            // The caller's map is kept as is, not copied. Later addHeader calls write into that
            // same map, and outside changes to it show up here.
            m_headers = extraHeaders;
        }
    }

    /**
     * Constructor a request parameter object using name/value pairs for a number of HTTP headers
     * 
     * @param headers - Dictionary to extra HTTP headers (name, value pairs).
     */
    public HttpRequestParameters(Map<String, String> headers) {
        if (headers != null) {
            m_headers = headers;
        }
    }

    /**
     * Default constructor.
     */
    public HttpRequestParameters() {
    }

    /**
     * Sets the content type for the request
     */
    public void setContentType(String contentType) {
        // Empty or null values are rejected here, although the constructors accept null.
        if (TextUtils.isEmpty(contentType)) {
            throw new IllegalArgumentException();
        }
        m_contentType = contentType;
    }

    /**
     * Sets the Accept type for the request
     */
    public void setAcceptType(String acceptType) {
        if (TextUtils.isEmpty(acceptType)) {
            throw new IllegalArgumentException();
        }
        m_accept = acceptType;
    }

    // default to Accept everything if not set
    public String getAcceptType() {
        String acceptType = "*/*";
        if (!TextUtils.isEmpty(m_accept)) {
            acceptType = m_accept;
        }
        return acceptType;
    }

    public String getContentType() {
        return m_contentType;
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            Set<Map.Entry<String, String>> headerNameValueSet = headers.entrySet();
            for (Map.Entry<String, String> headerNameValue : headerNameValueSet) {
                m_headers.put(headerNameValue.getKey(), headerNameValue.getValue());
            }
        }
    }

    public void addHeader(String key, String value) {
        m_headers.put(key, value);
    }

    public void addHeadersToRequest(HttpRequestBase request) {
        // Order matters: setHeader replaces by name. Extra headers can override Accept,
        // Content-Type and Accept-Language, and the token then overrides any Authorization entry.
        addCommonHeaders(request);

        addCitrixHeaders(request);
    }

    private void addCommonHeaders(HttpRequestBase request) {
        // set the common request headers
        request.setHeader(new BasicHeader("Accept", getAcceptType()));

        String contentType = this.getContentType();
        if (!TextUtils.isEmpty(contentType)) {
            request.setHeader(new BasicHeader("Content-Type", contentType));
        }

        request.setHeader(new BasicHeader("Accept-Language", HttpUtilities.getAcceptLanguage()));
    }

    private void addCitrixHeaders(HttpRequestBase request) {
        // set custom HTTP headers inside HTTP request
        Set<Map.Entry<String, String>> headerNameValueSet = m_headers.entrySet();
        for (Map.Entry<String, String> headerNameValue : headerNameValueSet) {
            request.setHeader(headerNameValue.getKey(), headerNameValue.getValue());
        }

        // set Authorization header if a token is present
        String citrixAuthToken = getCitrixAuthToken();
        // A null or empty token leaves any Authorization value from m_headers in place.
        if (!TextUtils.isEmpty(citrixAuthToken)) {
            request.setHeader("Authorization", "CitrixAuth " + citrixAuthToken);
        }
    }

    public String getCitrixAuthToken() {
        return m_citrixAuthToken;
    }

    public void setToken(String token) {
        m_citrixAuthToken = token;
    }

    /**
     * Indicates if HTTP redirection is enabled for this request
     */
    public boolean isRedirectionEnabled() {
        return m_handleRedirects;
    }

    /**
     * Enables or disables redirection for HTTP requests associated with the current set of request
     * parameters
     */
    public void setRedirection(boolean enabled) {
        m_handleRedirects = enabled;
    }
}
