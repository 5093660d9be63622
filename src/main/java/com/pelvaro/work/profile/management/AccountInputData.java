/*
 * Holds the account details a user entered for a new account, as a mutable object handed to the
 * add-account flow. That flow reads the server type to pick an authentication path. It reads the
 * username, password, PIN and domain to build the credentials. After gateway authentication it
 * overwrites the server address with the account service address, so the same object carries state
 * from one step to the next. Setters exist for each value except the user-typed address.
 */
package com.pelvaro.work.profile.management;

import com.pelvaro.work.Constants;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;

import java.net.URL;

/**
 *  Parameters related to the account that we would like to create
 */
public class AccountInputData
{
    /**
     * The address exactly as the user typed it, kept apart from the resolved URL below.
     */
    private String                  m_userInputAddress;
    /**
     * Starts as the server the user chose. addAccount replaces it with the account service URL
     * before the profile is created.
     */
    private URL                     m_serverAddress;
    private Constants.ServerType    m_serverType;
    private String                  m_username;
    private String                  m_password;
    private String                  m_domain;
    /**
     * Passed as the first secret, ahead of the password, when the server type uses a password plus
     * security token.
     */
    private String                  m_pinOrSecurityToken;
    /**
     * Not set by the constructor, so it stays false until setUseRSASoftToken is called.
     */
    private boolean                 m_bUseRSASoftToken;
    /**
     * Supplies the NSC certificate cookie for certificate-plus-domain logins. For certificate-only
     * logins it is used directly as the authentication result and cast to the enterprise edition
     * type.
     */
    private AgAuthResult            m_agAuthResult;
    private X509CtxKeyManager       m_keyManager;

    /**
     * The RSA soft token flag is not a parameter; it keeps its default of false.
     */
    public AccountInputData(URL serverAddress, String userInputAddress, Constants.ServerType serverType,
            String username, String password, String domain, String pinOrSecurityToken, AgAuthResult agAuthResult, X509CtxKeyManager keyManager)
    {
        m_userInputAddress = userInputAddress;
        m_serverAddress = serverAddress;
        m_serverType = serverType;
        m_username = username;
        m_password = password;
        m_domain = domain; 
        m_pinOrSecurityToken = pinOrSecurityToken;
        m_agAuthResult = agAuthResult;
        m_keyManager = keyManager;
    }

    public URL getServerAddress()
    {
        return m_serverAddress;
    }

    /**
     * addAccount calls this with the account service address, so callers holding this object see
     * the changed address after the call.
     */
    public void setServerAddress(URL serverAddress)
    {
        m_serverAddress = serverAddress;
    }

    public Constants.ServerType getServerType()
    {
        return m_serverType;
    }

    public void setServerType(Constants.ServerType serverType)
    {
        m_serverType = serverType;
    }

    /**
     * The add-account flow calls toCharArray on this result for every gateway type it
     * authenticates, so a null password there throws NullPointerException.
     */
    public String getPassword()
    {
        return m_password;
    }

    public void setPassword(String password)
    {
        this.m_password = password;
    }

    public String getPinOrSecurityToken()
    {
        return m_pinOrSecurityToken;
    }

    public void setPinOrSecurityToken(String pinOrSecurityToken)
    {
        this.m_pinOrSecurityToken = pinOrSecurityToken;
    }
    
    public boolean isUsingRSASoftToken()
    {
        return m_bUseRSASoftToken;
    }

    public void setUseRSASoftToken(boolean useRSASoftToken)
    {
        this.m_bUseRSASoftToken = useRSASoftToken;
    }
    
    /**
     * True for exactly the four Access Gateway enterprise edition types. Any other type, or null,
     * gives false. For example, DELIVERY_SERVICES_WITH_ACCOUNT_SERVICE returns false, which sends
     * addAccount down the Delivery Services branch.
     */
    public boolean isAGServer()
    {
        Constants.ServerType type = getServerType ();
        return (type == Constants.ServerType.ACCESS_GATEWAY_EE_PASSWORD_ONLY_WITH_ACCOUNT_SERVICE ||
                    type == Constants.ServerType.ACCESS_GATEWAY_EE_PASSWORD_SECURITYTOKEN_WITH_ACCOUNT_SERVICE ||
                    type == Constants.ServerType.ACCESS_GATEWAY_EE_CERT_ONLY_WITH_ACCOUNT_SERVICE ||
                    type == Constants.ServerType.ACCESS_GATEWAY_EE_CERT_DOMAIN_WITH_ACCOUNT_SERVICE);
    }

    public String getUsername()
    {
        return m_username;
    }

    public void setUsername(String m_username)
    {
        this.m_username = m_username;
    }

    public String getUserInputAddress()
    {
        return m_userInputAddress;
    }

    public void setUserInputAddress(String m_userInputAddress)
    {
        this.m_userInputAddress = m_userInputAddress;
    }

    public String getDomain()
    {
        return m_domain;
    }
    
    public void setDomain(String m_domain)
    {
        this.m_domain = m_domain;
    }

    /**
     * Can be null; the certificate-plus-domain and certificate-only paths in addAccount
     * dereference it and fail if it is missing.
     */
    public AgAuthResult getAGAuthResult()
    {
        return m_agAuthResult;
    }

    public void setAGAuthResult(AgAuthResult m_agAuthResult)
    {
        this.m_agAuthResult = m_agAuthResult;
    }

    public X509CtxKeyManager getKeyManager()
    {
        return m_keyManager;
    }

    public void setKeyManager(X509CtxKeyManager m_keyManager)
    {
        this.m_keyManager = m_keyManager;
    }
}
