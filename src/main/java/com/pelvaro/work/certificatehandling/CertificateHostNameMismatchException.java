package com.pelvaro.work.certificatehandling;

import javax.net.ssl.SSLException;

/**
 * A subclass of SSLException that indicates certificate host name mismatch error.
 */
public class CertificateHostNameMismatchException extends SSLException
{
	private static final long serialVersionUID = -9164161844233747980L;

	/**
	 * Extends SSLException, so callers catching SSL errors also catch this mismatch.
	 */
	public CertificateHostNameMismatchException(String reason)
	{
		super(reason);
	}
}
