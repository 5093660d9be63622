// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class TokenImportFailureException extends SecurIDLibException {
    public TokenImportFailureException() {
    }

    public TokenImportFailureException(String message) {
        super(message);
    }
}
