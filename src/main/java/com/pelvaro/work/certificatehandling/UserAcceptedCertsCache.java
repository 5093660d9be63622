/*
 * Keeps the list of certificate chains the user has accepted, guarded by one lock object, and
 * answers whether a chain or a single certificate is in it. Both lookups re-check the matched
 * chain with CertificateUtility. When the chain is no longer valid, they drop it from the list and
 * from the secret vault through CertificateSecretVaultHelper, then report it as absent. The list
 * can be copied into a new cache, cleared, or written out as a password-protected PKCS12 key store
 * with one entry per certificate.
 */
package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;
import android.os.Bundle;

import com.pelvaro.viewcertificate.SslCertificateComparision;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class UserAcceptedCertsCache {
	/**
	 * Each element is one accepted chain held as an array; the list is null only when the list
	 * constructor or the setter is given null, a case that cloneCache and clear tolerate.
	 */
	private ArrayList<X509Certificate[]> m_userAcceptedCertChains = null;
	
	/**
	 * Guards reads and writes of the list; Java monitors are reentrant, so lookups can call
	 * removeCertChainFromCacheIfInvalid while already holding it.
	 */
	private Object lockObj = new Object();
	
	public UserAcceptedCertsCache() {
		m_userAcceptedCertChains = new ArrayList<X509Certificate[]>();
	}
	
	/**
	 * 
	 * @param userAcceptedCertChains
	 */
	public UserAcceptedCertsCache(ArrayList<X509Certificate[]> userAcceptedCertChains) {
		// Keeps the caller's list itself rather than a copy, so later changes to that list show up
		// here.
		this.setUserAcceptedCertChains(userAcceptedCertChains);
	}
	
	/**
	 * 
	 * @return
	 */
	public UserAcceptedCertsCache cloneCache() {
		// The new cache gets its own list but holds the same chain arrays, so changes inside an
		// array are seen by both caches, while adding or removing chains affects only one.
		UserAcceptedCertsCache cache = new UserAcceptedCertsCache();
		
		synchronized(lockObj) {
			if (this.m_userAcceptedCertChains != null ) {
				Iterator<X509Certificate[]>certChainsIterator = this.m_userAcceptedCertChains.iterator();
				while(certChainsIterator.hasNext()) {
					X509Certificate[] certChain = certChainsIterator.next();
					cache.addCertificateChain(certChain);
				}
			}
			
			return cache;
		}
		
	}
	
	
	public void clear() {
		if (this.m_userAcceptedCertChains != null ) {
			synchronized(lockObj) {
				this.m_userAcceptedCertChains.clear();
			}
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public ArrayList<X509Certificate[]> getUserAcceptedCertChains() {
		return m_userAcceptedCertChains;
	}
	
	/**
	 * 
	 * @param userAcceptedCertChains
	 */
	public void setUserAcceptedCertChains(final ArrayList<X509Certificate[]> userAcceptedCertChains) {
		synchronized(lockObj) {
			this.m_userAcceptedCertChains = userAcceptedCertChains;
		}
	}
	
	
	/**
	 * 
	 * @param certChain
	 */
	public void addCertificateChain(final X509Certificate[] certChain) {
		if (certChain != null) {
			synchronized(lockObj) {
				m_userAcceptedCertChains.add(certChain);
			}
		}
	}
	
	/**
	 * 
	 * @param certChainIndex
	 * @return
	 */
	private boolean removeCertChainFromCacheIfInvalid(final int certChainIndex) {
		boolean bCertRemoved = false;
		
		// -1 means no match, so nothing is checked. Example: with chains [A,B] and [C], index 1
		// whose chain is now reported invalid removes [C], leaving one chain, and returns true.
		if (certChainIndex != -1) {
			if (!CertificateUtility.isValidCertificate(CertificateUtility.getSSLError(m_userAcceptedCertChains.get(certChainIndex)))) {
				synchronized(lockObj) {
					m_userAcceptedCertChains.remove(certChainIndex);
				}
				bCertRemoved = true;
				
				// Called with no argument, once for each invalid chain removed.
				CertificateSecretVaultHelper.removeCertChainFromSecretVault();
			}
		}
		
		return bCertRemoved;
	}
	
	/**
	 * 
	 * @param otherCertChain
	 * @return
	 */
	public boolean isCertChainPresent(final X509Certificate[] otherCertChain) {
		boolean bCertChainPresent = false;
		int certChainIndex = -1;
		
		synchronized(lockObj) {
			int cacheSize = this.m_userAcceptedCertChains.size();
	
			for(int i=0; i<cacheSize; i++) {
				// deepEquals needs the same length and pairwise equal certificates in the same
				// order, so [A,B] matches neither [B,A] nor [A]; the scan stops at the first
				// match.
				bCertChainPresent = Arrays.deepEquals(this.m_userAcceptedCertChains.get(i), otherCertChain);
				if (bCertChainPresent) {
					certChainIndex = i;
					break;
				}
			}
	
			//Inner function will check if cert chain of certChainIndex is still valid or not. If it's not valid, then it will
			//remove it from list of user-accepted chains as well as from secret vault.
			if ((bCertChainPresent) &&  this.removeCertChainFromCacheIfInvalid(certChainIndex)) {
				bCertChainPresent = false;
			}
		}
			
		return bCertChainPresent;
	}
	
	/**
	 * 
	 * @param sslCert
	 * @return
	 */
	public boolean isSSLCertPresent(final SslCertificate sslCert) {
		boolean bSSLCertPresent = false;
		int certChainIndex = -1;

		synchronized(lockObj) {
			int cacheSize = this.m_userAcceptedCertChains.size();

			for(int i=0; i<cacheSize; i++) {
				X509Certificate[] certChainInCache = this.m_userAcceptedCertChains.get(i);

				// Every certificate of every chain is compared, so a leaf or an intermediate can
				// match; when several chains hold it, the last chain's index is kept for the
				// validity re-check.
				for(X509Certificate cert : certChainInCache) {
					try {
						X509Certificate otherCert = getX509CertFromSSLCert(sslCert);
						
						//We first check on the raw data from both X509 certs. If X509 is not available then do the equality check between SSL certs.
						if (otherCert != null && cert != null) {
							// Compares encoded bytes; when the given SslCertificate yields no X509
							// form, the SslCertificateComparision check against a SslCertificate
							// built from the cached one is used instead.
							if (Arrays.equals(otherCert.getEncoded(), cert.getEncoded())) {
								bSSLCertPresent = true;
								certChainIndex = i;
							}
						}
						else if (cert != null && SslCertificateComparision.certificateEquals(sslCert, new SslCertificate(cert)))
						{
							bSSLCertPresent = true;
							certChainIndex = i;
						}
					} catch (CertificateEncodingException e) {
						// A certificate whose encoding fails is skipped and the scan continues.
						e.printStackTrace();
					}
				}
			}

			//Inner function will check if cert chain of certChainIndex is still valid or not. If it's not valid, then it will
			//remove it from list of user-accepted chains as well as from secret vault.
			if ((bSSLCertPresent) &&  this.removeCertChainFromCacheIfInvalid(certChainIndex)) {
				bSSLCertPresent = false;
			}
		}

		return bSSLCertPresent;
	}
	
	/**
	 * 
	 * @param sslcert
	 * @return
	 */
	private X509Certificate getX509CertFromSSLCert(SslCertificate sslcert) {
		// Parses the raw bytes stored under the x509-certificate key of the saved state; returns
		// null when that key has no bytes or parsing throws.
		Bundle bundle = SslCertificate.saveState(sslcert);
		Certificate x509Certificate = null;
		byte[] bytes = bundle.getByteArray("x509-certificate");
		        
		if (bytes != null) {
			try {
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				x509Certificate = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
			}
			catch(CertificateException ce) {	}
		}
		
		return (X509Certificate)x509Certificate;
		
	}
	
	public byte[] getUserAcceptedCertsAsKeyStoreInBytes(final char[] keyStorePassword) {
		byte[] userAcceptedCertsKeyStoreInBytes = null;
		
		synchronized(lockObj) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The store starts empty and is protected by the given password, which is also
				// used when it is written out.
				KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", null, new KeyStore.PasswordProtection(keyStorePassword));
				KeyStore key = builder.getKeyStore();
				
				int certNumber = 0;
				for(X509Certificate[] userAcceptedCertChain : this.m_userAcceptedCertChains) {
					for(X509Certificate x509Certificate : userAcceptedCertChain) {
						// Aliases are a running count across all chains, so chains [A,B] and [C]
						// give aliases 0, 1 and 2; a certificate present in two chains gets two
						// entries.
						key.setCertificateEntry(String.valueOf(certNumber), x509Certificate);
						++certNumber;
					}
				}
				key.store(bos, keyStorePassword);
				userAcceptedCertsKeyStoreInBytes = bos.toByteArray();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Null when any of the caught key store, algorithm, certificate or I/O exceptions
		// occurred; an empty cache gives a store with no entries.
		return userAcceptedCertsKeyStoreInBytes;
	}
	
	public boolean isEmpty() {
		synchronized(lockObj) {
			return this.m_userAcceptedCertChains.isEmpty();
		}
	}
}
