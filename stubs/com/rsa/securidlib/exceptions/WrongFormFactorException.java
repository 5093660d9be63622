// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class WrongFormFactorException extends SecurIDLibException {
    public WrongFormFactorException() {
    }

    public WrongFormFactorException(String message) {
        super(message);
    }
}
