/*
 * Holds shared constants: integer message codes grouped by range, string identifiers for
 * connection and certificate settings, DNS values, tunnel modes and a build version string. Each
 * value is a literal that other code compares against, and nothing here is computed.
 */
package com.pelvaro.vpn.service;

public class VpnConstants {
    /**
     * Codes 1 and 2 sit apart from the numbered ranges below and cover registering and
     * unregistering a message receiver.
     */
    public static final int MSG_REGISTER_RECEIVER = 1;
    public static final int MSG_UNREGISTER_RECEIVER = 2;

    /**
     * The 5000 range reports VPN state changes; GatewayConnection sends MSG_SESSION_TIMEOUT when
     * the gateway answers a request with 401 or 302.
     */
    public static final int MSG_VPN_ESTABLISHED = 5001;
    public static final int MSG_VPN_DISCONNECTED = 5002;
    public static final int MSG_SESSION_TIMEOUT = 5003;

    /**
     * The 6000 range holds commands; GatewayConnection passes MSG_STOP_VPN_SERVICE to
     * disconnectVPN when the gateway answers with status 480, and 6004 is not assigned here.
     */
    public static final int MSG_STOP_VPN_SERVICE = 6001;
    public static final int MSG_ADD_APP = 6002;
    public static final int MSG_DELETE_APP = 6003;
    public static final int MSG_RESTART_VPN_SERVICE = 6005;

    /**
     * The 7000 range holds error codes, starting with a generic unknown error at 7000.
     */
    public static final int MSG_ERROR_UNKNOWN = 7000;
    public static final int MSG_ERROR_INVALID_COOKIE = 7001;
    public static final int MSG_ERROR_GETCONFIG = 7002;
    public static final int MSG_ERROR_INVALIDCONFIG = 7003;
    public static final int MSG_ERROR_DNS = 7004;
    public static final int MSG_ERROR_SSLEXCEPTION = 7005;
    public static final int MSG_ERROR_INTERFACE_CREATION = 7006;
    public static final int MSG_ERROR_INVALID_PARAMS = 7007;
    public static final int MSG_ERROR_UNEXPECTED = 7008;

    public static final String DEBUG = "DEBUG";

    public static final String COOKIE = "COOKIE";
    public static final String MESSENGER = "MESSENGER";
    public static final String USERAGENT = "USERAGENT";
    public static final String PORT = "PORT";
    public static final String ADDRESS = "ADDRESS";
    public static final String PROFILE_ID = "PROFILE_ID";
    public static final String EXCLUDE_LIST = "EXCLUDE_LIST";

    public static final String ALLOWED_APP_LIST = "ALLOWED_APP_LIST";
    public static final String VPN_CONFIG_FILE_LOCATION = "VPN_CONFIG_FILE_LOCATION";

    public static final String CERT_FILE_LOCATION = "CERTFILELOCATION";
    public static final String CERT_PASSWORD = "CERTPASSWORD";
    public static final String USER_ACCEPTED_CERTS_KEY_STORE = "USER_ACCEPTED_CERTS_KEY_STORE";
    public static final String USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD = "USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD";

    public static final String PINNED_HOST = "PINNED_HOST";
    public static final String NUM_PINNED_KEYS = "NUM_PINNED_KEYS";
    public static final String PINNED_KEY = "PINNED_KEY";

    public static final String CERTALIAS = "CERTALIAS";

    /**
     * An all-zero IPv4 address, paired with the standard DNS port 53.
     */
    public static final String DNS_FAIL = "0.0.0.0";
    public static final short DNS_PORT = 53;

    // Tunnel modes
    public static final int TUNNEL_DIRECTLY = 0;
    public static final int TUNNEL_TO_AG   = 1;
    public static final int TUNNEL_BOTH = 2;

    public static final String CERT_TYPE = "CERT_TYPE";
    public static final String CERT_TYPE_KEY_CHAIN = "CERT_TYPE_KEY_CHAIN";
    public static final String CERT_TYPE_ON_FILE_SYSTEM = "CERT_TYPE_ON_FILE_SYSTEM";

    public static final String VPN_BUILD_VERSION = "1.0";
}
