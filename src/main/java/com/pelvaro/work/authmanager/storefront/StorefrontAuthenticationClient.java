/*
 * Entry points that run StoreFront logon for a caller. authenticate advances a multi-step explicit
 * logon by one step, picks that step from the loginAction in the previous LoginRet, and delegates
 * to the controller held in StorefrontInformation. handleStorefrontChallenge acts on a challenge
 * according to its reason. It reuses a cached primary token when it can and otherwise runs the
 * full StorefrontAuthenticator flow.
 */
package com.pelvaro.work.authmanager.storefront;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;

import java.util.HashMap;
import java.util.Map;

public class StorefrontAuthenticationClient {
    private static final Logger m_logger = Logger.getLogger("StorefrontAuthenticationClient");

    // Perform authentication with storefront
    public static StorefrontAuthenticateResult authenticate(DSHttpClient httpClient,
                                                            StorefrontInformation sfInfo,
                                                            CitrixAuthChallenge authChallenge,
                                                            LoginRet previousLoginState) {

        StorefrontAuthenticateResult result = new StorefrontAuthenticateResult();
        result.lastResult = previousLoginState;
        if (result.lastResult == null) {
            result.lastResult = new LoginRet();
        }

        LoginRet loginState = new LoginRet();

        // Only Login, LoginAttempt and Cancel are dispatched; any other action sets
        // StatusErrorUnsupportedAction.
        switch (result.lastResult.loginAction) {
            case Login:
                if (authChallenge== null) {
                    throw new IllegalArgumentException("No challenge to start login with");
                }

                sfInfo.authController.Initialize(httpClient, sfInfo.protocolEnumerator, authChallenge, sfInfo.explicitAuthenticator, sfInfo.tokenManager);
                loginState = sfInfo.authController.Login();
                break;
            case LoginAttempt:
                loginState = sfInfo.authController.LoginAttempt(result.lastResult);
                break;
            case Cancel:
                loginState = sfInfo.authController.cancelLogin(result.lastResult);
                break;
            default:
                    result.setStatus(AsyncTaskStatus.StatusErrorUnsupportedAction);
                    break;
        }

        result.currentResult = loginState;
        if (!loginState.isSuccess())
            result.copyResult(loginState);

        return result;
    }

    // Authentication for storefront handling
    public static StorefrontAuthResult handleStorefrontChallenge(DSClientExecutionContext executionContext, DSHttpClient httpClient,
                                                     StorefrontInformation sfInfo, CitrixAuthChallenge authChallenge,
                                                     Map<String, String> knownData, AuthCustomArgs managedAppArgs) {

        StorefrontAuthResult result = new StorefrontAuthResult();
        // The result starts as StatusErrorOther, which is what the badaccount and invalidAudience
        // reasons return.
        result.setStatus(AsyncTaskStatus.StatusErrorOther);

        // check if we have already got primary token?
        // if yes, just copy it and exit
        if (("notoken".equals(authChallenge.getReason())) &&
                (sfInfo.primaryToken != null) && (sfInfo.primaryToken.isValid()) &&
                sfInfo.primaryToken.getServiceId().equalsIgnoreCase(authChallenge.getRealm())) {
            result.sfInfo = sfInfo;
            result.primaryToken = sfInfo.primaryToken;
            result.secondaryToken = sfInfo.primaryToken;
            result.setStatus(AsyncTaskStatus.StatusSuccess);
        } else {
            m_logger.d("Entry reason = " + authChallenge.getReason());
            String entryReason = authChallenge.getReason();
           if ("notoken".equals(entryReason) || "invalidtoken".equals(entryReason) || "expired".equals(entryReason)) {
                result = StorefrontAuthenticator.authenticateWithStorefront(executionContext, httpClient, sfInfo, authChallenge,
                        knownData, managedAppArgs);
            } else if ("badaccount".equals(entryReason)) {
                // not handled, result keeps StatusErrorOther
            } else if ("badpassword".equals(entryReason)) {
                // A copy without the password entry is passed on, so the rejected password is not
                // sent again and the caller's map stays unchanged; knownData must not be null
                // here.
                Map<String, String> localKnownData = new HashMap<String, String>();
                localKnownData.putAll(knownData);
                localKnownData.remove("password");
                result = StorefrontAuthenticator.authenticateWithStorefront(executionContext, httpClient, sfInfo, authChallenge,
                        localKnownData, managedAppArgs);

            } else if ("invalidAudience".equals(entryReason)){
                // not handled, result keeps StatusErrorOther
            }
            else {
                // Any other reason, a null one included, runs the full flow with knownData
                // unchanged.
                result = StorefrontAuthenticator.authenticateWithStorefront(executionContext, httpClient, sfInfo, authChallenge,
                        knownData, managedAppArgs);
            }
        }

        return result;
    }

}
