/*
 * Shared constants for the interception proxy: default HTTP and HTTPS ports, scheme names,
 * HttpContext attribute keys under which the handlers keep per-connection state, the
 * connection-mode names that key the socket-factory and request-factory maps, and header names
 * used by the challenge-response resend.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

public class HttpConstants
{
	// MITM
	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	public static final String HTTP_PORT_STRING = "80";
	public static final String HTTPS_PORT_STRING = "443";
	public static final String HTTP = "http";
	public static final String HTTPS = "https";
	public static final String SCHEME = "SCHEME";
	public static final String ADDRESS = "ADDRESS";
	public static final String PORT = "PORT";
	public static final String SLASH = "/";
	public static final String COLON = ":";
	public static final String USERAGENT = "USERAGENT";
	// for secure browse
	public static String SB_PREFIX = "SecureBrowse";
	public static String SB_PREFIX_URL = "/SecureBrowse/";
	//for url rewrite
	public static final String HTTP_CONN_KEEPALIVE = "keepalive";
	public static final String HTTP_CONN_MITMSOCKET = "mitmsocket";
	public static final String HTTP_REMOTEHOST = "remoteHost";
	public static final String HTTP_REMOTEPORT = "remotePort";
	public static final String HTTP_CTX_REQUEST = "CtxRequest";
	public static final String HTTP_MODESWITCHING = "modeSwitching";
	public static final String HTTP_WRAPPEDSOCKET = "wrappedSocket";
	public static String HTTP_URL_REWRITTEN = "UrlRewritten";
	public static final String KEY_TRANSLATED_URL = "translatedurl";
	public static final String COOKIE = "COOKIE";
	public static final int LOGIN_EXCEED = 480;
	/**
	 * When a response carries a non-empty CTX_PKOP header, the handlers resend the request with
	 * Authorization set to this value, a space, and that header's value.
	 */
	public static final String PKOP_AUTH_HEADER = "CitrixPKOp";
	public static final String CTX_PKOP = "CustomPKOpChallengeResponse";
	public static final String QUESTION = "?";
	public static final String HASH = "#";
	/**
	 * These mode names key the socket-factory and request-factory maps and are the mode passed to
	 * ConnectionFactory.createConnection.
	 */
	public static final String CONNMODE_AG = "AG";
	public static final String CONNMODE_DIRECT = "direct";
	public static final String HTTP_WORKER = "worker";
	public static final String REDIRECTS = "http.protocol.handle-redirects";
	
	public static final String USER_ACCEPTED_CERTS_KEY_STORE ="USER_ACCEPTED_CERTS_KEY_STORE";
	public static final String USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD ="USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD";
	public static final String PKCS_IMPORTED = "PKCS_CERT_IMPORTED";
	
	public static final String SCHEME_AUTHORITY_SEPARATER = "://";
	
	public static final String SPACE_EXPRESSION = "\\s+";
	
	public static final String FALSE = "false";
	
	public static final String TRUE = "true";
}
