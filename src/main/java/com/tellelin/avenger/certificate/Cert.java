/*
 * Manages the device's client certificates and keystores. getCSR creates an RSA key pair and a PEM
 * signing request, and setClientCertificate later stores the issued certificate with that key. The
 * stored key and certificate are then served to TLS through a key manager, and a trust manager
 * checks the server name. Keystore passwords come from a fixed prefix, a per-store suffix and a
 * device identifier hashed with SHA-1, and the migration methods rewrite stores written under
 * older password schemes. Other methods import PKCS#12 bundles into extra stores, decrypt CMS
 * enveloped files with one of them, and load an AG client certificate whose password is kept in a
 * vault. All state is static, setPaths must run before any store path is used, and getCSR must run
 * in the same process before setClientCertificate, because the private key is held only in the
 * static key field between the two calls.
 */
package com.tellelin.avenger.certificate;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.pelvaro.work.certificatehandling.pinning.PinnedCertificateCheckTrustManager;
import com.pelvaro.work.common.ClientCertificate;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.DeviceEntropy;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.securityutils.SecretKeySecurity;
import com.melveren.npcommon.strongid.StrongIdGenerator;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.Constants;
import com.tellelin.avenger.configuration.AdminUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;

public class Cert {
	/**
	 * Read only by the one-argument getOldPassword, so callers must assign it before that overload
	 * runs.
	 */
	public static Context context = null;
	private static Logger logger = new Logger("Cert");
	/**
	 * Store file paths stay null until setPaths fills them; each path is set once and kept for the
	 * life of the process.
	 */
	private static String PDA_STORE = null;
	private static String ZSA_STORE = null;
	private static String SP_STORE = null;
	private static String AG_STORE = null;
	/**
	 * Single-element arrays built lazily by getKeyManager and getTrustManager; once built, the
	 * same arrays are returned on every later call.
	 */
	private static KeyManager[] keyManagers = null;
	private static X509TrustManager[] trustManagers = null;
	private static SecureRandom secureRandom = null;
	/**
	 * Enrollment private key, set by getCSR before any certificate exists and later by
	 * getCertificates when the store is loaded.
	 */
	private static PrivateKey key = null;
	private static X509Certificate[] clientCert = null;
	/**
	 * Digest and device id shared by both password derivations; MessageDigest.digest resets the
	 * digest after each call, so reusing it starts every hash clean.
	 */
	private static MessageDigest digest = null;
	/**
	 * Cached at the first derivation and shared by getOldPassword and getPassword, so whichever
	 * runs first decides which source the id comes from for the rest of the process.
	 */
	private static String imei = null;

	/** Name of this server.  Compared to the SubjectDN of the server certificate. */
	private static String serverName = null;

	/**
	 * Default: false.  If true, the server certificate's CN or a subject alternative name must match serverName.
	 */
	public static boolean externalCA = false;
	
	/**
	 * Fixed aliases under which the enrollment key and the AG key are written to their stores.
	 */
	private static final String CLIENT_ALIAS = "ew";
	private static final String AG_CLIENT_ALIAS = "ag";

	private static X509KeyManager[] agkm = null;
	/**
	 * AG key and chain cached by loadAGClientCert, setAGClientCert and migrateAGClientCertificate;
	 * while the chain is non-null, loadAGClientCert does not read the disk.
	 */
	private static PrivateKey agKey = null;
	private static X509Certificate[] agClientCert = null;

	static {
		// Runs once when the class is first loaded, before any key generation or SecureRandom use
		// in this class.
		PRNGSecurityPatch.apply();
	}

	/**
	 * Paths are only filled while null, so the base directory chosen on the first call stays
	 * fixed. For example, if Util.getPackageName returns "x" and the data directory is "/data",
	 * PDA_STORE becomes "/data/data/x/pda.jks" unless a work profile is provisioned, in which case
	 * the app's files directory is used instead.
	 */
	public static void setPaths(Context context) {
        String basePath = Environment.getDataDirectory().getAbsolutePath() + "/data/" + Util.getPackageName(context);
        if (AdminUtil.isWorkProfileProvisioned(context)) {
            basePath = context.getFilesDir().getPath();
        }
        if (PDA_STORE == null) {
            PDA_STORE = basePath + "/pda.jks";
        }
        if (ZSA_STORE == null) {
            ZSA_STORE = basePath + "/zsa.p12";
        }
        if (SP_STORE == null) {
            SP_STORE = basePath + "/sp.p12";
        }
        if (AG_STORE == null) {
            AG_STORE = basePath + "/ag.p12";
        }
	}

	/**
	 * Each call generates a new 2048-bit RSA pair and signs a PKCS#10 request for CN=serial with
	 * SHA512withRSA. The result is returned as US-ASCII PEM bytes, or null on any exception.
	 */
	public static byte[] getCSR(String strongid, String serial) {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(2048);
			KeyPair keyPair = keyGen.genKeyPair();
	 			
			X500Principal subjectName = new X500Principal("CN=" + serial);
			DERSet attrSet = null;
            // The extension attribute is added only when the strong id validates; otherwise
            // attrSet stays null and the request has no attributes.
            if (StrongIdGenerator.validateStrongId(strongid)) {
                DERGeneralString derstrongid = new DERGeneralString(strongid);

                Vector<ASN1ObjectIdentifier> oids = new Vector<ASN1ObjectIdentifier>();
                Vector<X509Extension> values = new Vector<X509Extension>();

                // The strong id is encoded as a DER GeneralString inside an octet string, held as
                // a non-critical extension under the first OID. The extensions are then placed in
                // a set-valued attribute under the second OID.
                oids.add(new ASN1ObjectIdentifier("2.16.840.1.113730.1.13"));
                values.add(new X509Extension(false, new DEROctetString(derstrongid)));
                X509Extensions exts = new X509Extensions(oids,values);
                Attribute attr = new Attribute(new ASN1ObjectIdentifier("1.2.840.113549.1.9.14"),new DERSet(exts));
                attrSet = new DERSet(attr);

            }
			
			 
			PKCS10CertificationRequest csr =
				new PKCS10CertificationRequest("SHA512withRSA", subjectName, keyPair.getPublic(), attrSet, keyPair.getPrivate());

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PEMWriter pemWriter = new PEMWriter(new OutputStreamWriter(bos, "US-ASCII"));
			// The encoded request is re-wrapped as the pkcs package's request type before PEM
			// writing.
			pemWriter.writeObject(new org.bouncycastle.pkcs.PKCS10CertificationRequest(csr.getEncoded()));
			// PEMWriter writes through a buffering OutputStreamWriter, so without this flush bos
			// could be empty or truncated.
			pemWriter.flush();

			// The private key is stored only after the PEM has been produced, so a failed call
			// leaves any earlier key in place; a successful call replaces it, and
			// setClientCertificate pairs the issued certificate with this key.
			key = keyPair.getPrivate();

			return bos.toByteArray();
		}
		catch(Exception ex) {
			logger.e("", ex);
		}

		return null;
	}

	/**
	 * Checks only that the enrollment store file exists, not that it can be opened with the
	 * derived password.
	 */
	public static boolean haveCerts(Context context) {
		setPaths(context);
		return (new File(PDA_STORE)).exists();
	}

	/**
	 * Clears the cached certificate, so getKeyManager returns null afterwards. Deletes both the
	 * enrollment and AG store files, but leaves the key field and any already-built keyManagers as
	 * they are.
	 */
	public static void deleteCerts(Context context) {
		setPaths(context);
		clientCert = null;
		new File(PDA_STORE).delete();
		deleteAGClientCert(context);
	}

	/** Returns true on success, false otherwise. */
	public static boolean setClientCertificate(Context context, String cert) {
		try {
			setPaths(context);
			PEMParser pemReader = new PEMParser(new StringReader(cert));
			X509Certificate certs[] = new X509Certificate[1];
			certs[0] = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)pemReader.readObject());

			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setKeyEntry(CLIENT_ALIAS, key, getPassword("k", context), certs);

			FileOutputStream fos = new FileOutputStream(PDA_STORE);
			keyStore.store(fos, getPassword("c", context));
			fos.flush();
			fos.close();

			return true;
		}
		catch(Exception ex) {
			logger.e("", ex);
			return false;
		}
	}

	/**
	 * Does not call setPaths. If no earlier call filled PDA_STORE, the FileInputStream constructor
	 * throws NullPointerException, and the catch returns false.
	 */
	public static boolean getCertificates(Context context) {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			FileInputStream fis = new FileInputStream(PDA_STORE);
			try {
				keyStore.load(fis, getPassword("c", context));
			} finally {
				fis.close();
			}

			// The existing array is reused when present. Because the key manager reads the static
			// fields at call time, a reload is seen without rebuilding the manager.
			if(clientCert == null)
				clientCert = new X509Certificate[1];

			clientCert[0] = (X509Certificate)keyStore.getCertificate(CLIENT_ALIAS);
			key = (PrivateKey)keyStore.getKey(CLIENT_ALIAS, getPassword("k", context));
			return true;
		}
		catch(Exception ex) {
			// On failure, both key and clientCert are cleared, so getKeyManager returns null and
			// chooseClientAlias stops offering an alias.
			key = null;
			clientCert = null;
			logger.e("", ex);
			return false;
		}
	}

	/**
	 * Returns null until a certificate is loaded; after that, builds one key manager once. The
	 * manager reads key and clientCert from the static fields each time it is asked, rather than
	 * capturing them.
	 */
	public static KeyManager[] getKeyManager() {
		if(clientCert == null)
			return null;

		if(keyManagers != null)
			return keyManagers;

		X509KeyManager keyManager = new X509KeyManager() {
			// The same alias is offered whatever key types or issuers the server requests, as long
			// as a certificate is loaded.
			public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
				return (clientCert != null) ? CLIENT_ALIAS : null;
			}

			public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
				return null;
			}

			public X509Certificate[] getCertificateChain(String alias) {
				return alias.equals(CLIENT_ALIAS) ? clientCert : null;
			}

			public String[] getClientAliases(String keyType, Principal[] issuers) {
				return new String[]{CLIENT_ALIAS};
			}

			public PrivateKey getPrivateKey(String alias) {
				return alias.equals(CLIENT_ALIAS) ? key : null;
			}

			public String[] getServerAliases(String keyType, Principal[] issuers) {
				return null;
			}
		};

		keyManagers = new KeyManager[1];
		keyManagers[0] = keyManager;
		return keyManagers;
	}

	/**
	 * Built once and cached. checkClientTrusted accepts every chain, and the overrides here do not
	 * call the superclass. With externalCA false, checkServerTrusted only logs and returns. With
	 * externalCA true, the leaf certificate's CN or one of its subject alternative names must
	 * match serverName.
	 */
	public static X509TrustManager[] getTrustManager() {
		if(trustManagers != null)
			return trustManagers;

		X509TrustManager trustManager = new PinnedCertificateCheckTrustManager() {
			public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {}

			public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
				for(int i=0; i < cert.length; i++)
					logger.d("SubjectDN=" + cert[i].getSubjectDN().toString());
				
				logger.d("authType=" + authType);
				if(!externalCA) {
					logger.d("authentication ok");
					return;
				}

				try {
					// match the CN of the server certificate, including a wildcard, against serverName
					String subject = cert[0].getSubjectDN().toString();
					int ix = subject.indexOf("CN=");
					if(ix < 0)
						throw new Exception("CN not found");

					ix += 3;
					int ix2 = subject.indexOf(",", ix);
					if(ix2 < 0)
						subject = subject.substring(ix).trim().toLowerCase();
					else
						subject = subject.substring(ix, ix2).trim().toLowerCase();

					boolean found = false;
					// serverName is lowercased by setServerName, so the comparison is
					// case-insensitive. If serverName was never set, the equality fails, the
					// wildcard branch throws NullPointerException, and the alternative names
					// cannot match, so the chain is always rejected.
					if(subject.equals(serverName)) {
						found = true;
					}
					else if(subject.startsWith("*.")) {
						String domain = subject.substring(1);
						if(domain.indexOf('.') >= 0 && serverName.endsWith(domain))
							found = true;
					}

					if(!found) {
						// Alternative names are checked only when the CN did not match. Each entry
						// is a list whose element at index 1 holds the name, which is compared
						// exactly and without case, with no wildcard handling.
						Collection<List<?>> coll = cert[0].getSubjectAlternativeNames();
						if(coll != null) {
							logger.d("SubjectAltNames=");
							for(List<?> a : coll) {
								Object item = a.get(1);
								logger.d(item.toString());
								if (item.toString().equalsIgnoreCase(serverName)) {
									found = true;
								}
							}
						}
					}

					if(!found)
						throw new Exception("server mismatch [" + subject + "] / [" + serverName + "]");

					logger.d("certificate ok");
				}
				catch(Exception ex) {
					logger.w("", ex);
					throw new CertificateException(ex);
				}

				logger.d("authentication ok");
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};

		trustManagers = new X509TrustManager[1];
		trustManagers[0] = trustManager;
		return trustManagers;
	}

	/**
	 * Created lazily on first use and shared by every later caller.
	 */
	public static SecureRandom getSecureRandom() {
		if(secureRandom != null)
			return secureRandom;

		secureRandom = new SecureRandom();
		return secureRandom;
	}

	/**
	 * Uses the static context field. If the device id is not yet cached and context is null, the
	 * resulting exception is caught and the undigested prefix plus sub is returned.
	 */
	public static char[] getOldPassword(String sub) {
		return getOldPassword(sub, context);
	}
	
	/**
	 * Older scheme: SHA-1 of prefix, sub and device id, with the 20 digest bytes decoded as text
	 * using the platform default charset. Byte sequences that are not valid text turn into
	 * replacement characters, so the result must be derived exactly this way to reopen stores
	 * written under it.
	 */
	private static char[] getOldPassword(String sub, Context ctx) {
		String id = "Q87_%j4b" + sub;

		try {
			if(imei == null) {
				// Reads the id straight from TelephonyManager, with a fixed fallback when it is
				// null; getPassword uses getIMEI instead.
				imei = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if(imei == null)
					imei = "g;54erY8";
			}

			id += imei;

			if(digest == null)
				digest = MessageDigest.getInstance("SHA-1");

			return (new String(digest.digest(id.getBytes()))).toCharArray();
		}
		catch(Exception ex) {
			logger.e("", ex);
		}

		return id.toCharArray();
	}
	/**
	 * Current scheme: the same SHA-1 input, but Base64 encoded with the DEFAULT flag. A 20-byte
	 * digest gives 28 characters ending in one "=", and DEFAULT adds a trailing newline, so the
	 * password is 29 characters. Any exception returns the prefix, sub and whatever id was
	 * appended, without hashing.
	 */
	private static char[] getPassword(String sub, Context ctx) {
		String id = "Q87_%j4b" + sub;

		try {
			if(imei == null) {
				imei = getIMEI(ctx);
				if(imei == null)
					imei = "g;54erY8";
			}

			id += imei;

			if(digest == null)
				digest = MessageDigest.getInstance("SHA-1");

			return (Base64.encodeToString(digest.digest(id.getBytes()), Base64.DEFAULT)).toCharArray();
		}
		catch(Exception ex) {
			logger.e("", ex);
		}

		return id.toCharArray();
	}

	/**
	 * Get the device IMEI. If "ignoreNewIMEI" is on, the IMEI stored in the preferences is used instead.
	 */
	private static String getIMEI(Context context) {
		// When WorkUtils.ignoreNewIMEI is on, the id comes from the "IMEI" entry in the
		// "FileConfig" preferences instead of the telephony service.
		if(WorkUtils.ignoreNewIMEI(context))
		{
			SharedPreferences prefs = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
			String imei = prefs.getString("IMEI", "");
			return imei;
		}
		else
		{
			String imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return imei;
		}
	}

	/**
	 * Rewrites the enrollment store from the old passwords to the new ones. If the AG store
	 * exists, it then re-protects that store with fresh device entropy and saves the entropy in
	 * the vault. The && skips the AG step when the enrollment migration failed, and the entropy
	 * chars are zeroed in every case.
	 */
	public static boolean migrateClientCertificates(Context context) {
		setPaths(context);

		boolean success = migrateEnrollmentCertificate(context);
		if ((new File(AG_STORE).exists())) {
			char[] randSalt = SecretKeySecurity.getRandomStringSalt().toCharArray();
			char[] entropy = DeviceEntropy.getEntropy(context, AG_CLIENT_ALIAS, randSalt);
			try {
				success = success && migrateAGClientCertificate(context, getOldPassword(AG_CLIENT_ALIAS, context), entropy);
				// The vault is written only after the store was rewritten. If this write throws,
				// the store already uses the new entropy and the method returns false.
				if (success)
					GenericSecretVault.setValue(context, "agUserCertPassword", new String(entropy).getBytes("UTF8"));
			} catch (Exception ex) {
				logger.e("Failed to store AG certificate password", ex);
				success = false;
			} finally {
				Arrays.fill(entropy, '\0');
			}
		}

		return success;
	}

	/**
	 * Returns true when there is no AG store. Otherwise it re-protects the store, moving from the
	 * getPassword-derived password to fresh entropy saved in the vault.
	 */
	public static boolean migrateAGClientCertificateToVault (Context context) {
		boolean success = true;
		setPaths(context);

		if ((new File(AG_STORE).exists())) {
			char[] randSalt = SecretKeySecurity.getRandomStringSalt().toCharArray();
			char[] entropy = DeviceEntropy.getEntropy(context, AG_CLIENT_ALIAS, randSalt);
			try {
				success = migrateAGClientCertificate(context, getPassword(AG_CLIENT_ALIAS, context), entropy);
				if (success)
					GenericSecretVault.setValue(context, "agUserCertPassword", new String(entropy).getBytes("UTF8"));
			} catch (Exception ex) {
				logger.e("Failed to store AG certificate password", ex);
				success = false;
			} finally {
				Arrays.fill(entropy, '\0');
			}

		}

		return success;
	}

	/**
	 * Opens PDA_STORE with the old "c" and "k" passwords and writes a new store over the same file
	 * with the new ones. The local clientCert shadows the static field, so no cached state changes
	 * here.
	 */
	private static boolean migrateEnrollmentCertificate(Context context) {
		boolean success = false;
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			FileInputStream fis = new FileInputStream(PDA_STORE);
			try {
				keyStore.load(fis, getOldPassword("c", context));
			} finally {
				fis.close();
			}

			X509Certificate[] clientCert = new X509Certificate[1];
			clientCert[0] = (X509Certificate)keyStore.getCertificate(CLIENT_ALIAS);
			PrivateKey privateKey = (PrivateKey)keyStore.getKey(CLIENT_ALIAS, getOldPassword("k", context));

			KeyStore newKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			newKeyStore.load(null, null);
			newKeyStore.setKeyEntry(CLIENT_ALIAS, privateKey, getPassword("k", context), clientCert);

			FileOutputStream fos = new FileOutputStream(PDA_STORE);
			newKeyStore.store(fos, getPassword("c", context));
			fos.flush();
			fos.close();

			success = true;
		} catch (Exception ex) {
			logger.e("Failed to update certificate password", ex);
		}
		return success;
	}

	/**
	 * Loads the AG store with the password from, using the selected provider, and re-adds its
	 * entry under the password to. It then stores the whole keystore under to. As a side effect,
	 * agKey and agClientCert are set from the loaded entry.
	 */
	private static boolean migrateAGClientCertificate(Context context, char[] from, char[] to) {
		setPaths(context);
		boolean success = false;
		try {
			FileInputStream fis = new FileInputStream(AG_STORE);
			KeyStore.ProtectionParameter spec = new KeyStore.PasswordProtection(from);
			Provider selectedProvider = getFirstNativeProvider();
			if (selectedProvider != null) {
				logger.d("Selected provider " + selectedProvider.getClass());
				// The builder's keystore is initialised through the protection parameter, and then
				// reloaded from the file by the load call below.
				KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", selectedProvider, spec);
				KeyStore keyStore = builder.getKeyStore();
				try {
					keyStore.load(fis, from);
				} finally {
					fis.close();
				}

				KeyStore.Entry entry = keyStore.getEntry(AG_CLIENT_ALIAS, spec);
				KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)entry;
				agKey = pkEntry.getPrivateKey();

				// This cast succeeds only if the provider returns an X509Certificate array;
				// otherwise the ClassCastException is caught and false is returned.
				agClientCert = (X509Certificate[]) pkEntry.getCertificateChain();

				keyStore.setKeyEntry(AG_CLIENT_ALIAS, agKey, to, agClientCert);

				FileOutputStream fos = new FileOutputStream(AG_STORE);
				try {
					keyStore.store(fos, to);
				} finally {
					fos.close();
				}
				success = true;
			} else {
				fis.close();
				logger.w("No crypto provider found, failed to migrate AG client certificate.");
			}
		} catch (Exception ex) {
			logger.e("Failed to update AG certificate password", ex);
		}
		return success;
	}

	/** Stores the server name that the server certificate is checked against. */
	public static void setServerName(String strName) {
		// Stored in lowercase so it can be compared directly with the lowercased CN in
		// checkServerTrusted.
		if(strName == null)
			serverName = null;
		else
			serverName = strName.toLowerCase();
	}


	/**
	 * Copies every key entry of the PKCS#12 data, under its original alias, into a new PKCS#12
	 * store at SP_STORE, re-protected with the "sp" password. Entries holding only certificates
	 * are dropped. Errors, including a wrong or null pwrd, are only logged, and the caller gets no
	 * result.
	 */
	public static void setSharepointCert(Context context, byte[] data, String pwrd) {
		setPaths(context);
		// Import
		try {
	         InputStream is = new ByteArrayInputStream(data);
	         KeyStore p12 = KeyStore.getInstance("PKCS12");
	         p12.load(is, pwrd.toCharArray());
	         is.close();
	         // Output
	         KeyStore keyStore = KeyStore.getInstance("PKCS12");
	         keyStore.load(null, null);
	         Enumeration e = p12.aliases();
	         while (e.hasMoreElements()) {
	            String alias = (String) e.nextElement();
	            if (p12.isKeyEntry(alias)) {
	               p12.getKey(alias, pwrd.toCharArray());

	               KeyStore.ProtectionParameter protParam =
	                    new KeyStore.PasswordProtection(pwrd.toCharArray());

	               KeyStore.PrivateKeyEntry pkEntry =
	                    (KeyStore.PrivateKeyEntry) p12.getEntry(alias, protParam);
	               PrivateKey myPrivateKey = pkEntry.getPrivateKey();

	               Certificate[] certChain = pkEntry.getCertificateChain();
	               keyStore.setKeyEntry(alias, myPrivateKey, getPassword("sp", context), certChain);
	            }
	         }
	         FileOutputStream fos = new FileOutputStream(SP_STORE);
	         try {
	            keyStore.store(fos, getPassword("sp", context));
	         } finally {
	            fos.close();
	         }
	      } catch (Exception e) {
	    	  logger.e("Error: " + e.getMessage());
	      }
	}

	/**
	 * Does not call setPaths, so an earlier call must have filled SP_STORE. Returns null on any
	 * failure. The key password passed here is the same derived "sp" string, trailing newline
	 * included, that protected the entries.
	 */
	public static SSLSocketFactory getSPSSLSocketFactory(Context context) {
		SSLSocketFactory socketFactory = null;
		try {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
		        FileInputStream fis;

				fis = new FileInputStream(SP_STORE);


				try {
					keyStore.load(fis, getPassword("sp", context));
				} finally {
					fis.close();
				}

		        socketFactory = new SSLSocketFactory(keyStore, new String(getPassword("sp", context)));

		}
		catch (Exception e)
		{
			logger.e("Error: " + e.getMessage());
		}

		return socketFactory;

	}

	/**
	 * Same import as setSharepointCert, but the entries are protected with the "z" password and
	 * written to ZSA_STORE, which decryptZsa later reads.
	 */
	public static void setEmailAttachmentCert(Context context, byte[] data, String pwrd) {
		setPaths(context);
		// Import
		try {
	         InputStream is = new ByteArrayInputStream(data);
	         KeyStore p12 = KeyStore.getInstance("PKCS12");
	         p12.load(is, pwrd.toCharArray());
	         is.close();
	         // Output
	         KeyStore keyStore = KeyStore.getInstance("PKCS12");
	         keyStore.load(null, null);
	         Enumeration e = p12.aliases();
	         while (e.hasMoreElements()) {
	            String alias = (String) e.nextElement();
	            if (p12.isKeyEntry(alias)) {
	               p12.getKey(alias, pwrd.toCharArray());

	               KeyStore.ProtectionParameter protParam =
	                    new KeyStore.PasswordProtection(pwrd.toCharArray());

	               KeyStore.PrivateKeyEntry pkEntry =
	                    (KeyStore.PrivateKeyEntry) p12.getEntry(alias, protParam);
	               PrivateKey myPrivateKey = pkEntry.getPrivateKey();

	               Certificate[] certChain = pkEntry.getCertificateChain();
	               keyStore.setKeyEntry(alias, myPrivateKey, getPassword("z", context), certChain);
	            }
	         }
	         FileOutputStream fos = new FileOutputStream(ZSA_STORE);
	         try {
	            keyStore.store(fos, getPassword("z", context));
	         } finally {
	            fos.close();
	         }
	      } catch (Exception e) {
	    	  logger.e("Error: " + e.getMessage());
	      }
	}

	/**
	 * Checks only whether the ZSA store file exists.
	 */
	public static boolean hasZsaPolicy(Context context) {
		setPaths(context);
		File mZsaCert = new File(ZSA_STORE);
		if (mZsaCert.exists())
		{
			return true;
		}
		return false;
	}

	/**
	 * Loads the ZSA store twice: once to take the serial number of a certificate entry, once to
	 * take the first key entry's private key. It decrypts the CMS enveloped file at Filepath for
	 * the recipient whose serial matches that certificate. The output goes to the download folder,
	 * and its path is returned, or null on any failure.
	 */
	public static String decryptZsa(Context context, String Filepath) {

		FileInputStream sourceFis = null;
		FileOutputStream envfos = null;
		try {

			setPaths(context);

			// 1. Obtain the public key so we can determine which KeyStore entry to use
			boolean foundTrustEntry = false;
			KeyStore trustStore = KeyStore.getInstance("PKCS12");
			InputStream trustStoreIn = new FileInputStream(ZSA_STORE);
			try {
				trustStore.load(trustStoreIn, getPassword("z", context));
			} finally {
				trustStoreIn.close();
			}
			Enumeration<String> aliases = trustStore.aliases();
			// If no certificate-only entry exists, alias holds the last alias seen, or "" when
			// there are none. getCertificate then returns that entry's first chain certificate or
			// null, and a null later throws inside the try, returning null.
			String alias = "";
			while (aliases.hasMoreElements()) {
				alias = aliases.nextElement();
				if (trustStore.isCertificateEntry(alias)) {
					// we found one
					foundTrustEntry = true;
					break;
				}
			}
			logger.d("trustStoreFound=" + String.valueOf(foundTrustEntry));
			X509Certificate mcertificate = (X509Certificate) trustStore
					.getCertificate(alias);

			// 2. Obtain the private key we will use to decrypt the data
			boolean foundKeyEntry = false;
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(ZSA_STORE);
			try {
				ks.load(in, getPassword("z", context));
			} finally {
				in.close();
			}
			aliases = ks.aliases();
			alias = "";
			while (aliases.hasMoreElements()) {
				alias = aliases.nextElement();
				if (ks.isKeyEntry(alias)) {
					// we found one
					foundKeyEntry = true;
					break;
				}
			}
			logger.d("keyStoreFound=" + String.valueOf(foundKeyEntry));
			// Only a missing key entry ends the method early; a missing certificate entry is just
			// logged.
			if (!foundKeyEntry)
				return null;

			PrivateKey mprivatekey = (PrivateKey) ks.getKey(alias,
					getPassword("z", context));

			File sourceF = new File(Filepath);
			sourceFis = new FileInputStream(sourceF);
			CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(sourceFis);
			RecipientInformationStore recipients = ep.getRecipientInfos();
			Collection c = recipients.getRecipients();
			Iterator it = c.iterator();
			CMSTypedStream vCMSTypedStream = null;
			while (it.hasNext()) {
				RecipientInformation recipient = (RecipientInformation) it
						.next();
				// Obtain the serial number of the recipient
				KeyTransRecipientId rid = (KeyTransRecipientId) recipient
						.getRID();
				BigInteger mserial = rid.getSerialNumber();
				logger.d("ZSA recipient serial number = " + mserial);
				// Verify the serial number against the locally stored
				// X.509-Certificate
				logger.d("Agent certifcate serial number = " + mcertificate.getSerialNumber());
				// The loop does not stop at a match, so if several recipients match, the content
				// stream of the last one is used.
				if (rid.getSerialNumber().compareTo(
						mcertificate.getSerialNumber()) == 0) {
					// if the serial numbers match, decrypt the content
					Recipient myintendedRecipient = new JceKeyTransEnvelopedRecipient(mprivatekey);
					vCMSTypedStream = recipient.getContentStream(myintendedRecipient);
				} else {
					logger.d("Skipping serial numbers did not match");
				}
			}

			if (vCMSTypedStream != null && vCMSTypedStream.getContentStream() != null) {
				Uri uriFromFile = Uri.fromFile(sourceF);
				// Drops the last four characters of the file name, so "report.pdf.p7m" becomes
				// "report.pdf". A name shorter than four characters throws, and null is returned.
				String fileName = uriFromFile.getLastPathSegment().substring(0, uriFromFile.getLastPathSegment().length() - 4);
				// The name is appended with no separator, so DOWNLOADFOLDER must already end with
				// one.
				String uriFilePath =  Constants.DOWNLOADFOLDER.concat(fileName);
				envfos = new FileOutputStream(uriFilePath);
				int chunksize = 8192;
				byte[] envbuffer = new byte[chunksize];
				int envlength = -1;
				int firstLoop = 0;

				while ((envlength = vCMSTypedStream.getContentStream().read(envbuffer)) != -1) {
					// Only the first read is scanned, so the "/>" marker must fall inside it. For
					// "<h/>\nAB", the "/" is at index 2, first becomes 5, and only "AB" is
					// written. With no marker, first equals envlength and nothing from that chunk
					// is written. Math.min keeps the write length from going negative.
					if (firstLoop == 0) {
						// the first chunk is written from three bytes after the first "/>"
						int first = envlength;
						for (int i=0; i<envlength - 1; i++) {
							if (envbuffer[i] == 47 && envbuffer[i + 1] == 62) {
								first = Math.min(i + 3, envlength);
								break;
							}
						}
						envfos.write(envbuffer, first, envlength - first);
					} else {
						envfos.write(envbuffer, 0, envlength);
					}
					firstLoop = firstLoop + 1;
				}

				// The streams are closed before returning, and the finally block closes them
				// again; by the Closeable contract, a second close has no effect.
				if (sourceFis != null)
					sourceFis.close();
				if (envfos != null) {
					envfos.close();
				}
				return uriFilePath;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(sourceFis);
			closeQuietly(envfos);
		}
		return null;
	}

    /**
     * Loads PKCS#12 bytes, with no password when pass is null, and returns the DER encoding of the
     * certificate under the first alias. If there are no aliases, firstAlias stays null, the
     * lookup or encoding throws, and null is returned.
     */
    public static byte[] getCertSignEncod(byte[] certdata, String pass) {
        byte[] retdata = null;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ByteArrayInputStream inpss = new ByteArrayInputStream(certdata);
            if(pass != null)
                ks.load(inpss, pass.toCharArray());
            else
                ks.load(inpss,null);
            inpss.close();
            String firstAlias=null;
            if(ks.aliases() != null)
            {
            Enumeration<String> aliases = ks.aliases();
            if(aliases != null && aliases.hasMoreElements())
            {
                firstAlias = Collections.list(ks.aliases()).get(0);
            }
            }
            retdata = ks.getCertificate(firstAlias).getEncoded();
        }
        catch (Exception e)
        {
            logger.d("", e);
        }
        return retdata;
    }

	/**
	 * Imports the PKCS#12 data through the selected provider and saves the password in the vault,
	 * where loadAGClientCert reads it back. Every key entry is written under the single AG alias,
	 * so when there are several, only the last one is kept, and agKey and agClientCert hold that
	 * last entry. The store is written with the caller's password.
	 */
	public static void setAGClientCert(Context context, byte[] data, String password) {
		setPaths(context);
		logger.d("Storing AG client certificate");
		try {
			InputStream is = new ByteArrayInputStream(data);

			KeyStore.ProtectionParameter importSpec = new KeyStore.PasswordProtection(password.toCharArray());

			Provider selectedProvider = getFirstNativeProvider();
			if (selectedProvider != null) {
				logger.d("Selected provider " + selectedProvider.getClass());
				KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", selectedProvider, importSpec);

				// Import
				KeyStore p12 = builder.getKeyStore();
				p12.load(is, password.toCharArray());
				is.close();

				// Output
				KeyStore keyStore = builder.getKeyStore();
				keyStore.load(null, null);
				Enumeration e = p12.aliases();
				while (e.hasMoreElements()) {
					String alias = (String) e.nextElement();
					if (p12.isKeyEntry(alias)) {
						KeyStore.Entry entry = p12.getEntry(alias, importSpec);
						KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) entry;
						agKey = pkEntry.getPrivateKey();

						agClientCert = (X509Certificate[]) pkEntry.getCertificateChain();

						keyStore.setKeyEntry(AG_CLIENT_ALIAS, agKey, password.toCharArray(), agClientCert);
					}
				}
				FileOutputStream fos = new FileOutputStream(AG_STORE);
				try {
					keyStore.store(fos, password.toCharArray());
				} finally {
					fos.close();
				}
				// The vault is written only after the store file was saved, with the same UTF-8
				// bytes that getAGUserCertPassword decodes.
				GenericSecretVault.setValue(context, "agUserCertPassword", password.getBytes("UTF8"));
			} else {
				logger.w("No crypto provider found, failed to store AG client certificate.");
			}
		} catch (Exception e) {
			logger.e("Error: " + e.getMessage());
		}
	}

	/**
	 * Null is ignored, and close errors are logged rather than thrown, so a finally block cannot
	 * replace the method's result with an exception.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Exception ex) {
			logger.w("Failed to close stream. " + ex.getMessage());
		}
	}

	/**
	 * With two or more registered PKCS12 keystore providers, returns the one at index 1; with
	 * exactly one, returns that one. For example, with providers [A, B, C] it returns B.
	 */
	private static Provider getFirstNativeProvider() {
		Provider selectedProvider = null;
		Provider[] providers = Security.getProviders("KeyStore.PKCS12");
		if (providers.length >= 2) {
			selectedProvider = providers[1];
		} else if (providers.length == 1) {
			selectedProvider = providers[0];
		}
		return selectedProvider;
	}

	/**
	 * Returns null if the AG certificate cannot be loaded or the vault password cannot be read.
	 * Otherwise it bundles the alias, chain, key, password, path and type for callers.
	 */
	public static ClientCertificate getAGClientCertificate(Context context) {
		ClientCertificate clientCert = null;

		if (loadAGClientCert(context)) {
			try {
				clientCert = new ClientCertificate();
				clientCert.setAlias(AG_CLIENT_ALIAS);
				clientCert.setCertificateChain(agClientCert);
				clientCert.setPrivateKey(agKey);
				clientCert.setPassword(getAGUserCertPassword(context));
				clientCert.setFilePath(AG_STORE);
				clientCert.setType("PKCS12");
			} catch (Exception ex) {
				logger.e("Failed to get client cert", ex);
				clientCert = null;
			}
		}

		return clientCert;
	}

	/**
	 * Decodes the vault bytes as UTF-8, the same encoding used by both writers of this value.
	 */
	private static char[] getAGUserCertPassword(Context context) throws InvalidEntropyException, UnsupportedEncodingException {
		byte[] passwordBytes = GenericSecretVault.getValue(context, "agUserCertPassword");
		return new String(passwordBytes, "UTF8").toCharArray();
	}

	/**
	 * A cached chain returns true without reading the disk. Otherwise the store is opened with the
	 * vault password, read twice from the vault. Any failure clears both cached fields, so a
	 * partial load is never kept.
	 */
	private static boolean loadAGClientCert(Context context) {
		boolean loadedSuccessfully = false;
		if (agClientCert != null) {
			loadedSuccessfully = true;
		} else {
			setPaths(context);
			logger.d("Loading AG client certificate");
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(AG_STORE);
				KeyStore.ProtectionParameter spec = new KeyStore.PasswordProtection(getAGUserCertPassword(context));

				Provider selectedProvider = getFirstNativeProvider();
				if (selectedProvider != null) {
					logger.d("Selected provider " + selectedProvider.getClass());
					KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", selectedProvider, spec);
					KeyStore keyStore = builder.getKeyStore();
					// The stream is closed here and again by closeQuietly in finally, which covers
					// the paths where an exception skips this line.
					keyStore.load(fis, getAGUserCertPassword(context));
					fis.close();

					KeyStore.Entry entry = keyStore.getEntry(AG_CLIENT_ALIAS, spec);
					KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)entry;
					agKey = pkEntry.getPrivateKey();

					agClientCert = (X509Certificate[]) pkEntry.getCertificateChain();
					loadedSuccessfully = true;
				} else {
					logger.w("No crypto provider found, failed to load AG client certificate.");
				}
			} catch (Exception ex) {
				agKey = null;
				agClientCert = null;
				logger.w("Failed to load AG client cert chain. " + ex.getMessage());
			} finally {
				closeQuietly(fis);
			}
		}

		return loadedSuccessfully;
	}

	/**
	 * Clears the cached chain so the next load reads the disk, then deletes the store file; agKey
	 * and the vault password are left as they are.
	 */
	public static void deleteAGClientCert(Context context) {
		setPaths(context);
		agClientCert = null;
		new File(AG_STORE).delete();
	}
}
