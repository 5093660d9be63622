package com.melveren.npcommon;

/** Provide methods and fields to read and write the data of packets
 * @see Packet
 */
public interface IPacketDataHandler
{
    /** Update the header properties that depend on the data
     * @param header Header to be updated
     */  
    void updateHeader(Header header);
    
    /** Read service id
     * @return Service identifier
     */
    ServicesEnumeration getServiceId();
    
    /** Read data size
     * @return number of bytes in the data
     * @throws InvalidPacketDataException If the data structure is wrong
     */
    int getMaxDataSize() throws InvalidPacketDataException;

    /** Deserialize packet data
     * @param header network protocol header against which the data must be deserialized
     * @param data Raw data
     * @throws NPException If an error occurs during deserialization
     */
    void fromByteArray(Header header, final byte[] data) throws NPException;

    /** Serialize data to byte array format
     */
    byte[] toByteArray() throws NPException;
    
    /** Returns the tunnel id of this data
     * @return tunnel id
     */
    int getTunnelId();
    
    /** dump this object into a StringBuffer
     * @param sbuf StringBuffer in which to dump
     * @return StringBuffer parameter
     */
    StringBuffer dump(final StringBuffer sbuf);
}
