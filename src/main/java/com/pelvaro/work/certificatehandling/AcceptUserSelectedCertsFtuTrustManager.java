package com.pelvaro.work.certificatehandling;

import android.content.Context;

import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.certificatehandling.pinning.PinnedCertificateCheckTrustManager;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.monitor.Monitor;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A custom trustmanager implementation that gives users the option of trusting untrusted (self-signed) certificate chains.
 */
public class AcceptUserSelectedCertsFtuTrustManager extends PinnedCertificateCheckTrustManager
{
	private static Logger logger = Logger.getLogger("AcceptUserSelectedCertsFtuTrustManager");

	private X509TrustManager m_standardTrustManager;
	private Lock m_syncLock;
	private AcceptUserSelectedCertsTrustManagerBase mAcceptUserSelectedCertsTrustManagerBase;
	
	/**
	 * Creates an instance that uses a CertificateValidator to prompt user on decision to trust server certificate
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public AcceptUserSelectedCertsFtuTrustManager() throws NoSuchAlgorithmException, KeyStoreException
	{
		m_standardTrustManager = null;
		mAcceptUserSelectedCertsTrustManagerBase = null;

		//Initialize the trustmanager with a null keystore, so that it just intializes the lowest level(root) cert list.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		KeyStore ks = null;
		// A null keystore makes the factory use the platform's default trusted roots.
		tmf.init(ks);
		TrustManager[] trustmanagers = tmf.getTrustManagers();
		// The first manager from the default factory is taken as the X509 one.
		m_standardTrustManager = (X509TrustManager) trustmanagers[0];
		// The shared base singleton fetched below is asked for with true, so the user may accept
		// new untrusted chains. This overwrites that flag for every holder of the base.
		m_syncLock = new ReentrantLock();
		
		//Give user the option to select trust selection every app relaunch.
		mAcceptUserSelectedCertsTrustManagerBase = AcceptUserSelectedCertsTrustManagerBase.getInstance(new CertificateValidator(), true);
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
			// Serializes checks so the flag changes and any user prompt handle one chain at a
			// time.
			m_syncLock.lock();
			//First, try standard trustmanager validation method (checks that the certificate chain is proper and certs are signed by known roots)
			m_standardTrustManager.checkServerTrusted(chain, authType);
			//If reached here, then server cert is trusted by device
			Context context = Monitor.getAppContext();
			if(context!=null)
			{
				// The stored flag is written, and the enforcer reset, only when the result differs
				// from the stored state.
				if(!DiscoveryManager.getAGCheckServerCert(context))
				{
					//Got checkTrusted call after getting good cert when bad, so set DiscoveryManager's flag
					DiscoveryManager.setAGCheckServerCert(context, true);
					mAcceptUserSelectedCertsTrustManagerBase.mServerCertCheckEnforcer.reset();
				}
			}
		}
		catch(CertificateException ce)
		{
			Context context = Monitor.getAppContext();
			// Without an app context there is no stored flag and no prompt, so the failure is
			// rethrown.
			if(context!=null)
			{
				if(DiscoveryManager.getAGCheckServerCert(context))
				{
					//Got checkTrusted call after getting bad cert when good, so set DiscoveryManager's flag
					DiscoveryManager.setAGCheckServerCert(context, false);
					mAcceptUserSelectedCertsTrustManagerBase.mServerCertCheckEnforcer.reset();
				}
				//If user not set check server cert to ignore validation, then ask user
				//Otherwise, just let the exception through so that connection will not go through
				mAcceptUserSelectedCertsTrustManagerBase.handleServerTrustFailure(ce, chain, authType);
			}
			else
			{
				//No app context to decide with, so do not trust the certificate
				throw ce;
			}
		}
		finally
		{
			m_syncLock.unlock();
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
			throws CertificateException
	{
		// Chain trust is checked first; pinning runs only if that returns normally.
		checkServerTrusted(chain, authType);

		//Validate with any pinned certificate
		SSLSocket sslSock = (SSLSocket)socket;
		// The socket must be an SSLSocket; the host to pin against comes from its handshake
		// session.
		String hostname = sslSock.getSession().getPeerHost();
		
		FirstSeenCertificatePinningManager fsCertPinningManager = FirstSeenCertificatePinningManager.getInstance();
		fsCertPinningManager.validateWithPinnedCertificate(hostname, chain);

	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		// return null; is OK!
		return null;
	}
}
