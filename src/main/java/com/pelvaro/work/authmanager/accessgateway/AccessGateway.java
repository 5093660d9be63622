/*
 * Base for gateway authenticators: subclasses implement authenticate and clearSessionState, and
 * this class keeps the gateway's https base address, SSL socket factory and auth mode. The address
 * must be normalized first by resolveAddress or resolveAddressAndPath, which reduce it to scheme,
 * host and optional port. The https GET and POST helpers then append a path to that base and retry
 * while no HTTP status is read. Two static scrapers pull either a meta-refresh URL or the link
 * with a given id out of a response's HTML.
 */
package com.pelvaro.work.authmanager.accessgateway;

import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.work.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.message.BasicNameValuePair;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * Common data and HTTP / HTML helper members for access gateway handling.
 *
 */
public abstract class AccessGateway {

    protected AgAuthnData m_authnData;
    /**
     * Holds one of the AccessGatewaySupport GATEWAY_AUTH_TYPE_ constants; getAuthModeAsString
     * reads it.
     */
    protected int m_agAuthMode;

    public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT_SECONDS = 30;
    protected ArrayList<BasicNameValuePair> m_basicHeaders;

    /**
     * Codes for classifying a gateway response. ResponseTypeNextTokenCode is derived as
     * ResponseTypeNewPin+1, so the three values are 0, 1 and 2 and must stay distinct.
     */
    protected static final int ResponseTypeUnknown = 0;
    protected static final int ResponseTypeNewPin = 1;
    protected static final int ResponseTypeNextTokenCode = ResponseTypeNewPin+1;

    protected GatewayUserInputCallbackHandler m_userInputCallback;

    protected AccessGateway(){
    }

    /**
     * Handed to every HttpHelper call below as is; it stays null until setSSLSocketFactory is
     * called.
     */
    protected SSLSocketFactory m_sslSocketFactory;
    public SSLSocketFactory getSSLSocketFactory() {
        return m_sslSocketFactory;
    }

    public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
        m_sslSocketFactory = socketFactory;
    }

    protected String m_address;

    /*
     * Path component of the gateway address, set by resolveAddressAndPath().
     */
    protected String m_userConfigXmlPath;
    /**
     * Tells authenticate what the caller wants to obtain; this class only passes it through to the
     * subclass.
     */
    public enum AuthenticationTarget {
        GetConfigXml,
        GetCookiesAndUrlRewriteMode,
        GetConfigXmlOrCookiesAndUrlRewriteMode,
    }
    public abstract AgAuthResult authenticate( SSLSocketFactory sslSockFactory, AuthenticationTarget authenticationTarget, GatewayUserInputCallbackHandler userInputCallback );

    public abstract void clearSessionState(AgAuthResult agAuthResult);

    /**
     * Only the combined domain and token mode gets its own label; every other value, including
     * domain-only and unknown, falls through to the token-only label.
     */
    protected String getAuthModeAsString() {
        String toReturn;

        if ( m_agAuthMode == AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID)
        {
            toReturn = "Domain + security token";
        }
        else  {
            // rsa securid only
            toReturn = "Security token only";
        }

        return toReturn;
    }

    /////////////// HTTP helper methods /////////////
    protected HttpsURLConnection httpsGet(String additionalPath, ArrayList<BasicNameValuePair> headers,
                                          CookieKeyValuePair[] cookies) throws IOException, MalformedURLException{
        String url;
        if ( additionalPath == null ) {
            url = m_address;
        }
        else {
            url = m_address + additionalPath;
        }
        int responseCode = -1;
        HttpsURLConnection conn = null;
        int numTries = 0;
        // Up to three attempts: the loop repeats only while getResponseCode returns -1, which
        // means no valid HTTP status was read. Any real status, even 500, is returned at once.
        // After a third -1 the last connection is still returned, so callers must check its code.
        // An IOException from the helper or from getResponseCode ends the loop and propagates.
        do {
            numTries++;
            conn = HttpHelper.httpsGet(url, m_sslSocketFactory, headers, cookies);
            responseCode = conn.getResponseCode();
        } while ( numTries < 3 && responseCode == -1); // retry protection
        return conn;
    }

    /**
     * Same URL building and three-try loop as httpsGet, but reqProperties are also handed to
     * HttpHelper.
     */
    protected HttpsURLConnection httpsGetWithAccept(String additionalPath, ArrayList<BasicNameValuePair> headers, CookieKeyValuePair[] cookies, String[] reqProperties) throws IOException, MalformedURLException {
        String url;
        if ( additionalPath == null ) {
            url = m_address;
        }
        else {
            url = m_address + additionalPath;
        }
        int responseCode = -1;
        HttpsURLConnection conn = null;
        int numTries = 0;
        do {
            numTries++;
            conn = HttpHelper.httpsGetWithAccept(url, m_sslSocketFactory, headers, cookies,reqProperties);
            responseCode = conn.getResponseCode();
        } while ( numTries < 3 && responseCode == -1); // retry protection
        return conn;
    }

    /**
     * Sends bodyBytes as a form-urlencoded body with the same URL building and retry loop; each
     * attempt is a new HttpHelper.httpsPost call with the same body.
     */
    protected HttpsURLConnection httpsPost(String additionalPath, char[] bodyBytes,ArrayList<BasicNameValuePair> headers,
                                           CookieKeyValuePair[] cookies)  throws IOException, MalformedURLException{
        String url;
        if ( additionalPath == null ) {
            url = m_address;
        }
        else {
            url = m_address + additionalPath;
        }
        int responseCode = -1;
        HttpsURLConnection conn = null;
        int numTries = 0;
        do {
            numTries++;
            conn = HttpHelper.httpsPost(url, m_sslSocketFactory, bodyBytes,
                    "application/x-www-form-urlencoded", headers, cookies);
            responseCode = conn.getResponseCode();
        } while ( numTries < 3 && responseCode == -1); // retry protection
        return conn;
    }

    ////////////////////////////// Utility methods //////////////
    protected static String extractRedirectFromHtml(HttpURLConnection conn) {
        // Returns the URL part of the first http-equiv refresh meta tag whose content matches the
        // pattern. Returns null when no tag matches or the HTML cannot be parsed, since a
        // ParserException is only logged.
        String configpath = null;
        try {

            Parser parser = new Parser(conn);
            NodeList list = parser.extractAllNodesThatMatch(new NodeClassFilter(
                    MetaTag.class));

            int size = list.size();
            for(int i=0;i<size;i++ ) {
                Node n = list.elementAt(i);
                MetaTag tag = (MetaTag) n;
                String httpEquiv = tag.getHttpEquiv();
                // A tag without http-equiv yields null here, which equalsIgnoreCase treats as no
                // match.
                if ( "refresh".equalsIgnoreCase(httpEquiv) ) {
                    //Get the attributemap and extract the content
                    String contentAttr = tag.getMetaContent();

                    // Case-insensitive and greedy, so the last "url=" wins. For example, "0;
                    // URL=/p?a=1&amp;b=2" yields "/p?a=1&b=2" after the entity replace below.
                    String regex = "\\d+;.*url=(.*)";
                    Pattern pat = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pat.matcher(contentAttr);

                    //Get the path with parms
                    if (matcher.find()) {
                        // Only a matching content ends the search; a refresh tag lacking the delay
                        // and url= form is skipped and the next meta tag is tried.
                        configpath = matcher.group(1);
                        if ( configpath != null ) {
                            configpath = configpath.replace("&amp;", "&");
                        }
                        break;
                    }
                }
            }
        } catch (ParserException e) {
            Logger.v("extractConfigXmlPathFromHtml", "Parser generated parserexception");
            e.printStackTrace();
        }

        return configpath;

    }

    ///////////////// HTML scraping
    protected static String extractLinkFromHtml(HttpURLConnection conn, String linkId) {
        // Returns the link of the first anchor whose id equals linkId, ignoring case. Returns null
        // when none does or parsing fails.
        String configpath = null;
        try {

            Parser parser = new Parser(conn);
            NodeList list = parser.extractAllNodesThatMatch(new NodeClassFilter(
                    LinkTag.class));

            int size = list.size();
            for(int i=0;i<size;i++ ) {
                Node n = list.elementAt(i);
                LinkTag tag = (LinkTag) n;
                String thisLinkId = tag.getAttribute("id");
                // linkId is the receiver, so it must not be null; an anchor without an id gives a
                // null thisLinkId, which never matches.
                if ( linkId.equalsIgnoreCase(thisLinkId) ) {
                    configpath = tag.extractLink();
                    break;
                }
            }
        } catch (ParserException e) {
            Logger.v("extractLinkFromHtml", "caught parser exception");
            e.printStackTrace();
        }

        return configpath;

    }


    ////////////////// generic helper methods ////////////
    private static URL getSecureUrlForAddress(String address) throws MalformedURLException {
        URL addressHttpsUrl = null;
        try {
            // Check to see if the address is a URL, then extract host & port information.
            // A malformedURLException may be thrown if just a host name rather than a URL
            // is entered.
            addressHttpsUrl = new URL(address);
            String originalProtocol = addressHttpsUrl.getProtocol();
            if( !"https".equals(originalProtocol) ) {
                String host = addressHttpsUrl.getHost();
                String file = addressHttpsUrl.getFile();
                int port = addressHttpsUrl.getPort();
                addressHttpsUrl = new URL("https", host, port, file);
            }

        }
        catch( MalformedURLException ex ) {
            addressHttpsUrl = new URL("https://" + address);
        }

        return addressHttpsUrl;
    }

    protected void resolveAddressAndPath() throws MalformedURLException {
        URL url = resolveAndUpdateAddress(m_address);
        m_userConfigXmlPath = url.getPath();

    }

    /**
     * Normalizes gatewayAddress into m_address and discards its path, leaving m_userConfigXmlPath
     * unchanged.
     */
    protected void resolveAddress(String gatewayAddress)
            throws MalformedURLException {
        resolveAndUpdateAddress(gatewayAddress);
    }

    private URL resolveAndUpdateAddress(String address) throws MalformedURLException {
        URL url = getSecureUrlForAddress(address);

        // Rebuilds the base from host and port only, so any path, query or user info in the input
        // is dropped here.
        m_address = "https" + "://" + url.getHost();

        int port = url.getPort();
        if ( port != -1 ) {
            if ( port < 0 || port > 0xFFFF ) {
                throw new MalformedURLException();
            }

            m_address += ":" + url.getPort();
        }

        return url;
    }

    public String getAddress() {
        return m_address;
    }


    @Override
    public String toString() {
        // Both fields print as "null" until an address has been resolved.
        StringBuilder builder = new StringBuilder();
        builder.append("ag Address =")
                .append(m_address).append(", ")
                .append("userConfigXmlPath = ")
                .append(m_userConfigXmlPath).append(";");
        return builder.toString();

    }

}
