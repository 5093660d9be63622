/*
 * Tunnel failure statuses, each with a numeric id and a readable name that toString returns.
 */
package com.melveren.npcommon;

public enum TunnelStatusEnumeration {

    TIMEOUT(1, "Timed Out"), UNEXPECTED(2, "Unexpected"), CONNECTION_FAILED(3, "Connection failed"), CONNECTION_LOST(4,
            "Connection lost"), ACCESS_DENIED(5, "Access denied"), ROAMING_FORBIDDEN(6, "Roaming forbidden");

    private final String name;
    private final int id;

    public int getId() {
        return id;
    }

    private TunnelStatusEnumeration(int id, String name) {
        this.name = name;
        this.id = id;
    }

    public String toString() {
        return name;
    }

    public static TunnelStatusEnumeration fromId(int id) throws NPException {
    	TunnelStatusEnumeration s;
        // Maps ids 1 to 6 to their constants by explicit cases, so a new constant also needs a
        // case here; fromId(5) gives ACCESS_DENIED, while 0 or any other id throws NPException.
        switch (id) {
        case 1:
            s = TIMEOUT;
            break;
        case 2:
            s = UNEXPECTED;
            break;
        case 3:
            s = CONNECTION_FAILED;
            break;
        case 4:
            s = CONNECTION_LOST;
            break;
        case 5:
        	s = ACCESS_DENIED;
            break;
        case 6:
        	s = ROAMING_FORBIDDEN;
            break;
        default:
            throw new NPException("invalid TunnelStatusEnumeration id");
        }
        return s;
    }
}
