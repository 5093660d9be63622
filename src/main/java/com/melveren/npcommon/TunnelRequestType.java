package com.melveren.npcommon;

import java.util.HashMap;
import java.util.Map;

/**
 * Types of tunnel-management requests.
 */
public enum TunnelRequestType {
    /**
     * Request to create a tunnel to an access point with IP address specified in
     * {@link com.melveren.npcommon.services.TunnelRequest} packet.
     */
    ASK_REQ(0, "Ask for a new tunnel"),

    /**
     * Response to {@link TunnelRequestType#ASK_REQ ASK_REQ} request.
     */
    ASK_RESP(1, "New tunnel response"),
    
    /**
     * Request to free a tunnel that has previously been established.
     */
    FREE_REQ(2, "Free a tunnel"),
    
    /**
     * Response to {@link TunnelRequestType#FREE_REQ FREE_REQ} request.
     */
    FREE_RESP(3, "Tunnel freed"),
    
    /**
     * Request to create a tunnel to an access point with a domain name, username and
     * password specified in {@link com.melveren.npcommon.services.TunnelRequest} packet.
     */
    ASK_REQ_AUTH(4, "Ask for a new tunnel with auth"),
    
    /**
     * An extended response to {@link TunnelRequestType#ASK_REQ ASK_REQ} request that carries more detailed
     * information on errors.
     */
    ASK_RESP_EXT(5, "New tunnel response with reason");
    
    /**
     * A HashMap rather than an array, so ids need not be dense.
     */
    private static final Map<Integer,TunnelRequestType> INT_MAPPING = new HashMap<Integer,TunnelRequestType>();

    private final int id;
    private final String  myName;
    
    static {
        TunnelRequestType[] values = values();
        for (final TunnelRequestType state : values) {
            INT_MAPPING.put(state.getId(), state);
        }
    }
    
    TunnelRequestType(final int id, final String name) {
        this.id = id;
        this.myName = name;
    }
    
    public int getId() {
        return id;
    }

    /**
     * Returns the description, for example "Tunnel freed", not the constant name; name() gives the
     * latter.
     */
    public String toString() {
        return myName;
    }
    
    /**
     * Unknown ids raise NPException. Two constants sharing an id would leave only the later one in
     * the map.
     */
    public static TunnelRequestType fromId(final int id) throws NPException {
        final TunnelRequestType st = INT_MAPPING.get(id);
        if (st == null) {
            throw new NPException("Invalid tunnel request type");
        }
        return st;
    }
}
