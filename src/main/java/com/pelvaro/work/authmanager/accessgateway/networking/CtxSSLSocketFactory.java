package com.pelvaro.work.authmanager.accessgateway.networking;

import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsTrustManager;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Static helper methods for creating an SSL socket factory that uses a user-specified set of trusted certificates.
 */
public class CtxSSLSocketFactory
{

    /**
     * Holds the factory from the most recent getSSLSocketFactory(trustManager) call, and stays
     * null until that call has run.
     */
    private static SSLSocketFactory m_sslSocketFactory = null;

    private CtxSSLSocketFactory(){}

    /**
     * Creates the ssl socket factory using a custom trust manager.
     *
     * @param trustManager Trust Manager
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws KeyManagementException
     */
    private static void instantiate(AcceptUserSelectedCertsTrustManager trustManager) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
    {
            TrustManager[] trustManagers =
                {
                    trustManager
                };
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // uses the default source. Only the given trust manager decides which server
            // certificates are accepted.
            SSLContext ctxWithCustomTrustManager = SSLContext.getInstance("TLS");
            ctxWithCustomTrustManager.init(null, trustManagers, null);
            m_sslSocketFactory = ctxWithCustomTrustManager.getSocketFactory();
    }

    /**
     * Creates the ssl socket factory using a custom trust manager. Returns the factory.
     *
     * @param trustManager TrustManager.
     *
     * @return The SSLSocketFactory.
     *
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public static SSLSocketFactory getSSLSocketFactory(AcceptUserSelectedCertsTrustManager trustManager)  throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
    {
        // Every call builds a new context and replaces the shared factory, so the no-argument
        // getter then returns this one.
        instantiate(trustManager);
        return m_sslSocketFactory;
    }

    /**
     * Returns an existing ssl socket factory.
     *
     * @return The SSLSocketFactory
     */
    public static SSLSocketFactory getSSLSocketFactory()
    {
        return m_sslSocketFactory;
    }
}
