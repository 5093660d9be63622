// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class DatabaseException extends SecurIDLibException {
    public DatabaseException() {
    }

    public DatabaseException(String message) {
        super(message);
    }
}
