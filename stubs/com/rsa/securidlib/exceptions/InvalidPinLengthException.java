// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class InvalidPinLengthException extends SecurIDLibException {
    public InvalidPinLengthException() {
    }

    public InvalidPinLengthException(String message) {
        super(message);
    }
}
