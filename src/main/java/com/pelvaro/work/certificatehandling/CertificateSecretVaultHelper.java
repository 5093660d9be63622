package com.pelvaro.work.certificatehandling;

import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.monitor.Monitor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Stores one accepted server certificate chain in GenericSecretVault. The length goes under a
 * single key, and each certificate goes under the prefix key plus its index, e.g.
 * "userAcceptedServerCertKey0" and "userAcceptedServerCertKey1" for a chain of 2.
 */
public class CertificateSecretVaultHelper {
    public static final String USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY = "userAcceptedServerCertChainLengthKey";
    public static final String USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY = "userAcceptedServerCertKey";

    public static void addCertChainToSecretVault(X509Certificate[] certChain) {
        // We store the length of chain as first value in the secret vault.
        BigInteger length = BigInteger.valueOf(certChain.length);
        // The length is written as two's-complement BigInteger bytes: a chain of 3 gives one byte,
        // 0x03, and a chain of 200 gives two bytes, 0x00 0xC8.
        GenericSecretVault.setValue(Monitor.getAppContext(), USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY,
                length.toByteArray());

        // Iterate over the chain and add each cert to the secret vault
        for (int i = 0; i < certChain.length; i++) {
            try {
                // Prepend unique identifier to store each cert of the chain in
                // the secret vault.
                GenericSecretVault.setValue(Monitor.getAppContext(), USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY + i,
                        certChain[i].getEncoded());
            } catch (CertificateEncodingException e) {
                // A certificate that fails to encode leaves its slot unwritten, but the stored
                // length still counts it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no length is stored or a stored certificate cannot be parsed. Returns an
     * empty array when the stored length is 0.
     */
    public static X509Certificate[] getCertChainFromSecretVault() {
        X509Certificate[] certChain = null;

        // Read the stored cert chain length
        byte[] certChainLengthBytes = GenericSecretVault.getValue(Monitor.getAppContext(),
                USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY);

        // If the length of cert chain is found, then get the certs of the chain
        if (certChainLengthBytes != null) {
            // This must decode the same two's-complement bytes written by
            // addCertChainToSecretVault.
            BigInteger length = new BigInteger(certChainLengthBytes);
            ArrayList<X509Certificate> certsList = new ArrayList<X509Certificate>(length.intValue());

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < length.intValue(); i++) {
                    // Get each cert of the chain, assuming all certs must be
                    // present.
                    byte[] certBytes = GenericSecretVault.getValue(Monitor.getAppContext(),
                            USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY + i);

                    // Create an array list for all certs in the chain
                    if (certBytes != null) {
                        InputStream in = new ByteArrayInputStream(certBytes);
                        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
                        certsList.add(cert);
                    }
                }
                // Create a cert array from the arraylist.
                certChain = certsList.toArray(new X509Certificate[certsList.size()]);
            } catch (CertificateException e1) {
                e1.printStackTrace();
            }
        }

        return certChain;
    }

    public static void removeCertChainFromSecretVault() {
        // Read the stored cert chain length
        byte[] certChainLengthBytes = GenericSecretVault.getValue(Monitor.getAppContext(),
                USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY);

        // If the length of cert chain is found, then remove the certs of the
        // chain
        if (certChainLengthBytes != null) {
            // The length is read before it is deleted because the loop below needs it. The
            // certificate entries are only removed if deleting the length key succeeds.
            if (GenericSecretVault.deleteItem(Monitor.getAppContext(), USER_ACCEPTED_SERVER_CERT_CHAIN_LENGTH_KEY)) {
                BigInteger length = new BigInteger(certChainLengthBytes);

                // Iterate over the chain and remove the corresponding cert
                for (int i = 0; i < length.intValue(); i++) {
                    GenericSecretVault.deleteItem(Monitor.getAppContext(), USER_ACCEPTED_SERVER_CERT_CHAIN_PREFIX_KEY
                            + i);
                }
            }
        }
    }

}
