/*
 * Validates TLS server chains first with the platform's default X509 trust manager and then with
 * FirstSeenCertificatePinningManager, keyed by the peer host of the socket's session. The
 * constructor builds the default manager once. Only the socket-aware checkServerTrusted reaches
 * the pinning step, while the two-argument form performs the default check alone.
 */
package com.pelvaro.work.certificatehandling.pinning;

import com.pelvaro.sdk.ssl.X509ExtendedTrustManager;
import com.pelvaro.work.log.Logger;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * PinnedCertificateCheckOnlyTrustManager is used to check pinned certificate.
 * It also uses the default trust manager.
 */
public class PinnedCertificateCheckOnlyTrustManager extends X509ExtendedTrustManager
{
    private static final Logger logger = Logger.getLogger(FirstSeenCertificatePinningManager.class);

    /**
     * Stays null when the constructor catches a factory exception.
     */
    private X509TrustManager m_standardTrustManager;

    public PinnedCertificateCheckOnlyTrustManager()
    {
        KeyStore keyStore = null;
        TrustManagerFactory factory = null;
        try {
            factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors; the
            // first returned manager is cast to X509TrustManager.
            factory.init(keyStore);
            m_standardTrustManager = (X509TrustManager)factory.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException e) {
            logger.e("Failed to get default trust manager. No such algorithm", e);
        }
        catch (KeyStoreException e) {
            logger.e("Failed to get default trust manager. Keystore exception", e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException
    {
        // First check using the default trust manager
        if (m_standardTrustManager != null)
        {
            // Runs before pinning so that a chain failing default validation throws here and is
            // never recorded as a first-seen key.
            m_standardTrustManager.checkServerTrusted(x509Certificates, authType);

            // Now pass this to pinned certificate checking
            String peerHost = ((SSLSocket)socket).getSession().getPeerHost();
            // The socket is cast to SSLSocket to read the host name from its session, and that
            // name is what the pin map is keyed on.
            FirstSeenCertificatePinningManager.getInstance().validateWithPinnedCertificate(peerHost, x509Certificates);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
    {
        // Not applicable
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
    {
        // Ensure that default trust manager does the check.
        m_standardTrustManager.checkServerTrusted(x509Certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Not applicable
        return null;
    }
}
