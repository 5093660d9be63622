/*
 * Builds and posts token requests. The first overload wraps the lifetime, service type and service
 * URL in a RequestToken, passing an empty second argument. The second overload serialises that
 * request to XML and posts it with headers built from its arguments. Failures to build the XML or
 * the URL are not thrown: each comes back as a fresh DSHttpResponse that has processed the
 * exception.
 */
package com.pelvaro.work.deliveryservices.tokenservice;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestToken;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.util.XmlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.impl.client.BasicCookieStore;
import org.w3c.dom.Document;

public class TokenServiceClient {
    /**
     * These are passed unchanged to RequestToken as its lifetime argument.
     */
    public static final String ONEHOURLIFETIME = "01:00:00";
    public static final String EIGHTHOURLIFETIME = "0.08:00:00";
    public static final String ACCEPT_ENGLISH_LANGUAGE_HEADER = "en";
    private static final String ACCEPTLANGUAGE = "Accept-Language";

    public static DSHttpResponse SendTokenRequest(DSHttpClient dsHttpClient, String url,
            String tokenServiceType, String serviceURL, String lifeTime,
            String token, String languages, BasicCookieStore cookieContainer,
            String[] acceptHeaders, Map<String,String> additionalHeaders) {

        RequestToken requestToken = new RequestToken(lifeTime, "", tokenServiceType, serviceURL);
        return SendTokenRequest(dsHttpClient, url, requestToken, token, languages, cookieContainer, acceptHeaders, additionalHeaders);
    }

    public static DSHttpResponse SendTokenRequest(DSHttpClient dsHttpClient, String url, RequestToken requestToken,
            String token, String languages, BasicCookieStore cookieContainer,
            String[] acceptHeaders, Map<String,String> additionalHeaders) {
        DSHttpResponse response;

        HttpRequestParameters params = new HttpRequestParameters();
        params.setContentType("application/vnd.citrix.requesttoken+xml");
        // The accept values are joined with commas and no spaces. count holds how many values
        // remain, so no separator follows the last one: {"a","b"} gives "a,b". A null or empty
        // array sets no accept type.
        if (acceptHeaders != null && acceptHeaders.length > 0) {
            int count = acceptHeaders.length;
            StringBuilder acceptHeaderSB = new StringBuilder();
            for (String s : acceptHeaders) {
                count--;
                acceptHeaderSB.append(s);
                if (count > 0) {
                    acceptHeaderSB.append(",");
                }
            }
            params.setAcceptType(acceptHeaderSB.toString());
        }
        // Accept-Language is added only when languages is non-null and non-empty.
        if (!TextUtils.isEmpty(languages)) {
            params.addHeader(ACCEPTLANGUAGE, languages);
        }
        params.addHeaders(additionalHeaders);
        
        // A null or empty token leaves the request without one.
        if (!TextUtils.isEmpty(token)) {
            params.setToken(token);
        }

        try {
            // The body of the request is the RequestToken serialised to an XML string.
            Document doc = requestToken.getAsXmlDocument();
            String xmlRequest = XmlUtils.getAsXmlString(doc);
            // new URL can throw MalformedURLException here, before any request is made.
            response = dsHttpClient.post(new URL(url), params, xmlRequest);
            return response;
        } catch (ParserConfigurationException e) {
            response = new DSHttpResponse();
            response.processException(e);
            return response;
        } catch (TransformerException e) {
            response = new DSHttpResponse();
            response.processException(e);
            return response;
        } catch (MalformedURLException e) {
            response = new DSHttpResponse();
            response.processException(e);
            return response;
        }
    }
}
