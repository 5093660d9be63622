package com.pelvaro.work.MAM.encryption;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.MobileOfflineKeysHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.monitor.Monitor;

/**
 * Reads encryption secrets from the offline keys table of the profile database.
 * Storing secrets through this class is not supported; version 1 secrets read here are re-stored
 * in the vault store.
 */
public class EncryptionKeyStorageDb implements EncryptionKeyStorage
{
  
   private Logger m_logger = new Logger(EncryptionKeyStorageDb.class.getName());
   /**
    * These are version numbers stored with the secrets; the vault store sizes its random secret
    * for ENCRYPTION_VERSION2.
    */
   public static final int ENCRYPTION_VERSION1 = 1;
   public static final int ENCRYPTION_VERSION2 = 2;
    private AndroidDatabaseHelper m_db;
  
    public EncryptionKeyStorageDb(AndroidDatabaseHelper db)
    {
    	m_db = db;
    }
    
    @Override
    public boolean isReady()
    {
        // This store always reports ready, unlike the vault store, which depends on the user
        // entropy setting.
        return true;
    }

    @Override
    //retrieve keys
    public byte[][] retrieveSecrets(int containerId, String packagename)
    {
        m_logger.d("Retrieving secrets");
        byte[][] retrievedsecret = null;
             EncryptionSecrets secrets = MobileOfflineKeysHelper.getSecretsFromOfflineKeyDB(m_db , containerId, packagename);

            // Secrets flagged as invalid are treated like absent ones, so the method returns null.
            if (secrets != null && !secrets.isSecretsInvalid())
            {
                retrievedsecret = secrets.retrieveDecryptedSecret();

                // A failed decryption leaves null, which is returned like absent secrets.
                if (retrievedsecret != null && secrets.getEncryptionVersion() < ENCRYPTION_VERSION2)
                {
                    m_logger.i("Migrating secrets to higher security");
                    // This store takes no secrets, so they go to the vault store, which keeps them
                    // under ENCRYPTION_VERSION2.
                    new EncryptionKeyStorageVault(Monitor.getAppContext()).storeSecrets(containerId, packagename, retrievedsecret[0], retrievedsecret[1]);
                }
            }
            else
            {
                m_logger.i("retrieveSecrets: No secrets to retrieve");
            }
        
        return retrievedsecret;
    }
   
    @Override
    public void storeSecrets(int containerId, String packagename,
        byte[] secret1, byte[] secret2)
    {
    	//Storing secrets in the profile database is not a supported operation
    	throw new UnsupportedOperationException("Secrets are not to be stored in the profile database") ;
    }

    @Override
    public void eraseStoredSecrets(int containerId, String packagename, String path)
    {
        m_logger.i("Erasing stored secrets");
        // Only path and containerId select the row to delete; packagename is not used here.
        MobileOfflineKeysHelper.deleteOfflineKey(m_db, containerId, path);
    }

}
