// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class DecryptFailException extends SecurIDLibException {
    public DecryptFailException() {
    }

    public DecryptFailException(String message) {
        super(message);
    }
}
