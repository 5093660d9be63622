/*
 * Passes a request through almost unchanged: only an absolute-form request URI is cut down to its
 * path, query and fragment. Each call also records in the context that no URL rewrite took place.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;

public class PassThruRequestFactory implements RequestFactory {

    @Override
    public HttpRequest getRequest(HttpRequest originalRequest, String hostName, String port, String protocol, 
    		ConnectionParameters params, HttpContext context) {
        return convertToRelativePath(originalRequest, context);
    }

    // convert to relative path if the http url is absolute.
    private static HttpRequest convertToRelativePath(HttpRequest request, HttpContext context) {
        HttpRequest modifiedRequest = request;
        // Reset on every call, before any early return, so this attribute never keeps a value from
        // an earlier request that used the same context.
        context.setAttribute(HttpConstants.HTTP_URL_REWRITTEN, false);
        URI requestUrl;
        try {
            requestUrl = new URI(request.getRequestLine().getUri());
        } catch (URISyntaxException e) {
            return modifiedRequest;
        }
        if (requestUrl.isAbsolute()) {
            String requestHostname = requestUrl.getHost();
            int requestPort = requestUrl.getPort();
            String requestProtocol = requestUrl.getScheme();
            URI authority = null;
            try {
                authority = new URI(requestProtocol+"://" + requestHostname + ((requestPort == -1) ? "" : (":" + Integer.toString(requestPort))) + "/");
                URI relativeUrl = authority.relativize(requestUrl);

                // Always builds an entity-enclosing request, whatever the method; headers are
                // copied and an entity is set only when the original carried one. If this URI
                // cannot be built, the original request is returned as is.
                modifiedRequest = new BasicHttpEntityEnclosingRequest(request.getRequestLine().getMethod(), 
                    "/" + relativeUrl.toString());

                // Copy over all headers from initial request
                modifiedRequest.setHeaders(request.getAllHeaders());

                // If the request includes an entity (i.e. a POST / PUT request), then set on new request
                if (request instanceof HttpEntityEnclosingRequest) {
                    ((HttpEntityEnclosingRequest)modifiedRequest).setEntity(((HttpEntityEnclosingRequest)request).getEntity());
                }
            } catch (URISyntaxException e) {
            }
        }

        return modifiedRequest;
    }
}
