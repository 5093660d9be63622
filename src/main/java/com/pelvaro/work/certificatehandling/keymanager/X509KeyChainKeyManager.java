/*
 * Supplies the TLS client certificate from the Android KeyChain. On the first chooseClientAlias
 * with no alias selected, the user is prompted through KeyChainCertificateSelector, and the choice
 * is cached in the base class. The private key and chain are fetched from KeyChain on first
 * request and cached for that alias. refetchCertificate only clears the cache, so the next
 * chooseClientAlias prompts again; the server-side methods throw.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Key manager that fetches certs from key chain
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class X509KeyChainKeyManager extends X509CtxKeyManager
{
  /**
   * One selector per manager. duplicate builds a new manager, which gets its own selector.
   */
  protected KeyChainCertificateSelector m_userCertificateSelector = new KeyChainCertificateSelector();

  public X509KeyChainKeyManager(Context context)
  {
    super(context);
  }
  
  @Override
  public X509CtxKeyManager duplicate(Context context)
  {
    X509KeyChainKeyManager keyManager = new X509KeyChainKeyManager(context);
    copyTo(keyManager);
    return keyManager;
  }


  @Override
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
  {
    // The unlocked check skips locking once an alias is chosen. It is repeated inside the lock so
    // two concurrent handshakes do not both prompt the user.
    if (TextUtils.isEmpty(getSelectedAlias()))
    {
      synchronized(this) // synchronize against ourselves
      {
        String host = null;
        int port = -1;

        try
        {
          // Host and port reach the chooser only when the socket has a remote address; otherwise
          // null and -1 are passed.
          InetAddress address = socket.getInetAddress();
          if (address != null)
          {
            host = address.getHostName();
            port = socket.getPort();
          }
        
          if (TextUtils.isEmpty(getSelectedAlias()))
          {
            // A null result (cancelled, or no activity) leaves the alias empty, so the next call
            // prompts again.
            setSelectedAlias(m_userCertificateSelector.promptForUserCertificateSelection(keyType, issuers, host, port));
          }
        }
        catch (DeliveryServicesException e)
        {
          // A failed prompt is only printed, and the method returns whatever alias is selected,
          // possibly null.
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
    // A cache hit happens only when alias equals the selected alias. Otherwise KeyChain is
    // queried, and setCertChain keeps the result only for the selected alias.
    X509Certificate[] certChain = getCertChainForAlias(alias);

    if (certChain == null)
    {
      try
      {
        if (!TextUtils.isEmpty(alias))
        {
          certChain = KeyChain.getCertificateChain(m_context, alias);
          setCertChain(alias, certChain);
        }
      }
      catch (KeyChainException e)
      {
        // KeyChain failures and interruption are printed, and the method returns null.
        e.printStackTrace();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    
    return certChain;
  }


  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    //
    // Note:  This method implementation seems fishy - only return one value as if it is already chosen ????
    //
    
    String aliases[] = null;
    
    // Reports only the selected alias, as a one-element array, or null when none is selected yet.
    // It never prompts.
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
    // Same lookup order as getCertificateChain: the cached key for the selected alias, else
    // KeyChain, cached only for the selected alias.
    PrivateKey privateKey = getPrivateKeyForAlias(alias);
    
    if (privateKey == null)
    {
      try
      {
        if (!TextUtils.isEmpty(alias))
        {
          privateKey = KeyChain.getPrivateKey(m_context, alias);
          setPrivateKey(alias, privateKey);
        }
      }
      catch (KeyChainException e)
      {
        e.printStackTrace();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    
    return privateKey;
  }


  @Override
  public void refetchCertificate()
  {
    // Drops the alias, key and chain without fetching anything, so the next chooseClientAlias
    // prompts the user again.
    clear();
  }


  //
  // KeyManagerData support
  //
  
  @Override
  public KeyManagerData getKeyManagerData()
  {
    // Snapshots only what is cached: a key or chain not yet fetched for the alias is passed as
    // null.
    String alias = getSelectedAlias();
    return new X509KeyChainKeyManagerData(alias, getPrivateKeyForAlias(alias), getCertChainForAlias(alias));
  }


  /**
   * Class to allow storage of relevant key chain cert data on object (for e.g., on Activity)
   */

  public class X509KeyChainKeyManagerData extends KeyManagerData
  {
    public X509KeyChainKeyManagerData(String certAlias, PrivateKey privateKey, X509Certificate[] certChain)
    {
      super(certAlias, privateKey, certChain);
    }

    @Override
    public void addIntentParams(Context context, Intent intent) throws DeliveryServicesException
    {
      // Only the type marker and alias go into the Intent; the key and chain do not.
      intent.putExtra(CERT_TYPE, CERT_TYPE_KEY_CHAIN);
      intent.putExtra(CERT_ALIAS, getCertAlias());
    }
  }
}
