package com.melveren.npcommon;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Checked exception, match the socket TimeoutException,
 * when a SocketTimeoutException occurs during IO.
 */
public class NPIOTimeoutException extends NPIOException{

 // constructors forwarding to the parent ctor

    public NPIOTimeoutException() {
    }

    public NPIOTimeoutException(IOException ioException) {
        super(ioException);
    }

    public NPIOTimeoutException(String reason) {
        super(reason);
    }

    public NPIOTimeoutException(String message, IOException cause) {
        super(message, cause);
    }

    /**
     * True unless the thrower marks otherwise, since a timeout mid-read may have consumed part of
     * the stream.
     */
    private boolean mayHaveReadBytes = true;
    
    /**
     * Indicates no bytes have been read before the timeout exception was thrown.
     */
    public void setNoBytesRead() {
        // Call only when the stream position is unchanged, as Header.rawInit does for its first
        // byte.
        mayHaveReadBytes = false;
    }
    
    /**
     * @return <b>false</b> if it is sure that no bytes have been read before the exception, <b>true</b> if we don't know.
     */
    public boolean hasReadBytes() {
        return mayHaveReadBytes;
    }

    /** Rethrow a SocketTimeoutException wrapped into a NPIOTimeoutException
     * @throws NPIOTimeoutException IOException, wrapped into a NPIOTimeoutException
     */
    public static void rethrow(SocketTimeoutException stoe) throws NPIOTimeoutException {
		throw new NPIOTimeoutException(stoe);
	}
}
