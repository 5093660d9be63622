// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold:
// the base of the library's exceptions.
package com.rsa.securidlib.exceptions;

public class SecurIDLibException extends Exception {
    public SecurIDLibException() {
    }

    public SecurIDLibException(String message) {
        super(message);
    }
}
