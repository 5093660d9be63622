/*
 * Pairs an HTTP client with the headers sent on each gateway request; a null header map is
 * replaced by an empty HashMap.
 */
package com.pelvaro.work.accessgateway;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class AGHttpClient {
    public Map<String, String> m_AGHeaders = null;
    public HttpClient m_httpClient;

    public AGHttpClient(HttpClient httpClient, Map<String, String> agHeaders) {
        this.m_httpClient = httpClient;
        this.m_AGHeaders = agHeaders == null ? new HashMap<String, String>() : agHeaders;
    }
}
