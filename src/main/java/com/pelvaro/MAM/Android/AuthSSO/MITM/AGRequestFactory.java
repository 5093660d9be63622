/*
 * Rewrites proxied HTTP requests so they can be relayed through the AG server named by
 * ConnectionParameters. For a host on the exclusion list, getRequest returns the request as it is.
 * For any other host it sets Host to the server FQDN, merges the cookies with the session cookie,
 * may extend User-Agent, and builds a copy whose URL embeds the original scheme, host, port and
 * path. Both paths record in the HttpContext, under HTTP_URL_REWRITTEN, whether the URL was
 * rewritten.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class AGRequestFactory implements RequestFactory
{
	private boolean mAddPKOP;
	private String mChallengeResponse;
	/**
	 * Hosts are matched against targetHost by exact, case-sensitive string equality; a null list
	 * means every host is rewritten.
	 */
	private ArrayList <String> mExclusionList;

	private AGRequestFactory(boolean addPKOP, ArrayList <String> exclusionList)
	{
		mAddPKOP = addPKOP;
		mExclusionList = exclusionList;
	}

	/**
	 * Joins every Cookie header value with "; ", appends the session cookie and removes the
	 * original headers; e.g. "a=1" and "b=2" with session "S=x" give "a=1; b=2; S=x", and no
	 * Cookie headers give just "S=x".
	 */
	private String getCombinedCookie(HttpRequest request)
	{
		String result = "";
		Header[] cookies = request.getHeaders("Cookie");
		if (cookies != null) {
			for (Header c : cookies) {
				result += c.getValue() + "; ";
			}
			request.removeHeaders("Cookie");
		}

		result += ConnectionParameters.getInstance().getCookie();

		return result;
	}

	public static RequestFactory getInstance(boolean addPKOP, ArrayList<String> exclusionList)
	{
		return new AGRequestFactory(addPKOP, exclusionList);
	}

	/**
	 * Drops default ports from the rewritten URL: ("http","80") gives "", ("https","8443") gives
	 * ":8443", and ("https","80") keeps ":80".
	 */
	private String getPort(String port, String scheme) {
		if (("http".equals(scheme) && "80".equals(port)) ||
			("https".equals(scheme) && "443".equals(port))){
			return "";
		}

		return ":" + port;
	}

	public String getChallengeResponse()
	{
		return mChallengeResponse;
	}

	@Override
	public HttpRequest getRequest(HttpRequest request, String scheme, String targetHost, String port, ConnectionParameters connectionParams, HttpContext context)
	{
		HttpRequest result = null;
		
		// Do we need to rewrite this request?
		if (mExclusionList != null && mExclusionList.contains(targetHost)) {
			// This is to be sent directly to the host, no change to the request is required
			context.setAttribute(HttpConstants.HTTP_URL_REWRITTEN, Boolean.FALSE);
			result = request;
		} else {
			// Address the request to the AG
			request.setHeader("Host", connectionParams.getServerFQDN());

			// Send the request's cookies together with the AG session cookie
			request.setHeader("Cookie", getCombinedCookie(request));

			if (mAddPKOP) {
				final Header userAgent = request.getFirstHeader("User-Agent");
				request.setHeader("User-Agent", (userAgent != null ? userAgent.getValue() + " " : "") + connectionParams.getUserAgent());
			}

			URI key;
			try {
				// If the URI can't be parsed, null is returned, but Host and Cookie on the
				// original request have already been changed.
				key = new URI(request.getRequestLine().getUri());
			} catch (URISyntaxException e) {
				return result;
			}

			// Get the base URI
			final String rewrittenUri = HttpConstants.SB_PREFIX_URL + scheme + "/" + targetHost + getPort(port, scheme) + key.getRawPath();
			String newUri = rewrittenUri;

			// Append the raw query and fragment unchanged
			if (!TextUtils.isEmpty(key.getRawQuery())) {
				newUri += "?" + key.getRawQuery();
			}
			if (!TextUtils.isEmpty(key.getRawFragment()))  {
				newUri += "#" + key.getRawFragment();
			}

			// Copy the request with a new request line for the rewritten URI
			final HttpRequest newRequest = new BasicHttpEntityEnclosingRequest(request.getRequestLine().getMethod(), newUri, request.getProtocolVersion());
			final Header[] allHeaders = request.getAllHeaders();
			final HttpParams params = request.getParams();
			HttpEntity entity = null;
			if (request instanceof BasicHttpEntityEnclosingRequest) {
			     entity = ((BasicHttpEntityEnclosingRequest)request).getEntity();
			}

			newRequest.setHeaders(allHeaders);
			newRequest.setParams(params);
			if (entity != null) {
				((BasicHttpEntityEnclosingRequest)newRequest).setEntity(entity);
			}

			result = newRequest;

			context.setAttribute(HttpConstants.HTTP_URL_REWRITTEN, Boolean.TRUE);
		}

		return result;
	}
}
