package com.pelvaro.work.certificatehandling;

import java.security.cert.CertificateException;

/**
 * A subclass of CertificateException that indicates certificate has been rejected by user.
 */
public class CertificateRejectedByUserException extends CertificateException
{
	/**
	 * Serialization id; the class adds no state beyond CertificateException.
	 */
	private static final long serialVersionUID = -9221787121424775659L;

}
