/*
 * Static constants and mappings used to talk to a gateway: form-body fragments for three kinds of
 * login page, and numeric gateway editions and authentication modes. Two functions turn localized
 * resource strings into those codes, and a builder creates the two basic request headers.
 */
package com.pelvaro.work.authmanager.accessgateway;

import android.content.Context;
import android.content.res.Resources;

import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.tellelin.avenger.R;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AccessGatewaySupport {

    public static final String DefaultConfigXmlPath = "/citrix/pnagent/config.xml";

    /**
     * These fragments carry no values; the user name and passwords go between them and need form
     * encoding. An example body is "LoginType=Explicit&username=u&password=p&bgLogin=Log+On", with
     * SECONDARY_PASSWORD and a second value optionally added before the tail.
     */
    public final static String SE_LOGIN_STRING_PRE = "LoginType=Explicit&username=";
    public final static String SE_LOGIN_STR_PASSWORD = "&password=";
    public final static String SE_LOGIN_STR_SECONDARY_PASSWORD = "&secondary_password=";

    public final static String SE_LOGIN_STRING_POST = "&bgLogin=Log+On";
    public final static String SE_VAR_NEW_PIN = "pin";
    public final static String SE_VAR_VERIFY_NEW_PIN = "verify_pin";
    /**
     * Format string with two %s slots, the new PIN and its repeat: String.format with "1234" twice
     * gives
     * "LoginType=Explicit&partial_authentication_cookie=&pin=1234&verify_pin=1234&bgLogin=Log+On".
     */
    public final static String SE_NEW_PIN_STRING_UNFORMATTED = "LoginType=Explicit" +
            "&partial_authentication_cookie=&" + SE_VAR_NEW_PIN + "=%s&" + SE_VAR_VERIFY_NEW_PIN + "=%s" +
            SE_LOGIN_STRING_POST;
    public static final String SE_VAR_NEXT_TOKENCODE = "next_token";
    public static final String SE_VAR_VERIFY_NEXT_TOKENCODE = "verify_next_token";
    /**
     * Same layout as the PIN string, with next_token and verify_next_token as the two filled
     * fields.
     */
    public static final String SE_NEXT_TOKENCODE_STRING_UNFORMATTED = "LoginType=Explicit" +
            "&partial_authentication_cookie=&" + SE_VAR_NEXT_TOKENCODE + "=%s&" + SE_VAR_VERIFY_NEXT_TOKENCODE + "=%s" +
            SE_LOGIN_STRING_POST;





    /**
     * Edition codes 0, 1 and 2, each one more than the last; GATEWAY_TYPE_UNUSED is -1 and lies
     * outside that range.
     */
    public static final int GATEWAY_TYPE_STANDARD = 0;
    public static final int GATEWAY_TYPE_ADVANCED = GATEWAY_TYPE_STANDARD +1;
    public static final int GATEWAY_TYPE_ENTERPRISE = GATEWAY_TYPE_ADVANCED+1;

    public static final int GATEWAY_TYPE_UNUSED = -1;

    /**
     * Compares with exact equals against three localized strings. Any other value, including one
     * differing only in case, throws IllegalArgumentException, and a null agType throws
     * NullPointerException first.
     */
    public static int mapStringToGatewayType(
            String agType, Context context) throws IllegalArgumentException {
        Resources resources = context.getResources();

        int gatewayType;

        if ( agType.equals(resources.getString(R.string.agStdEdition)) ) {
            gatewayType = GATEWAY_TYPE_STANDARD;
        }
        else if ( agType.equals(resources.getString(R.string.agAdvEdition))) {
            gatewayType = GATEWAY_TYPE_ADVANCED;
        }
        else if ( agType.equals(resources.getString(R.string.agEntEdition))) {
            gatewayType = GATEWAY_TYPE_ENTERPRISE;
        }
        else {
            throw new IllegalArgumentException("Invalid type " + agType + " provided for access gateway name");
        }

        return gatewayType;
    }



    /**
     * Mode codes run from 1 to 6, with -1 for unknown; mapStringToGatewayAuth can only produce 1,
     * 2 or 3, never the certificate modes.
     */
    public static final int GATEWAY_AUTH_TYPE_UNKNOWN  = -1;
    public static final int GATEWAY_AUTH_TYPE_DOMAIN = 1;
    public static final int GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY = GATEWAY_AUTH_TYPE_DOMAIN+1;
    public static final int GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID = GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY+1;
    public static final int GATEWAY_AUTH_TYPE_CERT_ONLY = GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID+1;
    public static final int GATEWAY_AUTH_TYPE_CERT_DOMAIN = GATEWAY_AUTH_TYPE_CERT_ONLY+1;
    public static final int GATEWAY_AUTH_TYPE_CERT_RSA = GATEWAY_AUTH_TYPE_CERT_DOMAIN+1;


    /**
     * Matches exactly like mapStringToGatewayType, but the domain-and-token string is checked
     * before token-only, so the checks run in the order 1, 3, 2. Unmatched input throws
     * IllegalArgumentException even though it is not declared.
     */
    public static int mapStringToGatewayAuth(
            String auth, Context context) {
        Resources resources = context.getResources();

        int agAuth;
        if ( auth.equals( resources.getString(R.string.agAuthDomainOnly)) ) {
            agAuth = GATEWAY_AUTH_TYPE_DOMAIN;
        }
        else if ( auth.equals( resources.getString(R.string.agRSASecurIdDomain) ) ){
            agAuth = GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID;
        }
        else if ( auth.equals( resources.getString(R.string.agRSASecurIdOnly) ) ) {
            agAuth = GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY;
        }
        else {
            throw new IllegalArgumentException("Invalid auth " + auth + " provided for access gateway authn");
        }

        return agAuth;
    }

    /**
     * Names ending in _NAME are field names to look up in the login page; the matching _SUBMIT
     * constants are the same names as written in the encoded body. Those following another field
     * carry a leading &; AE_VAR_CTXMAC_SUBMIT has none, so it can only start a body.
     */
    public final static String AE_VAR_VIEWSTATE_NAME = "__VIEWSTATE";
    public final static String AE_VAR_VIEWSTATE_SUBMIT = "&__VIEWSTATE=";

    public final static String AE_VAR_EVENTVALIDATION_NAME = "__EVENTVALIDATION";
    public final static String AE_VAR_EVENTVALIDATION_SUBMIT = "&__EVENTVALIDATION=";

    /**
     * %24 is the URL-encoded $, so ctl07%24buttonLogin in a body is the control ctl07$buttonLogin.
     * This fragment ends with & and so opens a body.
     */
    public final static String AE_VAR_EVENTTARGET = "__EVENTTARGET=ctl07%24buttonLogin&";

    public final static String AE_PRIM_UNAME = "&ctl07%24PRIMARY_USERNAME=";
    public final static String AE_PRIM_PASSWD = "&ctl07%24PRIMARY_PASSWORD=";
    public final static String AE_PRIM_DOMAIN = "&ctl07%24PRIMARY_DOMAIN=";

    public final static String AE_VAR_CTXMAC_NAME = "_CTXMAC";
    public final static String AE_VAR_CTXMAC_SUBMIT = "_CTXMAC=";

    public final static String AE_VAR_CTXVS0_NAME = "_CTXVS0";
    public final static String AE_VAR_CTXVS0_SUBMIT = "&_CTXVS0=";

    public final static String AE_VAR_CTXVSC_NAME = "_CTXVSC";
    public final static String AE_VAR_CTXVSC_SUBMIT = "&_CTXVSC=";

    public final static String AE_RADIUS2 = "&ctl07%24RADIUS_2=";

    public final static String AE_VAR_LOGON = "&ctl07%24buttonLogin=Log+On";


    /**
     * The $ forms name the inputs as found in the page, and the %24 _SUBMIT forms name them in the
     * posted body.
     */
    public final static String AE_INPUT_NEW_PIN = "ctl07$inputNewPin";
    public final static String AE_INPUT_NEW_PIN_AGAIN = "ctl07$inputNewPinAgain";
    public final static String AE_INPUT_NEW_PIN_SUBMIT = "&ctl07%24inputNewPin=";
    public final static String AE_INPUT_NEW_PIN_AGAIN_SUBMIT = "&ctl07%24inputNewPinAgain=";
    public final static String AE_VAR_CHANGEPINOK =  "&ctl07%24buttonChangePin=OK";

    /**
     * Head and tail enclose a body that selects the user-chooses-PIN option, with other fields
     * placed between them.
     */
    public final static String AE_VAR_USERCHOOSESPIN_HEAD = "__EVENTTARGET=&__EVENTARGUMENT=&";
    public final static String AE_VAR_USERCHOOSESPIN_TAIL = "&ctl07%24radioPinMethod=radioUserChoosesPin&ctl07%24changePinButton=OK";

    public final static String AE_INPUT_NEXT_TOKEN = "ctl07$inputNextToken";
    public final static String AE_INPUT_NEXT_TOKEN_SUBMIT = "&ctl07%24inputNextToken=";

    public final static String AE_SECURID_STRING = "ctl07$SECURID_PASSCODE";
    public final static String AE_SECURID_PASSCODE = "&ctl07%24SECURID_PASSCODE=";


    ///////////////////  ExplicitAuth ///////////////

    public final static String EE_LOGIN = "login=";

    // might or might not contain a value based on its appearance on the
    // RespondPwd page
    public final static String EE_PASSWD = "&passwd=";

    // contains the new password
    public final static String EE_PASSWD1 = "&passwd1=";


    /////////////// static HTTP headers stuff ////////////////
    // initial capacity of the basic headers map
    private static final int MAX_BASIC_HEADERS_COUNT = 2;

    public static Map<String, String>getBasicHeaders(URL secureUrl) {
        Map<String, String> basicHeaders = new HashMap<String, String>(
                MAX_BASIC_HEADERS_COUNT);
        basicHeaders.put(
                "User-Agent",
                UserAgentHelper.getUserAgentString() );
        basicHeaders.put("X-Citrix-Gateway", secureUrl.toExternalForm());

        return basicHeaders;
    }

}
