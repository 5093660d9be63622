package com.pelvaro.work.authmanager.storefront;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsCredential;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParser;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParserUtils;
import com.pelvaro.work.authmanager.storefront.genericforms.uibuilder.GenericFormsDisplayDialog;
import com.pelvaro.work.authmanager.storefront.genericforms.uibuilder.GenericFormsLinearLayout;
import com.pelvaro.work.authmanager.storefront.genericforms.uibuilder.IGenericFormsCallbacks;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;
import com.tellelin.avenger.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/*
 * This class is used to authenticate against a Storefront server.
 * It also supports passing a custom password failure limit.
 */
public class StorefrontAuthenticator
{
    // ***************************************************************************************
    // Static members.
    // ***************************************************************************************

    /*
     * Path of the authentication token service used for the logout request.
     */
    private static final String AuthenticationServicePath = "/Citrix/Authentication/auth/v1/token";

    /*
     * The MIME types used for the logout POST contents and its response.
     */
    private static final String ContentType = "application/vnd.citrix.destroytoken+xml";
    private static final String AcceptType = "application/vnd.citrix.destroytokenresponse+xml";

    /*
     * The initial size for the string builder.
     */
    private static final int StringBuilderAllocationSize = 512;

    /*
     * Used for debugging logging.
     */
    private static final Logger m_logger = Logger.getLogger(StorefrontAuthenticator.class);

    // ***************************************************************************************
    // Static methods.
    // ***************************************************************************************

    /**
     * Authenticates with Storefront, using the stored primary token first if one exists.
     *
     * @param dsContext
     * @param dsHttpClient
     * @param sfInfo
     * @param authChallenge
     * @param dataMap
     * @param customAuthArgs
     * @return
     */
    public static StorefrontAuthResult authenticateWithStorefront(
            final DSClientExecutionContext dsContext,
            final DSHttpClient dsHttpClient,
            final StorefrontInformation sfInfo,
            final CitrixAuthChallenge authChallenge,
            final Map<String, String> dataMap,
            final AuthCustomArgs customAuthArgs)
    {
        StorefrontAuthResult authResult;

        // Check for invalid input parameters.
        if (dsHttpClient == null)
        {
            throw new IllegalArgumentException("dsHttpClient");
        }

        if (authChallenge == null)
        {
            throw new IllegalArgumentException("authChallenge");
        }

        if (dataMap == null)
        {
            throw new IllegalArgumentException("dataMap");
        }

        if (dsContext == null)
        {
            throw new IllegalArgumentException("dsContext") ;
        }

        // The UI callback is needed later to show the credentials dialog, so it is checked now
        // rather than after the first server round trip.
        if (dsContext.getUICallback() == null)
        {
            throw new IllegalArgumentException("latestActivityCallback");
        }

        // Only DeliveryServicesException is caught, and it is always reported as
        // StatusUserCancelled. Other exception types propagate to the caller.
        try
        {
            /*
             * Pull out our existing security tokens for this server.
             */
            if (sfInfo.primaryToken != null && sfInfo.primaryToken.getToken() != null)
            {
                /*
                 * If there is a primary token then attempt this authentication.
                 */
                authResult = innerAuthenticateWithStorefrontWithPrimaryToken(dsContext, dsHttpClient, sfInfo, authChallenge, sfInfo.primaryToken);

                /*
                 * If the server rejected our primary token then allow for the slow path.
                 */
                if (authResult.getStatus() == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived)
                {
                    /*
                     * If the security tokens are rejected or if they never existed then we take the long road to log in.
                     */
                    sfInfo.clearToken();
                    // The rejected token is cleared first so that neither the full login below nor
                    // later callers reuse it. Only a challenge status triggers this fallback; any
                    // other failure of the token exchange is returned as is.
                    authResult = innerAuthenticateWithStorefront(dsContext, dsHttpClient, sfInfo, authChallenge, dataMap, customAuthArgs);
                }
            }
            else
            {
                /*
                 * We don't have a security token for this server.
                 * Use the slow path Citrix Authentication process.
                 */
                authResult = innerAuthenticateWithStorefront(dsContext, dsHttpClient, sfInfo, authChallenge, dataMap, customAuthArgs);
            }
        }
        catch (DeliveryServicesException deliveryServicesException)
        {
            // The exception is logged and reduced to a status, so the caller never sees it.
            m_logger.e(deliveryServicesException.getLocalizedMessage());
            authResult = new StorefrontAuthResult();
            authResult.setStatus(AsyncTaskStatus.StatusUserCancelled);
        }
        return authResult;
    }

    /**
     * Internal helper function that exchanges the primary token for a secondary token using the supplied DSHttpClient.
     *
     * @param dsContext
     * @param dsHttpClient
     * @param sfInfo
     * @param authChallenge
     * @param primaryToken
     * @return
     * @throws DeliveryServicesException
     */
    private static StorefrontAuthResult innerAuthenticateWithStorefrontWithPrimaryToken(
            final DSClientExecutionContext dsContext,
            final DSHttpClient dsHttpClient,
            final StorefrontInformation sfInfo,
            final CitrixAuthChallenge authChallenge,
            final RequestTokenResponse primaryToken) throws DeliveryServicesException
    {
        // Cancellation is checked before the exchange. After it, a cancel discards even a
        // successful token.
        dsContext.throwIfCancelled();

        StorefrontAuthResult authResult = new StorefrontAuthResult();

        TokenRequestResult tokenResult = AuthFromPrimaryToken.getSecondaryToken(authChallenge, primaryToken, sfInfo.tokenManager, dsHttpClient);

        dsContext.throwIfCancelled();
        if (tokenResult.isSuccess())
        {
            // The primary token is passed through unchanged; only the secondary token is new.
            authResult.primaryToken = sfInfo.primaryToken;
            authResult.secondaryToken = tokenResult.getToken();
            authResult.setStatus(AsyncTaskStatus.StatusSuccess);
        }
        else
        {
            // Copies the failure status and details so the caller can tell a challenge from other
            // errors.
            authResult.copyResult(tokenResult);
        }
        return authResult;
    }

    /**
     * Internal helper function for authenticating with Storefront that attempts to resolve user input
     * using known data first if possible.
     *
     * @param dsContext
     * @param dsHttpClient
     * @param sfInfo
     * @param authChallenge
     * @param knownData
     * @param customAuthArgs
     * @return
     * @throws DeliveryServicesException
     */
    private static StorefrontAuthResult innerAuthenticateWithStorefront(
            final DSClientExecutionContext dsContext,
            final DSHttpClient dsHttpClient,
            final StorefrontInformation sfInfo,
            final CitrixAuthChallenge authChallenge,
            final Map<String, String> knownData,
            AuthCustomArgs customAuthArgs) throws DeliveryServicesException
    {
        StorefrontAuthResult authResult = new StorefrontAuthResult();
        // This default is what the caller gets when the protocol state hits the default case
        // below.
        authResult.setStatus(AsyncTaskStatus.StatusErrorOther);

        dsContext.throwIfCancelled();

        // Created up front so the dialog callback can write password-change details without a null
        // check.
        authResult.credentialChangeInfo = new SfCredentialChangeInfo();
        // Start the authentication exchange with the store
        StorefrontAuthenticateResult intermediateAuthResult = StorefrontAuthenticationClient.authenticate(dsHttpClient, sfInfo, authChallenge, null);
        // Parse response and align on next action
        if (intermediateAuthResult.isSuccess())
        {
            // A null last result was passed to authenticate, so this is the first step of a fresh
            // exchange.
            LoginRet nextAuthResult = intermediateAuthResult.currentResult;
            switch (nextAuthResult.ProtocolState)
            {
                case TokenReceived:
                {
                    // Obtained tokens already!
                    authResult.sfInfo = sfInfo;
                    authResult.primaryToken = nextAuthResult.PrimaryToken;
                    authResult.secondaryToken = nextAuthResult.SecondaryToken;
                    authResult.setStatus(AsyncTaskStatus.StatusSuccess);
                    break;
                }

                case FormReceived:
                {
                    // If we got correct parser result, see if we can auto-answer form
                    if (isGenericFormsParserSuccess(nextAuthResult.parser, authResult))
                    {
                        // Auto-answering happens only when known data covers every field the form
                        // needs. Otherwise the user is asked.
                        if (GenericFormsParserUtils.isAutoAnswerPossible(nextAuthResult.parser, knownData))
                        {
                            // Auto answer the form on behalf of the user using the known data
                            Map<String, String> transmitMap = GenericFormsParserUtils.getTransmitMap(nextAuthResult.parser, knownData);
                            dsContext.throwIfCancelled();
                            retryStorefrontAuthWithTransmitMap(dsContext, dsHttpClient, sfInfo, authChallenge, knownData, customAuthArgs, transmitMap, nextAuthResult, authResult);
                        }
                        else
                        {
                            // The known data cannot fill all needed fields, so go get the fields from the user.
                            dsContext.throwIfCancelled();
                            collectDataAndRetryStoreFrontAuth(dsContext, dsHttpClient, sfInfo, authChallenge, knownData, customAuthArgs, nextAuthResult, authResult);
                        }
                    }
                    // If the parser check failed, it has already written the status into
                    // authResult.
                    break;
                }

                // The status stays StatusErrorOther here.
                default:
                    // Should never be here.
                    m_logger.e("Unhandled switch case statement: " + nextAuthResult.ProtocolState.name());
                    break;
            }
        }
        else
        {
            // intermediateAuthResult reported an error
            authResult.primaryToken = null;
            // Tokens are cleared so a failed exchange never returns stale tokens with an error
            // status.
            authResult.secondaryToken = null;
            authResult.sfInfo = sfInfo;
            // Copy the error details to the StorefrontAuthResult
            authResult.copyResult(intermediateAuthResult);
        }
        return authResult;
    }

    /**
     * Check to see if the next auth result form is what we expect.
     *
     * @param parser
     * @param authResult
     * @return
     */
    private static boolean isGenericFormsParserSuccess(GenericFormsParser parser, StorefrontAuthResult authResult)
    {
        boolean bGenericFormsParserSuccess = false;
        // Success needs both a success status and a result other than ResultFail. For example,
        // ResultMoreInfo still counts as a usable form.
        if (GenericFormsParserUtils.getGenericFormsParserStatus(parser) == GenericFormsParserUtils.ParserStatus.StatusSuccess
                && GenericFormsParserUtils.getGenericFormsParserResult(parser) != GenericFormsParserUtils.ParserResult.ResultFail)
        {
            // Parser reported success, so continue with logic below
            m_logger.d("Generic Forms Parser Success: received form to display");
            bGenericFormsParserSuccess = true;
        }
        else
        {
            // Parser result is unexpected, report error
            m_logger.e("Received error form response with result = " + GenericFormsParserUtils.getGenericFormsParserResult(parser) + " and status = " + GenericFormsParserUtils.getGenericFormsParserStatus(parser) + " and log message = " + parser.getLogMessage());
            // This method writes to authResult on failure. An empty log message maps to a user
            // cancel; any other message maps to StatusUnableToConnect with both tokens cleared.
            if (TextUtils.isEmpty(parser.getLogMessage()))
            {
                // No error message, so this is treated as a user cancel
                m_logger.d("Form had no log message so this is the same as cancellation");
                authResult.setStatus(AsyncTaskStatus.StatusUserCancelled);
            }
            else
            {
                // error message set, so this is an unknown error scenario
                authResult.primaryToken = null;
                authResult.secondaryToken = null;
                authResult.setStatus(AsyncTaskStatus.StatusUnableToConnect);
            }
        }
        return bGenericFormsParserSuccess;
    }

    /**
     * Place the transmit map that was constructed from the current login form fields into the
     * post field and try Storefront authentication again.  If we receive a subsequent form
     * handle it here.  If we receive tokens save them and we are done.
     *
     * @param dsContext
     * @param dsHttpClient
     * @param sfInfo
     * @param authChallenge
     * @param knownData
     * @param customAuthArgs
     * @param transmitMap
     * @param lastAuthResult
     * @param currentAuthResult
     * @throws DeliveryServicesException
     */
    private static void retryStorefrontAuthWithTransmitMap(
            final DSClientExecutionContext dsContext,
            final DSHttpClient dsHttpClient,
            final StorefrontInformation sfInfo,
            final CitrixAuthChallenge authChallenge,
            final Map<String, String> knownData,
            AuthCustomArgs customAuthArgs,
            final Map<String, String> transmitMap,
            final LoginRet lastAuthResult,
            final StorefrontAuthResult currentAuthResult
    ) throws DeliveryServicesException
    {
        StorefrontAuthenticateResult subsequentAuthResult;
        // The caller's LoginRet is changed in place and sent back as the next request. Its earlier
        // postParams and action are overwritten.
        lastAuthResult.postParams = transmitMap;
        lastAuthResult.loginAction = ActionType.LoginAttempt;
        subsequentAuthResult = StorefrontAuthenticationClient.authenticate(dsHttpClient, sfInfo, authChallenge, lastAuthResult);
        LoginRet nextAuthResult = subsequentAuthResult.currentResult;
        // The outcome is taken from currentResult, so an error in the retry is detected there
        // before copying the wrapper's details.
        if (nextAuthResult.isSuccess())
        {
            switch (nextAuthResult.ProtocolState)
            {
                case TokenReceived:
                {
                    // Obtained tokens already!
                    currentAuthResult.sfInfo = sfInfo;
                    currentAuthResult.primaryToken = nextAuthResult.PrimaryToken;
                    currentAuthResult.secondaryToken = nextAuthResult.SecondaryToken;
                    currentAuthResult.setStatus(AsyncTaskStatus.StatusSuccess);
                    break;
                }

                // A follow-up form is never auto-answered. It always goes to the user, and the
                // loop between this method and collectDataAndRetryStoreFrontAuth continues until
                // tokens, an error, a cancel or the attempt limit ends it.
                case FormReceived:
                {
                    // Check to see if next form is what we expect
                    if (isGenericFormsParserSuccess(nextAuthResult.parser, currentAuthResult))
                    {
                        // Could not respond to this form on our own, so must ask the user
                        collectDataAndRetryStoreFrontAuth(dsContext, dsHttpClient, sfInfo, authChallenge, knownData, customAuthArgs, nextAuthResult, currentAuthResult);
                    }
                    break;
                }

                // currentAuthResult keeps whatever status it already had.
                default:
                    // do nothing this is a valid authentication step that has an unhandled next action.
                    break;
            }
        }
        else
        {
            // The retry reported an error, so pass it on
            currentAuthResult.copyResult(subsequentAuthResult);
        }
    }

    /**
     * When we get to this point we no longer have primary and
     * secondary tokens.  We cannot authenticate to the Citrix
     * cloud so we must ask the user for credentials.
     *
     * @param dsContext
     * @param dsHttpClient
     * @param sfInfo
     * @param authChallenge
     * @param knownData
     * @param customAuthArgs
     * @param lastAuthResult
     * @param currentAuthResult
     */
    private static void collectDataAndRetryStoreFrontAuth(
            final DSClientExecutionContext dsContext,
            final DSHttpClient dsHttpClient,
            final StorefrontInformation sfInfo,
            final CitrixAuthChallenge authChallenge,
            final Map<String, String> knownData,
            final AuthCustomArgs customAuthArgs,
            final LoginRet lastAuthResult,
            final StorefrontAuthResult currentAuthResult)
    {
        // With customAuthArgs set, no dialog is shown here. The form is either refused for too
        // many attempts or handed back to the caller in m_loginChallenge. The dialog runs only
        // when customAuthArgs is null.
        boolean bDisplayForm = true;
        boolean bPasswordPresent = GenericFormsParserUtils.isPasswordFieldPresent(lastAuthResult.parser);
        GenericFormsParserUtils.ParserResult parserResult = GenericFormsParserUtils.getGenericFormsParserResult(lastAuthResult.parser);
        try
        {
            if (customAuthArgs != null)
            {
                // The attempt limit applies only to ResultMoreInfo forms that contain a password
                // field.
                if (parserResult == GenericFormsParserUtils.ParserResult.ResultMoreInfo
                        && bPasswordPresent)
                {
                    // If we have exceeded authentication attempts then fail the authentication attempt
                    if (customAuthArgs.attempts >= customAuthArgs.attemptsAllowed)
                    {
                        m_logger.e("onAuthenticationStepSucceeded detected too many password failures");
                        bDisplayForm = false;
                        currentAuthResult.sfInfo = sfInfo;
                        currentAuthResult.setStatus(AsyncTaskStatus.StatusBadCredentials);
                    }
                }

                if (bDisplayForm)
                {
                    // Report that Storefront wants updated credentials to the caller
                    bDisplayForm = false;
                    currentAuthResult.sfInfo = sfInfo;
                    // An update-credential form is reported as StatusSFUpdateCredentials. Any
                    // other form is reported as StatusSFFormsReceived.
                    currentAuthResult.setStatus(
                            (parserResult == GenericFormsParserUtils.ParserResult.ResultUpdateCredential)
                                    ? AsyncTaskStatus.StatusSFUpdateCredentials : AsyncTaskStatus.StatusSFFormsReceived);
                    currentAuthResult.m_loginChallenge = lastAuthResult;
                }
            }

            // Only get form user interaction if we have determined that we can't auto answer the form
            if (bDisplayForm)
            {
                // This is filled on the UI thread and read back after runOnUiThread, so it must be
                // the same final map captured by the callbacks.
                final Map<String, String> transmitMapResult = new HashMap<String, String>();
                // The code after this call reads the status and the answers this block sets, so
                // every outcome below calls notifyBackgroundThreadOnCompletion.
                dsContext.getUICallback().runOnUiThread(new IUIActivityThreadRunnable()
                {
                    @Override
                    public void run(IUIActivityCallback cb, final IUIActivityThreadRunnableCallback backgroundThreadNotifier)
                    {
                        final Activity dialogLatestActivity = cb.getVisibleActivity();
                        // A finishing Activity cannot host the dialog, so it is treated the same
                        // as having no Activity.
                        if (dialogLatestActivity == null || dialogLatestActivity.isFinishing())
                        {
                            // No Activity to display dialog, so treat it as a user cancel
                            currentAuthResult.setStatus(AsyncTaskStatus.StatusUserCancelled);
                            backgroundThreadNotifier.notifyBackgroundThreadOnCompletion();
                        }
                        else
                        {
                            GenericFormsLinearLayout layout = (GenericFormsLinearLayout) (dialogLatestActivity.getLayoutInflater().inflate(R.layout.genericformdialoglayout, null));

                            // Only the username is prefilled from known data; other fields start
                            // as the form defines them.
                            HashMap<String, String> populateData = new HashMap<String, String>();
                            String username = knownData.get("username");
                            if (username != null)
                            {
                                populateData.put("username", username);

                            }

                            GenericFormsDisplayDialog.displayGenericFormAlways(dialogLatestActivity,
                                            layout,
                                            lastAuthResult.parser,
                                            populateData,
                                            customAuthArgs,
                                            new IGenericFormsCallbacks()
                                            {
                                                @Override
                                                public void onGenericFormOK(GenericFormsParser parser,
                                                                            Map<GenericFormsRequirement, String> formMap,
                                                                            Map<String, String> transmitMap)
                                                {
                                                    // This reads the same parser as the outer
                                                    // parserResult. The form shown is lastAuthResult's.
                                                    GenericFormsParserUtils.ParserResult parserResult = GenericFormsParserUtils.getGenericFormsParserResult(lastAuthResult.parser);
                                                    if (parserResult == GenericFormsParserUtils.ParserResult.ResultUpdateCredential
                                                        || parserResult == GenericFormsParserUtils.ParserResult.ResultMoreInfo)
                                                    {
                                                        currentAuthResult.credentialChangeInfo.bPasswordChanged = true;
                                                        // An update form supplies its new password from the
                                                        // "newpassword" field; a more-info form uses the
                                                        // "password" field. The value is null when the form
                                                        // has no such field.
                                                        currentAuthResult.credentialChangeInfo.newPassword = ((parserResult == GenericFormsParserUtils.ParserResult.ResultUpdateCredential) ? getNewPasswordFromInputMap(formMap) : getValueFromInputMap("password", formMap));
                                                        if (currentAuthResult.credentialChangeInfo.newPassword == null)
                                                        {
                                                            m_logger.d("onAuthenticationStepSucceeded detected password change form with no password provided");
                                                        }
                                                        else
                                                        {
                                                            m_logger.d("onAuthenticationStepSucceeded detected password change form with new password provided");
                                                        }

                                                        if (parserResult == GenericFormsParserUtils.ParserResult.ResultMoreInfo)
                                                        {
                                                            if (customAuthArgs != null && bPasswordPresent)
                                                            {
                                                                customAuthArgs.attempts++;
                                                            }
                                                        }
                                                    }

                                                    // The answers are copied before notifying so they
                                                    // are in place when the waiting code reads them.
                                                    transmitMapResult.putAll(transmitMap);
                                                    // user hit ok on form, so continue
                                                    backgroundThreadNotifier.notifyBackgroundThreadOnCompletion();
                                                }

                                                @Override
                                                public void onGenericFormCancelled(GenericFormsParser parser)
                                                {
                                                    // user cancelled form, so fail authentication
                                                    currentAuthResult.setStatus(AsyncTaskStatus.StatusUserCancelled);
                                                    backgroundThreadNotifier.notifyBackgroundThreadOnCompletion();
                                                }
                                            });
                        }
                    }
                });

                // A cancel raised while the dialog was open stops here, before anything is
                // resubmitted.
                dsContext.throwIfCancelled();

                // Check if user cancelled form or silent auth is failing, then pass back results to caller
                if (currentAuthResult.getStatus() == AsyncTaskStatus.StatusUserCancelled
                        || currentAuthResult.getStatus() == AsyncTaskStatus.StatusErrorSilentAuthFailed)
                {
                    // Nothing is resubmitted. The status set above is the result.
                    return;
                }

                // The user's answers are posted against the same LoginRet that carried the form.
                retryStorefrontAuthWithTransmitMap(dsContext, dsHttpClient, sfInfo, authChallenge, knownData, customAuthArgs, transmitMapResult, lastAuthResult, currentAuthResult);
            }
        }
        catch (DeliveryServicesException deliveryServicesException)
        {
            // Tokens are cleared before the exception is recorded, so an error result never
            // carries tokens.
            currentAuthResult.primaryToken = null;
            currentAuthResult.secondaryToken = null;
            currentAuthResult.processException(deliveryServicesException);
        }
    }

    private static String getNewPasswordFromInputMap(Map<GenericFormsRequirement, String> formMap)
    {
        return getValueFromInputMap("newpassword", formMap);
    }

    /**
     * Returns the value of the first entry whose credential type equals type. It returns null when
     * type is empty, no entry matches, or every entry lacks a credential. HashMap order decides
     * which of several matching entries wins.
     */
    private static String getValueFromInputMap(String type, Map<GenericFormsRequirement, String> formMap)
    {
        String foundNewPassword = null;
        if (!TextUtils.isEmpty(type))
        {
            for (Map.Entry<GenericFormsRequirement, String> entry : formMap.entrySet())
            {
                GenericFormsRequirement requirement = entry.getKey();
                GenericFormsCredential credential = requirement.credential;
                if (credential != null)
                {
                    if (type.equals(credential.type))
                    {
                        foundNewPassword = entry.getValue();
                        break;
                    }
                }
            }
        }
        return foundNewPassword;
    }

    /**
     * Internal helper function that creates the XML to send to the logout interface.
     *
     * @param token
     * @return
     */
    static private String buildRequestForDeliveryServicesLogout(String token)
    {
        StringBuilder allXmlBuilder;

        allXmlBuilder = new StringBuilder(StringBuilderAllocationSize);

        // The token is inserted as given between the token tags.
        allXmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        allXmlBuilder.append("<destroytoken xmlns=\"http://pelvaro.com/delivery-services/1-0/auth/destroytoken\">\n");
        allXmlBuilder.append(String.format("    <token>%1s</token>\n", token));
        allXmlBuilder.append("</destroytoken>");

        return allXmlBuilder.toString();
    }

    /**
     * Asks the server to destroy the given primary token.
     *
     * @param dsHttpClient
     * @param bpURLString
     * @param primaryToken
     * @throws com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException
     */
    static public void clearToken(DSHttpClient dsHttpClient, String bpURLString, RequestTokenResponse primaryToken) throws DeliveryServicesException
    {
        DSHttpResponse dsHttpResponse = null;

        try
        {
            /*
             * Create the DS compliant LogOut XML message.
             */
            String payloadXML = buildRequestForDeliveryServicesLogout(primaryToken.getToken());

            /*
             * Create the URL for authenticating against Delivery Services.
             */
            final URL bpUrl = new URL(bpURLString);
            URL authUrl = new URL(bpUrl.getProtocol(),
                    bpUrl.getHost(),
                    bpUrl.getPort(),
                    AuthenticationServicePath);

            /*
             * Set up the headers that we need to send as part of the logout.
             */
            HttpRequestParameters httpParameters = new HttpRequestParameters();
            httpParameters.addHeader("Content-Type", ContentType);
            httpParameters.addHeader("ACCEPT", AcceptType);

	    // The Authorization header is added only for a non-empty token. The body is sent either
	    // way.
	    if (!TextUtils.isEmpty(primaryToken.getToken()))
	    {
	        String authHeader = String.format("%s %s", "CitrixAuth", primaryToken.getToken());
	        httpParameters.addHeader("Authorization", authHeader);
	    }

            /*
             * Send the logout request to delivery services.
             */
            dsHttpResponse = dsHttpClient.post(authUrl, httpParameters, payloadXML);

            // Any non-success response becomes an exception, so a normal return means the server
            // accepted the logout.
            if (!dsHttpResponse.isSuccess())
            {
                throw new DeliveryServicesException(dsHttpResponse);
            }
        }
        catch (MalformedURLException mue)
        {
            // A bad URL string surfaces as DeliveryServicesException, the only exception type this
            // method declares.
            throw new DeliveryServicesException(mue);
        }
        finally
        {
            // The response is consumed on every path, including the throw above, once a response
            // exists.
            if (dsHttpResponse != null)
            {
                dsHttpResponse.consume();
            }
        }
    }
}
