/*
 * Holds gateway authentication state and applies it to outgoing requests: the auth result, its
 * cookies, a cookie header built from them, a URL rewriter and a using-gateway flag.
 * setAuthResult, also called by one constructor, fills all of this from an AgAuthResult. The
 * header methods then add the cookie header and gateway host, and getTranslatedUrl rewrites URLs
 * through the rewriter. clearAGAuthState resets every field and returns the previous result. Most
 * methods are synchronized on the instance, and getTranslatedUrl(String) and getHeaders hand off
 * to synchronized methods.
 */
package com.pelvaro.work.deliveryservices.utilities;

import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;
import com.pelvaro.work.log.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AGAuthenticationInfo
{
	private boolean m_bUsingAG = false;
	private String m_cookieHeader = null;
	/**
	 * A default-built instance has a rewriter but the flag off, so no rewriting or gateway headers
	 * happen until setAuthResult or setUsingAG(true).
	 */
	private UrlRewriter m_urlRewriter = new UrlRewriter();
	private CookieKeyValuePair[] m_cookies = null;
	private AgAuthResult m_authResult = null;
	private static final String AG_HEADER = "X-Citrix-Gateway";
	private static final String AG_COOKIE_HEADER = "Cookie";
	public static final String AG_PROTOCOL_CITRIXAGBASIC = "CitrixAGBasic";
	public static final String AG_PROTOCOL_CITRIXAGBASIC_NOPASSWORD = "CitrixAGBasicNoPassword";
	/**
	 * Initial capacity for the map in getAGHeaders, matching the two entries addAGHeaders puts.
	 */
	private static final int HeaderCount = 2;

	public AGAuthenticationInfo() {
		// Do nothing
	}

	public AGAuthenticationInfo(AgAuthResult agAuthResult) {
		setAuthResult(agAuthResult);
	}

	public synchronized boolean isAuthenticated() {
		// A result whose NSC_AAAC cookie is null still counts as not authenticated.
		return (m_authResult != null && m_authResult.get_NSC_AAAC_Cookie() != null);
	}

	public synchronized CookieKeyValuePair[] getCookies() {
		return m_cookies;
	}

	public synchronized AgAuthResult getAuthResult() {
		return m_authResult;
	}

	public synchronized void setAuthResult(AgAuthResult agauthresult) {
		if (agauthresult == null) {
			throw new IllegalArgumentException("agauthresult");
		}

		m_authResult = agauthresult;
		// Passing true makes setAuthData throw IllegalArgumentException when the result supplies
		// no rewriter or no cookies.
		setAuthData(true, agauthresult.getUrlRewriter(), agauthresult.getCookies());
	}

	public synchronized boolean isVPNCapable() {
		// Also requires Android API level ICE_CREAM_SANDWICH or later, whatever the result
		// reports.
		return (m_authResult != null && m_authResult.vpnCapable()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	public synchronized void setVpnCapable(boolean fullvpn) {
		if (null != m_authResult) {
			m_authResult.setVpnCapable(fullvpn);
		}
	}

	private synchronized void setAuthData(boolean bUseAG,  UrlRewriter rewriter, CookieKeyValuePair[] cookies) {
		if (bUseAG && (rewriter == null || cookies == null)) {
			throw new IllegalArgumentException("AGAuthenticationInfo");
		}

		m_bUsingAG = bUseAG;
		// The header string is built once here and reused by every addAGHeaders call until the
		// next setAuthResult.
		m_cookieHeader = HttpHelper.getCookieHeader(cookies);
		m_urlRewriter = rewriter;
		m_cookies = cookies;
		return;
	}

	public synchronized UrlRewriter getUrlRewriter() {
		return m_urlRewriter;
	}

	public synchronized Map<String, String> getAGHeaders() {
		final Map<String, String> headers = new HashMap<String, String>(HeaderCount);
		addAGHeaders(headers);
		return headers;
	}

	public synchronized void addAGHeaders(Map<String, String> headers) {
		if (m_bUsingAG) {
			Logger.d("addAGHeaders", "adding " + AG_HEADER +" header");
			headers.put(AG_COOKIE_HEADER, m_cookieHeader);
			// The gateway header carries the rewriter's gateway host, so the rewriter must be
			// non-null whenever the flag is set.
			headers.put(AG_HEADER, m_urlRewriter.getGatewayHost());
		}
	}

	public String getTranslatedUrl(String url) throws MalformedURLException {
		return getTranslatedUrl(new URL(url)).toExternalForm();
	}

	public synchronized URL getTranslatedUrl(URL url) throws MalformedURLException {
		URL translatedUrl = url;

		// With the flag off or the rewriter cleared, the same URL object is returned unchanged.
		if (m_bUsingAG && m_urlRewriter != null) {
			translatedUrl = m_urlRewriter.translateUrl(url);
		}

		return translatedUrl;
	}

	/**
	 * @param deviceId the unique ID of this device or null if we do not wish to advertise it
	 */
	public Map<String, String> getHeaders(String deviceId) {
		final Map<String, String> headers = new HashMap<String, String>();
		addHeaders(headers, deviceId);
		return headers;
	}

	/**
	 * Adds the appropriate headers to an http request
	 *
	 * @param headers The map to push the headers into
	 * @param deviceId the unique ID of this device or null if we do not wish to advertise it
	 *
	 */
	public synchronized void addHeaders(Map<String, String> headers, String deviceId) {
		if (m_bUsingAG) {
			addAGHeaders(headers);
		}

		// TextUtils.isEmpty treats null and "" alike, so either one leaves out the device ID
		// header.
		if (!TextUtils.isEmpty(deviceId)) {
			Logger.d("addHeaders", "adding device ID to request");
			headers.put("X-Citrix-Device-ID", deviceId);
		}
	}

	public synchronized boolean isGoingViaAG() {
		// A rewriter in NoRewrite mode means requests are not going via the gateway, even when the
		// flag is set.
		return (m_bUsingAG && (m_urlRewriter != null)
				&& (m_urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite));
	}

	public synchronized void setUsingAG(boolean bUsingAG) {
		// Turning the flag off is always accepted. Turning it on is ignored while there is no
		// rewriter, for example after clearAGAuthState, which keeps the rule that the flag implies
		// a rewriter.
		if (((!bUsingAG) || (m_urlRewriter != null))) {
			m_bUsingAG = bUsingAG;
		}
		return;
	}

	public synchronized AgAuthResult clearAGAuthState() {
		// The prior result is returned after the reset. From then on isAuthenticated and
		// isVPNCapable return false, and URLs pass through untranslated.
		AgAuthResult bkupAuth = getAuthResult();
		m_authResult = null;
		m_cookieHeader = null;
		m_bUsingAG = false;
		m_cookies = null;
		m_urlRewriter = null;
		return bkupAuth;
	}
}
