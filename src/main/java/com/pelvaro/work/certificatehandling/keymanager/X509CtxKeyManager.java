/*
 * Base for client-certificate key managers that cache one selected alias together with its private
 * key and certificate chain. Subclasses choose the alias, fetch the key and chain lazily, and
 * store them through alias-checked setters, so the cache only ever holds data for the selected
 * alias. Changing the alias drops the cached key and chain. copyTo carries the cache over to a
 * manager built by duplicate for another context.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Base class for key managers
 */
public abstract class X509CtxKeyManager implements X509KeyManager
{
  protected Context m_context;
  private String m_selectedAlias;
  private PrivateKey m_privateKey;
  private X509Certificate[] m_certChain;
  
  public X509CtxKeyManager(Context context)
  {
    m_context = context;
  }


  /**
   * Order matters: the alias goes first because setSelectedAlias wipes the key and chain. The two
   * setters after it store only when their alias matches the selected one.
   */
  protected void copyTo(X509CtxKeyManager keyManager)
  {
    keyManager.setSelectedAlias(m_selectedAlias);
    keyManager.setPrivateKey(m_selectedAlias, m_privateKey);
    keyManager.setCertChain(m_selectedAlias, m_certChain);
  }
  
  public abstract X509CtxKeyManager duplicate(Context context);

  
  public void clear()
  {
    m_selectedAlias = null;
    m_privateKey = null;
    m_certChain = null;
  }


  protected String getSelectedAlias()
  {
    return m_selectedAlias;
  }

  public void setSelectedAlias(String selectedAlias)
  {
    // Any new alias, even an equal one, clears the cached key and chain so they are fetched again.
    m_selectedAlias = selectedAlias;
    m_privateKey = null;
    m_certChain = null;
  }


  protected PrivateKey getPrivateKeyForAlias(String alias)
  {
    PrivateKey privateKey = null;
    
    // Returns null for an empty or null alias, or for any alias other than the selected one. For
    // example, with "a" selected, asking for "b" gives null.
    if (!TextUtils.isEmpty(alias) && (alias.equals(m_selectedAlias)))
    {
      privateKey = m_privateKey;  
    }
    
    return privateKey;
  }

  protected void setPrivateKey(String alias, PrivateKey privateKey)
  {
    // Ignored unless the selected alias is non-empty and equals alias, so a key fetched for a
    // stale alias is dropped.
    if (!TextUtils.isEmpty(m_selectedAlias) && (m_selectedAlias.equals(alias)))
    {
      m_privateKey = privateKey;
    }
  }


  protected X509Certificate[] getCertChainForAlias(String alias)
  {
    X509Certificate[] certChain = null;
    
    // Same rule as getPrivateKeyForAlias: the cached chain comes back only for the selected alias.
    if (!TextUtils.isEmpty(alias) && (alias.equals(m_selectedAlias)))
    {
      certChain = m_certChain;  
    }
    
    return certChain;
  }

  protected void setCertChain(String alias, X509Certificate[] certChain)
  {
    // Stores the chain only for the selected alias, as setPrivateKey does.
    if (!TextUtils.isEmpty(m_selectedAlias) && (m_selectedAlias.equals(alias)))
    {
      m_certChain = certChain;
    }
  }


  public abstract KeyManagerData getKeyManagerData();


  //
  // Constants
  //
  
  public static final String CERT_TYPE = "CERT_TYPE";
  public static final String CERT_TYPE_KEY_CHAIN = "CERT_TYPE_KEY_CHAIN";
  public static final String CERT_TYPE_ON_FILE_SYSTEM = "CERT_TYPE_ON_FILE_SYSTEM";
  public static final String CERT_ALIAS = "CERTALIAS";
  public static final String CERT_FILE_LOCATION = "CERTFILELOCATION";
  public static final String CERT_PASSWORD = "CERTPASSWORD";

  

  //
  // Virtual
  //

  public abstract void refetchCertificate() throws DeliveryServicesException;
}
