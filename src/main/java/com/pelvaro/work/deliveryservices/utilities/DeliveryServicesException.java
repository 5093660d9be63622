/*
 * Checked exception that carries a DeliveryServicesResult, which is built from a bare status,
 * built from another exception via processException, or supplied whole. getErrorCode reads the
 * status back from that result.
 */
package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class DeliveryServicesException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Both getters read this field. The first two constructors create a fresh result, and the
     * third keeps the caller's instance.
     */
    private DeliveryServicesResult m_Result;

    public DeliveryServicesException(AsyncTaskStatus err) {
        m_Result = new DeliveryServicesResult();
        m_Result.setStatus(err);
    }

    public DeliveryServicesException(Exception e) {
        m_Result = new DeliveryServicesResult();
        m_Result.processException(e);
    }

    public DeliveryServicesException(DeliveryServicesResult result) {
        m_Result = result;
    }

    public AsyncTaskStatus getErrorCode() {
        return m_Result.getStatus();
    }

    public DeliveryServicesResult getErrorInfo() {
        return m_Result;
    }
}
