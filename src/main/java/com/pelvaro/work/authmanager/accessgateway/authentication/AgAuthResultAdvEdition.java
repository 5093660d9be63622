/*
 * Keeps the cookies from an authentication against this gateway edition, each in its own field.
 * The two logon-session cookies are handed out by getCookiesForCredentialsPost, and the master and
 * ticket cookies by getCookies. Every setter ignores a null cookie or a cookie with a null value,
 * so an earlier value is kept. Only clearCookies empties the fields. cookiesForLogonRead reports
 * whether all three cookies returned by getCookies are present.
 */
package com.pelvaro.work.authmanager.accessgateway.authentication;

import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;

import java.io.Serializable;

/**
 * The class represents the authentication result for Access Gateway (but not Enterprise Edition) specific data,
 * including cookies and other information.
 *
 */
public class AgAuthResultAdvEdition extends AgAuthResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private CookieKeyValuePair m_logonSessionIdCookie;
    private CookieKeyValuePair m_logonSessionIndexCookie;
    private CookieKeyValuePair m_masterCtxPsCookie;
    private CookieKeyValuePair m_masterSessionIdCookie;
    private CookieKeyValuePair m_ctxGatewayTicketCookie;

    /**
     * Counts the usable logon cookies first, then fills an array of exactly that size. The result
     * is null, not an empty array, when neither cookie is set.
     */
    public  CookieKeyValuePair[] getCookiesForCredentialsPost() {	    	
        CookieKeyValuePair [] cookies = null;		
        int startIndex = 0;		
        int cookiesNum = 0;

        if (isCookieValueNotNull(m_logonSessionIdCookie))  cookiesNum++; 
        if (isCookieValueNotNull(m_logonSessionIndexCookie))  cookiesNum++; 

        if (cookiesNum > 0 )
        {
            cookies = new CookieKeyValuePair[cookiesNum]; 

            if (isCookieValueNotNull(m_logonSessionIdCookie)) 
            {
                // The session-id cookie always goes first when it is present. If only the index
                // cookie is set, the count is 1 and the index cookie ends up at position 0.
                cookies[startIndex] = m_logonSessionIdCookie;
                startIndex++; 
            }
            if (isCookieValueNotNull(m_logonSessionIndexCookie)) 
            {
                // The index is not advanced here because this is the last slot that can be filled.
                cookies[startIndex] = m_logonSessionIndexCookie;
            }
        }
        return 	cookies;
    }     

    /**
     * Works in the same two passes as getCookiesForCredentialsPost, in the order ps, session id,
     * ticket. For example, with the ps and ticket cookies set but no session id, the count is 2
     * and the array is [ps, ticket]. With none of them set, the result is null.
     */
    @Override
    public CookieKeyValuePair[] getCookies() {	    		  
        CookieKeyValuePair[] cookies = null;
        int cookieNum = 0;
        int cookieIndex = 0;

        if (isCookieValueNotNull(m_masterCtxPsCookie)) cookieNum++;
        if (isCookieValueNotNull(m_masterSessionIdCookie)) cookieNum++;
        if (isCookieValueNotNull(m_ctxGatewayTicketCookie)) cookieNum++;

        if (cookieNum > 0) {
            cookies = new CookieKeyValuePair[cookieNum];
            if (isCookieValueNotNull(m_masterCtxPsCookie)) 
            {
                cookies[cookieIndex] = m_masterCtxPsCookie;
                cookieIndex++;
            }
            if (isCookieValueNotNull(m_masterSessionIdCookie)) 
            {
                cookies[cookieIndex] = m_masterSessionIdCookie;
                cookieIndex++;
            }
            if (isCookieValueNotNull(m_ctxGatewayTicketCookie)) 
            {
                cookies[cookieIndex] = m_ctxGatewayTicketCookie;
                cookieIndex++;
            }
        }
        return 	cookies;
    }      

    /**
     * A null cookie or null value leaves the previous cookie in place, so repeated responses
     * cannot wipe a stored cookie. Resetting it takes clearCookies.
     */
    public void setMasterCtxPsKeyCookie(CookieKeyValuePair masterCtxKeyPsCookie)
    {
        if (isCookieValueNotNull(masterCtxKeyPsCookie))
        {
            m_masterCtxPsCookie = masterCtxKeyPsCookie;	 
        }
    }
    
    public void setMasterSessionIdCookie(CookieKeyValuePair masterSessionIdCookie)
    {
        if (isCookieValueNotNull(masterSessionIdCookie))
        {
           m_masterSessionIdCookie = masterSessionIdCookie;	 
        }
    }
    
    public void setCtxGatewayTicketCookie(CookieKeyValuePair ctxGatewayTicketCookie)
    {
        if (isCookieValueNotNull(ctxGatewayTicketCookie))
        {
            m_ctxGatewayTicketCookie = ctxGatewayTicketCookie;	 
        }
    }
           
    /**
     * Returns only the cookie's value, or null when the cookie was never stored.
     */
    public String getMasterCtxPsKeyCookie()
    {
        String retValue = null;

        if (m_masterCtxPsCookie != null)
        {
            retValue = m_masterCtxPsCookie.getValue();
        }
        return retValue;
    }

    public String getMasterSessionIdCookie()
    {
        String retValue = null;

        if (m_masterSessionIdCookie != null)
        {
            retValue = m_masterSessionIdCookie.getValue();
        }
        return retValue;
    }

    public String getCtxGatewayTicketCookie()
    {
        String retValue = null;

        if (m_ctxGatewayTicketCookie != null)
        {
            retValue = m_ctxGatewayTicketCookie.getValue();
        }
        return retValue;
    }

    public String getLogonSessionIdCookie()
    {
        String retValue = null;

        if (m_logonSessionIdCookie != null)
        {
            retValue = m_logonSessionIdCookie.getValue();
        }
        return retValue;
    }

    public String getLogonSessionIndexCookie()
    {
        String retValue = null;

        if (m_logonSessionIndexCookie != null)
        {
            retValue = m_logonSessionIndexCookie.getValue();
        }
        return retValue;
    }

    public void setLogonSessionIdCookie(CookieKeyValuePair logonSessionIdCookie)
    {
        if (isCookieValueNotNull(logonSessionIdCookie))
        {
            m_logonSessionIdCookie = logonSessionIdCookie;
        }
    }

    public void setLogonSessionIndexCookie(CookieKeyValuePair logonSessionIndexCookie)
    {
        if (isCookieValueNotNull(logonSessionIndexCookie))
        {
            m_logonSessionIndexCookie = logonSessionIndexCookie;
        }
    }

    /**
     * Resets all five fields, including the logon-session cookies, which getCookies never returns.
     */
    @Override
    public void clearCookies()
    {
        m_logonSessionIdCookie = null;
        m_logonSessionIndexCookie = null;
        m_masterSessionIdCookie = null;
        m_masterCtxPsCookie = null; 
        m_ctxGatewayTicketCookie = null;	   
    }
    
    /**
     * To check whether the cookies for logon are read already.
     * @return true if cookies for logon are read, false otherwise
     */
    public boolean cookiesForLogonRead()
    {
    	// The two logon-session cookies play no part here. Only the three cookies sent after logon
    	// must all hold non-null values.
    	return isCookieValueNotNull(m_ctxGatewayTicketCookie) && isCookieValueNotNull(m_masterCtxPsCookie) 
    		&& isCookieValueNotNull(m_masterSessionIdCookie);    	
    }
    
    /**
     * To check whether a cookie is NULL or the cookie value is NULL.
     * @param cookie - cookie to check
     * @return true if cookie or cookie value is not NULL, false otherwise.
     */
    private static boolean isCookieValueNotNull(CookieKeyValuePair cookie)
    {
   	    // A cookie object whose value is null counts as absent, both for the counts and for the
   	    // setters.
   	    return cookie != null && cookie.getValue() != null;
    }
}
