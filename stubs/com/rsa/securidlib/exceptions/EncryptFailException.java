// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class EncryptFailException extends SecurIDLibException {
    public EncryptFailException() {
    }

    public EncryptFailException(String message) {
        super(message);
    }
}
