/*
 * Converts a native certificate handle into a javax.security.cert X509Certificate by fetching the
 * encoded certificate bytes from native code and parsing them.
 */
package com.pelvaro.sdk.ssl.androidnative;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class CertificateHandler {
	/**
	 * Only static members are used, so instances are never created.
	 */
	private CertificateHandler() {
	}

	public static X509Certificate getX509CertFromHandle(String handle) throws CertificateException {
		// read the loaded certificate
		byte[] encodedCert = getBinaryCertificateImage(handle);

		if (Debug.isON) {
			// A null result from native code is logged as 0 bytes.
			Debug.logd("getBinaryCertificateImage returned " + (encodedCert != null ? encodedCert.length : 0)
					+ " bytes with encoded cert");
		}

		// construct the X509 certificate
		X509Certificate x509cert = X509Certificate.getInstance(encodedCert);
		return x509cert;
	}

	private static native byte[] getBinaryCertificateImage(String certHandle);
}
