/*
 * Sends HTTP GET and POST requests through an Apache HttpClient, with the POST body taken from a
 * string, an XML document producer or a form map. Every public overload builds an HttpGet or
 * HttpPost and hands it to executeHttpRequest. That method applies the optional
 * HttpRequestParameters headers and redirect setting, sets the URI and executes the request. The
 * XML overload serialises its document and delegates to the string overload. Only the third get
 * overload passes an HttpContext; the rest pass null.
 */
package com.pelvaro.work.deliveryservices.utilities;

import android.text.TextUtils;

import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;

public class HttpHelpers {

    public static HttpResponse get(HttpClient client, URL url)
            throws ClientProtocolException, URISyntaxException, IOException {
        return executeHttpRequest(client, null, new HttpGet(), url, null);
    }

    public static HttpResponse get(HttpClient client, URL url, HttpRequestParameters options)
            throws ClientProtocolException, URISyntaxException, IOException {
        return executeHttpRequest(client, null, new HttpGet(), url, options);
    }

    public static HttpResponse get(HttpClient client, HttpContext httpContext, URL url,
            HttpRequestParameters options) throws ClientProtocolException, URISyntaxException,
            IOException {
        return executeHttpRequest(client, httpContext, new HttpGet(), url, options);
    }

    public static HttpResponse post(HttpClient client, URL url, HttpRequestParameters options,
            String data) throws ClientProtocolException, URISyntaxException, IOException {
        HttpPost post = new HttpPost();
        // A null body sends a POST without an entity. Otherwise the string is encoded as UTF-8 and
        // labelled text/xml, unless the options give a non-empty content type.
        if (data != null) {
            StringEntity entity = new StringEntity(data, "UTF-8");
            String contentType = options != null ? options.getContentType() : null;
            if (!TextUtils.isEmpty(contentType)) {
                entity.setContentType(contentType);
            } else {
                entity.setContentType("text/xml");
            }
            post.setEntity(entity);
        }
        return executeHttpRequest(client, null, post, url, options);
    }

    /**
     * Perform an HTTP post on the given client using given HttpRequestParameters and XML document
     */
    public static HttpResponse post(HttpClient client, URL url, HttpRequestParameters options,
            IXmlDocumentProducer data) throws ClientProtocolException, URISyntaxException,
            IOException, IllegalStateException, ParserConfigurationException, TransformerException {
        String xmlRequest = null;

        // With null data, xmlRequest stays null and the string overload sends a POST with no
        // entity.
        if (data != null) {
            // create a valid XML document
            Document xmlDoc = data.getAsXmlDocument();
            xmlRequest = XmlUtils.getAsXmlString(xmlDoc);
        }
        return post(client, url, options, xmlRequest);
    }

    public static HttpResponse post(HttpClient client, URL url, HttpRequestParameters options,
            Map<String, String> data) throws ClientProtocolException, URISyntaxException,
            IOException {
        HttpPost post = new HttpPost();
        // Form fields are URL-encoded in UTF-8, so {user=a b} becomes user=a+b. A null map sends
        // no entity.
        if (data != null) {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(getNameValuePairs(data),
                    "UTF-8");
            post.setEntity(entity);
        }
        return executeHttpRequest(client, null, post, url, options);
    }

    private static HttpResponse executeHttpRequest(HttpClient client, HttpContext httpContext,
            HttpRequestBase request, URL url, HttpRequestParameters options)
            throws URISyntaxException, ClientProtocolException, IOException {
        // Add additional headers
        if (options != null) {
            options.addHeadersToRequest(request);
            if (!options.isRedirectionEnabled()) {
                // Disable redirection
                HttpParams params = client.getParams().copy();
                params.setParameter("http.protocol.handle-redirects", false);
                request.setParams(params);
            }
        }

        // URL.toURI throws URISyntaxException for a URL that is not a valid URI, before any
        // request is sent.
        request.setURI(url.toURI());
        return client.execute(request, httpContext);
    }

    private static List<NameValuePair> getNameValuePairs(Map<String, String> postParams) {
        // Pairs follow the map's iteration order. The only caller checks the map for null first.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(postParams.size());

        for (Map.Entry<String, String> entry : postParams.entrySet()) {
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return nameValuePairs;
    }
}
