/*
 * Keeps the two secrets of each container and package in the entropy secret vault as three items:
 * both secrets in encrypted form and the random secret that EncryptionSecrets uses to encrypt and
 * decrypt them. storeSecrets reuses a stored random secret of the right length or makes a new one,
 * then writes all three items. retrieveSecrets reads the three items and decrypts only when all
 * are present. isReady tells callers whether the vault can be used, and an InvalidEntropyException
 * from the vault is logged rather than thrown.
 */
package com.pelvaro.work.MAM.encryption;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.exception.InvalidEntropyException;

public class EncryptionKeyStorageVault implements EncryptionKeyStorage
{
    private Logger m_logger = new Logger(EncryptionKeyStorageVault.class.getName());
    private Context m_context;
    
    private static final String SECRET_1_PREFIX = "EncryptionKeys-1-";
    private static final String SECRET_2_PREFIX = "EncryptionKeys-2-";
    private static final String RANDOM_SECRET_PREFIX = "EncryptionKeys-3-";

    public EncryptionKeyStorageVault(Context context)
    {
        m_context = context;
    }
    
    @Override
    public boolean isReady()
    {
        //ready when user entropy is disabled or the entropy vault is open
        m_logger.i("User entropy enabled " + GenericSecretVault.getUserEntropyEnabled(m_context));
        // Gives false only when user entropy is on and the entropy vault is not open.
        return !GenericSecretVault.getUserEntropyEnabled(m_context) || EntropySecretVault.isOpen();
    }

    @Override
    public byte[][] retrieveSecrets(int containerId, String packagename)
    {
        m_logger.d("Retrieving secrets");
        // Stays null when an item is missing, when parsing or decryption gives nothing, or on
        // InvalidEntropyException, so null is the one failure result callers see.
        byte[][] retrievedsecret = null;
        
        try 
        {
            byte[] secret1 = EntropySecretVault.getValue(m_context, getItemName(SECRET_1_PREFIX, containerId, packagename));
            byte[] secret2 = EntropySecretVault.getValue(m_context, getItemName(SECRET_2_PREFIX, containerId, packagename));
            byte[] randomSecret = EntropySecretVault.getValue(m_context, getItemName(RANDOM_SECRET_PREFIX, containerId, packagename));
            
            // All three items are needed to rebuild the secrets, so if any one is absent nothing
            // is decrypted.
            if (secret1 != null && secret2 != null && randomSecret != null)
            {
                EncryptionSecrets secrets = EncryptionSecrets.createFromEncryptedData(secret1, secret2, randomSecret, containerId, packagename);

                if (secrets != null)
                {
                    retrievedsecret = secrets.retrieveDecryptedSecret();
                }
            }
        }
        catch (InvalidEntropyException iee)
        {
            m_logger.e("Exception in retrieveSecrets", iee);
        }
        
        return retrievedsecret;
    }
   
    @Override
    public void storeSecrets(int containerId, String packagename,
        byte[] secret1, byte[] secret2)
    {
        m_logger.i("Storing secrets");
        // Ends true only when the secrets were built and all three vault writes returned true.
        boolean bSuccess = false;
        
        try 
        {
            // The length is taken for ENCRYPTION_VERSION2, so a reused random secret must have the
            // version-2 size.
            int randomSecretLen = EncryptionSecrets.getRandomSecretLength(EncryptionKeyStorageDb.ENCRYPTION_VERSION2);

            byte[] randomsecret = EntropySecretVault.getValue(m_context,getItemName(RANDOM_SECRET_PREFIX, containerId, packagename));

            // A random secret of another length is replaced by fresh random bytes; one of the
            // right length is reused, so the random secret under this item name stays the same
            // across stores.
            if (randomsecret == null || randomsecret.length != randomSecretLen)
            {
                randomsecret = new byte[randomSecretLen];
                if (WorxCrypto.fillWithRandom(randomsecret) == false)
                {
                    m_logger.e("storeSecrets: filling with random secret failed!");
                    // Returns before any write, so items stored earlier stay as they were.
                    return;
                }           
            }

            EncryptionSecrets secrets = EncryptionSecrets.createFromUnencryptedData(secret1, secret2, randomsecret);

            if (secrets != null)
            {
                bSuccess = true;
                
                // The &= operator always evaluates its right side, so each setValue runs even
                // after an earlier one fails; a partial write shows only as the failure log below.
                bSuccess &= EntropySecretVault.setValue(m_context, getItemName(SECRET_1_PREFIX, containerId, packagename), secrets.getEncryptedSecret1());
                bSuccess &= EntropySecretVault.setValue(m_context, getItemName(SECRET_2_PREFIX, containerId, packagename), secrets.getEncryptedSecret2());
                bSuccess &= EntropySecretVault.setValue(m_context, getItemName(RANDOM_SECRET_PREFIX, containerId, packagename), secrets.getRandomSecret());
            }
        }
        catch (InvalidEntropyException iee)
        {
            m_logger.e("Exception in storeSecrets", iee);
        }
      
        if (bSuccess)
            m_logger.d("storeSecrets: succeeded");
        else
            m_logger.w("storeSecrets: failed");
    }

    @Override
    public void eraseStoredSecrets(int containerId, String packagename, String path)
    {
        m_logger.i("Erasing stored secrets");
        
        try
        {
            // Item names here are built from path in the place of the package name, and an
            // exception on one delete skips the deletes after it.
            EntropySecretVault.deleteItem(m_context, getItemName(SECRET_1_PREFIX, containerId, path));
            EntropySecretVault.deleteItem(m_context, getItemName(SECRET_2_PREFIX, containerId, path));
            EntropySecretVault.deleteItem(m_context, getItemName(RANDOM_SECRET_PREFIX, containerId, path));
        }
        catch (InvalidEntropyException iee)
        {
            m_logger.e("Exception in eraseStoredSecrets", iee);
        }
    }
    
    private String getItemName(String prefix, int containerId, String packagename)
    {
        // Example: prefix "EncryptionKeys-1-", container 5 and package "app.one" give
        // "EncryptionKeys-1-5-app.one".
        return prefix + containerId + "-" + packagename;
    }
}
