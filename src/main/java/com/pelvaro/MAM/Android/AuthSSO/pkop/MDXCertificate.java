/*
 * Wraps one client certificate delivered in a Bundle: its ID, password, private key, X.509 chain
 * and PKCS#12 bytes. A Blob bundle is parsed as a PKCS#12 keystore, and its first private-key
 * entry supplies the key, chain and alias. A KeyChain bundle takes the key and chain from
 * Android's KeyChain for its first alias and re-exports them as PKCS#12 bytes. The no-argument
 * constructor instead reads a .pfx file from external storage on the first getCertBytes call.
 * isCertificateChainValid checks each chain certificate's validity dates.
 */
package com.pelvaro.MAM.Android.AuthSSO.pkop;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.security.KeyChain;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class MDXCertificate {

	private static final String TAG = MDXCertificate.class.getName();
	/**
	 * Set only by the no-argument constructor; it switches createCertByte to reading the file.
	 */
	private boolean bCertDisk = false;
	private static final String KEY_CERT_TYPE = "CertType";
	private static final String KEY_CERT_BLOB = "CertBlob";
	private static final String KEY_CERT_ID = "certID";
	private static final String KEY_CERT_PASSWORD = "certPassword";
	private static final String KEY_CERT_ALIAS = "certAlias";
	public static final String PKCS12 = "PKCS12";
	public static final String VALUE_CERT_TYPE_BLOB = "Blob";
	public static final String VALUE_CERT_TYPE_KEYCHAIN = "KeyChain";
	
	private String mAlias, mCertType, mStringPass,mCertificateId;
	private PrivateKey mPrivateKey;
	private char[] mCharPass;
	private X509Certificate[] mX509CertificateChain;
	private byte[] mCertByte;

	// Test mode: the certificate is read from external storage
	public MDXCertificate()
	{
		bCertDisk = true;
	}
	
	/**
	 * Throws when the bundle has no password, since new String on a null array fails, and
	 * ClientCert catches that and retries. A type other than Blob or KeyChain, compared
	 * case-insensitively, leaves the key, chain and bytes null.
	 */
	public MDXCertificate(Bundle bundle, Context mContext) throws Exception {
			mCertType = bundle.getString(KEY_CERT_TYPE);
			mCharPass = bundle.getCharArray(KEY_CERT_PASSWORD);

			mCertificateId = bundle.getString(KEY_CERT_ID);
			mStringPass = new String(mCharPass);
			if (VALUE_CERT_TYPE_BLOB.equalsIgnoreCase(mCertType)) {
				initializeFromBlob(bundle);
			} else if (VALUE_CERT_TYPE_KEYCHAIN.equalsIgnoreCase(mCertType)) {
				initializeFromKeyChain(bundle, mContext);
			}
	}

	/**
	 * Either loads the on-disk .pfx and sets the password fields for it, or builds an in-memory
	 * PKCS#12 keystore holding the key and chain and serializes it with the bundle password.
	 */
	private byte[] createCertByte() throws Exception {
		if(bCertDisk) {
				try {
					
					String certPath = Environment.getExternalStorageDirectory() + "/cert.pfx";
					
					File certFile = new File(certPath);
					// The buffer is sized from the file length; a missing or unreadable file is
					// only logged, and mCertByte keeps its earlier value.
					int size  = (int) certFile.length(); 
					
					FileInputStream is = new FileInputStream(certPath);
					byte[] data = new byte[size];
					try {
						is.read(data);
					} finally {
						is.close();
					}
					mCertByte = data;
					mStringPass = "citrix";
					mCharPass = mStringPass.toCharArray();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}else {
			ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
			KeyStore keystore = KeyStore.Builder.newInstance(
			PKCS12, null, new KeyStore.PasswordProtection(mCharPass)).getKeyStore();
			keystore.setKeyEntry(getAlias(), mPrivateKey, mCharPass,
			mX509CertificateChain);
			keystore.store(outPutStream, mCharPass);
			mCertByte = outPutStream.toByteArray();
		}
		return mCertByte;
	}
	
	/**
	 * Returns null for a null keystore and an empty list when the keystore has no aliases.
	 */
	private static ArrayList<String> getAlias(KeyStore ks) throws KeyStoreException {
		ArrayList<String> alList = null;
		
		if (ks != null) {
			Enumeration<String> it = ks.aliases();
			alList = new ArrayList<String>();
			while (it.hasMoreElements()) {
				alList.add(it.nextElement());
			}
		}
		
		return alList;
	}

	/**
	 * Picks the second registered PKCS12 keystore provider when at least two exist, otherwise the
	 * only one, or null when there is none; three providers yields index 1.
	 */
	private static Provider getFirstNativeProvider() {
		Provider ret = null;
		Provider[] providers = Security.getProviders("KeyStore.PKCS12");
		if (providers.length >= 2)
			ret = providers[1];
		else 
			if (providers.length == 1)
				ret = providers[0];
		return ret;
	}

	private void initializeFromBlob(Bundle bundle) throws Exception {
		// The blob is kept even when no provider is found, so getCertBytes still returns it while
		// the key and chain stay null.
		mCertByte = bundle.getByteArray(KEY_CERT_BLOB);

		Provider provider = getFirstNativeProvider();
		if (provider != null) {
			KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(mCharPass);
			KeyStore keystore = KeyStore.Builder.newInstance(
					PKCS12, provider, password).getKeyStore();
			keystore.load(new ByteArrayInputStream(mCertByte), mCharPass);
			ArrayList<String> al = getAlias(keystore);
			if (al != null) {
				Iterator<String> itAlias = al.iterator();
				String alias;
				// Walks the aliases to the first private-key entry and logs every other entry;
				// running out of aliases returns with the key, chain and alias unset.
				do {	
					if (!itAlias.hasNext())
						return;
					alias = itAlias.next();
					if (keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
						KeyStore.Entry entry = keystore.getEntry(alias, password);
						mPrivateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
						mX509CertificateChain = (X509Certificate[]) ((KeyStore.PrivateKeyEntry) entry)
								.getCertificateChain();
						mAlias = alias;
						break;
					}
					CtxLog.Detail(TAG, (new StringBuilder()).append(
							"Keystore with non private key entry found: ")
							.append(alias).toString());
				} while (true);
			}
		}
	}
	
	@TargetApi(14)
	private void initializeFromKeyChain(Bundle bundle, Context mContext) throws Exception {
		ArrayList<String> aliases = bundle
				.getStringArrayList(KEY_CERT_ALIAS);
		// Only the first alias is used; below API 14, or with no aliases, only the type, ID and
		// password get set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& aliases != null && aliases.size() > 0) {
			mPrivateKey = KeyChain.getPrivateKey(mContext, aliases.get(0));
			mX509CertificateChain = KeyChain.getCertificateChain(mContext,
					aliases.get(0));
			// Runs after the key and chain are assigned, because createCertByte stores them into
			// the new keystore.
			mCertByte = createCertByte();
			mAlias = aliases.get(0);
		}
	}
	
	public String getAlias() {
		return mAlias;
	}

	/**
	 * Builds the bytes lazily; for the test-mode instance this is where the file is read, and a
	 * failed read leaves the result null.
	 */
	public byte[] getCertBytes() throws Exception {
		if (mCertByte == null)
			mCertByte = createCertByte();
		return mCertByte;
	}

	public X509Certificate[] getCertChain() {
		return mX509CertificateChain;
	}

	public String getCertificateId() {
		return mCertificateId;
	}
	
	public PrivateKey getPrivateKey() {
		return mPrivateKey;
	}

	public String getStringPass() {
		return mStringPass;
	}

	/**
	 * Returns true for a missing or empty chain; otherwise stops at the first certificate that is
	 * expired or not yet valid against the current time.
	 */
	public boolean isCertificateChainValid() {
		boolean bIsValid = true;
		if ((this.mX509CertificateChain != null) && (this.mX509CertificateChain.length > 0)) {
			try {
				for (X509Certificate cert : this.mX509CertificateChain)
					cert.checkValidity();
			} catch (CertificateExpiredException e) {
				CtxLog.Detail(TAG, "AG user certificate is expired");
				bIsValid = false;
			} catch (CertificateNotYetValidException e) {
				CtxLog.Detail(TAG, "AG user certificate is not yet valid");
				bIsValid = false;
			}
		}
		return bIsValid;
	}
}
