/*
 * Creates an account from the details in an AccountInputData and returns the Intent that opens the
 * main activity for the new profile. For Access Gateway types it first authenticates against the
 * gateway, or reuses a stored result for certificate-only logins. It then asks the account service
 * helper for the account service URL and writes that URL back into the input. Both branches end in
 * addDSAccount, which creates the profile and builds the Intent. Every failure reaches the caller
 * as a DeliveryServicesException.
 */
package com.pelvaro.work.profile.management;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.Constants;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.authmanager.accessgateway.AGEnterpriseEdition;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgUserCertAndDomainAuthnData;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesHelper;
import com.pelvaro.work.deliveryservices.accountservice.results.AGAccountServiceUrlResult;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;

import org.apache.http.client.HttpClient;

public class AddAccountClient
{
    private static final Logger m_logger = Logger.getLogger(AddAccountClient.class);

    /**
     * We execute code in this function on a worker thread.  The worker thread makes the authentication calls
     * against the server and creates the account profile.
     * @param threadContext execution context of the worker thread
     * @return An Intent object containing all parameters necessary to launch the app
     *         Else, thrown exception
     */
    public static Intent addAccount(final DSClientExecutionContext threadContext, final HttpClient httpClient, AccountInputData inputData, AndroidDatabaseHelper dbHelper, Context appContext) 
            throws DeliveryServicesException
    {
        // Final with no initializer, so the compiler checks that each path that returns assigns it
        // exactly once.
        final Intent resultIntent;

        /*
         * This code differentiates between Delivery Services information or Access Gateway information.  We
         * authenticate with either Delivery Services or Access Gateway and then retrieve connection information
         * from the Delivery Services Account Service.
         */
        if (inputData.isAGServer())
        {
            AgAuthResultEntEdition agAuthResult;
            // Certificate-only logins were authenticated before this call, so their stored result
            // is reused. The other three gateway types authenticate here with credentials.
            if (inputData.getServerType() != Constants.ServerType.ACCESS_GATEWAY_EE_CERT_ONLY_WITH_ACCOUNT_SERVICE)
            {
                // User credentials (including PIN) are required
                AgAuthnData agAuthnData;
                switch (inputData.getServerType())
                {
                    case ACCESS_GATEWAY_EE_PASSWORD_ONLY_WITH_ACCOUNT_SERVICE:
                        // Password-only login: username, password and domain.
                        agAuthnData = new AgDomainOnlyAuthnData(inputData.getUsername(), inputData.getPassword()
                                .toCharArray(), inputData.getDomain());
                        break;
                    case ACCESS_GATEWAY_EE_PASSWORD_SECURITYTOKEN_WITH_ACCOUNT_SERVICE:
                        // The PIN or token goes before the password in the credential object.
                        agAuthnData = new AgRsaDomainAuthnData(inputData.getUsername(), inputData.getPinOrSecurityToken()
                                .toCharArray(), inputData.getPassword().toCharArray(), inputData.getDomain());
                        break;
                    case ACCESS_GATEWAY_EE_CERT_DOMAIN_WITH_ACCOUNT_SERVICE:
                        // Also needs the NSC certificate cookie from an earlier gateway result
                        // plus the client key manager, so this case throws NullPointerException
                        // when getAGAuthResult is null.
                        agAuthnData = new AgUserCertAndDomainAuthnData(inputData.getUsername(), inputData.getPassword()
                                .toCharArray(), inputData.getDomain(), inputData.getAGAuthResult().get_NSC_CERT_Cookie(), inputData.getKeyManager());
                        break;
                    default: 
                        agAuthnData = new AgDomainOnlyAuthnData(inputData.getUsername(), 
                                                                "".toCharArray(), 
                                                                inputData.getDomain());
                }
                agAuthResult = AGEnterpriseEdition.authenticate (threadContext, httpClient, inputData.getServerAddress(), agAuthnData);
            } 
            else
            {
                // The cast requires the stored result to be an enterprise edition result; any
                // other AgAuthResult subtype throws ClassCastException.
                agAuthResult = (AgAuthResultEntEdition)inputData.getAGAuthResult();
            }

            // At this point we have authenticated the user against Access Gateway with username, password and RSA
            // (if applicable)
            // Now connect to Delivery Services Account Service to obtain server connection information
            
            AGAuthenticationInfo agAuthInfo = new AGAuthenticationInfo(agAuthResult);
            // Uses the original gateway address still held in inputData; the address is replaced
            // only after this lookup.
            AGAccountServiceUrlResult agAccountServiceResult = AccountServicesHelper.getAGAccountServiceUrl(
                                                                httpClient, 
                                                                inputData.getServerAddress(), 
                                                                agAuthInfo);
            // Must happen before addDSAccount, because profile creation reads the server address
            // from the same inputData object.
            inputData.setServerAddress(agAccountServiceResult.m_AccountServiceAddress);
            resultIntent = addDSAccount(threadContext, dbHelper, agAuthResult, httpClient, inputData, appContext);
        } else
        {
            // This is a DS/Storefront server
            switch (inputData.getServerType())
            {
                case DELIVERY_SERVICES_WITH_ACCOUNT_SERVICE:
                    // Delivery Services logins have no gateway result, so null is passed for it.
                    resultIntent = addDSAccount(threadContext, dbHelper, null, httpClient, inputData, appContext);
                    break;
                default:
                    // Unknown server type: report it to the caller through an exception
                    m_logger.e ("Invalid server type");
                    throw new DeliveryServicesException (AsyncTaskStatus.StatusErrorOther);
            }
        }
        
        return resultIntent;
    }
    

  
    /**
     * Creates the profile, then needs a visible activity to build the launch Intent. The Intent
     * carries the new profile's row id and a server-type name for AllInOneActivity.
     */
    public static Intent addDSAccount(final DSClientExecutionContext threadContext, AndroidDatabaseHelper dbHelper, AgAuthResult agAuthResult,
            final HttpClient httpClient, AccountInputData inputData, Context appContext) throws DeliveryServicesException
    {

        m_logger.d("Adding account from Deliver Service's account service");
        // Receives the gateway result (null for Delivery Services), the HTTP client and the thread
        // context, so profile creation can make its own network calls.
        ProfileData profileData = ProfileManager.getInstance().createProfile(dbHelper, agAuthResult, httpClient, inputData, threadContext, appContext);

       
        if (profileData ==  null)
        {
            m_logger.e("addDSAccount - profileData is null");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
        }

        // Checked after createProfile, so a missing visible activity fails the call only after the
        // profile has been created.
        Context currentActivity = threadContext.getUICallback().getVisibleActivity();

        if (currentActivity == null)
        {
            m_logger.e("addDSAccount - Context is null");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
        }
        
        // reset logging after account creation
    	Logger.resetLoggingAfterAccountCreation();

        Intent intent = new Intent(currentActivity, AllInOneActivity.class);
        // The receiving activity reads these extras by these exact key strings.
        intent.putExtra("accountDBRowIdIntentKey", profileData.getProfileRowId());
        
         // MDM-enrolled devices are tagged with the MAM_MDM type and all others with MAM, based on
         // the current activity's context.
         String typeOfServer = WorkUtils.isMDMEnrolled(currentActivity) ? ServerType.MAM_MDM_TYPE.name() : ServerType.MAM_TYPE.name();
         intent.putExtra("typeOfServerIntentKey", typeOfServer);
        
        return intent;
    }
}
