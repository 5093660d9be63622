/*
 * Keeps the two net6 session cookies from a standard-edition login. Setters store a cookie only
 * when it and its value are non-null, so a missing cookie in a later response keeps the older one.
 * getCookies returns whichever of the two are present, and the getters return the plain values or
 * null.
 */
package com.pelvaro.work.authmanager.accessgateway.authentication;

import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;

import java.io.Serializable;

/**
 * The class represents the authentication result for Access Gateway Standard Edition specific data,
 * including cookies and other information.
 *
 */
public class AgAuthResultStdEdition extends AgAuthResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private CookieKeyValuePair m_net6_cookie;
    private CookieKeyValuePair m_net6_user_session;

    /**
     * A rejected cookie does not clear the field; clearCookies is the only reset.
     */
    public void set_net6_cookie(CookieKeyValuePair net6cookie)
    {
        if (isCookieValueNotNull(net6cookie))
            m_net6_cookie = net6cookie;
    }

    public void set_net6_user_session(CookieKeyValuePair net6usersession)
    {
        if (isCookieValueNotNull(net6usersession))
            m_net6_user_session = net6usersession;
    }

    public String get_net6_cookie()
    {
        String retValue = null;

        if (m_net6_cookie != null)
        {
            retValue = m_net6_cookie.getValue();
        }
        return retValue;
    }

    public String get_net6_user_session()
    {
        String retValue = null;

        if (m_net6_user_session != null)
        {
            retValue = m_net6_user_session.getValue();
        }
        return retValue;
    }

    /**
     * Two passes: the first sizes the array, the second fills it with net6_cookie before the user
     * session. If only the user session is set, the result is a single-element array holding it.
     * If neither is set, the result is null.
     */
    @Override
    public CookieKeyValuePair[] getCookies() {	    	
        CookieKeyValuePair cookies[] = null;

        int numOfCookies = 0;
        int i = 0;

        if (isCookieValueNotNull(m_net6_cookie)) 
            numOfCookies++;
        if (isCookieValueNotNull(m_net6_user_session))
            numOfCookies++;

        if (numOfCookies > 0)
        {
            cookies = new CookieKeyValuePair[numOfCookies];

            if (isCookieValueNotNull(m_net6_cookie))
            {
                cookies[i] = m_net6_cookie;
                i++;
            }
            if (isCookieValueNotNull(m_net6_user_session))
            {
                // No increment is needed after the final slot.
                cookies[i] = m_net6_user_session;
            }
        }
        return cookies;
    }      

    @Override
    public void clearCookies()
    {
        m_net6_cookie = null; 
        m_net6_user_session  = null;
    }

    private static boolean isCookieValueNotNull(CookieKeyValuePair cookie)
    {
        return cookie != null && cookie.getValue() != null;
    }
}
