/*
 * Supplies the TLS client certificate from one obtained through TellelinHelper; the factory picks
 * this manager when WorkUtils reports the AG client certificate as enabled. chooseClientAlias
 * takes the alias and certificate id from that certificate. The private key and chain are read
 * from it on demand and cached for the selected alias by the base class. refetchCertificate clears
 * the cache and asks TellelinHelper to revoke the current certificate id and fetch a new
 * certificate, whose alias the next chooseClientAlias picks up.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvaro.work.common.ClientCertificate;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Key manager that fetches certs from MDM
 */
public class X509MDMKeyManager extends X509CtxKeyManager
{
  private static final Logger logger = Logger.getLogger("X509MDMKeyManager");
  /**
   * Id of the certificate the alias came from. It is sent with the revoke request in
   * refetchCertificate and set to null afterwards.
   */
  private String certificateId = null;

  public X509MDMKeyManager(Context context)
  {
    super(context);
  }
  
  @Override
  public X509CtxKeyManager duplicate(Context context)
  {
    X509MDMKeyManager keyManager = new X509MDMKeyManager(context);
    copyTo(keyManager);
    // copyTo does not carry certificateId, so it is copied here to let the duplicate revoke the
    // same certificate.
    keyManager.certificateId = certificateId;
    return keyManager;
  }

  @Override
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
  {
    if (TextUtils.isEmpty(getSelectedAlias()))
    {
      // Nothing is fetched while the feature is off, so the alias stays empty and the method
      // returns it as is.
      if (WorkUtils.isAGClientCertEnabled(m_context)) 
      {
        try {
          ClientCertificate clientCert = TellelinHelper.getAGUserCertificate(m_context);
          // A null certificate leaves the alias empty, so a later call tries again.
          if ( clientCert != null) {
            setSelectedAlias(clientCert.getAlias());
            certificateId = clientCert.getCertificateId();
          }
        } catch (DeliveryServicesException e) {
          e.printStackTrace();
        }
      }
    }
    return getSelectedAlias();
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
  {
    throw new UnsupportedOperationException("chooseServerAlias not implemented");
  }

  
  @Override
  public X509Certificate[] getCertificateChain(String alias)
  {
    // Unlike the KeyChain manager, a cache miss reads the chain of the current certificate
    // whatever alias was asked for. setCertChain then keeps it only if alias is the selected one.
    X509Certificate[] certChain = getCertChainForAlias(alias);
          
    if (certChain == null)
    {
      try {
        ClientCertificate clientCert = TellelinHelper.getAGUserCertificate(m_context);
        if ( clientCert != null) {
          certChain = clientCert.getCertificateChain();
        } else {
          certChain  = null;
        }
        setCertChain(alias, certChain);
      } catch (DeliveryServicesException e) {
        e.printStackTrace();
      }
    }
    
    return certChain;
  }


  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    // Null arguments are fine here because this class's chooseClientAlias ignores keyType, issuers
    // and socket.
    chooseClientAlias(null, null, null); // trigger fetching the client cert from AG if none attempted yet

    String aliases[] = null;
    
    String alias = getSelectedAlias();
    if (!TextUtils.isEmpty(alias))
    {
      aliases = new String[]{alias};
    }
    
    return aliases;
  }


  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers)
  {
    throw new UnsupportedOperationException("getServerAliases not implemented");
  }


  @Override
  public PrivateKey getPrivateKey(String alias)
  {
    // Same as getCertificateChain: a miss reads the current certificate's key and caches it only
    // for the selected alias. A thrown error is printed and yields null.
    PrivateKey privateKey = getPrivateKeyForAlias(alias);
    
    if (privateKey == null)
    {
      try {
        ClientCertificate clientCert = TellelinHelper.getAGUserCertificate(m_context);
        if ( clientCert != null) {
          privateKey = clientCert.getPrivateKey();
        } else {
          privateKey = null;
        }
        setPrivateKey(alias, privateKey);
      } catch (DeliveryServicesException e) {
        e.printStackTrace();
      }
    }
    
    return privateKey;
  }


  @Override
  public void refetchCertificate() throws DeliveryServicesException
  {
    // Cleared first so no key or chain from the revoked certificate is served. certificateId is
    // still the old id, so that id is logged and revoked. If the revoke call throws, certificateId
    // is not reset.
    clear();

    logger.d("Revoking and fetching new cert with cert id " + certificateId );
    TellelinHelper.revokeAndFetchNewAGClientCert(m_context, certificateId);
    certificateId = null;  //set to null after requesting a new cert
  }


  //
  // KeyManagerData support
  //
  
  @Override
  public KeyManagerData getKeyManagerData()
  {
    String alias = getSelectedAlias();
    // Snapshots only what is cached for the selected alias; anything not yet fetched is null.
    return new X509MDMKeyManagerData(alias, getPrivateKeyForAlias(alias), getCertChainForAlias(alias));
  }


  /**
   * Class to allow storage of relevant file system cert data on object (for e.g., on Activity)
   *
   */

  public class X509MDMKeyManagerData extends KeyManagerData
  {
    public X509MDMKeyManagerData(String certAlias, PrivateKey privateKey, X509Certificate[] certChain)
    {
      super(certAlias, privateKey, certChain);
    }

    @Override
    public void addIntentParams(Context context, Intent intent) throws DeliveryServicesException
    {
      // Unlike the KeyChain data, this reads the certificate again at call time rather than using
      // the stored fields, and puts its alias, file path and password in the Intent. A missing
      // certificate is reported with the user-cancelled status.
      ClientCertificate clientCert = TellelinHelper.getAGUserCertificate(X509MDMKeyManager.this.m_context);
      if (clientCert == null) {
        throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
      }

      intent.putExtra(CERT_TYPE, CERT_TYPE_ON_FILE_SYSTEM);
      intent.putExtra(CERT_ALIAS, clientCert.getAlias());
      intent.putExtra(CERT_FILE_LOCATION, clientCert.getFilePath());
      intent.putExtra(CERT_PASSWORD, clientCert.getPassword());
    }
  }
}
