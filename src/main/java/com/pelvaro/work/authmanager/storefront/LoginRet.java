package com.pelvaro.work.authmanager.storefront;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

import java.util.Map;

/// <summary>
/// Result of a StoreFront Login
/// </summary>
public class LoginRet extends DeliveryServicesResult
{

    /// The primary token received by the login action.
    public RequestTokenResponse PrimaryToken;

    /// The secondary token received by the login action.
    public RequestTokenResponse SecondaryToken;

    /// The next login action required
    public ActionType loginAction = ActionType.Login;

    /// State of explicit authentication
    public ExplicitState ProtocolState = ExplicitState.UnInitialised;

    /// the forms parser used during the generic forms process
    public GenericFormsParser parser;

    /**
     * Not initialised here, so a freshly constructed LoginRet carries null. Readers must check for
     * null before iterating.
     */
    public Map<String,String> postParams;    
}
