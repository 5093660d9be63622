/*
 * Holds the outcome of handling a StoreFront challenge; when a cached primary token is reused,
 * primaryToken and secondaryToken refer to the same object.
 */
package com.pelvaro.work.authmanager.storefront;

import com.pelvaro.work.Result;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;

public class StorefrontAuthResult extends Result{
    public StorefrontInformation sfInfo;
    public RequestTokenResponse primaryToken;
    public RequestTokenResponse secondaryToken;
    public LoginRet m_loginChallenge;
    public SfCredentialChangeInfo credentialChangeInfo;
}
