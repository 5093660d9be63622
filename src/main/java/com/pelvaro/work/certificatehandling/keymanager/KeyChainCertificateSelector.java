/*
 * Asks the user to pick a client certificate alias for a host and port, using the system KeyChain
 * chooser. The prompt is posted to the UI thread through the activities manager's UI callback. The
 * chooser's callback stores the picked alias in a shared field and signals completion to the
 * background thread through the runnable callback. The method then returns that field.
 */
package com.pelvaro.work.certificatehandling.keymanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;

import java.security.Principal;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class KeyChainCertificateSelector
{
  private static final Logger m_logger = Logger.getLogger(KeyChainCertificateSelector.class);

  /**
   * Written on the UI thread by the chooser callback and read by the calling thread.
   */
  private String m_selectedAlias = null;
  
  public String promptForUserCertificateSelection(final String[] keyTypes, final Principal[] issuers, final String host, final int port) throws DeliveryServicesException
  {
    final Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
    
    // Reset first so an alias from an earlier prompt is never returned. It stays null when the
    // user cancels (the chooser passes a null alias) or when no activity is available.
    m_selectedAlias = null;
    if (activity != null)
    {
      ActivitiesManager.getInstance().getUiCallback().runOnUiThread(new IUIActivityThreadRunnable() {
        @Override
        public void run(IUIActivityCallback uiCallback, final IUIActivityThreadRunnableCallback callback) {
          // The activity is looked up again on the UI thread because it may have gone away since
          // the check above. If it has, the chooser is not shown.
          final Activity activityRef = ActivitiesManager.getInstance().getActivityIfAvailable();
          if (activityRef != null) {
            KeyChain.choosePrivateKeyAlias(activityRef, new KeyChainAliasCallback() {
              @Override
              public void alias(String alias) {
                if (alias != null) {
                  m_selectedAlias = alias;
                }

                callback.notifyBackgroundThreadOnCompletion();
              }
            }, keyTypes, issuers, host, port, null);
          }
        }
      });
    }
    else
    {
      // Without an activity there is nothing to host the chooser, so the method returns null.
      m_logger.e("promptForUserCertificateSelection can't work because m_handler is null.");
    }
    
    return m_selectedAlias;
  }
}
