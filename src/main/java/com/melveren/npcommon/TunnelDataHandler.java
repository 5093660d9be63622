package com.melveren.npcommon;

/**
 * This class represents a data packet that is actually the data part of
 * a jNetfence connection.
 */
public class TunnelDataHandler extends RawDataHandler {

    private int id;

    /**
     * The id is the only thing that makes this class different than
     * other RawDataHandler
     * 
     * @param tunnelId The tunnel Id
     * @param d Raw byte array representing the payload
     * @throws NPException Thrown when incorrect tunnel Id
     */
    public TunnelDataHandler(final int tunnelId, final byte[] d) throws NPException {
        // Java requires super first, so the payload is stored before the id range is checked.
        super(d);
        // Valid ids are 0..254; 255 is rejected.
        if (tunnelId < 0 || tunnelId >= 255) {
            throw new NPException("tunnelId not in range");
        }
        id = tunnelId;
    }

    @Override
    public int getTunnelId() {
        return id;
    }

    @Override
    public void updateHeader(final Header header) {
        header.setTunnelId(getTunnelId());
    }

    @Override
    public void fromByteArray(final Header h, final byte[] rawData) throws NPException {
        super.fromByteArray(h, rawData);
        // The id is taken from the header as is; the constructor's range check is not applied
        // here.
        id = h.getTunnelId();
    }

    /**
     * Appends for example TunnelData{id=3, then the parent's dump and a closing brace.
     */
    public StringBuffer dump(StringBuffer sbuf) {
        sbuf.append("TunnelData{id=");
        sbuf.append(id);
        sbuf.append(',');
        super.dump(sbuf);
        sbuf.append('}');
        return sbuf;
    }

    public String toString() {
        final StringBuffer sbuf = new StringBuffer();
        return dump(sbuf).toString();
    }
}
