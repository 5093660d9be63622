package com.melveren.npcommon.services;

import com.melveren.npcommon.ServiceResponseCallback;

/**
 * @param <SDH> - (Service) Data Handler
 */
public interface CommandMessage<SDH extends ServiceDataHandler> {
    /**
     * The callback interface that handles the response
     * @return the callback
     */
    ServiceResponseCallback<SDH> getCallback();
    
    /**
     * Return an instance of the class implementing the ServiceDataHandler
     * @return an instance of the class implementing the ServiceDataHandler
     */
    SDH newServiceHandler();

    /**
     * Stores the callback that getCallback returns, replacing any earlier one.
     */
    void setCallback(ServiceResponseCallback<SDH> callback);
}
