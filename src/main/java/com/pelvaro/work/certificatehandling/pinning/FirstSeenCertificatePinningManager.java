/*
 * Pins a server's public key the first time a host is seen, and rejects later connections to that
 * host whose leaf-certificate key differs. A lazily created singleton loads the host-to-key map
 * from the secret vault once, in its constructor. validateWithPinnedCertificate takes the first
 * certificate's encoded key and passes it to validateWithPinnedPublicKey. That method checks one
 * host against a fixed key, stores a new pin and rewrites the whole serialized map to the vault,
 * or compares against the stored pin. cacheLock guards the map during pinning, clearing and
 * reading of the reference.
 */
package com.pelvaro.work.certificatehandling.pinning;

import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.monitor.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements pinning certificates and checking pinned certificates.
 * This is used by PinnedCertificateCheckOnlyTrustManager.
 */
public class FirstSeenCertificatePinningManager
{
    /**
     * Vault key under which the whole serialized host-to-key map is kept: the constructor reads
     * it, a first pin rewrites it and clearAllPinnedCertificates deletes it.
     */
    public static final String SERVER_CERT_PINNING_KEY = "serverCertPinningKey";
    // The public key to use to connect to ADS server.
    private static final String DISCOVERY_SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2XlaLAtRsuq16X3eAerCifroAGhxdtNPwItXann+TZTwtM8iHM6WKKASjuuP+tPmayAZi4z6fsbIhoo1bqgAPW4cvvHVegiZCSrivnbfdGLc7+vcAxMTgoafC0jL7/zrmQHk4UssNoQ/rridrtPGacc6348IXBRB2KNFjPPrfJ/yhXU0xjv4LKaXfEOd4ixIIYWp0pnkpDR2Hu9V3E5n380wvdMoPa1vndGgz/rF0M8qHLnJdm6fRb7hJhPdhcwwNSngofMiO9NC+ElxjrAObnNXlqRQ50P11rzp+/TYQkzmtDMdZhEFv1qfObApPhAamvtvm0xSYR7uJVnu/6lBfQIDAQAB";
    private static final Logger logger = Logger.getLogger("FirstSeenCertificatePinningManager");

    /**
     * Guards pinnedPublicKeys in validateWithPinnedPublicKey, clearAllPinnedCertificates and
     * getPinnedKeys; the class monitor used by getInstance is separate from it.
     */
    private Object cacheLock;
    /**
     * Maps a lower-cased host name to the encoded public key bytes first seen for that host.
     */
    private HashMap<String, byte[]> pinnedPublicKeys;

    /**
     * Double-checked lazy creation: the unsynchronized test avoids locking once the instance
     * exists, and the second test inside the class lock stops two threads that both saw null from
     * each building one and loading the vault twice.
     */
    public static FirstSeenCertificatePinningManager getInstance()
    {
        if (s_instance == null)
        {
            synchronized(FirstSeenCertificatePinningManager.class)
            {
                if (s_instance == null) {
                    s_instance = new FirstSeenCertificatePinningManager();
                }
            }
        }

        return s_instance;
    }

    /**
     * volatile so a thread taking the unlocked path in getInstance sees a fully constructed
     * instance rather than a partly initialized one.
     */
    private static volatile FirstSeenCertificatePinningManager s_instance;

    private FirstSeenCertificatePinningManager()
    {
        cacheLock = new Object();
        // Set before the vault read so that, if nothing is stored or deserialization throws, the
        // manager starts with an empty map and every host is pinned afresh.
        pinnedPublicKeys = new HashMap<String, byte[]>();

        byte[] pinnedData = GenericSecretVault.getValue(Monitor.getAppContext(), SERVER_CERT_PINNING_KEY);
        if (pinnedData != null)
        {
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(pinnedData);
                ObjectInputStream ois = new ObjectInputStream(bais);
                // Replaces the empty map with the stored one; the cast is unchecked, so the stored
                // bytes must be a HashMap serialized the way validateWithPinnedPublicKey writes
                // it.
                pinnedPublicKeys = (HashMap<String, byte[]>)ois.readObject();
            }
            catch (IOException e)
            {
                logger.e("Failed to load pinned certs", e);
            }
            catch (ClassNotFoundException e)
            {
                logger.e("Failed to load pinned certs, invalid type", e);
            }
        }
    }

    /**
     * Validate the certificate chain provided by server with pinned certificate.
     * @param peerHost
     * @param certChain
     * @throws CertificateMismatchException
     */
    public void validateWithPinnedCertificate(String peerHost, Certificate[] certChain) throws CertificateMismatchException
    {
        if (Logger.isDebug1Enabled())
        {
            logger.d(String.format("validateWithPinnedCertificate called for host: %s", peerHost));
        }
        // Even if we can get certificates, assume that the first certificate is the server certificate.
        byte[] serverPK = certChain[0].getPublicKey().getEncoded();
        // getEncoded can return null when the key has no encoding; then the pin check is skipped
        // and nothing is thrown here. certChain must hold at least one element, since index 0 is
        // read without a check.
        if (serverPK == null)
        {
            logger.e("Failed to get encoded public key. Skip cert pinning check.");
        }
        else
        {
            validateWithPinnedPublicKey(peerHost, serverPK);
        }
    }

    /**
     * Validate the public key/certificate
     * @param rawHostName
     * @param serverPK
     * @throws CertificateMismatchException
     */
    private void validateWithPinnedPublicKey(String rawHostName, byte[] serverPK) throws CertificateMismatchException
    {
        // Lower-casing first makes pins case-insensitive: a first visit to Mail.Example.ORG pins
        // under mail.example.org, and a later visit to mail.example.org is checked against that
        // same pin.
        String hostName = normalizeHostName(rawHostName);
        // If this is URL to ADS server, then we should check the public key matches only
        if ("ads.host.example".equalsIgnoreCase(hostName))
        {
            // This host is checked against the fixed key whatever the pinning flag says, and it
            // never enters the map.
            String serverPKStr = Base64.encodeBytes(serverPK);
            if (!DISCOVERY_SERVER_PUBLIC_KEY.equalsIgnoreCase(serverPKStr))
            {
                logger.e("Trying to connect to ADS server but got invalid server certificate");
                throw new CertificateMismatchException();
            }

            if (Logger.isDebug1Enabled())
            {
                logger.d("ADS public key matches.");
            }
        }
        else
        {
            // Only hosts other than the fixed one depend on this flag; when it is off, no key is
            // stored or compared.
            boolean isPinningEnabled = DiscoveryManager.getCertificatePinned(Monitor.getAppContext());
            // Generic cert fetch calls where certificate pinning is disabled.
            if (!isPinningEnabled)
            {
                if (Logger.isDebug1Enabled())
                {
                    logger.d("Certificate pinning is not enabled");
                }
                return;
            }

            String certHostKey = hostName;
            byte[] cachedPKBytes;
            // Lookup, insert and vault write happen under one lock, so two threads first seeing
            // the same host cannot both pin it, and the vault copy matches the map as it was when
            // written.
            synchronized (cacheLock)
            {
                cachedPKBytes = pinnedPublicKeys.get(certHostKey);
                if (cachedPKBytes == null)
                {
                    // No existing certificate, so store the cert
                    logger.d(String.format("Pinning certificate for server %s", hostName));
                    // The first key seen is trusted and stored before persisting; if the vault
                    // write fails, the pin still holds in memory for this process but is not
                    // reloaded on the next start.
                    pinnedPublicKeys.put(certHostKey, serverPK);
                    try
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(baos);
                        oos.writeObject(pinnedPublicKeys);
                        GenericSecretVault.setValue(Monitor.getAppContext(), SERVER_CERT_PINNING_KEY, baos.toByteArray());
                    }
                    catch (IOException e)
                    {
                        logger.e("Failed to store pinned certificate to vault", e);
                    }
                    // Returning here accepts the first connection to a host without any
                    // comparison.
                    return;
                }
                else if (Logger.isDebug1Enabled())
                {
                    logger.d(String.format("Certificate for server %s exists in vault", hostName));
                }
            }

            // Runs after the lock is released, using the bytes read under it; arrays are compared
            // by content, so any differing byte or length throws.
            if (!Arrays.equals(cachedPKBytes, serverPK))
            {
                logger.e(String.format("Trying to connect to %s but got invalid server certificate", hostName));
                throw new CertificateMismatchException();
            }
        }
    }

    /**
     * Ensures that we always compare the hostname as lower case to simplify code logic
     * @param rawHostName
     * @return
     */
    private String normalizeHostName(String rawHostName)
    {
        return rawHostName.toLowerCase();
    }

    /**
     * Clear all pinned certificates stored in vault.
     */
    public void clearAllPinnedCertificates()
    {
        // Clearing memory and deleting the vault entry under one lock keeps a concurrent
        // first-seen pin from being written to the vault between the two steps.
        synchronized (cacheLock)
        {
            pinnedPublicKeys.clear();
            GenericSecretVault.deleteItem(Monitor.getAppContext(), SERVER_CERT_PINNING_KEY);
        }
    }

    /**
     * Get the current pinned public keys. DO NOT modify the returned map.
     * @return
     */
    public Map<String, byte[]> getPinnedKeys()
    {
        synchronized (cacheLock)
        {
            // Returns the live map itself, not a copy, so later pins and clears show through it;
            // the lock covers only reading the field.
            return pinnedPublicKeys;
        }
    }
}
