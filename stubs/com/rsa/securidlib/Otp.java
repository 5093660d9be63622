// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold:
// a one-time passcode and the time it stops being valid.
package com.rsa.securidlib;

public class Otp {
    private final String mOtp;
    private final long mExpiresAt;

    public Otp(String otp, long expiresAt) {
        mOtp = otp;
        mExpiresAt = expiresAt;
    }

    public String getOtp() {
        return mOtp;
    }

    public long getExpiresAt() {
        return mExpiresAt;
    }
}
