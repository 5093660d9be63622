package com.pelvaro.work.authmanager.storefront;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;

import org.apache.http.client.HttpClient;

/**
 * These are the POJO parameters that define an object used for data exchange for the Token-For-Token async task.
 */
public class TokenFromTokenParams
{
    // ***************************************************************************************
    // Instance members.
    // ***************************************************************************************

    public CitrixAuthChallenge authChallenge;
    /**
     * Public fields: the task reads them directly, and they can be changed after construction.
     */
    public RequestTokenResponse primaryToken;
    public AGAuthenticationInfo agInfo;
    public HttpClient httpClient;
    public TokenManager tokenManager;
    public String m_deviceId;

    /**
     * Our constructor for the TaskParams object.
     *
     * @param manager:    The token manager.
     * @param challenge:  The challenge received from the server when the primary token was rejected.
     * @param token:      The primary token we received from Delivery Services.
     * @param agInfo:     The AG we should connect to.
     * @param deviceId:   The device id.
     * @param httpclient: The HTTP client to use.
     */
    public TokenFromTokenParams(
            TokenManager manager,
            CitrixAuthChallenge challenge,
            RequestTokenResponse token,
            AGAuthenticationInfo agInfo,
            String deviceId,
            HttpClient httpclient)
    {
        // The references are stored as given, with no null checks. The device id and HTTP client
        // go into the DSHttpClient the task builds.
        this.authChallenge = challenge;
        this.agInfo = agInfo;
        this.httpClient = httpclient;
        this.primaryToken = token;
        this.tokenManager = manager;
        this.m_deviceId = deviceId;
    }

}
