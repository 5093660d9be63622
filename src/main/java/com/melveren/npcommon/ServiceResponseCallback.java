/*
 * Callback that handles a typed response packet for a given session.
 */
package com.melveren.npcommon;

import com.melveren.npcommon.services.ISession;

public interface ServiceResponseCallback<T extends IPacketDataHandler> {
    void process(ISession os, T response) throws NPException;
}
