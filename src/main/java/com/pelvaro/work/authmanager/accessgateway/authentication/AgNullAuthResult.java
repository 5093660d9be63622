package com.pelvaro.work.authmanager.accessgateway.authentication;

import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;

/**
 * Null class that holds not much of authentication results. Useful for pre-authentication, auto detecting AG types.
 *
 */
public class AgNullAuthResult extends AgAuthResult {

    private static final long serialVersionUID = 1L;

    @Override
    public CookieKeyValuePair[] getCookies() {
        // Returns null, not an empty array, so callers must check for null.
        return null;
    }
    @Override
    public void clearCookies() {        
    }
}
