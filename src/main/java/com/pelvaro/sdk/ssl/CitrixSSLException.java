package com.pelvaro.sdk.ssl;

import javax.net.ssl.SSLException;

/**
 * CitrixSSLException is thrown when an error occurs in the SSLSDK environment.
 */
public class CitrixSSLException extends SSLException {
    /**
     * SSLSDK status value indicating that a renegotiation is to be done.
     */
    public static final int SSL_STATUS_RENEGOTIATE = 1;
    /**
     * SSLSDK status value indicating that the alert close_notify alert has been received.
     */
    public static final int ALERT_CLOSE_NOTIFY_RECEIVED = 43;
    /**
     * SSLSDK status value indicating that a message was incomplete. Typically, this is 
     * returned when trying to read from a socket.
     */
    public static final int MESSAGE_INCOMPLETE = 20;
    
    public static final int SSL_STATUS_UNABLE_TO_GET_ISSUER_CERT = 62;
    public static final int SSL_STATUS_UNABLE_TO_GET_ISSUER_CERT_LOCALLY = 61;
    
    /**
     * SSLSDK status of a successful operation.
     */
    public static final int SSL_STATUS_SUCCESS = 0;

    private int relatedSslsdkStatus = 0;
    
    /**
     * Gets the SSLSDK status value related to this exception. Will be -1 if 
     * the exception is a "pure Java" exception (as opposed to a wrapped SSLSDK exception), or
     * 0 if the value is not available. 
     * @return the SSLSDK value.
     */
    public int getRelatedSslsdkStatus() {
        return this.relatedSslsdkStatus;
    }
    
    /**
     * Constructs a CitrixSSLException object.
     * 
     * @param s
     *            - the String message associated with the exception.
     */
    public CitrixSSLException(String s) {
        super(s);
    }
    
    /**
     * Constructs a CitrixSSLException object.
     * 
     * @param message
     *            the String message associated with the exception.
     * @param cause the cause for the exception (for example, a java.io exception).
     * @param errcode the associated status value from the SSLSDK call, or -1 for pure java exceptions.
     */
    public CitrixSSLException(String message, Throwable cause, int errcode) {
        super(message, cause);
        this.relatedSslsdkStatus = errcode;
    }
    
    public CitrixSSLException(Throwable ex) {
        super(ex);
    }
    
    /**
     * Check an SSLSDK operation status. If the status was other than  
     * SSL_STATUS_SUCCESS (0), this will throw a CitrixSSLException.
     * @param status the SSLSDK status value to be checked.
     * @throws CitrixSSLException if status value is not SSL_STATUS_SUCCESS.
     */
    public static void checkStatus(int status) throws CitrixSSLException {
        if (status != SSL_STATUS_SUCCESS) {
            throw new CitrixSSLException("Status check failed (status " + status + ")", 
                    null, status);
        }
    }

}
