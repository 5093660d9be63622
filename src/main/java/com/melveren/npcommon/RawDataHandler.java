package com.melveren.npcommon;

/**
 * This class represents an raw data handler.
 */
public class RawDataHandler implements IPacketDataHandler {

    /** Holds byte buffer, no conversion */
    private byte[] data;

    public RawDataHandler(byte[] d) {
        data = d;
    }

    @Override
    public ServicesEnumeration getServiceId() {
        return null;
    }

    @Override
    public int getTunnelId() {
        return -1;
    }

    @Override
    public void updateHeader(Header header) {
    }

    /**
     * Returns the held array itself; null is sent as an empty packet.
     */
    @Override
    public byte[] toByteArray() {
        return data;
    }

    @Override
    public void fromByteArray(Header h, byte[] rawData) throws NPException {
        // An empty received packet sets data to null.
        data = rawData;
    }

    @Override
    public StringBuffer dump(StringBuffer sbuf) {
        sbuf.append("rawData{");
        Dumper.dump(sbuf, data);
        sbuf.append("}");
        return sbuf;
    }

    @Override
    public int getMaxDataSize() {
        // The maximum is just the current array length; null data gives zero.
        return data == null ? 0 : data.length;
    }

}
