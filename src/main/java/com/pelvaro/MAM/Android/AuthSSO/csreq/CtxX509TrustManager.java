package com.pelvaro.MAM.Android.AuthSSO.csreq;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts a server chain when any platform, user-accepted or app trust manager accepts it.
 */
public class CtxX509TrustManager implements X509TrustManager{

	 TrustManager[] mTrustmanagers;
	private TrustManager[] mUserAcceptedCerts;
	private TrustManager[] mAppTrustManager;

	public CtxX509TrustManager(TrustManager[] userAcceptedCerts, TrustManager[] trustManager) throws NoSuchAlgorithmException, KeyStoreException{
		// Initialising with a null KeyStore loads the platform's default trust store.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore)null);
		mTrustmanagers = factory.getTrustManagers();
		mUserAcceptedCerts = userAcceptedCerts;
		mAppTrustManager = trustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Loop over the platform trust managers. If none of them trusts the certificate chain, loop over the user accepted certs,
        // then over the app trust managers. If none of them trusts the certificate chain, throw certificate exception
        boolean verifyFailure = true;
        boolean platformResponse = false;
        boolean preapprovedUserCert = false;
        boolean appTrusted = false;
        // Any exception from a manager counts as rejection, including a ClassCastException for one
        // that is not an X509TrustManager.
        for (TrustManager trustmanager : mTrustmanagers) {
            try {
                ((X509TrustManager) trustmanager).checkServerTrusted(chain, authType);
                platformResponse = true;
                break;
            } catch (Exception e) {
                // Do not throw up exceptions. Try with the next trust manager
            } 
        }
        // If the platform trust manager fails, try user accepted self signed certificates
        if (!platformResponse && mUserAcceptedCerts != null) {
            for (TrustManager trustManager : mUserAcceptedCerts) {
                try {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                    preapprovedUserCert = true;
                    break;
                } catch (Exception e) {
                    // Do not throw up exceptions. Try with the next trust manager
                }
            }
        }
        // The app managers are consulted whenever neither a platform nor a user-accepted
        // manager trusted the chain.
        if (!platformResponse && !preapprovedUserCert && mAppTrustManager != null) {
            for (TrustManager trustManager : mAppTrustManager) {
                try {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                    appTrusted = true;
                    break;
                } catch (Exception e) {
                    // Do not throw up exceptions. Try with the next trust manager
                }
            }
        }
        verifyFailure = !platformResponse && !preapprovedUserCert && !appTrusted;
        // Thrown without a message, so callers cannot tell which stage rejected the chain.
        if(verifyFailure)
            throw new CertificateException();
	}

	@Override
	public X509Certificate[] getAcceptedIssuers(){
		return null;
	}
}
