/*
 * Wraps a DeliveryServicesException in a CertificateException. Certificate-checking code can raise
 * it where only CertificateException may be thrown, and whoever catches it can read the carried
 * status through getException.
 */
package com.pelvaro.work.certificatehandling.exceptions;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

import java.security.cert.CertificateException;

/**
 * Exception that signals an SSL certificate mismatch, carrying a DeliveryServicesException
 */
public class CertificateMismatchException extends CertificateException
{
  private static final long serialVersionUID = 4585700210411202123L;

  /**
   * The carried error. Both constructors set it through setException, so it is null only when null
   * is passed in or set later.
   */
  private DeliveryServicesException mException = null;

  public CertificateMismatchException()
  {
    // The no-argument form always carries the SSL certificate mismatch status.
    DeliveryServicesException dse = new DeliveryServicesException(AsyncTaskStatus.StatusSSLCertificateMismatchError);
    setException(dse);
  }
  
  public CertificateMismatchException(DeliveryServicesException dse)
  {
    setException(dse);
  }



  public DeliveryServicesException getException()
  {
    return mException;
  }


  public void setException(DeliveryServicesException exception)
  {
    mException = exception;
  }
}
