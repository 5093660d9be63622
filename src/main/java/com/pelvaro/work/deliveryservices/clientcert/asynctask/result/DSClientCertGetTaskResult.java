/*
 * Holds a certificate lookup's outcome in mResult, alongside the status fields inherited from
 * DeliveryServicesResult.
 */
package com.pelvaro.work.deliveryservices.clientcert.asynctask.result;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;

public class DSClientCertGetTaskResult extends DeliveryServicesResult {
    public ClientCertResult mResult;
}
