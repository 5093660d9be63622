package com.pelvaro.work.authmanager.accessgateway.authentication;

import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;

import javax.net.ssl.KeyManager;

/*
 * Holds username and password, domain authentication data, plus nsc_certCookie
 */
public class AgUserCertAndDomainAuthnData extends AgDomainOnlyAuthnData
{
    // nsc_certCookie value-pair used as part of AccessGateway authentication.
    private CookieKeyValuePair m_nscCertCookie = null;
    
    // KeyManager that retrieves the Client certificate.
    private KeyManager m_keyManager = null;

    /**
     * User Certificate, username and password Auth Data
     * @param userName
     * @param password
     * @param domain
     * @param nsc_certCookie Cookie key/value pair for the user's certificate
     * @param keyManager KeyManager that retrieves the user's certificate
     */
    public AgUserCertAndDomainAuthnData(String userName, char[] password, String domain, 
            CookieKeyValuePair nsc_certCookie, KeyManager keyManager)
    {
        // The parent holds the user name, password and domain. This class only adds the
        // certificate cookie and key manager.
        super(userName, password, domain);
        m_nscCertCookie = nsc_certCookie;
        m_keyManager = keyManager;
    }

    /**
     * Returns the nsc_certCookie key/value pair
     */
    @Override
    public CookieKeyValuePair getNSCCertCookie()
    {
        return m_nscCertCookie;
    }
    
    /**
     * Replaces the value returned by getNSCCertCookie. A null argument is stored as given.
     */
    public void setNSCCertCookie(CookieKeyValuePair cookie)
    {
        m_nscCertCookie = cookie;
    }

    @Override
    public KeyManager getKeyManager()
    {
        return m_keyManager;
    }

    public void setKeyManager(KeyManager keyManager)
    {
        m_keyManager = keyManager;
    }

    @Override
    public boolean isClientCertUsed()
    {
        // Always true for this type, even while the key manager is null.
        return true;
    }
}
