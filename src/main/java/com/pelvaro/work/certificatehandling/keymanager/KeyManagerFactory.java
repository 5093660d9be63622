package com.pelvaro.work.certificatehandling.keymanager;

import android.content.Context;
import android.os.Build;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;

/**
 * Helper class to create key managers
 */
public class KeyManagerFactory
{
  /**
   * Picks MDM when AG client certs are enabled, otherwise KeyChain on API 14 and up, otherwise the
   * default manager. Never returns null.
   */
  public static X509CtxKeyManager getKeyManager(DSClientExecutionContext executionContext)
  {
    Context context = executionContext.getApplicationContext();
    
    X509CtxKeyManager keyManager = null;
    
    // This first attempt will return an X509MDMKeyManager with no selected/valid cert. It will be resolved later in X509MDMKeyManager.getClientAliases

    if (WorkUtils.isAGClientCertEnabled(context))
    {
      keyManager = new X509MDMKeyManager(context);
    }
    else
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      keyManager = new X509KeyChainKeyManager(context);
    }
    else
    {
      keyManager = new X509DefaultKeyManager(context);
    }

    return keyManager;
  }
}
