// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
package com.rsa.securidlib.exceptions;

public class DeviceIDInaccessibleException extends SecurIDLibException {
    public DeviceIDInaccessibleException() {
    }

    public DeviceIDInaccessibleException(String message) {
        super(message);
    }
}
