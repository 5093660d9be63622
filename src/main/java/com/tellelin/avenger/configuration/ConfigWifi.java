/*
 * Applies Wi-Fi profiles, received as parallel key and value lists, to the device through
 * WifiManager. It covers deletion, open, WEP and WPA settings, and enterprise EAP with client and
 * CA certificates. configure is the entry point: it records the context and manager, then chooses
 * among removal, the JellybeanMR2 helper path for EAP on SDK 18 and above, a certificate hand-off
 * through InstallCertificate or the Security class, and the bitset setup in
 * authentificationEncryption. The static wm and presencePsk fields are shared by every call, and
 * authentificationEncryption reads wm with no null check, so configure must run first. After
 * saving, a newly added hidden network triggers a Wi-Fi restart, and a background thread can
 * switch Wi-Fi off once pending certificate installs are done.
 */
package com.tellelin.avenger.configuration;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.certificate.InstallCertificate;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.compatibility.JellybeanMR2;
import com.tellelin.avenger.gui.NPNotification;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.samsungmdm.Security;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Instances hold only the Context from the latest configure call; everything else lives in static
 * fields shared across instances.
 */
public class ConfigWifi {

	// Authentication and encryption values
	private static final int WPA2 = 6;
	/**
	 * AES shares the value 6 with WPA2, and TKIP shares 4 with WPA_PSK; the key name
	 * ("Authentication" or "Encryption") decides which meaning applies.
	 */
	private static final int AES = 6;
	private static final int WPA = 3;
	private static final int WPA_PSK = 4;
	private static final int WPA2_PSK = 7;
	private static final int WEP = 0;
	private static final int TKIP = 4;
	
	// Authentication, EAP type and phase 2 values
	private static final int OUVERT = 0;
	private static final int PARTAGE = 1;
	private static final int EAP = 8;
	public static final int MSCHAP = 2;
	public static final int MSCHAPV2 = 3;
	public static final int GTC = 4;
	public static final int TLS = 1;
	public static final int PEAP = 0;
	public static final int TTLS = 2;
	public static final int PAP = 1;
	
	public static final int NONE = 0;
	public static final int SSID = 2;
	public static final int NETWORKKEY = 4;
	
	   // Authentication algorithm and presence of a pre-shared key
	   private static final int ATHENTICATION_OPEN = 0;
	   /**
	    * AVEC_PSK and SANS_PSK match the two values presencePsk is set to.
	    */
	   private static final int AVEC_PSK = 0;
	   private static final int SANS_PSK = 1;
	   
	   // Pairwise ciphers
	   private static final int PAIREWISE_CIPHER_TKIP = 1;
	   /**
	    * Pairwise cipher indices follow WifiConfiguration.PairwiseCipher bit positions: 1 is TKIP,
	    * 2 is CCMP.
	    */
	   private static final int PAIREWISE_CIPHER_AES = 2;
	   
	   // Key management
	   private static final int KEYMGMT_WPA_PSK = 1;
	   
	   // Protocols used in the wifi configuration
	   private static final int PROTOCOL_WPA = 0;
	   /**
	    * Protocol indices follow WifiConfiguration.Protocol: 0 is WPA, 1 is RSN.
	    */
	   private static final int PROTOCOL_RSN = 1;
	
	// 0 when the authentication uses a pre-shared key, 1 when it does not
	private static int presencePsk = -1;
	/**
	 * Assigned by configure; authentificationEncryption and easJellyBeanMR2 use it directly, while
	 * cycleWiFi fetches a manager from KernelService if it is still null.
	 */
	private static WifiManager wm = null;
	static Logger logger = Logger.getLogger("ConfigWifi");
	/**
	 * Set on each configure call and read by the certificate helpers, which therefore depend on
	 * configure having run.
	 */
	private Context ctx = null;
	
	/**
	 * Returns -1 on any error, -2 when installCertifWifi took over the certificate work, 0 after a
	 * delete, and otherwise the network id from addNetwork or updateNetwork. A first value of
	 * "delete" selects removal, the SSID is taken from clesWifi index 2, and keys from index 3 on
	 * carry the settings.
	 */
	public int configure(ArrayList<String> clesWifi,
			 				final ArrayList<String> valeurWifi, final WifiManager wm, final boolean disableWiFi,
			 				Context ctx, final int hashXmlWifi, final Long ref) throws IOException{
			 WifiConfiguration conf = null;  
			 ArrayList<String> clesWifiTemp = new ArrayList<String>();
			 ArrayList<WifiConfiguration> list = new ArrayList<WifiConfiguration>();
			 
			 int ret = 0;
			 
			 // This snapshot of saved networks serves both the delete match and the check for an
			 // existing profile.
			 list = (ArrayList<WifiConfiguration>) wm.getConfiguredNetworks();
			 this.ctx = ctx;
			 ConfigWifi.wm = wm;
			 
			 boolean isupdate = true;
			 // ***********************************DELETE WIFI**********************************//
			 try {
				 // get(0) throws on an empty value list; the exception is caught and reported as
				 // -1.
				 if(valeurWifi.get(0).equals("delete")){
					 isupdate = false;
				 }
			 } catch (Exception e1) {
				 logger.e("", e1);
				 return -1;
			 }
			 
			 if(!isupdate){
				 for(int i=0;i<list.size();i++){
					 conf = list.get(i);
					 // Saved SSIDs are wrapped in double quotes, so the raw name is quoted before
					 // comparing; only the first matching network is removed.
					 if(conf.SSID.equals("\"" + clesWifi.get(2) + "\"")){
						 logger.d("delete wifi conf");
						 boolean retRemov = wm.removeNetwork(conf.networkId);

						 // Returns 0 both after a successful removal and when no saved network
						 // matches; -1 comes only from a failed removeNetwork.
						 if (retRemov) {
							 return ret;
						 }
						 return -1;
					 }
				 }
				 return ret;
			 }
			 // *********************************END DELETE WIFI**********************************//
			 
			 String ssid = "";
			 boolean confWifiHere = false;
			 boolean certifInstallSystem = false;
			 
			 // The SSID is read from the key list, not from the value list.
			 ssid = clesWifi.get(2);
			 
			 try {
				 for(int i=0;i<list.size();i++){
					 conf = list.get(i);
					 // confWifiHere tells the later calls whether to update the saved profile or
					 // add a new one.
					 if(conf.SSID.equals("\"" + ssid + "\"")){
						 confWifiHere = true;
						 break;
					 }
				 }
				 // A fresh profile is built only when no saved network matches; easJellyBeanMR2
				 // fills whichever object it receives.
				 if(!confWifiHere){
					 conf = new WifiConfiguration();
					 conf.SSID = "\"" + ssid + "\"";
				 }
				 // The callees read valeurWifi at the same index as this trimmed key list, so
				 // value i pairs with original key i+3.
				 clesWifiTemp = cleanup(clesWifi, valeurWifi);
				 boolean easJelly = false;
				 // On SDK 18 and above, an Authentication value of EAP (8) routes to the
				 // JellybeanMR2 path. A non-numeric value makes parseInt throw, which ends as -1.
				 if(Util.SDK_VERSION >=18){
					 for(int i=0;i<clesWifiTemp.size();i++){
							if(clesWifiTemp.get(i).equals("Authentication") && Integer.parseInt(valeurWifi.get(i))==EAP){
								easJelly = true;
								break;
							}
						}
				 }
				 if(easJelly){
					 	// The SSID is passed already quoted, matching how saved networks store it.
					 	ret = easJellyBeanMR2(conf, clesWifiTemp, valeurWifi, "\"" + ssid + "\"", confWifiHere, disableWiFi);
				}else{
					 //***********************************INSTALL CERT****************************************//
					 
					certifInstallSystem = installCertifWifi("\"" + ssid + "\"", clesWifiTemp, valeurWifi, confWifiHere, disableWiFi, hashXmlWifi, ref);
					
					// True means the certificate step either queued an installer activity or
					// already configured the network itself, so the normal setup is skipped and -2
					// is returned.
					if(certifInstallSystem){
						ret = -2;
					}else{
						//*********************************END INSTALL CERT**************************************//
						 ret = authentificationEncryption("\"" + ssid + "\"", clesWifiTemp, valeurWifi, false, confWifiHere, disableWiFi, hashXmlWifi, ref, "", "", "", "");
					}
				}
			} catch (Exception e) {
				logger.e("", e);
				return -1;
			}
				return ret;
		}
	
	/**
	 * Returns true once the profile has gone to the certificate flow. Returns false below SDK 14,
	 * without an EAP Authentication entry, or without usable certificate keys. Decoding and
	 * certificate type errors are thrown to configure. ssid arrives already quoted.
	 */
	private boolean installCertifWifi(String ssid, ArrayList<String> clesWifi, ArrayList<String> valeurWifi, boolean update, boolean desactiveWifi, int hashXmlWifi, Long ref) throws Exception{
		boolean ret = false;
		logger.d("SDK_VERSION "+Util.SDK_VERSION);
		// Below API 14 no certificate step is tried, and configure carries on with the plain
		// setup.
		if(Util.SDK_VERSION < 14){
			return ret;
		}
		String cert = null;
		String certPass = null;
		String certIdentiteName = null;
		String certType = null;
		
		String useCert = null;
		String useCaCert = null;
		
		String caCertId = null;
		String caCertContent = null;
		
		// certContent and clientCert both feed cert, so when both appear the later one in the list
		// wins; every other key keeps its last occurrence.
		for(int i=0;i<clesWifi.size();i++){
			if(clesWifi.get(i).equals("certContent")){
				cert = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("clientCert")){
				cert = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("clientCertPwd")){
				certPass = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("certId")){
				certIdentiteName = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("certType")){
				certType = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("useCert")){
				useCert = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("useCaCert")){
				useCaCert = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("caCertId")){
				caCertId = valeurWifi.get(i);
			}			
			if(clesWifi.get(i).equals("caCertContent")){
				caCertContent = valeurWifi.get(i);
			}			
		}
		
		for(int i=0;i<clesWifi.size();i++){
			// The first certificate branch that matches returns, so any further EAP entries matter
			// only when no certificate data is present.
			if(clesWifi.get(i).equals("Authentication") && Integer.parseInt(valeurWifi.get(i))==EAP){
				// useCert "0" with a certId withdraws that certificate from the inventory and
				// removes every saved network with this SSID.
				if(useCert != null && useCert.equals("0") && certIdentiteName != null){
					
					CertificateInventory.checkCertRemove(ctx, certIdentiteName);
					
					ArrayList<WifiConfiguration> listWifiConf = new ArrayList<WifiConfiguration>();
					listWifiConf = (ArrayList<WifiConfiguration>) wm.getConfiguredNetworks();
					for(int j=0;j<listWifiConf.size();j++){
						WifiConfiguration conf = listWifiConf.get(j);
						if(conf.SSID.equals(ssid)){
							logger.d("delete wifi conf");
							wm.removeNetwork(conf.networkId);
						}
					}
				}
				// The same withdrawal for the CA certificate when useCaCert is "0" and caCertId is
				// given.
				if(useCaCert != null && useCaCert.equals("0") && caCertId != null){

					CertificateInventory.checkCertRemove(ctx, caCertId);
					
					ArrayList<WifiConfiguration> listWifiConf = new ArrayList<WifiConfiguration>();
					listWifiConf = (ArrayList<WifiConfiguration>) wm.getConfiguredNetworks();
					for(int j=0;j<listWifiConf.size();j++){
						WifiConfiguration conf = listWifiConf.get(j);
						if(conf.SSID.equals(ssid)){
							logger.d("delete wifi conf");
							wm.removeNetwork(conf.networkId);
						}
					}
				}
				// Both client and CA material are present; both are decoded before anything is
				// installed, so an empty decode aborts early.
				if(cert != null && certIdentiteName != null && caCertContent != null && caCertId != null){
					
					byte[] certDecode = Base64.decode(cert);
					// A null or empty decode throws, and configure turns that into -1.
					if (certDecode == null || certDecode.length == 0) {
						throw new Exception("Could not set user certificate for "+certIdentiteName+" certifInstallSystem");
					}

					byte[] caCertDecode = Base64.decode(caCertContent);
					if (caCertDecode == null || caCertDecode.length == 0) {
						throw new Exception("Could not set user certificate for "+caCertId+" certifInstallSystem");
					}

					// Without the API that Check detects, installation goes through the
					// InstallCertificate activity; the ConfigWifiCertForm carries the same
					// arguments this method received.
					if(!Check.haveSamsungAPI(ctx)){
						// install in system form 
						ConfigWifiCertForm cwcf = new ConfigWifiCertForm(ssid, clesWifi,valeurWifi, update, desactiveWifi, hashXmlWifi, ref, true);
						Intent intent = new Intent(ctx, InstallCertificate.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						intent.putExtra(InstallCertificate.WIFI_CERTIFICAT, cwcf);
						if (certPass != null) {
							intent.putExtra(InstallCertificate.PASSWORD_CERTIFICAT, certPass);
						}
						intent.putExtra(InstallCertificate.CERTIFICATE, certDecode);
						intent.putExtra(InstallCertificate.ID_CERTIFICAT, certIdentiteName);
						intent.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE, certType);

						// The activity starts directly only when nothing is queued; otherwise the
						// intent joins InstallCertificate.intentCerts behind the pending ones.
						if(InstallCertificate.intentCerts.size() == 0){
							ctx.startActivity(intent);
						}else{
							InstallCertificate.intentCerts.add(intent);
						}
						
						// The CA intent is always queued rather than started here, so it follows
						// the client certificate intent.
						Intent intentCA = new Intent(ctx, InstallCertificate.class);
						intentCA.putExtra(InstallCertificate.CERTIFICATE, caCertDecode);
						intentCA.putExtra(InstallCertificate.ID_CERTIFICAT, caCertId);
						intentCA.putExtra(InstallCertificate.WIFI_CERTIFICAT, cwcf);
						intentCA.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE, "CA");
						InstallCertificate.intentCerts.add(intentCA);
						
						return true;
					}else{
						logger.d("samsung api true ");
						// setup certif user
						CertificateInventory.checkCertRemove(ctx, certIdentiteName);
						if(certType != null && certType.equals("PKCS12")){
							Security.installPkcs12(ctx, certIdentiteName,
									certDecode, certPass, CertificateInventoryEntry.CERT_WIFI);
						}else{
							throw new Exception("CertType Not credential identity");
						}
						
						// setup certif CA
						Security.installCA(ctx, caCertId, caCertDecode, CertificateInventoryEntry.CERT_WIFI);
						
						// certif true makes authentificationEncryption send the XML_CONFIG
						// Response itself; its result is not used here, and configure still
						// returns -2.
						authentificationEncryption(ssid, clesWifi,valeurWifi, true, update, desactiveWifi, hashXmlWifi, ref, certIdentiteName, certType, "", caCertId);
						
						return true;
					}
				}else if(cert != null && certIdentiteName != null){

					// Client certificate only: the PKCS12 type is checked on both routes before
					// anything is built or installed.
					byte[] certDecode = Base64.decode(cert);
					if (certDecode == null || certDecode.length == 0) {
						throw new Exception("Could not set user certificate for "+certIdentiteName+" certifInstallSystem");
					}

					if(!Check.haveSamsungAPI(ctx)){
						if(certType != null && certType.equals("PKCS12")){
							ConfigWifiCertForm cwcf = new ConfigWifiCertForm(ssid, clesWifi,valeurWifi, update, desactiveWifi, hashXmlWifi, ref, false);
							
							Intent intent = new Intent(ctx, InstallCertificate.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							intent.putExtra(InstallCertificate.WIFI_CERTIFICAT, cwcf);
							if (certPass != null) {
								intent.putExtra(InstallCertificate.PASSWORD_CERTIFICAT, certPass);
							}
							intent.putExtra(InstallCertificate.CERTIFICATE, certDecode);
							intent.putExtra(InstallCertificate.ID_CERTIFICAT, certIdentiteName);
							intent.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE, certType);

							if(InstallCertificate.intentCerts.size() == 0){
								ctx.startActivity(intent);
							}else{
								InstallCertificate.intentCerts.add(intent);
							}
							
							return true;
						}else{
							throw new Exception("CertType Not credential identity");
						}
					}else{
						logger.d("samsung api true ");
						CertificateInventory.checkCertRemove(ctx, certIdentiteName);
						if(certType != null && certType.equals("PKCS12")){
							Security.installPkcs12(ctx, certIdentiteName,
									certDecode, certPass, CertificateInventoryEntry.CERT_WIFI);
							
							authentificationEncryption(ssid, clesWifi,valeurWifi, true, update, desactiveWifi, hashXmlWifi, ref, certIdentiteName, certType, "", "");
						
							return true;
						}else{
							throw new Exception("CertType Not credential identity");
						}
					}
				}
				else if(caCertContent != null && caCertId != null){
					// CA certificate only: certType is not checked, and the installer intent is
					// typed "CA".
					byte[] caCertDecode = Base64.decode(caCertContent);
					if (caCertDecode == null || caCertDecode.length == 0) {
						throw new Exception("Could not set user certificate for "+caCertId+" certifInstallSystem");
					}

					if(!Check.haveSamsungAPI(ctx)){
						ConfigWifiCertForm cwcf = new ConfigWifiCertForm(ssid, clesWifi,valeurWifi, update, desactiveWifi, hashXmlWifi, ref, false);
						
						Intent intent = new Intent(ctx, InstallCertificate.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						intent.putExtra(InstallCertificate.WIFI_CERTIFICAT, cwcf);
						intent.putExtra(InstallCertificate.CERTIFICATE, caCertDecode);
						intent.putExtra(InstallCertificate.ID_CERTIFICAT, caCertId);
						intent.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE, "CA");

						if(InstallCertificate.intentCerts.size() == 0){
							ctx.startActivity(intent);
						}else{
							InstallCertificate.intentCerts.add(intent);
						}
						
						return true;
					}else{
						logger.d("samsung api true ");
						CertificateInventory.checkCertRemove(ctx, caCertId);
						// setup certif CA
						Security.installCA(ctx, caCertId, caCertDecode, CertificateInventoryEntry.CERT_WIFI);
						
						// Passes an empty identity alias and the CA id as aliasCAAgent for the
						// reflection setup in eap().
						authentificationEncryption(ssid, clesWifi,valeurWifi, true, update, desactiveWifi, hashXmlWifi, ref, "", certType, "", caCertId);
						
						return true;
					}
				}
			}
		}
		
		// False here makes configure fall back to authentificationEncryption without certificates.
		return ret;
	}

	/**
	   * Returns the wifi keys without the first three entries.
	   */
	private static ArrayList<String> cleanup(ArrayList<String> clesWifi, ArrayList<String> valeurWifi)
	  {
	    ArrayList<String> clesWifiTemp = new ArrayList<String>();
	    // A list of three or fewer keys gives an empty result.
	    for (int i = 3; i < clesWifi.size(); i++)
	    {
	      clesWifiTemp.add(clesWifi.get(i));
	    }
	    return clesWifiTemp;
	  }

	/**
	   * Applies the security settings described by the wifi keys and values to the network, then adds or updates it.
	   */
	public static int authentificationEncryption(String ssid, ArrayList<String> clesWifi, final ArrayList<String> valeurWifi, 
			  boolean certif, boolean update, boolean disableWifi, int hashXmlWifi, Long ref, String aliasCertIdentityAgent, String typeCert, String aliasCertKeyStore, String aliasCAAgent)
	  {
		logger.d("size keys wifi : " + clesWifi.size() + "size values wifi : " + valeurWifi.size());
		WifiConfiguration conf = null;
		int ret;
		
	    ArrayList<WifiConfiguration> list = new ArrayList<WifiConfiguration>();
	    list = (ArrayList<WifiConfiguration>)wm.getConfiguredNetworks();
	    // There is no break, so when several saved networks share the SSID the last one is used.
	    for (int i = 0; i < list.size(); i++)
	    {
	      WifiConfiguration tempConf = list.get(i);
	      if (tempConf.SSID.equals(ssid))
	      {
	        conf = tempConf;
	      }
	    }
	    // update false always builds a new profile, even if one was found; a missing profile turns
	    // an update into an add.
	    if (!update) {
	      conf = new WifiConfiguration();
	      conf.SSID = ssid;
	    }
	    if (conf == null) {
	      update = false;
	      conf = new WifiConfiguration();
	      conf.SSID = ssid;
	    }
	    // Keys are applied in list order, so Encryption sees presencePsk from an earlier
	    // Authentication entry, and a later entry can overwrite bits set by an earlier one.
	    for (int i = 0; i < clesWifi.size(); i++) {
	      if (clesWifi.get(i).equals("Authentication")) {
	        // Bit positions follow WifiConfiguration: key management 2 and 3 are WPA_EAP and
	        // IEEE8021X, protocols 0 and 1 are WPA and RSN, pairwise 1 and 2 are TKIP and CCMP,
	        // and group 0 to 3 are WEP40, WEP104, TKIP and CCMP.
	        if (Integer.parseInt(valeurWifi.get(i)) == EAP)
	        {
	          conf.allowedKeyManagement.clear();
	          conf.allowedKeyManagement.set(2);
	          conf.allowedKeyManagement.set(3);
	          conf.allowedProtocols.clear();
	          conf.allowedProtocols.set(1);
	          conf.allowedProtocols.set(0);
	          conf.allowedAuthAlgorithms.clear();
	          conf.allowedAuthAlgorithms.set(0);
	          conf.allowedPairwiseCiphers.clear();
	          conf.allowedPairwiseCiphers.set(2);
	          conf.allowedPairwiseCiphers.set(1);
	          conf.allowedGroupCiphers.clear();
	          conf.allowedGroupCiphers.set(0);
	          conf.allowedGroupCiphers.set(1);
	          conf.allowedGroupCiphers.set(2);
	          conf.allowedGroupCiphers.set(3);
	          
	          // eap() fills the enterprise fields by reflection and returns the same object,
	          // possibly only partly filled.
	          conf = eap(conf, clesWifi, valeurWifi, aliasCertIdentityAgent, typeCert, aliasCertKeyStore, aliasCAAgent);
	          
	          logger.d("EAP ");
	        }
	        // WPA (3) and WPA2 (6) mark no pre-shared key (presencePsk 1) and leave key management
	        // unchanged; only the PSK variants set WPA_PSK.
	        if (Integer.parseInt(valeurWifi.get(i)) == WPA)
	        {
	          presencePsk = 1;
	          conf.allowedAuthAlgorithms.set(0);
	          conf.allowedProtocols.set(0);
	          logger.d("WPA ");
	        }
	        if (Integer.parseInt(valeurWifi.get(i)) == WPA_PSK)
	          {
	            presencePsk = 0;
	            conf.allowedAuthAlgorithms.set(0);
	            conf.allowedProtocols.set(0);
	            conf.allowedKeyManagement.set(1);
	            logger.d("WPA PSK ");
	          }
	        if (Integer.parseInt(valeurWifi.get(i)) == WPA2)
	        {
	          presencePsk = 1;
	          conf.allowedAuthAlgorithms.set(0);
	          conf.allowedProtocols.set(1);
	          logger.d("WPA2 ");
	        }
	        // WPA2_PSK clears the auth algorithms, enables both WPA and RSN, and sets only WPA_PSK
	        // key management.
	        if (Integer.parseInt(valeurWifi.get(i)) == WPA2_PSK)
	          {
	            presencePsk = 0;
	            conf.allowedAuthAlgorithms.clear();
	            conf.allowedProtocols.clear();
	            conf.allowedProtocols.set(1);
	            conf.allowedProtocols.set(0);
	            conf.allowedKeyManagement.clear();
	            conf.allowedKeyManagement.set(1);
	            logger.d("WPA2 PSK ");
	          }
	        // Open (0) and shared (1) use key management NONE and allow both the OPEN and SHARED
	        // algorithms; pairwise bits are added without clearing.
	        if ((Integer.parseInt(valeurWifi.get(i)) == OUVERT) || 
	          (Integer.parseInt(valeurWifi.get(i)) == PARTAGE))
	        {
	          conf.allowedKeyManagement.clear();
	          conf.allowedKeyManagement.set(0);
	          conf.allowedProtocols.clear();
	          conf.allowedProtocols.set(1);
	          conf.allowedProtocols.set(0);
	          conf.allowedAuthAlgorithms.clear();
	          conf.allowedAuthAlgorithms.set(0);
	          conf.allowedAuthAlgorithms.set(1);
	          conf.allowedPairwiseCiphers.set(2);
	          conf.allowedPairwiseCiphers.set(1);
	          conf.allowedGroupCiphers.clear();
	          conf.allowedGroupCiphers.set(0);
	          conf.allowedGroupCiphers.set(1);
	          conf.allowedGroupCiphers.set(2);
	          conf.allowedGroupCiphers.set(3);
	        }
	      }
	      if (clesWifi.get(i).equals("Encryption")) {
	        // For WEP each NetworkKey entry overwrites key slot 0. A key of 10, 26 or 58 hex
	        // digits is stored raw and any other text is quoted as an ASCII key: "0123456789"
	        // stays raw, and secret becomes "secret" with quotes.
	        if (Integer.parseInt(valeurWifi.get(i)) == WEP) {
	          for (int j = 0; j < clesWifi.size(); j++) {
	            if (!clesWifi.get(j).equals("NetworkKey")) {
	              continue;
	            }
	            logger.d("WEP ");
	            int length = valeurWifi.get(j).length();
	            if (((length == 10) || (length == 26) || (length == 58)) && (valeurWifi.get(j).matches("[0-9A-Fa-f]*"))) {
	              conf.wepKeys[0] = valeurWifi.get(j);
	            } else {
	              conf.wepKeys[0] = convertToQuotedString(valeurWifi.get(j));
	            }
	          }
	        }
	        // With presencePsk 1, TKIP narrows the pairwise cipher to TKIP only. With 0, both TKIP
	        // and CCMP are allowed and the key is taken. With -1, nothing changes.
	        if (Integer.parseInt(valeurWifi.get(i)) == TKIP) {
	          if (presencePsk == 1) {
	            conf.allowedPairwiseCiphers.clear();
	            conf.allowedPairwiseCiphers.set(PAIREWISE_CIPHER_TKIP);
	            conf.allowedGroupCiphers.clear();
	            logger.d("TKIP less psk ");
	          }
	          if (presencePsk == 0) {
	            conf.allowedPairwiseCiphers.clear();
	            conf.allowedPairwiseCiphers.set(2);
	            conf.allowedPairwiseCiphers.set(1);
	            conf.allowedGroupCiphers.clear();
	            logger.d("TKIP with psk ");
	            for (int j = 0; j < clesWifi.size(); j++) {
	              // A 64-digit hex key is stored raw as the PSK; anything else, such as an
	              // 8-character passphrase, is quoted so it is treated as a passphrase.
	              if (clesWifi.get(j).equals("NetworkKey"))
	                if ((valeurWifi.get(j).length() == 64) && (isHex(valeurWifi.get(j))))
	                {
	                  conf.preSharedKey = valeurWifi.get(j);
	                  logger.d("exa ");
	                } else {
	                  conf.preSharedKey = convertToQuotedString(valeurWifi.get(j));
	                }
	            }
	          }
	        }
	        // AES works like TKIP, except that the no-PSK case allows CCMP only; group ciphers are
	        // cleared in both PSK cases.
	        if (Integer.parseInt(valeurWifi.get(i)) == AES) {
	          if (presencePsk == 1) {
	            conf.allowedPairwiseCiphers.clear();
	            conf.allowedPairwiseCiphers.set(2);
	            conf.allowedGroupCiphers.clear();
	            logger.d("protocole AES sans psk ");
	          }
	          if (presencePsk == 0) {
	            conf.allowedPairwiseCiphers.clear();
	            conf.allowedPairwiseCiphers.set(2);
	            conf.allowedPairwiseCiphers.set(1);
	            conf.allowedGroupCiphers.clear();
	            logger.d("AES with psk ");
	            for (int j = 0; j < clesWifi.size(); j++) {
	              if (clesWifi.get(j).equals("NetworkKey"))
	                if ((valeurWifi.get(j).length() == 64) && (isHex(valeurWifi.get(j))))
	                {
	                  conf.preSharedKey = valeurWifi.get(j);
	                  logger.d("exa ");
	                } else {
	                  conf.preSharedKey = convertToQuotedString(valeurWifi.get(j));
	                }
	            }
	          }
	        }
	      }
	      if (clesWifi.get(i).equals("HiddenNetwork")) {
	        logger.d("conf.hiddenSSID = " + conf.hiddenSSID);
	        // Any non-zero value marks the SSID hidden; the log above shows the value from before
	        // the change.
	        conf.hiddenSSID = (Integer.parseInt(valeurWifi.get(i)) != 0);
	      }
	    }
	    // ret is the network id, or -1 when the manager rejects the profile.
	    if (update)
	      ret = wm.updateNetwork(conf);
	    else {
	      ret = wm.addNetwork(conf);
	    }
	    logger.d("return : " + ret);
	    // The save result is only logged and does not affect ret.
	    boolean saved = wm.saveConfiguration();
	    logger.d("return saveConf: " + saved);
	    // A newly added hidden network gets a Wi-Fi restart through cycleWiFi; updates do not.
	    if ((conf.hiddenSSID) && (!update)) {
	      cycleWiFi();
	    }
	    if (disableWifi) {
	      desactiveWifiLancher(wm);
	    }
	    // Only certificate-driven calls report back. On failure every hashListWifi slot equal to
	    // hashXmlWifi is zeroed and an XML_CONFIG Response with status 1 is sent; otherwise the
	    // status is 0.
	    if (certif)
	      if (ret == -1) {
	        for (int j = 0; j < KernelService.hashListWifi.length; j++) {
	          if (KernelService.hashListWifi[j] == hashXmlWifi) {
	            logger.d("hash xml wifi erase : " + KernelService.hashListWifi[j]);
	            KernelService.hashListWifi[j] = 0;
	          }
	        }
	        
	        logger.e("ERROR config wifi");
	        new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, ref, true);
	      }
	      else {
	        new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, ref, true);
	      }
	    return ret;
	  }
	
	/**
	 * Scans from the last character backwards and stops at the first non-hex one; an empty string
	 * counts as hex.
	 */
	private static boolean isHex(String string) {
		boolean hex = true;

		for (int i = string.length() - 1; i >= 0; i--) {
			char c = string.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				continue;
			}
			if ((c >= 'A') && (c <= 'F')) {
				continue;
			}
			if ((c >= 'a') && (c <= 'f')) {
				continue;
			}
			hex = false;
			break;
		}
		return hex;
	}
	
	/**
	 * Returns at once; the Wi-Fi shutdown happens on a new thread that waits for pending
	 * certificate installs.
	 */
	public static void desactiveWifiLancher(WifiManager wm){
		logger.d("start thread");
		ConfWifiSleepRunnable cwsr = new ConfWifiSleepRunnable(wm);
		Thread threadConfWifiSleep = new Thread(cwsr);
		
		threadConfWifiSleep.start();
	}
	
	/**
	 * While Wi-Fi is connected the radio is left alone and the user gets a notification instead.
	 * Otherwise Wi-Fi is switched off and then on, waiting up to 20 polls of 500 ms (about 10 s)
	 * for each state, so the caller can block for about 20 s.
	 */
	public static void cycleWiFi(){
		if(SHTP.isWifiConnected()){
			NPNotification.serverNotification(KernelService.getContext(), KernelService.getContext().getString(R.string.warning_wifi_hidden));
		}else{
			if(wm == null)
				wm = (WifiManager)KernelService.getContext().getSystemService(Context.WIFI_SERVICE);
			logger.d("wifi disabled");
			wm.setWifiEnabled(false);
			for(int wifiLoop=0;(wm.getWifiState() != WifiManager.WIFI_STATE_DISABLED) && (wifiLoop < 20);wifiLoop++){
				SHTP.Sleep(500);
			}
			logger.d("wifi enable");
			wm.setWifiEnabled(true);
			for(int wifiLoop=0;(wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) && (wifiLoop < 20);wifiLoop++){
				SHTP.Sleep(500);
			}
		}
	}
	
	/**
	 * Null or empty input gives "", text already wrapped in double quotes comes back unchanged,
	 * and anything else is wrapped: abc becomes "abc". A lone " character counts as already
	 * quoted.
	 */
	public static String convertToQuotedString(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}

		final int lastPos = string.length() - 1;
		if (lastPos < 0
				|| (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
			return string;
		}

		return "\"" + string + "\"";
	}
	
	/**
	 * Fills conf through the JellybeanMR2 helpers, links certificates from the profile or from
	 * files saved by an earlier call, then adds or updates the network; returns the network id, or
	 * -1 on failure.
	 */
	private int easJellyBeanMR2(WifiConfiguration conf, ArrayList<String> clesWifi, ArrayList<String> valeurWifi, 
			String ssid, boolean update, boolean disableWiFi) throws Exception{
		// These are the same bitsets as in the EAP branch of authentificationEncryption.
		conf.allowedKeyManagement.clear();
		conf.allowedKeyManagement.set(2);
		conf.allowedKeyManagement.set(3);
		conf.allowedProtocols.clear();
		conf.allowedProtocols.set(1);
		conf.allowedProtocols.set(0);
		conf.allowedAuthAlgorithms.clear();
		conf.allowedAuthAlgorithms.set(0);
		conf.allowedPairwiseCiphers.clear();
		conf.allowedPairwiseCiphers.set(2);
		conf.allowedPairwiseCiphers.set(1);
		conf.allowedGroupCiphers.clear();
		conf.allowedGroupCiphers.set(0);
		conf.allowedGroupCiphers.set(1);
		conf.allowedGroupCiphers.set(1);
		conf.allowedGroupCiphers.set(2);
		conf.allowedGroupCiphers.set(3);
		
		for(int i=0;i<clesWifi.size();i++){
			if(clesWifi.get(i).equals("EAPType")){
				if(Integer.parseInt(valeurWifi.get(i)) == PEAP){
					JellybeanMR2.setEapMethod(conf, PEAP);
				}
				if(Integer.parseInt(valeurWifi.get(i)) == TLS){
					JellybeanMR2.setEapMethod(conf, TLS);
				}
				if(Integer.parseInt(valeurWifi.get(i)) == TTLS){
					JellybeanMR2.setEapMethod(conf, TTLS);
				}
			}
			if(clesWifi.get(i).equals("AuthenticationPhase2")){
				// Unlike eap(), a Phase 2 value of NONE (0) is passed on explicitly.
				if(Integer.parseInt(valeurWifi.get(i)) == NONE){
					JellybeanMR2.setPhase2Method(conf, NONE);
				}
				if(Integer.parseInt(valeurWifi.get(i)) == PAP){
					JellybeanMR2.setPhase2Method(conf, PAP);
				}
				if(Integer.parseInt(valeurWifi.get(i)) == MSCHAP){
					JellybeanMR2.setPhase2Method(conf, MSCHAP);
				}
				if(Integer.parseInt(valeurWifi.get(i)) == MSCHAPV2){
					JellybeanMR2.setPhase2Method(conf, MSCHAPV2);
				}
				if(Integer.parseInt(valeurWifi.get(i)) == GTC){
					JellybeanMR2.setPhase2Method(conf, GTC);
				}
			}
			if(clesWifi.get(i).equals("Identity")){
				JellybeanMR2.setIdentity(conf, valeurWifi.get(i));
			}
			if(clesWifi.get(i).equals("Anonymous")){
				JellybeanMR2.setAnonymousIdentity(conf, valeurWifi.get(i));
			}			
			if(clesWifi.get(i).equals("NetworkKey")){
				JellybeanMR2.setPassword(conf, valeurWifi.get(i));
			}
			if(clesWifi.get(i).equals("HiddenNetwork")){
				conf.hiddenSSID = (Integer.parseInt(valeurWifi.get(i)) != 0);
			}
		}
		
		String cert = null;
		String certPass = null;
		String certIdentiteName = null;
		String useCert = null;
		String useCaCert = null;
		String caCertId = null;
		String caCertContent = null;
		
		// Collects the same certificate keys as installCertifWifi, except certType; the last
		// occurrence of each key wins.
		for(int i=0;i<clesWifi.size();i++){
			if(clesWifi.get(i).equals("certContent")){
				cert = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("clientCert")){
				cert = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("clientCertPwd")){
				certPass = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("certId")){
				certIdentiteName = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("useCert")){
				useCert = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("useCaCert")){
				useCaCert = valeurWifi.get(i);
			}
			if(clesWifi.get(i).equals("caCertId")){
				caCertId = valeurWifi.get(i);
			}			
			if(clesWifi.get(i).equals("caCertContent")){
				caCertContent = valeurWifi.get(i);
			}			
		}
		
		// equals is called on useCert and useCaCert, so both must be present. "1" selects linking;
		// both "0" links nothing. Missing content is reloaded from the .crt or .p12 file written
		// by an earlier link call and Base64-encoded, so the link methods can decode it the same
		// way.
		if(useCert.equals("0") && useCaCert.equals("1")){
			if(caCertContent == null){
				caCertContent= Base64.encodeFromFile(certWifiFile(ctx, caCertId+".crt").getAbsolutePath());
			}
			linkCertCa(conf, caCertContent, caCertId);
		}else if(useCert.equals("1") && useCaCert.equals("0")){
			if(cert == null){
				cert =Base64.encodeFromFile(certWifiFile(ctx, certIdentiteName+".p12").getAbsolutePath());
			}
			linkCertUser(conf, cert, certPass, certIdentiteName);
		}else if(useCert.equals("1") && useCaCert.equals("1")){
			if(caCertContent == null){
				caCertContent= Base64.encodeFromFile(certWifiFile(ctx, caCertId+".crt").getAbsolutePath());
			}
			if(cert == null){
				cert =Base64.encodeFromFile(certWifiFile(ctx, certIdentiteName+".p12").getAbsolutePath());
			}
			// The CA is linked before the client certificate; each link writes its file and
			// replaces its inventory entry.
			linkCertCa(conf, caCertContent, caCertId);
			linkCertUser(conf, cert, certPass, certIdentiteName);
		}
		
		int codRet;
		
		if(update)
			codRet = wm.updateNetwork(conf);
		else
			codRet = wm.addNetwork(conf);

		
		// The save result is ignored; only codRet decides success.
		wm.saveConfiguration();
		
		// When the manager rejects the profile, the inventory entries for both certificate ids are
		// removed.
		if (codRet == -1){
			ArrayList<CertificateInventoryEntry> certInvEntries = CertificateInventory.readAll(ctx, CertificateInventoryEntry.CERT_WIFI);
			for(CertificateInventoryEntry certInvEntry : certInvEntries){
				if(certInvEntry.getCertName().equals(caCertId) || certInvEntry.getCertName().equals(certIdentiteName)){
					CertificateInventory.remove(ctx, certInvEntry);
				}
			}
		}
		
		// Restart only for newly added hidden networks, as in authentificationEncryption.
		if ((conf.hiddenSSID) && (!update)) {
			cycleWiFi();
		}

		if (disableWiFi) {
			desactiveWifiLancher(wm);
		}

		return codRet;
	}
	
	/**
	 * Parses the decoded bytes with the X.509 factory, sets the result as the CA certificate,
	 * stores the bytes as <id>.crt and records a fingerprint.
	 */
	private void linkCertCa(WifiConfiguration conf, String ca, String id) throws Exception{
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		byte[] decoded = Base64.decode(ca);
		ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
		X509Certificate certX509 = (X509Certificate)certFactory.generateCertificate(bais);

		JellybeanMR2.setCaCertificate(conf, certX509);
		
		certFileCreate(id+".crt", decoded, ctx);
		
		// Hashes the same decoded input bytes that were written to the file, with SHA-1 and then
		// Base64.
		setInventoryCert(id, Base64.encodeBytes(digest.digest(Base64.decode(ca))));
	}
	
	/**
	 * Without a password, the PKCS12 is loaded with Cert.getOldPassword(id), which is how this
	 * method saves it. With a password it is loaded, re-stored under that derived password, and
	 * the re-encoded bytes replace decoded for the file.
	 */
	private void linkCertUser(WifiConfiguration conf, String userCert, String certPass, String id) throws Exception{
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		byte[] decoded = Base64.decode(userCert);
		ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		
		if (certPass == null) {
			ks.load(bais, Cert.getOldPassword(id));
		}else{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ks.load(bais, certPass.toCharArray());
			ks.store(baos, Cert.getOldPassword(id));
			baos.flush();
	        baos.close();
	        decoded =  baos.toByteArray();
		}

		// keeps the last alias of the keystore
		String alias = null;
		// An empty keystore leaves alias null, and the lookups below then receive null.
		for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); alias = aliases.nextElement()) { }
				
		// The private key is read with Cert.getOldPassword(id), so both branches above must leave
		// the store under that password.
		JellybeanMR2.setClientKeyEntry(conf, (PrivateKey)ks.getKey(alias, Cert.getOldPassword(id)), (X509Certificate)ks.getCertificate(alias));
		
		certFileCreate(id+".p12", decoded, ctx);
		
		// The fingerprint is SHA-1 of the certificate encoding, while linkCertCa hashes the whole
		// input.
		setInventoryCert(id, Base64.encodeBytes(digest.digest(ks.getCertificate(alias).getEncoded())));
	}
	
	/**
	 * mkdir creates only the last directory level. The file is overwritten, not appended, and read
	 * permission is then granted to the owner only.
	 */
	private static void certFileCreate(String nameCert, byte[] decoded, Context ctx) throws Exception{
		File directoryCertWifi = new File(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(ctx)+"/CertWifi");
		if(!directoryCertWifi.exists()){
			directoryCertWifi.mkdir();
		}
		// The name goes through certWifiFile, so an id that escapes the directory throws before
		// anything is written.
		File file = certWifiFile(ctx, nameCert);
		
		FileOutputStream fileWriter = new FileOutputStream(file, false);
		// decoded.length must be positive, because BufferedOutputStream rejects a size of zero.
		BufferedOutputStream out = new BufferedOutputStream(fileWriter, decoded.length);
		
		for(int j=0;j<decoded.length;j++){
			out.write(decoded[j]);
		}

		out.flush();
		out.close();
		file.setReadable(true, true);
	}
	
	/**
	 * Resolves nameCert inside <data dir>/data/<package>/CertWifi: "a.crt" gives CertWifi/a.crt,
	 * while "../x.crt" has a canonical path outside the directory and throws IOException.
	 */
	private static File certWifiFile(Context ctx, String nameCert) throws IOException{
		File directoryCertWifi = new File(Environment.getDataDirectory().getAbsolutePath()+"/data/"+Util.getPackageName(ctx)+"/CertWifi");
		File file = new File(directoryCertWifi, nameCert);
		if(!file.getCanonicalPath().startsWith(directoryCertWifi.getCanonicalPath() + File.separator)){
			throw new IOException("Invalid certificate name: " + nameCert);
		}
		return file;
	}
	
	/**
	 * Removing any entry for certId before adding keeps one inventory entry per id, holding the
	 * new fingerprint.
	 */
	private void setInventoryCert(String certId, String signCert){
		CertificateInventoryEntry cie = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_WIFI, certId, signCert);
		CertificateInventory.checkCertRemove(ctx, certId);
		CertificateInventory.add(ctx, cie);
	}
	
	/**
	 * Sets the enterprise fields of WifiConfiguration by reflection: each public field holds an
	 * object whose setValue(String) is looked up and invoked. Failures in the outer block are
	 * logged, and the partly filled conf is returned.
	 */
	private static WifiConfiguration eap(WifiConfiguration conf, 
											ArrayList<String> clesWifi, 
											ArrayList<String> valeurWifi,
											String aliasCertAgent,
											String typeCert,
											String aliasCertKeyStore,
											String aliasCAAgent){
		try {
			Class<?> objEap, objPhase2, objIdentify, objAnonymous, objPassword, objCaCert, objClientCert, objPrivateKey, objEngine, objEngineId, objKeyId;
			Method metEap, metPhase2, metIdentify, metAnonymous, metPassword, metCaCert, metClientCert, metPrivateKey, metEngine, metEngineId, metKeyId;
			Field fieldEap = WifiConfiguration.class.getField("eap");
			Field fieldPhase2 = WifiConfiguration.class.getField("phase2");
			Field fieldIdentify = WifiConfiguration.class.getField("identity");
			Field fieldAnonymous = WifiConfiguration.class.getField("anonymous_identity");
			Field fieldPassword = WifiConfiguration.class.getField("password");
			objEap = fieldEap.get(conf).getClass();
			objPhase2 = fieldPhase2.get(conf).getClass();
			objIdentify = fieldIdentify.get(conf).getClass();
			objAnonymous = fieldAnonymous.get(conf).getClass();
			objPassword = fieldPassword.get(conf).getClass();
			metEap = objEap.getDeclaredMethod("setValue", new Class[] {String.class});
			metPhase2 = objPhase2.getDeclaredMethod("setValue", new Class[] {String.class});
			metIdentify = objIdentify.getDeclaredMethod("setValue", new Class[] {String.class});
			metAnonymous = objAnonymous.getDeclaredMethod("setValue", new Class[] {String.class});
			metPassword = objPassword.getDeclaredMethod("setValue", new Class[] {String.class});
			
			logger.d("eap "+Util.SDK_VERSION);
			
			if(Util.SDK_VERSION >= 14){
				Field fieldCaCert = WifiConfiguration.class.getField("ca_cert");
				objCaCert = fieldCaCert.get(conf).getClass();
				metCaCert = objCaCert.getDeclaredMethod("setValue", new Class[] {String.class});
				
				// Any exception in this block, not only a missing engine field, sends control to
				// the catch below.
				try{
					//eapengine Used in EAP configuration
					Field fieldEngine = WifiConfiguration.class.getField("engine");
					objEngine = fieldEngine.get(conf).getClass();
					metEngine = objEngine.getDeclaredMethod("setValue", new Class[] {String.class});

					//if certcif and identity not empty use of both certif 
					if(!aliasCertAgent.equals("") && !aliasCAAgent.equals("")){
						Field fieldClientCert = WifiConfiguration.class.getField("client_cert");
						objClientCert = fieldClientCert.get(conf).getClass();
						metClientCert = objClientCert.getDeclaredMethod("setValue", new Class[] {String.class});
						metClientCert.invoke(fieldClientCert.get(conf), "keystore://USRCERT_"+ CertificateInventoryEntry.CERT_WIFI +"_"+aliasCertAgent);

						// engine "1", with engine_id "keystore" and key_id USRPKEY_…, points the
						// private key at the keystore entry for aliasCertAgent.
						metEngine.invoke(fieldEngine.get(conf), "1");

						Field fieldEngineId = WifiConfiguration.class.getField("engine_id");
						objEngineId = fieldEngineId.get(conf).getClass();
						metEngineId = objEngineId.getDeclaredMethod("setValue", new Class[] {String.class});
						metEngineId.invoke(fieldEngineId.get(conf), "keystore");

						Field fieldKeyId = WifiConfiguration.class.getField("key_id");
						objKeyId = fieldKeyId.get(conf).getClass();
						metKeyId = objKeyId.getDeclaredMethod("setValue", new Class[] {String.class});
						metKeyId.invoke(fieldKeyId.get(conf), "USRPKEY_"+ CertificateInventoryEntry.CERT_WIFI +"_"+aliasCertAgent);
						metCaCert.invoke(fieldCaCert.get(conf), "keystore://CACERT_"+ CertificateInventoryEntry.CERT_WIFI +"_"+aliasCAAgent);
						// only certif user
					}else if(typeCert != null && typeCert.equals("PKCS12")){
						metEngine.invoke(fieldEngine.get(conf), "1");

						Field fieldEngineId = WifiConfiguration.class.getField("engine_id");
						objEngineId = fieldEngineId.get(conf).getClass();
						metEngineId = objEngineId.getDeclaredMethod("setValue", new Class[] {String.class});
						metEngineId.invoke(fieldEngineId.get(conf), "keystore");

						Field fieldKeyId = WifiConfiguration.class.getField("key_id");
						objKeyId = fieldKeyId.get(conf).getClass();
						metKeyId = objKeyId.getDeclaredMethod("setValue", new Class[] {String.class});
						metKeyId.invoke(fieldKeyId.get(conf), "USRPKEY_"+ CertificateInventoryEntry.CERT_WIFI +"_"+aliasCertAgent);

					}else{
						// engine "0" means no keystore private key; a CA reference is set only
						// when a CA alias was given.
						metEngine.invoke(fieldEngine.get(conf), "0");

						if(!aliasCAAgent.equals("")){
							metCaCert.invoke(fieldCaCert.get(conf), "keystore://CACERT_"+ CertificateInventoryEntry.CERT_WIFI +"_"+aliasCAAgent);
						}
					}
				} catch (Exception e3){
					// no engine field: fall back to private_key / client_cert
					logger.e(e3.getMessage());
					Field fieldPrivateKey = WifiConfiguration.class.getField("private_key");
					objPrivateKey = fieldPrivateKey.get(conf).getClass();
					metPrivateKey = objPrivateKey.getDeclaredMethod("setValue", new Class[] {String.class});

					Field fieldClientCert = WifiConfiguration.class.getField("client_cert");
					objClientCert = fieldClientCert.get(conf).getClass();
					metClientCert = objClientCert.getDeclaredMethod("setValue", new Class[] {String.class});

					// With no identity alias and an empty keystore or CA alias, a single reference
					// is set: the private key for PKCS12, otherwise the CA. Otherwise the client
					// key and certificate come from the CERT_WIFI aliases when Check finds its
					// API, or from aliasCertKeyStore when it does not, and the CA reference is set
					// in both cases.
					if(aliasCertAgent.equals("") && (aliasCertKeyStore.equals("") || aliasCAAgent.equals(""))){
						if(typeCert != null && typeCert.equals("PKCS12")){
							if(Check.haveSamsungAPI(KernelService.getContext())){
								metPrivateKey.invoke(fieldPrivateKey.get(conf), "keystore://USRPKEY_"+CertificateInventoryEntry.CERT_WIFI+"_"+aliasCertAgent);
							}else{
								metPrivateKey.invoke(fieldPrivateKey.get(conf), "keystore://USRPKEY_"+aliasCertKeyStore);
							}
						}else{
							metCaCert.invoke(fieldCaCert.get(conf), "keystore://CACERT_"+CertificateInventoryEntry.CERT_WIFI+"_"+aliasCAAgent);
						}
					}else{
						if(Check.haveSamsungAPI(KernelService.getContext())){
							metPrivateKey.invoke(fieldPrivateKey.get(conf), "keystore://USRPKEY_"+CertificateInventoryEntry.CERT_WIFI+"_"+aliasCertAgent);
							metClientCert.invoke(fieldClientCert.get(conf), "keystore://USRCERT_"+CertificateInventoryEntry.CERT_WIFI+"_"+aliasCertAgent);
						}else{
							metPrivateKey.invoke(fieldPrivateKey.get(conf), "keystore://USRPKEY_"+aliasCertKeyStore);
							metClientCert.invoke(fieldClientCert.get(conf), "keystore://USRCERT_"+aliasCertKeyStore);
						}
						metCaCert.invoke(fieldCaCert.get(conf), "keystore://CACERT_"+CertificateInventoryEntry.CERT_WIFI+"_"+aliasCAAgent);
					}
				}
			}
			
			// Numeric codes become the names the fields expect: EAPType 0, 1 and 2 give PEAP, TLS
			// and TTLS, and phase 2 values 1 to 4 give PAP, MSCHAP, MSCHAPV2 and GTC. NONE sets
			// nothing.
			for(int i=0;i<clesWifi.size();i++){
				if(clesWifi.get(i).equals("EAPType")){
					if(Integer.parseInt(valeurWifi.get(i)) == PEAP){
						metEap.invoke(fieldEap.get(conf), "PEAP");
					}
					if(Integer.parseInt(valeurWifi.get(i)) == TLS){
						metEap.invoke(fieldEap.get(conf), "TLS");
					}
					if(Integer.parseInt(valeurWifi.get(i)) == TTLS){
						metEap.invoke(fieldEap.get(conf), "TTLS");
					}
				}
				if(clesWifi.get(i).equals("AuthenticationPhase2")){
					if(Integer.parseInt(valeurWifi.get(i)) == PAP){
						metPhase2.invoke(fieldPhase2.get(conf), "PAP");
					}
					if(Integer.parseInt(valeurWifi.get(i)) == MSCHAP){
						metPhase2.invoke(fieldPhase2.get(conf), "MSCHAP");
					}
					if(Integer.parseInt(valeurWifi.get(i)) == MSCHAPV2){
						metPhase2.invoke(fieldPhase2.get(conf), "MSCHAPV2");
					}
					if(Integer.parseInt(valeurWifi.get(i)) == GTC){
						metPhase2.invoke(fieldPhase2.get(conf), "GTC");
					}
				}
				if(clesWifi.get(i).equals("Identity")){
					metIdentify.invoke(fieldIdentify.get(conf), valeurWifi.get(i));
				}
				if(clesWifi.get(i).equals("Anonymous")){
					metAnonymous.invoke(fieldAnonymous.get(conf), valeurWifi.get(i));
				}			
				if(clesWifi.get(i).equals("NetworkKey")){
					metPassword.invoke(fieldPassword.get(conf), valeurWifi.get(i));
				}
			}
		} catch (NoSuchMethodException e) {
			// Each failure is logged and conf is still returned, so authentificationEncryption
			// saves whatever was set before the failure.
			logger.e(e.getMessage());
		} catch (NoSuchFieldException e) {
			logger.e(e.getMessage());
		} catch (IllegalArgumentException e) {
			// This also catches NumberFormatException from parseInt, which is a subclass.
			logger.e(e.getMessage());
		} catch (IllegalAccessException e) {
			logger.e(e.getMessage());
		} catch (InvocationTargetException e) {
			logger.e(e.getMessage());
		}
		return conf;
	}
	
	// disables wifi once no certificate installation is pending
	public static class ConfWifiSleepRunnable implements Runnable{
		
		/**
		 * Keeps its own reference, so it is unaffected when configure later replaces the static
		 * wm.
		 */
		private WifiManager wm;
		
		/**
		 * Package-private, so instances are created through desactiveWifiLancher or from within
		 * the package.
		 */
		ConfWifiSleepRunnable(WifiManager wm){
			this.wm = wm;
		}
		
		@Override
		public void run() {
			try {
				// Polls every 2 s until InstallCertificate.cwcfs is empty; even with an empty
				// queue, one 2 s sleep passes before Wi-Fi is turned off.
				while(true){
					Thread.sleep(2000);
					if(InstallCertificate.cwcfs.size() == 0)
						break;
				}
				logger.d("wifi disabled");
				wm.setWifiEnabled(false);
			} catch (InterruptedException e) {
				// An interruption ends the thread without disabling Wi-Fi.
				logger.d("thread wifi disabled interrupted");
			}
		}
		
	}
}
