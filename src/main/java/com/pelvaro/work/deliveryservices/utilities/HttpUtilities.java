package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.authmanager.accessgateway.networking.HttpHelper;

import java.net.HttpCookie;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

public class HttpUtilities {
    /**
     * parses the cookies inside the given Set-Cookie headers and sets the value of the first
     * non-expired cookie whose name matches the target cookie
     */
    public static void getNamedCookies(Header[] setCookie, CookieKeyValuePair targetCookie) {
        // The target keeps its old value when no header holds a matching, unexpired cookie.
        if (setCookie != null && setCookie.length > 0) {
            for (Header header : setCookie) {
                // A header with bad cookie syntax is skipped.
                List<HttpCookie> cookie = HttpHelper.parseCookies(header);
                if (cookie != null && cookie.size() > 0) {
                    for (HttpCookie httpCookie : cookie) {
                        if (httpCookie.hasExpired()) {
                            continue;
                        }
                        // Names match without regard to case, and the first live match across all
                        // headers wins.
                        if (targetCookie.getName().equalsIgnoreCase(httpCookie.getName())) {
                            targetCookie.setValue(httpCookie.getValue());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the client's language preferences for the Accept-Language HTTP header
     */
    public static String getAcceptLanguage() {

        Locale clientLocale = Locale.getDefault();
        // Format the Accept-Language header e.g. "de-DE, en"
        return String.format("%s-%s, en", clientLocale.getLanguage(),
                clientLocale.getCountry());
    }

    /**
     * Returns null when headers is null or no name matches. headerName must not be null.
     */
    public static Header getFirstHeader(Header[] headers, String headerName) {
        Header headerWithGivenName = null;
        if (headers != null) {
            for (Header header : headers) {
                // Header names compare without regard to case, as in HTTP.
                if (headerName.equalsIgnoreCase(header.getName())) {
                    headerWithGivenName = header;
                    break;
                }
            }
        }
        return headerWithGivenName;
    }
}
