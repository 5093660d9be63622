/*
 * Wraps IOExceptions as checked NPException subclasses. rethrow picks the subclass that matches
 * the cause's type, so callers can catch timeouts, connect failures and socket aborts separately.
 */
package com.melveren.npcommon;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Checked exception, replacing the IOException.
 */
public class NPIOException extends NPException {

	public NPIOException() {
	}
	
	public NPIOException(String reason) {
		super(reason);
	}
	
	public NPIOException(String message, IOException cause) {
		super(message, cause);
	}
	
	public NPIOException(IOException ioException) {
		super(ioException.getMessage(), ioException);
	}
	
    /**
     * @throws NPIOException IOException, wrapped into a NPIOException
     */
    public static void rethrow(IOException e) throws NPIOException {
        // Each branch throws, so at most one runs. ConnectException is tested before
        // SocketException because it is a subclass of it.
        if (e instanceof ConnectException) {
        	NPConnectException.rethrow((ConnectException) e);
        } 
        if (e instanceof SocketException) {
        	NPSocketAbortException.rethrow(e);
        }
        if (e instanceof SocketTimeoutException) {
        	NPIOTimeoutException.rethrow((SocketTimeoutException) e);
        }
        throw new NPIOException(e);
    }
}
