/*
 * Holds a chosen client certificate's alias, private key and chain so they can be stored on an
 * object and passed on later. Each subclass decides which of these go into an Intent through
 * addIntentParams.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract class KeyManagerData
{
  private String m_certAlias;
  private PrivateKey m_privateKey;
  private X509Certificate[] m_certChain;
  
  /**
   * Leaves all three fields null for subclasses that fill them through the setters.
   */
  protected KeyManagerData()
  {
  }

  /**
   * The setters only assign, so the key and chain array are held by reference.
   */
  public KeyManagerData(String certAlias, PrivateKey privateKey, X509Certificate[] certChain)
  {
    setCertAlias(certAlias);
    setPrivateKey(privateKey);
    setCertChain(certChain);
  }

  public String getCertAlias()
  {
    return m_certAlias;
  }

  public void setCertAlias(String certAlias)
  {
    m_certAlias = certAlias;
  }

  public PrivateKey getPrivateKey()
  {
    return m_privateKey;
  }

  public void setPrivateKey(PrivateKey privateKey)
  {
    m_privateKey = privateKey;
  }

  public X509Certificate[] getCertChain()
  {
    return m_certChain;
  }

  public void setCertChain(X509Certificate[] certChain)
  {
    m_certChain = certChain;
  }


  //
  // Virtual
  //

  public abstract void addIntentParams(Context context, Intent intent) throws DeliveryServicesException;
}
