// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class DatabaseFullException extends SecurIDLibException {
    public DatabaseFullException() {
    }

    public DatabaseFullException(String message) {
        super(message);
    }
}
