package com.melveren.npcommon;

/**
 * Observer of packet traffic; every size is a byte count. The header is counted apart from the
 * plain data and its compressed or encrypted form.
 */
public interface IPacketIOListener
{
    /** Received a packet from peer.
     * @param packet the original packet's data
     * @param headerSize how many bytes for header
     * @param dataSize how many bytes for data
     * @param cryptedDataSize how many bytes for the compressed or encrypted data
     */
    public void onPacketReceived(final Packet packet, int headerSize, int dataSize, int cryptedDataSize);

    /** Send a packet to peer.
     * @param packet the original packet's data
     * @param headerSize how many bytes for header
     * @param dataSize how many data bytes are sent
     * @param cryptedDataSize number of bytes produced by compression or encryption
     * @param isCompressed is this packet compressed
     */
    public void onPacketSent(final Packet packet, int headerSize, int dataSize, int cryptedDataSize, boolean isCompressed);
}
