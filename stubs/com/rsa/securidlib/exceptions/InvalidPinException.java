// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class InvalidPinException extends SecurIDLibException {
    public InvalidPinException() {
    }

    public InvalidPinException(String message) {
        super(message);
    }
}
