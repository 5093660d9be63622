/*
 * Wraps the enterprise SecurityPolicy for storage encryption, credential storage and certificate
 * installation. Each method fetches the policy again from the "enterprise_policy" system service.
 * Certificate installs first unlock credential storage with a password derived from the device's
 * unique id and confirm status 1. They then install the certificate and record an inventory entry
 * holding a Base64 SHA-1 digest. selectiveWipe resets credential storage and clears that inventory
 * together.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.configuration.AdminFunction;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {

	/**
	 * These are bit flags. An area of 3 (INTERNAL | EXTERNAL) selects both storages.
	 */
	public static final int INTERNAL=1;
	public static final int EXTERNAL=2;
	
	static Logger logger = Logger.getLogger("samsungmdm.Security");

	
	/**
	 * Clearing the inventory right after the reset keeps it from listing certificates that the
	 * reset removed.
	 */
	public static void selectiveWipe(Context ctx) throws Exception {

		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
				.getSystemService("enterprise_policy");
		SecurityPolicy sp = edm.getSecurityPolicy();

		sp.resetCredentialStorage();
		CertificateInventory.clear(ctx, null);
		
	}

	public static boolean isEncrypted(Context ctx, int area) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
				.getSystemService("enterprise_policy");
		SecurityPolicy sp = edm.getSecurityPolicy();

		// With both bits set, only the internal state is reported (area 3 gives the internal
		// result). With neither bit set, the result is false.
		return ((area & INTERNAL) != 0 ? sp.isInternalStorageEncrypted()
				: (area & EXTERNAL) != 0 ? sp.isExternalStorageEncrypted()
						: false);
	}

	/**
	 * Enabling first demands a sufficient alphanumeric password and throws before touching either
	 * storage if the current password falls short. Disabling skips that check. Each selected area
	 * has its requirement set first; encryption or decryption is started only when the current
	 * state differs from enable.
	 */
	public static void setEncryption(Context ctx, int area, boolean enable)
			throws Exception {

		DevicePolicyManager dpm = (DevicePolicyManager) ctx
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
				.getSystemService("enterprise_policy");
		SecurityPolicy sp = edm.getSecurityPolicy();
				
		final ComponentName adminComponent = new ComponentName(ctx,
				AdminFunction.class);

		if (enable){
			// Quality is only raised, never lowered: a policy already at or above alphanumeric is
			// left as it is.
			if ( dpm.getPasswordQuality(null) < DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
				dpm.setPasswordQuality(adminComponent,
						DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
			if ( !dpm.isActivePasswordSufficient()) {
				throw new Exception("Could not encrypt: password not sufficient");
			}
		}
		
		if ((area & INTERNAL) != 0){
			logger.d("requiring internal encryption "+enable);
			sp.setRequireDeviceEncryption(adminComponent,enable);
			Boolean isInternalStorageEncrypted=sp.isInternalStorageEncrypted();
			if (enable != isInternalStorageEncrypted) {
				logger.d("starting internal "+(enable?"encryption":"decryption"));
				// start the encryption
				sp.setInternalStorageEncryption(enable);
			} else {
				logger.d("internal storage already "+(enable?"encrypted":"decrypted"));
			}
		}
		if ((area & EXTERNAL) != 0){
			logger.d("requiring external encryption "+enable);
			 sp.setRequireStorageCardEncryption(adminComponent, enable);
			 Boolean isStorageCardEncrypted=sp.isExternalStorageEncrypted();
			// External encryption starts only when the device has an external SD card. The else
			// branch also covers a device with no card.
			if (enable != isStorageCardEncrypted
					&& Device.hasExternalSdCard(ctx)) {
				logger.d("starting external "+(enable?"encryption":"decryption"));
				sp.setExternalStorageEncryption(enable);
			} else {
				logger.d("external storage already "+(enable?"encrypted":"decrypted"));
			}
		}
	}

	/**
	 * Status 1 means storage is already usable and returns without unlocking. Status 3 on SDK
	 * versions below 14 first sets the derived password. With no break, status 3 then falls
	 * through into the unlock attempt. Any status other than 1 tries to unlock and throws if that
	 * fails.
	 */
	public static void unlockCredentialStorage(Context ctx) throws Exception {


		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
				.getSystemService("enterprise_policy");
		SecurityPolicy sp = edm.getSecurityPolicy();

		int status =sp.getCredentialStorageStatus();

		logger.d("Credential Storage status = "+status);
		switch (status) {
		case 1: return;
		case 3: if (Util.SDK_VERSION<14) sp.setCredentialStoragePassword(getCredentialStoragePwd(ctx));	
		default:
			if (!sp.unlockCredentialStorage(getCredentialStoragePwd(ctx))) {
				throw new Exception("Could not unlock credential storage");
			}
		}
		return;
	}

	public static boolean isCredentialStorageAvailable(Context ctx) {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
				.getSystemService("enterprise_policy");
		SecurityPolicy sp = edm.getSecurityPolicy();
		// Status 1 is the only status treated as available; it is the same value that
		// unlockCredentialStorage returns early on.
		int status=sp.getCredentialStorageStatus();
		logger.d("Credential Storage status = "+status);
		if (status == 1)
			return true;
		else
			return false;
	}

	/**
	 * Hashes a fixed prefix plus the device's unique id with SHA-1 and turns the digest bytes into
	 * a String using the default charset. The password stays stable on one device as long as that
	 * id does. If the digest fails, the unhashed prefixed id is returned instead.
	 */
	private static String getCredentialStoragePwd(Context ctx) {

		String id = "h*$d" + Util.getUniqueId(ctx);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			id = new String(md.digest(id.getBytes()));
		} catch (Exception e) {
			logger.e("",e);
		}
		return id;
	}

	public static void installPkcs12(Context ctx, String name, byte[] cert,
			String pwd, String service) throws Exception {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
				.getSystemService("enterprise_policy");
		SecurityPolicy sp = edm.getSecurityPolicy();

		// Unlocking alone is not relied on. The status is checked again, and the method throws
		// before any install attempt if storage is still unavailable.
		unlockCredentialStorage(ctx);

		if (!isCredentialStorageAvailable(ctx)) {
			throw new Exception("Could not install " + name
					+ " certificate. Credential storage not available.");
		}

		// The debug log shows only the lengths and a Base64 MD5 of the certificate bytes, never
		// the password itself.
		if (Logger.isDebugEnabled()) {

			MessageDigest md = MessageDigest.getInstance("MD5");
			logger.d("installing " + name + " p12, len=" + cert.length
					+ ", pwd len=" + pwd.length() + " MD5=");
			logger.d(Base64.encodeBytes(md.digest(cert)));
		}
		// For the WiFi and install services, the stored alias gets the service as a prefix:
		// service "S" with name "corp" becomes "S_corp". The inventory still records the bare
		// name. service must be non-null.
		String nameCertInstall=name;
		if (service.equals(CertificateInventoryEntry.CERT_WIFI)
				||service.equals(CertificateInventoryEntry.CERT_INSTALL))
			nameCertInstall =service+"_" + name;
		if (!sp.installCertificate("PKCS12", cert, nameCertInstall, pwd)) {
			throw new Exception("Could not install " + name + " certificate");
		}
		addCertToInventory(ctx, service, name, cert, pwd);
	}

	public static void installCA(Context ctx, String name, byte[] cert,
			String service) throws Exception {

		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx
				.getSystemService("enterprise_policy");
		SecurityPolicy sp = edm.getSecurityPolicy();

		unlockCredentialStorage(ctx);

		if (!isCredentialStorageAvailable(ctx)) {
			throw new Exception("Could not install " + name
					+ " certificate. Credential storage not available.");
		}

		if (Logger.isDebugEnabled()) {

			MessageDigest md = MessageDigest.getInstance("MD5");
			logger.d("installing " + name + " CA, len=" + cert.length
					+ " MD5=");
			logger.d(Base64.encodeBytes(md.digest(cert)));
		}
				
		String nameCertInstall=name;
		if (service.equals(CertificateInventoryEntry.CERT_WIFI)
				||service.equals(CertificateInventoryEntry.CERT_INSTALL))
			nameCertInstall =service+"_" + name;
		// CA certificates are installed as type "CERT" with no password. Their inventory entry is
		// then a digest of the raw bytes.
		if (!sp.installCertificate("CERT", cert, nameCertInstall, null)) {
			throw new Exception("Could not install " + name + " certificate");
		}

		addCertToInventory(ctx, service, name, cert, null);

	}
	
	/**
	 * With a password, the SHA-1 is taken over Cert.getCertSignEncod's output instead of the raw
	 * PKCS12 bytes. Without one, it is taken over the bytes as given. A missing SHA-1 algorithm is
	 * logged and no entry is added; the exception is not passed to the caller.
	 */
	public static void addCertToInventory(Context ctx,String service,String name,byte[] cert,String pwd) {
		try {
			logger.d("serviceName : " + service + " certName : " + name);

			MessageDigest md = MessageDigest
					.getInstance("SHA-1");
			//add pass info to inventory
			if (pwd != null){
				logger.d("pwd != null");
				byte[] signCert = Cert.getCertSignEncod(cert, pwd);
				logger.d("signCert "+signCert.length);
				CertificateInventory
				.add(ctx,
						new CertificateInventoryEntry(service,
								name, Base64.encodeBytes(md.digest(signCert))));
			}else {
				// add CertificateInventoryEntry
				logger.d("pwd == null");
				CertificateInventory
				.add(ctx,
						new CertificateInventoryEntry(service,
								name, Base64.encodeBytes(md.digest(cert))));
			}
		} catch (NoSuchAlgorithmException e) {
			logger.e("",e);
		} 
	}

	/**
	 * Disables external encryption, then enables internal encryption. If the first call throws,
	 * the second is skipped and the exception is only logged.
	 */
	public static void test(Context ctx) {


		try {
			
			setEncryption(ctx, EXTERNAL, false);
			setEncryption(ctx, INTERNAL, true);

		} catch (Exception e) {
			logger.e("",e);
		}

	}
}
