package com.pelvaro.work.authmanager.storefront;

/**
 * These are the callback actions called on the UI thread from the StorefrontTokenFromTokenTask.
 */
public interface TokenFromTokenCallback
{
    /**
     * Called when the user cancels through the UI hook; no result is delivered in that case.
     */
    void onTokenFromTokenAuthCancelled();
    void onTokenFromTokenAuthFailed(StorefrontAuthResult result);
    void onTokenFromTokenAuthSucceeded(StorefrontAuthResult result);
}
