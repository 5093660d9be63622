/*
 * Holds shared HTTP values: default ports, protocol names, default timeouts in milliseconds,
 * header names and request verbs. All of them are compile-time constants, so callers inline them,
 * and any change needs those callers recompiled.
 */
package com.pelvaro.work.util.httputilities;

/**
 * Holds all the constants used for http
 * 
 */
public class HttpConstants {
	
	/**
	 * The standard port for plain http, used when a URL gives none.
	 */
	public static final int HTTP_PORT = 80;

	/**
	 * The standard port for https.
	 */
	public static final int HTTPS_PORT = 443;
    public static final String ProtocolNameHttp = "http";  
    public static final String ProtocolNameHttps = "https";  
    
    /**
     * 60000 ms is 60 seconds allowed between reads on an open socket.
     */
    public static final int DEFAULT_HTTP_SOCKETREAD_TIMEOUT = 60000; //default setting of 60 secs
    /**
     * 10000 ms is 10 seconds allowed to establish the connection.
     */
    public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 10000;
    
    public static final String CookieHeaderName = "Cookie";
    public static final String AcceptRequestProperty = "Accept";    
    public static final String AcceptRequestEncoding = "Accept-Encoding";
	public static final String ContentTypeHeaderName = "Content-Type";
    public static final String ContentLengthPropertyName = "Content-Length";
    public static final String ContentDispositionHeaderName = "Content-Disposition";
    public static final String RefererHeaderName = "Referer";
    public static final String RequestedWith = "X-Requested-With";    
    public static final String SetCookieHeaderName = "Set-Cookie";
    public static final String UserAgentHeaderName = "User-Agent";
    public static final String XCitrixGatewayHeaderName = "X-Citrix-Gateway";
    
    public static final String GetVerbName = "GET";
    public static final String PostVerbName = "POST";
}
