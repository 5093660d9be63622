package com.pelvaro.work.authmanager.accessgateway.authentication;

import java.net.URL;

import javax.net.ssl.KeyManager;

/**
 * Holds authentication data when user certificate only authentication is used.
 */
public class AgUserCertOnlyAuthnData extends AgAuthnData
{
    /**
     * The only credential held. It can be replaced later through setKeyManager.
     */
    private KeyManager m_keyManager = null;

    /**
     * Constructs the object
     * @param keyManager KeyManager that retrieves the user's certificate
     */
    public AgUserCertOnlyAuthnData(KeyManager keyManager)
    {
        m_keyManager = keyManager;
    }

    /**
     * Returns null for every gateway type, not an empty string.
     */
    @Override
    public String getHttpLoginString(int agType)
    {
        // No login string: only the user certificate is used.
        return null;
    }

    @Override
    public String getHash(URL url)
    {
        // No user name is entered, so a fixed one is used for the hash.
        String username = "clientCertOnlyAuth";
        // With a fixed name and an empty domain, every certificate-only login to the same URL
        // yields the same hash.
        return getHash(url, username, "");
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
        return true;
    }
}
