/*
 * Carries the outcome of AGAuthenticator.Authenticate, whose protocol state and primary token are
 * set only when a token response parses successfully.
 */
package com.pelvaro.work.authmanager.storefront;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * Represents the result of calling AGAuthenticator.Authenticate
 */
class AGAuthenticationResult extends DeliveryServicesResult {

    public AGAuthState ProtocolState;

    public RequestTokenResponse PrimaryToken;

}
