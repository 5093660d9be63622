/*
 * Drives a login against a server that has sent an auth challenge. Initialize stores the HTTP
 * client, protocol enumerator, challenge, explicit authenticator and token manager, and it must
 * run before Login. Login clears cookies, loads the server's protocol list, picks gateway SSO or
 * explicit forms, and runs that flow. Explicit logins may need further rounds, which callers drive
 * through LoginAttempt by passing back the LoginRet from the previous call. Each flow that
 * succeeds with TokenReceived stores a primary token in a field. It then either reuses that token
 * as the secondary token, when its service id matches the challenge realm, or asks the token
 * manager to exchange it.
 */
package com.pelvaro.work.authmanager.storefront;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestToken;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenChoice;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AuthenticationController {

    private DSHttpClient m_dsHttpClient;
    private ProtocolEnumerator m_protocolEnumerator;
    private CitrixAuthChallenge m_tokenChallenge;
    private ExplicitAuthenticator m_explicitAuthenticator;
    private TokenManager m_tokenManager;
    /**
     * Primary token from the latest flow that reached TokenReceived; getSecondaryToken reads it,
     * so it has to be set before that call.
     */
    private RequestTokenResponse m_primaryToken;
    /**
     * Set by the AG flow only when it gets a secondary token: true when the NoPassword protocol
     * was the one used. The setter lets callers overwrite it.
     */
    private boolean m_isAGBasicNoPasswordUsed = false;

    /**
     * Every collaborator is null-checked before any field is assigned, so a call that throws
     * IllegalArgumentException leaves the earlier values in place.
     */
    public void Initialize(DSHttpClient dsHttpClient, ProtocolEnumerator protocolEnumerator, CitrixAuthChallenge challenge,
                    ExplicitAuthenticator explicitAuthenticator, TokenManager tokenManager) {
        if (dsHttpClient == null)
            throw new IllegalArgumentException("dsHttpClient");

        if (protocolEnumerator == null)
            throw new IllegalArgumentException("protocolEnumerator");

        if (challenge == null)
            throw new IllegalArgumentException("challenge");

        if (explicitAuthenticator == null)
            throw new IllegalArgumentException("explicitAuthenticator");

        if (tokenManager == null)
            throw new IllegalArgumentException("tokenManager");

        m_dsHttpClient = dsHttpClient;
        m_protocolEnumerator = protocolEnumerator;
        m_tokenChallenge = challenge;
        m_explicitAuthenticator = explicitAuthenticator;
        m_tokenManager = tokenManager;
    }

    /**
     * Protocol discovery and both flows report IOException and DeliveryServicesException through
     * processException on a new LoginRet. The IllegalStateException thrown when Initialize has not
     * run is not caught and reaches the caller.
     */
    public LoginRet Login() {
        Logger.d("AuthenticationController::Login", "Entry");
        LoginRet loginState;
        try {
            if (m_protocolEnumerator == null) {
                throw new IllegalStateException("m_protocolEnumerator");
            }

            if (m_dsHttpClient == null) {
                throw new IllegalStateException("m_httpClient");
            }

            if (m_tokenChallenge == null) {
                throw new IllegalStateException("m_tokenChallenge");
            }

            // Each login starts with an empty cookie store, so cookies from an earlier attempt are
            // not sent with the protocol requests.
            m_dsHttpClient.clearCookieStore();

            // Gets protocol information

            GetProtocolInformationForChallenge();

            // This has to follow protocol discovery, because the mode is chosen from the list that
            // call loaded into the enumerator.
            AuthenticationMode authMode = getAuthenticationMode();
            switch (authMode) {
                case Explicit:
                    loginState = doExplicitLogin();
                    break;

                case AGSSO:
                    loginState = doAGSSOLogin();
                    break;

                // Reached for Unknown, when no gateway and no ExplicitForms protocol is listed,
                // and for any other mode value.
                default:
                    Logger.e("AuthenticationController::Login", "No support authentication protocols found");
                    loginState = new LoginRet();
                    loginState.setStatus(AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol);
                    break;
            }
        } catch (IOException ioe) {
            loginState = new LoginRet();
            loginState.processException(ioe);
        } catch (DeliveryServicesException dse) {
            loginState = new LoginRet();
            loginState.processException(dse);
        }
        return loginState;
    }

    /**
     * Replays the action and form parameters carried by the previous result through the explicit
     * authenticator only; the AG path is never re-entered from here.
     */
    public LoginRet LoginAttempt(LoginRet previousLoginState) {
        return getResult(previousLoginState.loginAction, previousLoginState.postParams);
    }

    /**
     * Runs the same code as LoginAttempt; what the call does depends entirely on the action stored
     * in previousLoginState.
     */
    public LoginRet cancelLogin(LoginRet previousLoginState) {
        return getResult(previousLoginState.loginAction, previousLoginState.postParams);
    }

    /**
     * Runs one explicit authenticator step. Only a successful TokenReceived state gets a
     * SecondaryToken; other successful states are logged and returned unchanged, and failures are
     * returned as they came.
     */
    private LoginRet getResult(ActionType action, Map<String, String> postParams) {
        LoginRet loginState = m_explicitAuthenticator.Authenticate(action, postParams);
        if (loginState.isSuccess()) {
            switch (loginState.ProtocolState) {
                case TokenReceived:
                    // If primary and secondary tokens are substitutable i.e primary token issued by the STA itself, then there is no need to get secondary token.
                    m_primaryToken = loginState.PrimaryToken;
                    // Example: a valid primary token with service id "Store" and a challenge realm
                    // of "store" match case-insensitively, so the token is reused and no token
                    // request is sent.
                    if (m_primaryToken != null
                            && m_primaryToken.isValid()
                            && m_primaryToken.getServiceId().equalsIgnoreCase(m_tokenChallenge.getRealm())) {
                        loginState.SecondaryToken = m_primaryToken;
                    } else {
                        // Request the secondary token
                        TokenRequestResult tokenRequestResult = getSecondaryToken();
                        if (tokenRequestResult.isSuccess()) {
                            loginState.SecondaryToken = tokenRequestResult.getToken();
                        } else {
                            // A failed exchange is reported through copyResult rather than thrown,
                            // and SecondaryToken stays unset.
                            loginState.copyResult(tokenRequestResult);
                        }
                    }
                    break;

                default:
                    Logger.e("getResult", "Unhandled switch case statement: " + loginState.ProtocolState.name());
                    break;
            }
        }
        return loginState;

    }

    /**
     * Sets up the explicit authenticator from the ExplicitForms entry and starts it with the Login
     * action. A missing entry, or one without a location, comes back as
     * StatusErrorUnsupportedAuthProtocol through processException.
     */
    private LoginRet doExplicitLogin() {
        LoginRet loginresult;
        try {
            initializeExplicitClient(m_dsHttpClient, m_explicitAuthenticator, m_protocolEnumerator, "0.08:00:00", HttpUtilities.getAcceptLanguage());
            // This first step is returned without the token handling in getResult; that handling
            // runs only on later LoginAttempt calls.
            loginresult = m_explicitAuthenticator.Authenticate(ActionType.Login, null);
        } catch (DeliveryServicesException dse) {
            loginresult = new LoginRet();
            loginresult.processException(dse);
        }
        return loginresult;
    }

    /**
     * Prefers NoPassword when it is listed with a non-empty location, and falls back to the basic
     * protocol otherwise. Example: both are listed, NoPassword returns
     * StatusDeliveryServicesUnexpectedResponse, and basic has no location, so the result becomes
     * StatusErrorUnsupportedAuthProtocol.
     */
    private LoginRet doAGSSOLogin() {

        // Always try NoPassword protocol first if it is available
        RequestTokenChoice AGSSOProtocol = m_protocolEnumerator.FindProtocol("CitrixAGBasicNoPassword");
        if (AGSSOProtocol == null || TextUtils.isEmpty(AGSSOProtocol.m_location)) {
            AGSSOProtocol = m_protocolEnumerator.FindProtocol("CitrixAGBasic");
        }

        LoginRet loginResult;
        if (AGSSOProtocol != null && !TextUtils.isEmpty(AGSSOProtocol.m_location)) {
            loginResult = doAGSSOLogin_internal(AGSSOProtocol);
            // The retry happens only for this one status and only when NoPassword was tried first,
            // so the basic protocol is never attempted twice.
            if (loginResult.getStatus() == AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse
                    && "CitrixAGBasicNoPassword".equals(AGSSOProtocol.m_protocol)) {
                // Try other protocol if the first attempt fails with unexpected response
                AGSSOProtocol = m_protocolEnumerator.FindProtocol("CitrixAGBasic");
                if (AGSSOProtocol != null && !TextUtils.isEmpty(AGSSOProtocol.m_location)) {
                    loginResult = doAGSSOLogin_internal(AGSSOProtocol);
                } else {
                    loginResult = new LoginRet();
                    loginResult.setStatus(AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol);
                }
            }
        } else {
            loginResult = new LoginRet();
            loginResult.setStatus(AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol);
        }

        return loginResult;
    }

    /**
     * Creates a new AGAuthenticator for each call, so no authenticator state carries over between
     * the NoPassword attempt and the basic one. DeliveryServicesException from setup or
     * authentication is folded into the returned result.
     */
    private LoginRet doAGSSOLogin_internal(RequestTokenChoice agSSOProtocol) {
        LoginRet loginresult = new LoginRet();
        AGAuthenticator agAuthenticator = new AGAuthenticator();
        try {
            initializeAGAuthClient(m_dsHttpClient, agAuthenticator, m_protocolEnumerator, agSSOProtocol, "0.08:00:00");
            AGAuthenticationResult agResult = agAuthenticator.Authenticate();
            if (agResult.isSuccess()) {
                switch (agResult.ProtocolState) {
                    case TokenReceived:
                        // The token is stored both in the field that getSecondaryToken reads and
                        // in the result returned to the caller.
                        m_primaryToken = agResult.PrimaryToken;

                        loginresult.PrimaryToken = m_primaryToken;

                        // If primary and secondary tokens are substitutable i.e primary token issued by the STA itself, then there is no need to get secondary token.
                        if (m_primaryToken != null
                                && m_primaryToken.isValid()
                                && m_primaryToken.getServiceId().equalsIgnoreCase(m_tokenChallenge.getRealm())) {
                            loginresult.SecondaryToken = m_primaryToken;
                            m_isAGBasicNoPasswordUsed = agSSOProtocol.m_protocol.equalsIgnoreCase("CitrixAGBasicNoPassword");
                            // ProtocolState is set here because loginresult is a new object;
                            // getResult instead keeps the state the authenticator returned.
                            loginresult.ProtocolState = ExplicitState.TokenReceived;
                        } else {
                            // Request the secondary token
                            TokenRequestResult tokenRequestResult = getSecondaryToken();
                            if (tokenRequestResult.isSuccess()) {
                                loginresult.SecondaryToken = tokenRequestResult.getToken();
                                loginresult.ProtocolState = ExplicitState.TokenReceived;
                                if (agSSOProtocol.m_protocol.equalsIgnoreCase("CitrixAGBasicNoPassword")) {
                                    m_isAGBasicNoPasswordUsed = true;
                                } else {
                                    m_isAGBasicNoPasswordUsed = false;
                                }
                            } else {
                                // When the exchange fails, the NoPassword flag and ProtocolState
                                // are left as they were.
                                loginresult.copyResult(tokenRequestResult);
                            }
                        }
                        break;

                    // For any other state the result is returned without agResult being copied
                    // into it.
                    default:
                        Logger.e("doAGSSOLogin", "Unhandled protocol state: " + agResult.ProtocolState.name());
                        break;
                }
            } else {
                loginresult.copyResult(agResult);
            }
        } catch (DeliveryServicesException dse) {
            loginresult.processException(dse);
        }

        return loginresult;
    }

    /**
     * Input problems throw IllegalArgumentException, and a missing protocol or location throws
     * DeliveryServicesException. The authenticator then gets the protocol location, the realm and
     * request URI of the enumerator's token-for-service challenge, and the lifetime.
     */
    private static void initializeAGAuthClient(DSHttpClient dsHttpClient, AGAuthenticator agAuthenticator, ProtocolEnumerator protocolEnumerator,
            RequestTokenChoice agSSOProtocol, String tokenLifetime) throws DeliveryServicesException {
        if (dsHttpClient == null) {
            throw new IllegalArgumentException("httpClient");
        }

        if (agAuthenticator == null) {
            throw new IllegalArgumentException("agAuthenticator");
        }

        if (protocolEnumerator == null) {
            throw new IllegalArgumentException("protocolEnumerator");
        }

        if (TextUtils.isEmpty(tokenLifetime)) {
            throw new IllegalArgumentException("tokenLifetime");
        }

        // if there is no protocol choice - then this is a problem
        if (agSSOProtocol == null || TextUtils.isEmpty(agSSOProtocol.m_location)) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol);
        }

        // Set up the AG pass through authenticator
        CitrixAuthChallenge tokenForServiceChallenge = protocolEnumerator.getTokenForServiceChallenge();
        agAuthenticator.SetTokenRequestParameters(dsHttpClient, agSSOProtocol.m_location, tokenForServiceChallenge.getRealm(), tokenForServiceChallenge
                .getRequestUri().toString(), tokenLifetime);
    }

    /**
     * Follows the same pattern as the AG setup, but looks up ExplicitForms itself and also
     * requires a non-empty accept-language string.
     */
    private static void initializeExplicitClient(DSHttpClient dsHttpClient, ExplicitAuthenticator explicitAuthenticator,
            ProtocolEnumerator protocolEnumerator, String tokenLifetime, String languages) throws DeliveryServicesException {
        if (dsHttpClient == null) {
            throw new IllegalArgumentException("dsHttpClient");
        }

        if (explicitAuthenticator == null) {
            throw new IllegalArgumentException("explicitAuthenticator");
        }

        if (protocolEnumerator == null) {
            throw new IllegalArgumentException("protocolEnumerator");
        }

        if (TextUtils.isEmpty(tokenLifetime)) {
            throw new IllegalArgumentException("tokenLifetime");
        }

        if (TextUtils.isEmpty(languages)) {
            throw new IllegalArgumentException("languages");
        }

        RequestTokenChoice explicitProtocol = protocolEnumerator.FindProtocol("ExplicitForms");
        if (explicitProtocol == null || TextUtils.isEmpty(explicitProtocol.m_location)) {
            Logger.e("initializeExplicitClient", "Explicit protocol not found - cannot perform authentication");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnsupportedAuthProtocol);
        }

        // Explicit login
        CitrixAuthChallenge tokenForServiceChallenge = protocolEnumerator.getTokenForServiceChallenge();
        explicitAuthenticator.Initialise(dsHttpClient, explicitProtocol.m_location, tokenForServiceChallenge.getRealm(), tokenForServiceChallenge
                .getRequestUri().toString(), tokenLifetime, languages);
    }

    /**
     * Gateway SSO wins: if either gateway protocol is listed, the mode is AGSSO even when
     * ExplicitForms is also offered. Only presence is checked here; empty locations are handled in
     * doAGSSOLogin. Auto is never returned.
     */
    private AuthenticationMode getAuthenticationMode() {
        AuthenticationMode mode = AuthenticationMode.Unknown;
        if (m_protocolEnumerator.FindProtocol("CitrixAGBasicNoPassword") != null
                || m_protocolEnumerator.FindProtocol("CitrixAGBasic") != null) {
            mode = AuthenticationMode.AGSSO;
        } else if (m_protocolEnumerator.FindProtocol("ExplicitForms") != null) {
            mode = AuthenticationMode.Explicit;
        }
        return mode;
    }

    /**
     * Initialises the protocol enumerator with the challenge and fetches the protocols supported by the server
     */
    private void GetProtocolInformationForChallenge() throws IOException, DeliveryServicesException {

        // Both lifetime arguments use the same fixed string that this class uses for its token
        // requests.
        m_protocolEnumerator.Initialise(m_tokenChallenge, "0.08:00:00", "0.08:00:00");
        List<RequestTokenChoice> protocols = m_protocolEnumerator.GetProtocolListForService(m_dsHttpClient);
        // A null or empty list stops the login with StatusErrorUnexpectedProtocolChoiceResponse,
        // which Login turns into a LoginRet.
        if (protocols != null && protocols.size() > 0) {

            // Display all protocols supported
            for (RequestTokenChoice protocol : protocols) {
                Logger.d("AuthenticationController::GetProtocolInformationForChallenge", "Protocol = " + protocol.m_protocol + " location = "
                        + protocol.m_location);
            }
        } else {
            Logger.e("AuthenticationController::GetProtocolInformationForChallenge", "No protocol choices returned from server");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedProtocolChoiceResponse);
        }

        // Initialize the token manager
        m_tokenManager.Initialise(m_dsHttpClient, m_tokenChallenge.getLocation(0));

    }

    /**
     * Exchanges the stored primary token for one scoped to the challenge's realm and request URI.
     * It throws IllegalStateException, rather than returning a failed result, when the challenge
     * or primary token is missing or the token string is empty.
     */
    private TokenRequestResult getSecondaryToken() {
        if (m_tokenChallenge == null) {
            throw new IllegalStateException("m_tokenChallenge");
        }

        if (m_primaryToken == null) {
            throw new IllegalStateException("m_primaryToken");
        }

        if (TextUtils.isEmpty(m_primaryToken.getToken())) {
            throw new IllegalStateException("m_primaryToken.getToken");
        }

        RequestToken requestToken = new RequestToken("0.08:00:00", "", m_tokenChallenge.getRealm(), m_tokenChallenge.getRequestUri()
                .toString());
        return m_tokenManager.RequestToken(requestToken, m_primaryToken.getToken());

    }

    public boolean isAGBasicNoPasswordUsedForLogin() {
        return m_isAGBasicNoPasswordUsed;
    }

    public void setAGBasicNoPasswordUsedForLogin(boolean isAGBasicNoPasswordUsed) {
        this.m_isAGBasicNoPasswordUsed = isAGBasicNoPasswordUsed;
    }

}
