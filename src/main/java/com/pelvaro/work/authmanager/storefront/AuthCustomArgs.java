/*
 * Holds display details, attempt counters, a failure-handling flag and an optional AG FQDN, all
 * set freely without validation.
 */
package com.pelvaro.work.authmanager.storefront;

import android.graphics.Bitmap;
import android.text.TextUtils;

public class AuthCustomArgs {
	public String appName;
	public String storeDescription;
	public Bitmap appIcon;
	// Number of attempts the user had
	public int attempts;
	// Number of attempts allowed
	public int attemptsAllowed = 1;

	/**
	 * Defaults to true, and only the constructors taking a boolean change it.
	 */
	public boolean m_handleAuthFaliure = true;

	private String m_authAGFQDN;

	public AuthCustomArgs() {

	}

	public AuthCustomArgs(boolean handleAuthFaliure) {
		m_handleAuthFaliure = handleAuthFaliure;
	}

	public AuthCustomArgs(boolean handleAuthFaliure, String agFQDN) {
		m_handleAuthFaliure = handleAuthFaliure;
		m_authAGFQDN = agFQDN;
	}

	public String getAuthenticationAGFQDN() {
		return m_authAGFQDN;
	}

	public void setAuthenticationAGFQDN(String agFQDN) {
		m_authAGFQDN = agFQDN;
	}

	/**
	 * Null and zero-length FQDNs both count as not specified.
	 */
	public boolean isAuthenticationAGSpecified() {
		return !TextUtils.isEmpty(m_authAGFQDN);
	}
}
