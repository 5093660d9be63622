// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold:
// the kinds of device key.
package com.rsa.securidlib.android.storage;

public enum KeyType {
    IMEI, MAC, AltIMEI
}
