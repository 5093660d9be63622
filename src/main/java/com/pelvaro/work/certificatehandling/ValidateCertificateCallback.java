package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

/**
 * Used for asking the user whether to trust a certificate with errors.
 */
public interface ValidateCertificateCallback {
	/**
	 * Asks the user about the certificate and the given error code. The boolean carries the
	 * answer.
	 */
	boolean promptUserForCertificateChainTrust(final SslCertificate sslCertificate, final int errorOfUntrustedCertificate) throws DeliveryServicesException;
}
