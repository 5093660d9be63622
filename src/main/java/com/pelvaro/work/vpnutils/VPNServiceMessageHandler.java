/*
 * Handler that passes each incoming message, with the profile id fixed at construction, to the
 * shared VpnServiceMessenger, and logs and hands to the default Handler any message the messenger
 * does not handle.
 */
package com.pelvaro.work.vpnutils;

import android.os.Handler;
import android.os.Message;

import com.pelvaro.work.log.Logger;

public class VPNServiceMessageHandler
extends Handler
{
    private static final Logger m_logger = Logger.getLogger(VPNServiceMessageHandler.class);

    private int                 m_profileId;

    public VPNServiceMessageHandler(int profileId)
    {
        super();
        m_profileId = profileId;
    }

    @Override
    public synchronized void handleMessage(Message msg)
    {  
        if (VpnServiceMessenger.instance().handleMessage(m_profileId, msg))
        {
            return;
        }

        m_logger.d("Unhandled message from VPNService: " + msg.what);
        super.handleMessage(msg);
    }
}
