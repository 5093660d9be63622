/*
 * Fetches encryption secrets for every installed app of one profile on a background thread, by
 * handing the profile id and a delivery-services execution context to EncryptionKeyManager.
 */
package com.pelvaro.work.MAM.encryption;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.monitor.Monitor;

/**
 * Thread that is used to fetch encryption keys for all installed apps of a profile.
 */
class EncryptionKeyfetchThread extends Thread
{
    private static final Logger m_logger=Logger.getLogger(EncryptionKeyfetchThread.class);
    int m_profileId;
    private DSClientExecutionContext m_dsExecutionContext = new DSClientExecutionContext(null, Monitor.getAppContext());
    AndroidDatabaseHelper dbHelper;

    public EncryptionKeyfetchThread(int profileId)
    {
        m_profileId = profileId;
        dbHelper = AndroidDatabaseHelper.getHelper(Monitor.getAppContext());
    }
    @Override
    public void run() {
        // This runs on the new thread only when start is called; calling run directly would do the
        // fetch on the caller's thread.
        EncryptionKeyManager.fetchEncryptionSecretsForAllInstalledApps(m_dsExecutionContext, m_profileId);
    }

}
