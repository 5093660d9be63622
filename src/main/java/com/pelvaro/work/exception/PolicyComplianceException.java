/*
 * Exception raised when a resource policy check fails; it always carries
 * StatusErrorResourcePolicyCheckFailed plus the failed policy type.
 */
package com.pelvaro.work.exception;

import com.pelvaro.work.deliveryservices.policyservice.parser.AppPolicies;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class PolicyComplianceException extends DeliveryServicesException
{
    private static final long serialVersionUID = 1L;
    public AppPolicies.PolicyType m_policyFailed;
    /**
     * Holds the caller's array as given, not a copy.
     */
    public String [] m_allowedNetworksList;

    public PolicyComplianceException(AppPolicies.PolicyType policyFailed, String [] allowedNetworkList)
    {
        super(AsyncTaskStatus.StatusErrorResourcePolicyCheckFailed);
        m_policyFailed = policyFailed;
        m_allowedNetworksList = allowedNetworkList;
    }
}
