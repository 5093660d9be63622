// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold:
// what is known of an imported token.
package com.rsa.securidlib.tokenstorage;

public class TokenMetadata {
    private final String mSerialNumber;
    private final long mExpirationDate;
    private final boolean mPinPad;

    public TokenMetadata(String serialNumber, long expirationDate, boolean pinPad) {
        mSerialNumber = serialNumber;
        mExpirationDate = expirationDate;
        mPinPad = pinPad;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    /** Milliseconds since the epoch. */
    public long getExpirationDate() {
        return mExpirationDate;
    }

    /** True when the PIN is folded into the passcode, false when it is typed in front of it. */
    public boolean isPinPad() {
        return mPinPad;
    }
}
