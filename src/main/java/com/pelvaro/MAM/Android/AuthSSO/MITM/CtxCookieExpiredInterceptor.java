/*
 * Response interceptor that throws CookieExpiredException, carrying the cookie given at
 * construction, when a response ends the AG session. A 302 qualifies when any Set-Cookie header
 * expires NSC_AAAC; a 403 also needs the session-expired header to read true. Other statuses pass
 * through.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

import com.pelvaro.work.authmanager.accessgateway.networking.HttpHelper;

public class CtxCookieExpiredInterceptor implements HttpResponseInterceptor
{
	private String mCookie;

	private static final String AG_SESSION_EXPIRED_HEADER = "X-Citrix-Session-Expired";
	private static final String NSC_AAAC = "NSC_AAAC";

	public CtxCookieExpiredInterceptor(String cookie)
	{
		mCookie = cookie;
	}

	/**
	 * True when any Set-Cookie header sets NSC_AAAC as already expired, for example with
	 * Max-Age=0. A malformed header is skipped.
	 */
	private boolean isCookieExpired(HttpResponse response)
	{
		boolean result = false;
		// HttpCore header lookup ignores case, so "Set-Cookie" headers are found too; every cookie
		// is checked rather than stopping at the first match.
		Header[] cookieHeaders = response.getHeaders("set-cookie");

		if ((cookieHeaders != null) && (cookieHeaders.length > 0)) {
			for (Header cookieHeader : cookieHeaders) {
				List <HttpCookie> cookies = HttpHelper.parseCookies(cookieHeader);
				if ((cookies != null) && (cookies.size() > 0)) {
					for (HttpCookie cookie : cookies) {
						result |= (NSC_AAAC.equals(cookie.getName()) && cookie.hasExpired());
					}
				}
			}
		}

		return result;
	}

	private boolean isSessionExpiredHeader(HttpResponse response){
		Header sessionExpiredHeader = response.getFirstHeader(AG_SESSION_EXPIRED_HEADER);
		// Only the first such header counts, and parseBoolean accepts "true" in any case; "1" or
		// "yes" give false.
		return (sessionExpiredHeader != null && Boolean.parseBoolean(sessionExpiredHeader.getValue()));
	}

	public void process(HttpResponse resp, HttpContext cntx) throws HttpException, IOException
	{
		switch (resp.getStatusLine().getStatusCode()) {
			case 403:
				// E.g. a 403 that expires NSC_AAAC without the header, or sends the header without
				// expiring it, passes through.
				if (isCookieExpired(resp) && isSessionExpiredHeader(resp)) {
					throw new CookieExpiredException(mCookie);
				}
				break;
			case 302:
				if (isCookieExpired(resp)) {
					throw new CookieExpiredException(mCookie);
				}
				break;
			default:
				break;
		}
	}
}
