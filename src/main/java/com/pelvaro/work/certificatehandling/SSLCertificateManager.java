package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;

import com.pelvaro.viewcertificate.SslCertificateComparision;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Keeps an in-memory list of server certificates the user has accepted, shared through
 * getInstance.
 */
public class SSLCertificateManager
{

    /**
     * The instance variable to store the single instance of SSLCertificateManager
     */
    private static SSLCertificateManager m_instance = null;

    /**
     * A list of certificates which user has allowed to trust.
     */
    private ArrayList<SslCertificate> m_UserAcceptedCertList = new ArrayList<SslCertificate>();

    /**
     * Instantiates a new SSL certificate manager.
     */
    private SSLCertificateManager()
    {

    }

    /**
     * Removes the cert from cache if invalid.
     *
     * @param certChainIndex the index for the cert in chain needs to be removed.
     * @param sslError the ssl error
     * @return true, if successful
     */
    private boolean removeCertFromCacheIfInvalid(int certChainIndex, int sslError)
    {
        boolean bCertRemoved = false;
        // An index of -1 means the certificate was not found in the list.
        if(certChainIndex != -1)
        {
            if(!CertificateUtility.isValidCertificate(sslError))
            {
                // This removes by position, so the index must come from the same search, with no
                // change to the list in between.
                m_UserAcceptedCertList.remove(certChainIndex);
                bCertRemoved = true;
            }
        }
        return bCertRemoved;
    }

    /**
     * Checks if is cert present.
     *
     * @param newCert the new cert
     * @param sslError the ssl error
     * @return true, if is cert present
     */
    public boolean isCertPresent(SslCertificate newCert, int sslError)
    {
        int certChainIndex = -1;
        boolean bCertPresent = false;

        int cacheSize = m_UserAcceptedCertList.size();
        // The first matching entry ends the search.
        for(int index = 0; index < cacheSize; index++)
        {
            bCertPresent = SslCertificateComparision.certificateEquals(m_UserAcceptedCertList.get(index), newCert);
            if(bCertPresent)
            {
                certChainIndex = index;
                break;
            }
        }

        if(bCertPresent)
        {
            // A cached acceptance does not carry over once the certificate is expired, not yet
            // valid or badly encoded. The entry is dropped and the certificate is reported as
            // absent.
            if(removeCertFromCacheIfInvalid(certChainIndex, sslError))
                bCertPresent = false;
        }

        return bCertPresent;
    }

    /**
     * Checks if is certificate accepted.
     *
     * @param newCert the new cert
     * @param sslError the ssl error
     * @return true, if is certificate accepted
     * @throws DeliveryServicesException the delivery services exception
     */
    public boolean isCertificateAccepted(SslCertificate newCert, int sslError) throws DeliveryServicesException
    {
        boolean bSeenBefore = false;
        AcceptUserSelectedCertsTrustManager trustManager = null;

        // This runs before the trust manager check, so an invalid cached entry is removed even
        // when the call then throws.
        bSeenBefore = isCertPresent(newCert, sslError);
        try {
            trustManager = AcceptUserSelectedCertsTrustManager.getInstance();
        }catch (NoSuchAlgorithmException nse) {
            nse.printStackTrace();
        }catch (KeyStoreException kse) {
            kse.printStackTrace();
        }
        if ((trustManager != null) && (trustManager.isUntrustedCertAcceptAllowed())) {
            if(!bSeenBefore)
            {
                if(trustManager.checkSSLAccepted(newCert))
                {
                    // The certificate is cached so later calls find it without asking the trust
                    // manager again.
                    addAcceptedCertificate(newCert);
                    bSeenBefore = true;
                }
            }
        }else {
            // Thrown when the trust manager cannot be obtained or does not allow untrusted
            // certificates, even if the certificate is already in the list.
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUntrustedCertAcceptNotAllowed);
        }

        return bSeenBefore;
    }

    /**
     * Adds the accepted certificate to in-memory list.
     *
     * @param cert the cert
     */
    public void addAcceptedCertificate(SslCertificate cert)
    {
        // No duplicate check is made here. isCertPresent stops at the first match.
        m_UserAcceptedCertList.add(cert);
    }

    /**
     * Returns the single instance of this class.
     *
     * @return the single instance of this class.
     */
    public static SSLCertificateManager getInstance()
    {
        if(m_instance == null)
            m_instance = new SSLCertificateManager();
        return m_instance;
    }

}
