// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class UnsupportedTokenFormatException extends SecurIDLibException {
    public UnsupportedTokenFormatException() {
    }

    public UnsupportedTokenFormatException(String message) {
        super(message);
    }
}
