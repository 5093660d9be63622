package com.pelvaro.work.authmanager.accessgateway.networking;

import com.pelvaro.work.util.httputilities.HttpConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helper class for dealing with the HTTP(S) communication.
 */
public class HttpHelper
{

    /**
     * Helper function for providing a shared HTTPS post call.
     *
     * @param path The URL the request will be directed to, this can also contain the URL query parameters.
     * @param sslSocketFactory The SSLSocketFactory providing the trusted certificates.
     * @param data The data that will be posted, can be null.
     * @param contentType The Content Type to be used with the request. Shouldn't be null if a data to be posted.
     * @param headers Additional headers to be posted with the request. Can be null.
     * @param cookies Cookies to add with the request. Can be null.
     *
     * @return The HttpsURLConnection used for the request. Caller is responsible for calling disconnect() when this connection is no longer needed.
     *
     * @throws IOException
     * @throws MalformedURLException
     */
    public static HttpsURLConnection httpsPost(String path, SSLSocketFactory sslSocketFactory, char [] data, String contentType, ArrayList<BasicNameValuePair> headers, CookieKeyValuePair[] cookies) throws IOException, MalformedURLException
    {
        URL url = new URL(path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx response and its Location header reach the caller
        // unchanged.
        connection.setInstanceFollowRedirects(false);
        connection.setSSLSocketFactory(sslSocketFactory);
        connection.setDoOutput(true); // This implicitly sets the method to POST. We call setRequestMethod for completeness.
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        // Connecting gives up after 10 s and each read after 60 s; both raise
        // SocketTimeoutException.
        connection.setConnectTimeout(HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT);
        connection.setReadTimeout(HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT);

        // Request properties must be set before the output stream is opened, because a connected
        // HttpsURLConnection rejects them.
        if (headers != null)
        {
            for (BasicNameValuePair header : headers) {
                // setRequestProperty replaces earlier values, so a later duplicate name wins. The
                // Cookie and Content-Type set below also override same-named entries here.
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }

        if (cookies != null)
            connection.setRequestProperty("Cookie", getCookieHeader(cookies));

        if (data != null)
        {
            connection.setRequestProperty("Content-Type", contentType);
            // Length is counted in encoded bytes, not chars. For example, "né" is 2 chars but 3
            // UTF-8 bytes, so Content-Length is 3.
            ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(CharBuffer.wrap(data));
            connection.setRequestProperty("Content-Length", Integer.toString(byteBuffer.limit()));

            try
            {
                OutputStream oStream = connection.getOutputStream();
                // The encoder's backing array can be larger than the encoded data, so only bytes up to
                // limit() are written.
                oStream.write(byteBuffer.array(), 0, byteBuffer.limit());

                oStream.flush();
                oStream.close();
            }
            catch (IOException e)
            {
                connection.disconnect();
                throw e;
            }
        }
        else
        {
            // connect() only opens the connection, with no body and no Content-Type. The request
            // goes out when the caller reads the response.
            connection.connect();
        }

        return connection;
    }

    /**
     * Helper function for providing a shared HTTPS get call.
     *
     * @param path The URL the request will be directed to, this can also contain the URL query parameters.
     * @param sslSocketFactory The SSLSocketFactory providing the trusted certificates.
     * @param headers Additional headers to be posted with the request. Can be null.
     * @param cookies Cookies to add with the request. Can be null.
     *
     * @return The HttpsURLConnection used for the request. Caller is responsible for calling disconnect() when this connection is no longer needed.
     *
     * @throws IOException
     * @throws MalformedURLException
     */
    public static HttpsURLConnection httpsGet(String path, SSLSocketFactory sslSocketFactory, ArrayList<BasicNameValuePair> headers, CookieKeyValuePair[] cookies)  throws IOException, MalformedURLException
    {
        // Same request as httpsGetWithAccept with no Accept values.
        return httpsGetWithAccept(path,sslSocketFactory,headers,cookies,null);
    }

    /**
     * Helper function for providing a shared HTTPS get call.
     *
     * @param path The URL the request will be directed to, this can also contain the URL query parameters.
     * @param sslSocketFactory The SSLSocketFactory providing the trusted certificates.
     * @param headers Additional headers to be posted with the request. Can be null.
     * @param cookies Cookies to add with the request. Can be null.
     * @param acceptRequestProperties Additional accept headers. Can be null.
     *
     * @return The HttpsURLConnection used for the request. Caller is responsible for calling disconnect() when this connection is no longer needed.
     *
     * @throws IOException
     * @throws MalformedURLException
     */
    public static HttpsURLConnection httpsGetWithAccept(String path, SSLSocketFactory sslSocketFactory, ArrayList<BasicNameValuePair> headers
                                              , CookieKeyValuePair[] cookies, String [] acceptRequestProperties)  throws IOException, MalformedURLException
    {
        URL url = new URL(path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setSSLSocketFactory(sslSocketFactory);
        connection.setDoInput(true);
        connection.setUseCaches(false);

        if (null != acceptRequestProperties)
        {
            for (String prop : acceptRequestProperties)
            {
                connection.addRequestProperty("Accept", prop);
            }

        }

        connection.setRequestMethod("GET");
        connection.setConnectTimeout(HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT);
        connection.setReadTimeout(HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT);

        // Headers are applied after Accept, so an Accept entry here replaces the value set above.
        if (headers != null)
        {
            for (BasicNameValuePair header : headers) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }
        if (cookies != null)
            connection.setRequestProperty("Cookie", getCookieHeader(cookies));

        // connect() is not called, so the request is sent when the caller first reads the
        // response.
        return connection;
    }

    /**
     * Creates a single string to be used as the "Cookie" header, out of an array of key/values pairs of cookies.
     *
     * @param cookies Array of key/value pairs.
     *
     * @return The string.
     */
    public static String getCookieHeader(CookieKeyValuePair[] cookies)
    {
        // Creating a single string containing all of the Access Gateway cookies.
        StringBuilder sb = new StringBuilder(256);
        // Each pair becomes name=value followed by a semicolon, so {a=1, b=2} gives "a=1;b=2;". An
        // empty array gives "", and a null array throws NullPointerException.
        for (CookieKeyValuePair cookie : cookies) {
            sb.append(cookie.getName()).append('=').append(cookie.getValue()).append(';');
        }
        return sb.toString();
    }

    /**
     * The cookies of one Set-Cookie header. A header with malformed text, on which
     * HttpCookie.parse throws IllegalArgumentException, gives none.
     */
    public static List<HttpCookie> parseCookies(Header setCookie)
    {
        try
        {
            return HttpCookie.parse(setCookie.getValue());
        }
        catch (IllegalArgumentException e)
        {
            return Collections.<HttpCookie>emptyList();
        }
    }

    /**
     * Parses out an array of key/value pairs out of a set of headers and loads them in a hash set.
     *
     * @param setCookie Array of headers
     *
     * @return Hash set.
     */
    public static HashSet<CookieKeyValuePair> getAllCookiesFromHeaders(Header[] setCookie)
    {
        HashSet<CookieKeyValuePair> cookies = new HashSet<CookieKeyValuePair>();
        if ((setCookie != null) && (setCookie.length > 0))
        {
            for (Header head : setCookie)
            {
                // A header with malformed text is skipped. One header can yield several cookies.
                List<HttpCookie> cookieList = parseCookies(head);
                if ((cookieList != null) && (cookieList.size() > 0))
                {
                    for (HttpCookie cookie : cookieList)
                    {
                        // Cookies that have already expired, such as Max-Age=0 deletions, are left
                        // out.
                        if (! cookie.hasExpired())
                        {
                            CookieKeyValuePair cookiepair = new CookieKeyValuePair(cookie.getName(), cookie.getValue());

                            cookies.add(cookiepair);
                        }
                    }
                }
            }
        }

        // Never null, and empty when there are no headers or no unexpired cookies.
        return cookies;
    }

}
