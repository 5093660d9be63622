package com.pelvaro.work.authmanager.storefront;

import com.pelvaro.work.Result;

/**
 * Result of an explicit auth attempt
 */
public class StorefrontAuthenticateResult extends Result {

    /// The parsed forms response received from store front when the result is ExplicitState.FormReceived
    public LoginRet currentResult;

    /// The parsed forms response received from store front (or null if this is a first request or the last
    // request resulted in an error)
    public LoginRet lastResult;

}
