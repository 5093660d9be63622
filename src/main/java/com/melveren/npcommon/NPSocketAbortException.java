package com.melveren.npcommon;

import java.io.IOException;

/**
 * Checked exception, match the socket SocketException,
 * when a SocketException occurs during IO, and is not a Connect or SocketTimeout one.
 * It can indicate that the Socket object on which the IO occurred has been broken
 */
public class NPSocketAbortException extends NPIOException{

 // constructors forwarding to the parent ctor
	
    public NPSocketAbortException() {
	}
	
	public NPSocketAbortException(String reason) {
		super(reason);
	}
	
	public NPSocketAbortException(String message, IOException cause) {
		super(message, cause);
	}
	
	public NPSocketAbortException(IOException ioException) {
		super(ioException);
	}
	
	/**
	 * Always throws. NPIOException.rethrow uses it for SocketExceptions that are neither connect
	 * failures nor timeouts.
	 */
	public static void rethrow(final IOException exception) throws NPIOException {
		throw new NPSocketAbortException(exception);
	}
}
