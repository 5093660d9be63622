package com.melveren.npcommon;

/** Provide the ability to broker an incoming packet.
 */
public interface IPacketBroker
{
    /**
     * Receives one incoming packet; failures surface as NPException.
     */
    void notifyPacketReceived(Packet packet) throws NPException;
}
