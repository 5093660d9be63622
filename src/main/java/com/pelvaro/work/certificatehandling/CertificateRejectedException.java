package com.pelvaro.work.certificatehandling;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.security.cert.CertificateException;

/**
 * This class extends the {@link CertificateException} class and includes an
 * error field making the error more specific than the standard
 * {@link CertificateException}.
 * <p/>
 * This is used when the server certificate is not trusted or the exception
 * occurs in cases when it has to be treated as an untrusted cert.
 */

public class CertificateRejectedException extends CertificateException {
    /**
     * The wrapped error stays null when the no-argument constructor is used, so callers must check
     * getException() for null.
     */
    private static final long serialVersionUID = 4585700210411202524L;
    private DeliveryServicesException mException;

    /**
     * Instantiates a new generic certificate exception.
     */
    public CertificateRejectedException() {
        super();
        mException = null;
    }

    /**
     * Instantiates a new generic certificate exception with the specified
     * {@link DeliveryServicesException}.
     *
     * @param exception {@link DeliveryServicesException}
     */
    public CertificateRejectedException(DeliveryServicesException exception) {
        super();
        setException(exception);
    }

    /**
     * Gets the {@link DeliveryServicesException} for this exception.
     *
     * @return the error field.
     */
    public DeliveryServicesException getException() {
        // Returns the error passed in or last set, or null if none was given.
        return mException;
    }

    /**
     * Sets the {@link DeliveryServicesException} for this exception.
     *
     * @param exception the new {@link DeliveryServicesException}.
     */
    public void setException(DeliveryServicesException exception) {
        mException = exception;
    }
}
