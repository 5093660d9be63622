package com.pelvaro.work.profile.management;

import android.content.Intent;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

/**
 * Class representing the result of adding an account
 */
public class AddAccountResult
{
    /**
     * Each constructor sets exactly one of these three fields and leaves the others null. Callers
     * tell the outcome apart by which getter returns non-null. setResultIntent can still add an
     * Intent to any result.
     */
    private Intent m_resultIntent;
    private PreAccountCreationData m_preAccountCreationData = null;
    private DeliveryServicesException m_deliveryServiceException = null;
    
    /**
     * Constructor used when account is added
     */
    public AddAccountResult(Intent resultIntent)
    {
        setResultIntent(resultIntent);
    }
    
    /**
     * Constructor used when an error during add account occurs
     */
    public AddAccountResult(DeliveryServicesException dse)
    {
        m_deliveryServiceException = dse;
    }
    
    /**
     * Constructor used when additional information from the caller is required
     */
    public AddAccountResult(PreAccountCreationData preAccountCreationData)
    {
        m_preAccountCreationData = preAccountCreationData;
    }

    public Intent getResultIntent()
    {
        return m_resultIntent;
    }

    public void setResultIntent(Intent m_resultIntent)
    {
        this.m_resultIntent = m_resultIntent;
    }

    public PreAccountCreationData getPreAccountCreationData()
    {
        return m_preAccountCreationData;
    }
    
    public DeliveryServicesException getDeliveryServicesException()
    {
        return m_deliveryServiceException;
    }
}
