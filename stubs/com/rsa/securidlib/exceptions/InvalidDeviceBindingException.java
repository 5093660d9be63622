// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class InvalidDeviceBindingException extends SecurIDLibException {
    public InvalidDeviceBindingException() {
    }

    public InvalidDeviceBindingException(String message) {
        super(message);
    }
}
