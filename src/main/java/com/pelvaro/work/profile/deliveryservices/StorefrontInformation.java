/*
 * Groups the authentication helpers for one storefront with its current primary token. The
 * constructor creates every helper and an empty token, so each field starts non-null, although the
 * fields are public and can be reassigned. The login flag is held by the authentication controller
 * and reached through pass-through methods. Network location changes can discard the cached
 * protocol choices.
 */
package com.pelvaro.work.profile.deliveryservices;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.authmanager.storefront.AuthenticationController;
import com.pelvaro.work.authmanager.storefront.ExplicitAuthenticator;
import com.pelvaro.work.authmanager.storefront.ProtocolEnumerator;
import com.pelvaro.work.authmanager.storefront.TokenManager;

public class StorefrontInformation
{
    /**
     * Public and mutable; callers read and replace these directly, so the non-null state from the
     * constructor holds only until someone assigns null.
     */
    public ProtocolEnumerator               protocolEnumerator = null;
    public AuthenticationController         authController = null;
    public ExplicitAuthenticator            explicitAuthenticator = null;
    public TokenManager            			tokenManager = null;
    public RequestTokenResponse             primaryToken = null;


    public StorefrontInformation()
    {
       protocolEnumerator = new ProtocolEnumerator();
       authController     = new AuthenticationController();
       explicitAuthenticator = new ExplicitAuthenticator();
       tokenManager				  = new TokenManager();
       primaryToken 			   = new RequestTokenResponse();
    }
    
    /**
     * Swaps in a fresh empty token and returns the old one, so the caller takes ownership of the
     * previous token and this object never holds null here. For example, two calls in a row return
     * the real token first, then the empty one created by the first call.
     */
    public RequestTokenResponse clearToken()
    {
    	RequestTokenResponse rt = primaryToken;
    	primaryToken = new RequestTokenResponse();
    	return rt;
    }
    
  
    
    @Override
    public String toString()
    {
    	StringBuilder builder = new StringBuilder();

    	return builder.toString();
    }
    
    /**
     * The flag lives in authController, so replacing that public field with another controller
     * also replaces this value.
     */
    public boolean isAGBasicNoPasswordUsedForLogin() {
    	return authController.isAGBasicNoPasswordUsedForLogin();
    }

    public void setAGBasicNoPasswordUsedForLogin(boolean isAGBasicNoPasswordUsed) {
    	authController.setAGBasicNoPasswordUsedForLogin(isAGBasicNoPasswordUsed);
    }
    
    /**
     * Network location changed. Clear protocol choices only if location transitioned from corporate to public or
     * public to corporate
     */
    public void onNetworkLocationUpdated(NetworkLocationDiscoveryUtil.NetworkLocation oldLocation,
            NetworkLocationDiscoveryUtil.NetworkLocation newLocation)
    {
        // Only a move between Inside and Outside clears the choices, in either direction. An
        // unchanged location, such as Inside to Inside, or any pair that involves another location
        // value keeps the cached protocols.
        if (((oldLocation == NetworkLocationDiscoveryUtil.NetworkLocation.Inside) && (newLocation == NetworkLocationDiscoveryUtil.NetworkLocation.Outside))
                || ((oldLocation == NetworkLocationDiscoveryUtil.NetworkLocation.Outside) && (newLocation == NetworkLocationDiscoveryUtil.NetworkLocation.Inside)))
        {
            // clear protocol cache so it will be re-determined again at next auth
            protocolEnumerator.clearProtocolChoices();
        }
    }

}
