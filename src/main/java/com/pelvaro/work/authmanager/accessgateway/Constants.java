/*
 * Holds the shared string constants for the gateway client: the names of the gateway cookies, the
 * request paths for login, logout, the endpoint-analysis skip and the VPN login page, and the HTTP
 * header key read from redirect responses.
 */
package com.pelvaro.work.authmanager.accessgateway;

/**
 * A static class with NetScaler Access Gateway specific path constants.
 *
 */
public class Constants {

    public static final String NSC_AAAC_COOKIE = "NSC_AAAC";
    public static final String NSC_NAME_COOKIE = "NSC_NAME";
    public static final String NSC_CERT_COOKIE = "NSC_CERT";
    public static final String NSC_EPAC_COOKIE = "NSC_EPAC";
    public static final String NSC_DLGE_COOKIE = "NSC_DLGE";
    public static final String NSC_VPNERROR_COOKIE = "NSC_VPNERR";
    
    public static final String EPASKIP_PATH = "/epaskip";
    public static final String LOGIN_PATH = "/cgi/login";	
    /**
     * The query string is part of the constant itself, so callers use the value as a whole path.
     */
    public static final String EE_NFUSE_LOGOUT = "/Citrix/PNAgent/logout.aspx?NFuse_Token=b58df682464f30c85881134ca1d176";
    public static final String EE_VPN_LOGOUT = "/cgi/logout";
    public static final String EE_VPN_LOGIN = "/vpn/index.html"; 
	 public static final String AGEE10_HARDWIRED_PATH = "/cgi/dlge";
    public static final String LOCATION_HEADER_KEY = "Location";
}
