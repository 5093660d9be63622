package com.melveren.npcommon;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Checked exception, match the socket ConnectException.
 */
public class NPConnectException extends NPIOException {
 // constructors forwarding to the parent ctor
	
    public NPConnectException() {
    }

    public NPConnectException(final String message) {
        super(message);
    }

    public NPConnectException(final String message, final IOException cause) {
        super(message, cause);
    }

    public NPConnectException(final IOException cause) {
        // Parent constructor takes the message from the cause.
        super(cause);
    }
    
    /**
     * Rethrow a standard Java ConnectException, wrapped into a NPConnectException.
     * @param ce the ConnectException to rethrow
     * @throws NPConnectException The wrapping exception
     */
    public static void rethrow(ConnectException ce) throws NPConnectException {
    	// Always throws; it never returns normally.
    	throw new NPConnectException(ce);
    }
}
