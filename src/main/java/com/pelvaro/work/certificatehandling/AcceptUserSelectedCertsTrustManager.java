package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;

import com.pelvaro.work.certificatehandling.pinning.PinnedCertificateCheckTrustManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A custom trustmanager implementation that gives users the option of trusting untrusted (self-signed) certificate chains.
 */
public class AcceptUserSelectedCertsTrustManager extends PinnedCertificateCheckTrustManager
{
	private X509TrustManager m_standardTrustManager;
	private Lock m_syncLock;
	private AcceptUserSelectedCertsTrustManagerBase mAcceptUserSelectedCertsTrustManagerBase;
	/**
	 * Process-wide instance; reset() drops it so the next getInstance builds a fresh one.
	 */
	private static AcceptUserSelectedCertsTrustManager mInstance = null;

	/**
	 * Creates an instance that uses a CertificateValidator to prompt user on decision to trust server certificate
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	private AcceptUserSelectedCertsTrustManager() throws NoSuchAlgorithmException, KeyStoreException
	{
		m_standardTrustManager = null;
		mAcceptUserSelectedCertsTrustManagerBase = null;

		//Initialize the trustmanager with a null keystore, so that it just intializes the lowest level(root) cert list.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		KeyStore ks = null;
		tmf.init(ks);
		TrustManager[] trustmanagers = tmf.getTrustManagers();
		m_standardTrustManager = (X509TrustManager) trustmanagers[0];
		m_syncLock = new ReentrantLock();

		//Give user the option to select trust selection every app relaunched.
		mAcceptUserSelectedCertsTrustManagerBase = AcceptUserSelectedCertsTrustManagerBase.getInstance(new CertificateValidator(), false);
		// The shared base was fetched with false: a chain not already cached can be accepted only
		// while the cache is empty. This overwrites the flag for other holders of the base.
		mAcceptUserSelectedCertsTrustManagerBase.mServerCertCheckEnforcer.reset();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
	throws CertificateException
	{
		//No-Op
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	throws CertificateException
	{
		try
		{
			m_syncLock.lock();
			//First, try standard trustmanager validation method (checks that the certificate chain is proper and certs are signed by known roots)
			m_standardTrustManager.checkServerTrusted(chain, authType);
		}
		catch(CertificateException ce)
		{
			// Any standard validation failure goes to the base, which returns normally only when
			// the chain is accepted.
			mAcceptUserSelectedCertsTrustManagerBase.handleServerTrustFailure(ce, chain, authType);
		}
		finally
		{
			m_syncLock.unlock();
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		// return null; is OK!
		return null;
	}

	public UserAcceptedCertsCache getUserAcceptedCertsCache()
	{
		return  mAcceptUserSelectedCertsTrustManagerBase.getUserAcceptedCertsCache();
	}

	public boolean isUntrustedCertAcceptAllowed() throws DeliveryServicesException
	{
		return mAcceptUserSelectedCertsTrustManagerBase.isUntrustedCertAcceptAllowed();
	}

	public boolean checkSSLAccepted(SslCertificate sslCert) throws DeliveryServicesException
	{
		return mAcceptUserSelectedCertsTrustManagerBase.checkSSLAccepted(sslCert);
	}

	public static synchronized AcceptUserSelectedCertsTrustManager getInstance() throws NoSuchAlgorithmException, KeyStoreException
	{
		if (mInstance == null)
		{
			mInstance = new AcceptUserSelectedCertsTrustManager();
		}
		return mInstance;
	}

	public static synchronized void reset()
	{
		// Existing references keep working; only later getInstance calls get a new instance.
		mInstance = null;
	}

	public synchronized AcceptUserSelectedCertsTrustManager cloneTrustManager() throws KeyStoreException, NoSuchAlgorithmException
	{
		// The constructor still fetches the shared base and sets its flag to false before the
		// private copy below replaces it.
		AcceptUserSelectedCertsTrustManager trustManager = new AcceptUserSelectedCertsTrustManager();
		// The copy has its own cache, so later acceptances through it do not change this manager's
		// cache.
		trustManager.mAcceptUserSelectedCertsTrustManagerBase = this.mAcceptUserSelectedCertsTrustManagerBase.cloneTrustManager();
		return trustManager;
	}

}
