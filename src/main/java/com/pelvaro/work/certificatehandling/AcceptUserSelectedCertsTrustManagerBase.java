package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;
import android.net.http.SslError;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Shared logic for custom trustmanagers that give users the option of trusting untrusted (self-signed) certificate chains.
 */
public class AcceptUserSelectedCertsTrustManagerBase
{
	/**
	 * Single shared instance. getInstance updates the callback and flag on an existing one instead
	 * of creating another.
	 */
	private static AcceptUserSelectedCertsTrustManagerBase m_instance = null;
	private static final Logger mLogger = Logger.getLogger(AcceptUserSelectedCertsTrustManagerBase.class);

	protected ValidateCertificateCallback m_userValidateCertCallback;
	// A cache of certificates that have already been accepted by the user (they've been "added to device manually").
	protected UserAcceptedCertsCache m_userAcceptedCertsCache;
	protected ServerCertCheckEnforcer mServerCertCheckEnforcer;
	private boolean mbAllowUserToAcceptNewUntrustedCert = false;

	/**
	 * Creates an instance that uses the specified callback to prompt user on decision to trust server certificate
	 * @param callback The call-back to prompt user
	 * @param allowUserToAcceptUntrustedCert
	 * 			TRUE if FTU
	 * 			TRUE if cloned from FTU
	 * 			FALSE if cloned from non-FTU
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	private AcceptUserSelectedCertsTrustManagerBase(ValidateCertificateCallback callback, boolean allowUserToAcceptUntrustedCert) throws NoSuchAlgorithmException, KeyStoreException
	{
		ArrayList<X509Certificate[]> userAcceptedServerCerts;
		// A chain stored in the secret vault seeds the cache, so an earlier acceptance survives a
		// restart.
		final X509Certificate[] certChain = CertificateSecretVaultHelper.getCertChainFromSecretVault();

		if(certChain != null)
		{
			userAcceptedServerCerts = new ArrayList<X509Certificate[]>();
			userAcceptedServerCerts.add(certChain);
		}
		else
		{
			userAcceptedServerCerts = new ArrayList<X509Certificate[]>();
		}
		m_userAcceptedCertsCache = new UserAcceptedCertsCache(userAcceptedServerCerts);
		m_userValidateCertCallback = callback;
		mServerCertCheckEnforcer = new ServerCertCheckEnforcer();
		mbAllowUserToAcceptNewUntrustedCert = allowUserToAcceptUntrustedCert;
	}

	public UserAcceptedCertsCache getUserAcceptedCertsCache()
	{
		return m_userAcceptedCertsCache;
	}

	public void handleServerTrustFailure(Exception ce, X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			// Policy is checked first. When it is off, the user is only alerted and the chain is
			// rejected.
			boolean bUntrustedServerCertAcceptAllowed = mServerCertCheckEnforcer.isUntrustedServerCertAcceptAllowed();

			//Got a bad cert (Exception), so if user not set check server cert to ignore validation, then ask user.
			//Otherwise, just let the exception through so that connection will not go through.
			if(bUntrustedServerCertAcceptAllowed)
			{
				//Find the deepest cause of the certificate exception
				Exception checkException = null;
				Exception causeException = ce;
				try
				{
					// Walks getCause to the innermost exception, e.g. an SSLException caused by
					// CertificateExpiredException yields the latter. A cause that is an Error
					// fails the cast, and the error code then falls back to untrusted.
					while((checkException = (Exception) causeException.getCause()) != null)
					{
						causeException = checkException;
					}
					checkException = causeException;
				}
				catch(ClassCastException cce)
				{
					checkException = null;
				}

				int sslError = getSSLError(chain, checkException);

				// Only the leaf certificate is shown to the user, so chain must be non-empty.
				SslCertificate newCert = new SslCertificate(chain[0]); // this constructor takes in first cert

				// A chain already in the cache returns normally without a prompt.
				boolean bSeenBefore = m_userAcceptedCertsCache.isCertChainPresent(chain);
				
				/*
				1. First see if the cert is seen. If it is seen, follow through.
				2. If not seen, check mbAllowUserToAcceptNewUntrustedCert. If it is false and UI has once been set up then user cannot accept, follow through with exception. (Need this for cloned cache to prevent user from accepting.)
				3. If not, go through the user prompting process.
				*/
				if (bSeenBefore == false)
				{
					// An empty cache lets the user accept even when the flag is false, so a first
					// chain can always be set up.
					if (mbAllowUserToAcceptNewUntrustedCert || m_userAcceptedCertsCache.isEmpty())
					{
						// user may accept a new cert OR we have not set up UI
						if (m_userValidateCertCallback.promptUserForCertificateChainTrust(newCert, sslError))
						{
							//Add this cert to the list of certs that we don't bother checking anymore.
							m_userAcceptedCertsCache.addCertificateChain(chain);
							// Kept both in memory and in the secret vault, so the acceptance
							// outlasts this process.
							CertificateSecretVaultHelper.addCertChainToSecretVault(chain);	// store this certificate into secret_vault
						}
						else
						{
							throw new CertificateRejectedByUserException();
						}
					}
					else
					{
						// cert never seen before AND we have set up UI AND we can't let the user accept it
						mServerCertCheckEnforcer.alertUserAboutServerCertCheckPolicy(newCert);
						throw new CertificateRejectedByUserException();
					}
				}
			}
			else
			{
				// user has not set up ignore validation for untrusted cert
				mServerCertCheckEnforcer.alertUserAboutServerCertCheckPolicy(new SslCertificate(chain[0]));
				throw new CertificateRejectedByUserException();
			}
		}
		catch (DeliveryServicesException e)
		{
			// A failed policy lookup rejects the chain instead of letting the connection through.
			mLogger.e(e.getMessage());
			mLogger.e("Error code: " + e.getErrorCode().toString());
			// Throw exception so that connection will not go through
			throw new CertificateRejectedException(e);
		}
	}

	/**
	 * Expired and not-yet-valid are taken from the exception type and other causes from the chain.
	 * A null cause gives SSL_UNTRUSTED.
	 */
	private int getSSLError(X509Certificate[] chain, Exception checkException)
	{
		//Check if certificate exception is due to expired cert
		//Or if certificate exception is due to cert not yet valid
		//Else get the SSL error from the chain
		int sslError = SslError.SSL_UNTRUSTED;
		if (checkException != null)
		{
			if(checkException instanceof CertificateExpiredException)
			{
				sslError = SslError.SSL_EXPIRED;
			}
			else if(checkException instanceof CertificateNotYetValidException)
			{
				sslError = SslError.SSL_NOTYETVALID;
			}
			else
			{
				//Get SSL Error type
				sslError = CertificateUtility.getSSLError(chain);
			}
		}
		return sslError;
	}
	
	protected void setCallback(ValidateCertificateCallback callback)
	{
		m_userValidateCertCallback = callback;
	}
	
	public boolean isUntrustedCertAcceptAllowed() throws DeliveryServicesException
	{
		return mServerCertCheckEnforcer.isUntrustedServerCertAcceptAllowed();
	}

	public boolean checkSSLAccepted(SslCertificate sslCert) throws DeliveryServicesException
	{
		try
		{
			boolean bUntrustedServerCertAcceptAllowed = mServerCertCheckEnforcer.isUntrustedServerCertAcceptAllowed();
	
			if(!bUntrustedServerCertAcceptAllowed)
			{
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUntrustedCertAcceptNotAllowed);
			}
			// Reached only when untrusted acceptance is allowed; otherwise the caller gets
			// StatusErrorUntrustedCertAcceptNotAllowed.
			return m_userAcceptedCertsCache.isSSLCertPresent(sslCert);
		}
		catch(DeliveryServicesException e)
		{
			mLogger.e(e.getMessage());
			mLogger.e("Error code: " + e.getErrorCode().toString());
			throw e;
		}
	}
	
	public static synchronized AcceptUserSelectedCertsTrustManagerBase getInstance(ValidateCertificateCallback callback) throws NoSuchAlgorithmException, KeyStoreException
	{
		// Defaults to false, which also clears the flag on an existing instance.
		return getInstance(callback, false);
	}
	
	public static synchronized AcceptUserSelectedCertsTrustManagerBase getInstance(ValidateCertificateCallback callback, boolean allowUserToAcceptUntrustedCert) throws NoSuchAlgorithmException, KeyStoreException
	{
		if (m_instance == null)
		{
			m_instance = new AcceptUserSelectedCertsTrustManagerBase(callback, allowUserToAcceptUntrustedCert);
		}
		else
		{
			m_instance.setCallback(callback);
			m_instance.mbAllowUserToAcceptNewUntrustedCert = allowUserToAcceptUntrustedCert;
		}
		return m_instance;
	}

	public synchronized AcceptUserSelectedCertsTrustManagerBase cloneTrustManager() throws NoSuchAlgorithmException, KeyStoreException
	{
		// The copy first loads its cache from the vault, then that cache is replaced with a clone
		// of this one.
		AcceptUserSelectedCertsTrustManagerBase trustManager = new AcceptUserSelectedCertsTrustManagerBase(m_userValidateCertCallback, mbAllowUserToAcceptNewUntrustedCert);

		trustManager.m_userAcceptedCertsCache = this.m_userAcceptedCertsCache.cloneCache();	// clone the cache as well

		return trustManager;
	}
}
