package com.pelvaro.sdk.pkop;

public class NativePKOp {
	public static int status;
	public static final int KSTATUS_SUCCESS = 0;
    public static final int KSTATUS_BAD_REQUEST_FORMAT = 1;
    public static final int KSTATUS_BAD_REQUEST_TYPE = 2;
    public static final int KSTATUS_BAD_PKCS12_FORMAT = 3;
    public static final int KSTATUS_BAD_CREDENTIALS = 4;
    public static final int KSTATUS_NO_CERT_PRESENT = 5;
    public static final int KSTATUS_INVALID_CERT = 6;
    public static final int KSTATUS_OUT_OF_MEMORY = 7;
    public static final int KSTATUS_SIGN_FAILED = 8;
    public static final int KSTATUS_NOT_IMPLEMENTED = 9;
    
    /**
     * Processes a PKINIT operation request in the native library.
     * @param request the encoded request
     * @return the encoded response
     */
    public static native byte[] processPkinitOpRequest(byte[] request);
    
    /**
     * Imports a PKCS12 blob of data.
     * @param data the PKCS12 encoded blob of data.
     * @param pass the password.
     * @return 0 for success, an error code otherwise.
     */
    public static native int importPKCS12DataBlob(byte[] data, String pass);
    
    /**
     * Clears the PKINIT operation.
     * @return 0 for success.
     */
    public static native int clearPkinitOp();
}
