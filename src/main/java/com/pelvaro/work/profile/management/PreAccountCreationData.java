/*
 * Carries the data gathered before an account is created across the point where the flow must stop
 * and ask the caller for more input. AddAccountResult returns it for that purpose. The constructor
 * fixes the user's input, the HTTP client, the gateway result and the storefront information. The
 * account info, account service client and device registration result stay null until their
 * setters are called, so readers must check them for null.
 */
package com.pelvaro.work.profile.management;

import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceRegistrationResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;

public class PreAccountCreationData
{
    private AccountInputData        m_accountInputData;
    /**
     * The HTTP client, kept so the resumed flow can reuse it for later requests.
     */
    private DSHttpClient            m_httpClient;
    /**
     * Null for Delivery Services logins, matching what addDSAccount passes when no gateway is
     * involved.
     */
    private AgAuthResult            m_agAuthResult;
    private StorefrontInformation   m_sfInfo;
    /**
     * Null until setAccountInfo is called.
     */
    private AccountInfo             m_accountInfo;
    /**
     * Null until setAccountServiceClient is called.
     */
    private AccountServicesClient   mAccountServiceClient;
    /**
     * Null until setDSDeviceRegistrationResult is called.
     */
    private DSDeviceRegistrationResult     mDeviceRegistrationResult; 
    
    
    public PreAccountCreationData (AccountInputData accountInputData, 
                                   DSHttpClient httpClient,
                                   AgAuthResult agAuthResult, 
                                   StorefrontInformation sfInfo)
    {
        m_accountInputData = accountInputData;
        m_httpClient = httpClient;
        m_agAuthResult = agAuthResult;
        m_sfInfo = sfInfo;
    }
        
    public DSHttpClient getHttpClient()
    {
        return m_httpClient;
    }

    public StorefrontInformation getStorefrontInformation()
    {
        return m_sfInfo;
    }

    public AgAuthResult getAgAuthResult()
    {
        return m_agAuthResult;
    }

    public AccountInfo getAccountInfo()
    {
        return m_accountInfo;
    }
    
    public void setAccountInfo (AccountInfo accountInfo)
    {
        this.m_accountInfo = accountInfo;
    }
    
    public AccountInputData getAccountInputData()
    {
        return m_accountInputData;
    }
    
    public AccountServicesClient getAccountServiceClient()
    {
        return mAccountServiceClient;
    }
    
    public void setAccountServiceClient(AccountServicesClient serviceClient)
    {
        this.mAccountServiceClient = serviceClient;
    }
    
    public DSDeviceRegistrationResult getDSDeviceRegistrationResult()
    {
        return mDeviceRegistrationResult;
    }
    
    public void setDSDeviceRegistrationResult(DSDeviceRegistrationResult registrationResult)
    {
        this.mDeviceRegistrationResult = registrationResult;
    }
}
