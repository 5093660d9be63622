/*
 * Stores the response callback for command messages and leaves newServiceHandler to subclasses;
 * getCallback returns null until setCallback is called.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.ServiceResponseCallback;

public abstract class CommandMessageBase<SDH extends ServiceDataHandler> implements CommandMessage<SDH> {
    private ServiceResponseCallback<SDH> callback;

    @Override
    public void setCallback(ServiceResponseCallback<SDH> callback) {
        this.callback = callback;
    }

    @Override
    public ServiceResponseCallback<SDH> getCallback() {
        return this.callback;
    }
}
