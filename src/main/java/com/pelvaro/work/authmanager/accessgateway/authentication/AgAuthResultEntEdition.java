package com.pelvaro.work.authmanager.accessgateway.authentication;

import com.pelvaro.work.authmanager.accessgateway.Constants;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;

import java.io.Serializable;
import java.util.HashSet;

/**
 * The class represents the authentication result for Access Gateway Enterprise Edition specific data,
 * including cookies and other information.
 *
 */
public class AgAuthResultEntEdition extends AgAuthResult implements Serializable {

    private static final long serialVersionUID = 1L;

    // Hashset of Cookies got from Authentication Server for VPN post.
    private HashSet<CookieKeyValuePair> m_cookies;

    public AgAuthResultEntEdition()
    {
        super();
        // Duplicates are decided by CookieKeyValuePair's equals and hashCode, not by name alone.
        m_cookies = new  HashSet<CookieKeyValuePair>();
    }

    /** Add cookie to the internal cookie collection.
     * @param cookie
     */
    public void addCookie(CookieKeyValuePair cookie)
    {
        m_cookies.add(cookie);
    }

    /** Get cookie with the specified name from collected cookies.
     * @param cookieName
     * @return CookieKeyValuePair
     */
    public CookieKeyValuePair getCookie(String cookieName) {

        CookieKeyValuePair result = null;	

        // HashSet iteration order is unspecified. If several cookies share a name ignoring case,
        // which one is returned is not fixed.
        for (CookieKeyValuePair cookie:m_cookies)
        {
            // Here the stored name is the receiver, so a cookie with a null name throws. The NSC_*
            // lookups below put the constant first instead.
            if (cookie.getName().equalsIgnoreCase(cookieName)) {  // look for the same cookie (ignore case)
                result = cookie;
                break;
            }
        }
        return result;
    } 

    @Override
    public CookieKeyValuePair[] getCookies()
    {
        // Returns an empty array, not null, when no cookies are held.
        return m_cookies.toArray(new CookieKeyValuePair[m_cookies.size()]);
    }

    @Override
    public void clearCookies()
    {
        m_cookies.clear();
    }

    /** Add collection of authentication cookies gotten previously
     * @param newCookies
     */
    public void addCookies(HashSet<CookieKeyValuePair> newCookies)
    {
        // Passing null throws NullPointerException from addAll.
        m_cookies.addAll(newCookies);
    }

    @Override
    public String get_NSC_AAAC_Cookie() {

        String NSC_AAAC_CookieStr = null;

        for (CookieKeyValuePair cookie:m_cookies) {
            if (Constants.NSC_AAAC_COOKIE.equalsIgnoreCase(cookie.getName())) {  // look for the same cookie (ignore case)
                // Keeps the stored name's case. Example: name "nsc_aaac" with value "x1" gives
                // "nsc_aaac=x1".
                NSC_AAAC_CookieStr = cookie.getName() + "=" + cookie.getValue();
                break;
            }
        }
        return NSC_AAAC_CookieStr;
    }

    @Override
    public CookieKeyValuePair get_NSC_CERT_Cookie() {
        CookieKeyValuePair NSC_CERT_Cookie = null;

        for (CookieKeyValuePair cookie:m_cookies) {

            if (Constants.NSC_CERT_COOKIE.equalsIgnoreCase(cookie.getName())) {  // look for the same cookie (ignore case)
                NSC_CERT_Cookie = cookie;
                break;
            }
        }
        return NSC_CERT_Cookie;
    }

    @Override
    public String get_NSC_NAME_CookieValue() {

        String NSC_NAME_Cookie = null;

        for (CookieKeyValuePair cookie:m_cookies) {

            if (Constants.NSC_NAME_COOKIE.equalsIgnoreCase(cookie.getName())) {  // look for the same cookie (ignore case)
                NSC_NAME_Cookie = cookie.getValue();
                break;
            }
        }
        return NSC_NAME_Cookie;
    }
}
