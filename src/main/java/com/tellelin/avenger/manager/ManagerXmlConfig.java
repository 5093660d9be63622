/*
 * Applies one configuration command received from the server. The first command held by the
 * dynamic-data handler carries an XML provisioning document. ParsingXML turns it into a list of
 * names and a list of values, and the first characteristic name the scan recognises picks one
 * branch: uninstall, VPN, Wi-Fi, APN, certificates, restrictions, e-mail and more. Each branch
 * answers by constructing a Response with one of the ERROR_ codes and the command reference, or
 * hands the reference to a helper or activity that answers on its own. Static state in
 * KernelService is read and written along the way: the advanced-message flag, the in-progress
 * counter, the Wi-Fi hash table and the e-mail message pool. All of this runs from the
 * constructor.
 */
package com.tellelin.avenger.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.location.geofence.GeofenceServiceManager;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.seams.SEAMS;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.amazonmdm.CertificateAmazon;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.certificate.InstallCertificate;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.AdminUtil;
import com.tellelin.avenger.configuration.ConfigApn;
import com.tellelin.avenger.configuration.ConfigVpnAnyConnect;
import com.tellelin.avenger.configuration.ConfigWifi;
import com.tellelin.avenger.configuration.PackageDesinstallation;
import com.tellelin.avenger.configuration.Shortcut;
import com.tellelin.avenger.configuration.TouchDownActivate;
import com.tellelin.avenger.gui.NPNotification;
import com.tellelin.avenger.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.avenger.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.avenger.htcmdm.HtcMdmAvailabilityCheck;
import com.tellelin.avenger.htcmdm.op.Op_EasAccountAdd;
import com.tellelin.avenger.htcmdm.opresult.OpResult_EasAccountAdd;
import com.tellelin.avenger.samsungmdm.Apn;
import com.tellelin.avenger.samsungmdm.Apps;
import com.tellelin.avenger.samsungmdm.AuthenticationCAC;
import com.tellelin.avenger.samsungmdm.BlackWithList;
import com.tellelin.avenger.samsungmdm.Browser;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.samsungmdm.Container;
import com.tellelin.avenger.samsungmdm.ContainerBarrier;
import com.tellelin.avenger.samsungmdm.EnterpriseVpn;
import com.tellelin.avenger.samsungmdm.ExchangeActiveSync;
import com.tellelin.avenger.samsungmdm.Firewall;
import com.tellelin.avenger.samsungmdm.ISL;
import com.tellelin.avenger.samsungmdm.Kiosk;
import com.tellelin.avenger.samsungmdm.License;
import com.tellelin.avenger.samsungmdm.OSCP;
import com.tellelin.avenger.samsungmdm.Restriction;
import com.tellelin.avenger.samsungmdm.SSO;
import com.tellelin.avenger.samsungmdm.Seams;
import com.tellelin.avenger.samsungmdm.Security;
import com.tellelin.avenger.samsungmdm.Version;
import com.tellelin.avenger.samsungmdm.Vpn;
import com.tellelin.avenger.sonymdm.SecureSD;
import com.tellelin.avenger.xml.ParsingXML;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Objects of this class are single-use. The only entry point is the constructor, which does all
 * the work, so a new instance is built for each received command and nothing is called on it
 * afterwards.
 */
public class ManagerXmlConfig {
	
	/**
	 * Shared by every instance. The raw XML is logged only at debug level, and only after
	 * maskPasswords has blanked the secret values.
	 */
	static final Logger logger = Logger.getLogger("ManagerXmlConfig");
	
	/**
	 * Status codes sent back through Response together with the command reference. A few branches
	 * send the int a helper returns instead of one of these constants: the amazonmdm
	 * Restriction.apply result, Kiosk.configure and provisionFromPolicy.
	 */
	public static final int ERROR_SUCCESS = 0;
	// default error
	public static final int ERROR_DEFAULT = 1;
	// another e-mail configuration is already pending
	public static final int ERROR_BUSY = 2;
	// XML result requests are not handled
	public static final int ERROR_BAD_REQUEST = 3;
	// KNOX not available
	public static final int ERROR_NO_KNOX = 4;
	// unknown XML configuration
	public static final int ERROR_NOT_SUPPORTED = 5;
	// required MDM access missing
	public static final int ERROR_NOT_ALLOWED = 6;
	// configuration failed with an exception
	public static final int ERROR_EXCEPTION = 7;
	// no Samsung ELM on the device
	public static final int ERROR_NO_MDM = 8;

	/**
	 * Assigned once in the constructor before manager() runs. Every branch uses it for capability
	 * checks, system services and starting activities.
	 */
	private Context ctx = null;

	/**
	 * Channel used by every Response built in this class. It is also handed to License.configure,
	 * which answers through it itself.
	 */
	private SHTP shtp = null;

	/**
	 * Source of the command list. Only its first command is ever read.
	 */
	private DynamicDataHandler ddh = null;

	/**
	 * Runs the whole command synchronously on the calling thread, so construction does not finish
	 * until the chosen branch has answered or handed off. The handler cast and the get(0) in
	 * manager() sit outside its try block. A handler of another type, or an empty command list,
	 * therefore throws out of this constructor instead of being answered with an error code.
	 */
	public ManagerXmlConfig(Context ctx, SHTP shtp,
			DynamicDataHandler ddh) {

		
		// Incremented before anything else. The emailConfig branch reads this counter to decide
		// whether another configuration may still be in progress. This class only ever increments
		// it.
		KernelService.cptXmlAndActionTDStillCurrent ++;
		
		this.ctx = ctx;

		this.shtp = shtp;

		this.ddh = ddh;

		// Must come after the three fields are set, since manager() reads all of them straight
		// away.
		manager();
	}

	/**
	 * Main method to manage the request according to the type of dynamic data command
	 */
	private void manager() {

		// The dynamic data is assumed to carry an XmlConfigServiceHandler. Any other type fails
		// here with ClassCastException before error handling begins.
		XmlConfigServiceHandler xmlService = (XmlConfigServiceHandler) this.ddh.getDataHandler();
		
		List<XmlConfigCommand> cmdListService = xmlService.getCmdList();
		
		// Only the first command is processed. Any further entries in the list are ignored by this
		// class.
		XmlConfigCommand xmlConfCom = cmdListService.get(0);

		// Echoed unchanged in every Response and in every hand-off (activities, License, ISL, VPN
		// helpers), so the server can match the answer to this command.
		Long reference = xmlConfCom.getReference();
		logger.d("Reference "+ reference);

		
		// Set by a branch once it recognises its characteristic name. If the scan ends with it
		// still false, ERROR_NOT_SUPPORTED is sent. Some branches throw before setting it, for
		// example on a wrong container target. Those cases reach the catch and answer
		// ERROR_EXCEPTION instead.
		boolean isKnown=false;
		try{
			
			// Command codes 0 and 3 are the only ones handled, and they differ just in the static
			// messageXmlAdvenced flag: 0 clears it and 3 sets it. Any other code leaves the flag
			// alone, skips the whole block below and ends in the not-supported answer.
			if(xmlConfCom.getCommandCode() == 0)
				KernelService.messageXmlAdvenced = false;
			else if(xmlConfCom.getCommandCode() == 3)
				KernelService.messageXmlAdvenced = true;
			
			
			if (xmlConfCom.getCommandCode() == 0 || xmlConfCom.getCommandCode() == 3) {
				
				// A request that only asks for the result of an earlier XML configuration is
				// refused. Nothing is parsed or applied.
				if (xmlConfCom.isGetXmlResult()) {
					new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_BAD_REQUEST, reference);
					logger.w("XML config result not supported");
					return;
				}

				// The two flags choose the target independently. Both may be set, and several
				// branches test each one separately.
				boolean isContainer = xmlConfCom.isApplyOnContainer();
				
				boolean isContainerLight = xmlConfCom.isApplyOnContainerLight();
				
				
				// check knox
				if (isContainer) {
					// A full-container target needs the container API. Without it the command is
					// refused before the XML is even parsed. When the API is present, the
					// container is created on first use so later branches can assume it exists.
					if (!Check.haveKnoxAPI(ctx)) {
						new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NO_KNOX, reference);
						logger.w("KNOX not available");
						return;
					}
					if (!Container.exists(ctx)) {
						Container.create(ctx);
					}
				}
				
				// The light container target uses the SEAMS API. It is refused when the version
				// reported by Version.getKnoxVersionInt is below 5.
				if (isContainerLight) {
					logger.w("profile SEAMS detected");
					// check Knox 2.0 version before SEAMS import
					if (Version.getKnoxVersionInt(ctx) < 5) {
						new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NO_KNOX, reference);
						logger.w("KNOX 2.0 not available");
						return;
					}
					SEAMS seams = SEAMS.getInstance(ctx);
					int[] ids = seams.getSEContainerIDs();
					// A null ID array is treated the same as an empty one. In both cases a SEAMS
					// container is created, so at most one creation happens per command.
					if((ids==null) || (ids.length==0)){
						seams.createSEContainer();
					}
				}
				
				
				

				// Variables are substituted first. This substituted string is what gets parsed,
				// logged, hashed for Wi-Fi, passed to the AnyConnect activity and the geofence
				// policy, and sliced apart for e-mail.
				String stringXmlConfig = com.tellelin.avenger.Util
						.replaceVariables(KernelService.getContext(), xmlConfCom.getXmlContent(), true);

				// read() must run before getNom and getValeur. Those two getters expose what it
				// found, in document order.
				ParsingXML parseur = new ParsingXML(stringXmlConfig);

				// read the configuration
				parseur.read(KernelService.getContext());

				// storage des parametres et valeurs de la configuration dans
				// une liste
				ArrayList<String> nom = new ArrayList<String>();
				ArrayList<String> valeur = new ArrayList<String>();

				// The parser's own lists are used directly. Branches mutate them with nom.remove
				// and valeur.remove, so an entry removed in one branch is gone for the rest of the
				// scan. Most branches read valeur at the same index y as nom after dropping their
				// characteristic name from nom, so they rely on the two lists lining up index for
				// index once that name is gone.
				nom = parseur.getNom();
				valeur = parseur.getValeur();
				
				// for security reason, remove user id / password
				if (Logger.isDebugEnabled()) {
					// Only the logged copy is masked. stringXmlConfig keeps the real values for
					// the branches below.
					logger.d(maskPasswords(stringXmlConfig));
				}
				

				// Scans names until one matches a characteristic. Most branches end with break, so
				// one characteristic is applied per command. A few branches have no break:
				// copyAppContainer, samsungGenericVPN, samsungBlackWithList,
				// androidWorkAppRestriction, and emailConfig on the work-profile path. After those
				// the scan continues over the shortened list and may match another name.
				for (int i = 0; i < nom.size(); i++) {
					// After the marker is removed, every remaining name is taken as a package to
					// uninstall, and values are never read. A name equal to uninstall in any case
					// is skipped. Example: names [UnInstall, com.a, com.b] become [com.a, com.b],
					// and both packages are uninstalled.
					if (nom.get(i).equals("UnInstall")) {
						isKnown = true;
						nom.remove(i);
						// Three routes are tried in order: the Apps helper when haveSamsungAPI
						// passes (it also honours the container flag), then the amazonmdm Apps
						// helper, and finally the platform PackageManager. The first two answer
						// success as soon as their loop ends.
						if (Check.haveSamsungAPI(ctx)) {
							for (int y = 0; y < nom.size(); y++) {
								String pkg = nom.get(y);
								if (!pkg.equalsIgnoreCase("uninstall")) {
									logger.d("uninstalling " + pkg);
									Apps.uninstall(ctx, pkg, isContainer);
								}
							}
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						} else if (com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(ctx)) {
							for (int y = 0; y < nom.size(); y++) {
								String pkg = nom.get(y);
								if (!pkg.equalsIgnoreCase("uninstall")) {
									logger.d("uninstalling " + pkg);
									com.tellelin.avenger.amazonmdm.Apps.uninstall(ctx, pkg);
								}
							}
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						} else {
							// Fallback route. A package that PackageManager cannot find is logged
							// as already uninstalled and skipped.
							PackageManager packMan = ctx.getPackageManager();
							boolean somethingToDo = false;
							for (int y = 0; y < nom.size(); y++) {
								String pkg = nom.get(y);
								if (!pkg.equalsIgnoreCase("uninstall")) {
									logger.d("uninstalling " + pkg);
									try {
									  packMan.getPackageInfo(pkg, 0);
									} catch (PackageManager.NameNotFoundException e) {
									  logger.d(pkg + " already uninstalled");
									  continue;
									}
									somethingToDo = true;
									// Each present package gets its own request, carrying the
									// command reference and the loop index y as a long. This path
									// sends no Response itself once at least one request has been
									// made.
									PackageDesinstallation.request(ctx, pkg, reference, (long) y, true);
								}
							}
							// if no package has to be uninstalled, respond to server
							if(!somethingToDo){
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
							}
						}

						break;
					} else if (nom.get(i).equals("AnyConnectProfile")) {
						isKnown = true;
						nom.remove(i);
						String useCert = "";
						String certId = "";
						String clientCertBase64 = "";
						String clientCertPwd = "";
						String hostName = "";
						String hostAddress = "";

						for (int y = 0; y < nom.size(); y++) {
							String n = nom.get(y);
							if (n.equals("useCert"))
								useCert = valeur.get(y);
							else if (n.equals("certId"))
								certId = valeur.get(y);
							else if (n.equals("clientCert"))
								clientCertBase64 = valeur.get(y);
							else if (n.equals("clientCertPwd"))
								clientCertPwd = valeur.get(y);
							else if (n.equals("HostName"))
								hostName = valeur.get(y);
							else if (n.equals("HostAddress"))
								hostAddress = valeur.get(y);
						}

						Intent intentVpn = new Intent(ctx,	ConfigVpnAnyConnect.class);
						// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from
						// a context that is not an Activity.
						intentVpn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentVpn.putExtra("ref", reference);
						intentVpn.putExtra("xml", stringXmlConfig);
						intentVpn.putExtra("clientCertId", certId);
						intentVpn.putExtra("clientCertBase64", clientCertBase64);
						intentVpn.putExtra("clientCertPwd", clientCertPwd);
						intentVpn.putExtra("useCert", useCert);
						intentVpn.putExtra("hostName", hostName);
						intentVpn.putExtra("hostAddress", hostAddress);
						ctx.startActivity(intentVpn);
						break;
					} else if (nom.get(i).equals("samsungMDMLicenseKey")) {
						isKnown = true;
						nom.remove(i);
						// Without ELM on the device the answer is ERROR_NO_MDM. Otherwise
						// License.configure receives the channel and reference and answers through
						// them, so this branch sends nothing itself. A missing licenseKey passes
						// an empty string.
						if (!Check.isELMOnDevice(ctx)) {
							logger.w("No Samsung ELM");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NO_MDM, reference);
						} else {
							String key = "";
	
							for (int y = 0; y < nom.size(); y++) {
								String n = nom.get(y);
								if (n.equals("licenseKey"))
									key = valeur.get(y);
							}
	
							License.configure(shtp, ctx, key, reference);
						}
						break;
					} else if (nom.get(i).equals("copyAppContainer")) {
						// Knox container copy or SEAMS application management
						isKnown = true;
						nom.remove(i);
						// All remaining names are passed as the application list. With both
						// container flags set, two Responses are sent, one per target. With
						// neither flag the throw is caught below and ERROR_EXCEPTION is sent.
						// There is no break, so the scan carries on.
						if (Check.haveSamsungAPI(ctx)) {
							if (isContainer){
								if (Apps.copyAppInKnox(ctx,nom)){
									new Response(shtp,ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
								}else{
									new Response(shtp,ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);
								}
							}
							if (isContainerLight) {
								Seams seams = new Seams(ctx);
								// addApp returning 0 counts as success. Any other value maps to
								// ERROR_DEFAULT.
								if (seams.addApp(nom, 3) == 0){
									new Response(shtp,ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
								}else{
									new Response(shtp,ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);
								}
							}
							if (!isContainer && !isContainerLight) {
								throw new Exception("Cannot apply copyAppContainer to container");
							}
						} else {
							logger.w("Container application copy cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
					} else if (nom.get(i).equals("applicationUninstallPermissions")) {
						// The container check happens before isKnown is set. A container target
						// therefore ends in ERROR_EXCEPTION, not in not-supported.
						if (isContainer) {
							throw new Exception("Cannot apply applicationUninstallPermissions to container");
						}

						isKnown = true;
						String pkg = null;
						nom.remove(i);
						if (Check.haveSamsungAPI(ctx)) {
							// Names are read as a package followed by an allow entry: a non-allow
							// name becomes the current package, and the next allow applies to it.
							// The allow value is taken from the head of valeur with remove(0), not
							// by index, so values are consumed strictly in order. Example: names
							// [com.a, allow, com.b, allow] with values [1, 0] let com.a be
							// uninstalled and forbid it for com.b. An allow that comes before any
							// package name passes a null package.
							for (int y = 0; y < nom.size(); y++) {
								String n = nom.get(y);
								if (n.equalsIgnoreCase("allow")){
									boolean allow;
									if (Integer.parseInt(valeur.remove(0)) == 1 ){
										allow = true;
									}else{
										allow = false;
									}
									logger.d("uninstall permission for "+pkg+" "+allow);
									Apps.allowUninstall(ctx, pkg, allow);
								}
								else{
									pkg = n;
								}
							}
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						} else if (com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(ctx)) {
							// Same pairing and remove(0) consumption as the route above, applied
							// through the amazonmdm Apps helper.
							for (int y = 0; y < nom.size(); y++) {
								String n = nom.get(y);
								if (n.equalsIgnoreCase("allow")){
									boolean allow;
									if (Integer.parseInt(valeur.remove(0)) == 1 ){
										allow = true;
									}else{
										allow = false;
									}
									logger.d("uninstall permission for "+pkg+" "+allow);
									com.tellelin.avenger.amazonmdm.Apps.allowUninstall(ctx, pkg, allow);
								}
								else{
									pkg = n;
								}
							}
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						} else {
							logger.w("Cannot set application uninstall permission without MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}

						break;
					} else if (nom.get(i).equals("applicationEnableInKnox")) {
						// Mirror image of the uninstall-permission rule: this one is only valid on
						// a container target.
						if (!isContainer) {
							throw new Exception("Cannot apply applicationEnableInKnox outside of container");
						}

						isKnown = true;
						String pkg = null;
						nom.remove(i);
						if (Check.haveKnoxAPI(ctx)) {
							// Same package-then-allow pairing, with values consumed from the head
							// of valeur. Each pair turns the named package on or off inside the
							// container.
							for (int y = 0; y < nom.size(); y++) {
								String n = nom.get(y);
								if (n.equalsIgnoreCase("allow")){
									boolean allow;
									if (Integer.parseInt(valeur.remove(0)) == 1 ){
										allow = true;
									}else{
										allow = false;
									}
									logger.d("Knok enable "+pkg+" "+allow);
									Container.enableApp(ctx, pkg, allow);
								}
								else{
									pkg = n;
								}
							}
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						} else {
							logger.w("Cannot set application enablement without Samsung Knox access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}

						break;
					} else if (nom.get(i).equals("Wi-Fi")) {

						// The characteristic name is left in nom here. The code reads the SSID at
						// fixed position nom.get(2) and the key at valeur.get(4), so it depends on
						// the exact layout the parser produces for this characteristic.
						if (isContainer) {
							throw new Exception("Cannot apply Wi-Fi to container");
						}

						isKnown = true;

						boolean desactiverWifi = false;
						boolean confWifiExiste = false;
						boolean hachWifiExiste = false;

						WifiManager wm = (WifiManager) ctx
								.getSystemService(Context.WIFI_SERVICE);
						List<WifiConfiguration> l = new ArrayList<WifiConfiguration>();

						// The hash of the whole substituted XML identifies this Wi-Fi
						// configuration in KernelService.hashListWifi. In that fixed-size table, 0
						// marks a free slot.
						int hashXmlWifi = stringXmlConfig.hashCode();

						logger.d("wifi state : " + wm.getWifiState());
						// When Wi-Fi is off or turning off, it is switched on and polled up to 20
						// times with SHTP.Sleep(500) between polls. desactiverWifi records that it
						// should be turned back off later. If it is still not enabled after the
						// polling, the exception leads to ERROR_EXCEPTION.
						if ((wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
								|| (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLING)) {
							desactiverWifi = true;
						
							// Set WiFi enabled
							logger.d("wifi disabled");

							wm.setWifiEnabled(true);
							logger.d("wifi enable");
							int wifiLoop = 0;
							while (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED && wifiLoop < 20) {
								SHTP.Sleep(500);
								wifiLoop ++;
							}
							if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
								throw new Exception("Cannot start WiFi");
							}

						}

						// The configured-network list is read only after the enabling step above,
						// and l.size() assumes the list is not null.
						l = wm.getConfiguredNetworks();
						logger.d("size list conf wifi : " + l.size()+ " wifi state : " + wm.getWifiState());

						ConfigWifi cWifi = new ConfigWifi();

						// A stored network counts as already configured when three things hold.
						// Its SSID equals the XML SSID wrapped in double quotes. Its PSK or first
						// WEP key reads back as the masked *. And the XML key is not empty.
						// Example: XML SSID Office matches a stored SSID of "Office" with the
						// quotes.
						for (int x = 0; x < l.size(); x++) {
							WifiConfiguration conf = l.get(x);

							if (conf.SSID.equals("\"" + nom.get(2) + "\""))
								logger.d("ssid conf : " + conf.SSID
										+ "ssid arraylist : "+ nom.get(2));

							if (!valeur.get(4).equals(null))
								logger.d("wifi keys must be not empty");

							if (conf.preSharedKey != null
									&& conf.SSID.equals("\"" + nom.get(2) + "\"")
									&& conf.preSharedKey.equals("*")
									&& !valeur.get(4).equals("")) {

								confWifiExiste = true;
								logger.d("configuration wifi exist " + confWifiExiste);

								if (desactiverWifi)
									ConfigWifi.desactiveWifiLancher(wm);
							}

							if (conf.wepKeys[0] != null
									&& conf.SSID.equals("\"" + nom.get(2) + "\"")
									&& conf.wepKeys[0].equals("*")
									&& !valeur.get(4).equals("")) {

								confWifiExiste = true;
								logger.d("configuration wifi exist " + confWifiExiste);

								if (desactiverWifi)
									ConfigWifi.desactiveWifiLancher(wm);

							}
						}

						// hash wifi list on xml config
						for (int h = 0; h < KernelService.hashListWifi.length; h++) {
							if (KernelService.hashListWifi[h] == hashXmlWifi) {
								hachWifiExiste = true;

								if (desactiverWifi)
									ConfigWifi.desactiveWifiLancher(wm);

								logger.d("hash xml wifi exist : "
										+ KernelService.hashListWifi[h]);
								break;
							} else if (KernelService.hashListWifi[h] == 0) {
								KernelService.hashListWifi[h] = hashXmlWifi;

								logger.d("hash xml wifi add : "
										+ KernelService.hashListWifi[h]);
								break;
							}

						}

						// Both conditions are needed to skip reconfiguring. The network must
						// already be stored with a key, and the same XML must have been seen
						// before. Example: an identical command sent twice finds both on the
						// second run and answers success without calling configure.
						if (confWifiExiste && hachWifiExiste) {
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
							break;
						}

						// The result is handled as follows: -1 means failure, -2 means ConfigWifi
						// will finish asynchronously and answer on its own, and any other value
						// means success.
						int ret = cWifi.configure(nom, valeur, wm, desactiverWifi, ctx, hashXmlWifi, reference);

						// On failure, every slot holding this hash is cleared. The same XML is
						// then retried in full next time instead of being taken as already
						// applied.
						if (ret == -1) {
							for (int h1 = 0; h1 < KernelService.hashListWifi.length; h1++) {
								if (KernelService.hashListWifi[h1] == hashXmlWifi) {
									logger.d("hash xml wifi erase : "
											+ KernelService.hashListWifi[h1]);
									KernelService.hashListWifi[h1] = 0;
								}
							}
							logger.e("ERROR config wifi");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);
							break;
						}

						// respond success, unless asynchronous
						if (ret != -2) {
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						break;
					} else if (nom.get(i).equals("CM_GPRSentries")) {

						if (isContainer) {
							throw new Exception("Cannot apply CM_GPRSentries to container");
						}

						isKnown = true;

						TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

						// Without a SIM, the user sees a notification and the server gets
						// ERROR_DEFAULT. No APN is written.
						if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
							logger.d("ERROR sim card missing");
							NPNotification.errorNotification(ctx, ctx.getString(R.string.apn_warning));
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);
							break;
						}

						// Version.getSdkVersionInt chooses between two implementations. Apn's
						// createApn result decides the status. The older ConfigApn answers success
						// once configure returns. nom is not trimmed here, so both receive the
						// full lists, characteristic name included.
						if (Version.getSdkVersionInt(ctx) >= 7){
							Apn apn = new Apn(nom, valeur, ctx);
							if (apn.createApn())
								new Response(shtp, ServicesEnumeration.XML_CONFIG,ERROR_SUCCESS, reference);
							else
								new Response(shtp, ServicesEnumeration.XML_CONFIG,ERROR_DEFAULT, reference);
						}
						else{
							ConfigApn cApn = new ConfigApn(nom, valeur, ctx,	(TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));

							cApn.configure();

							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}

						break;
					} else if (nom.get(i).equals("gpsConfig")) {
						isKnown = true;
						nom.remove(i);

						// The geofence policy is read from the whole XML string rather than from
						// the lists. The service starts only if geofencing ends up enabled. The
						// status reflects setPolicy alone, not whether the service started.
						boolean geofenceResult = GeofencePolicyManager
								.setPolicy(ctx, stringXmlConfig);
						if (GeofenceServiceManager.isGeofenceEnabled(ctx)) {
							logger.d("starting geofence service manager");
							GeofenceServiceManager.start(ctx);
						}
						new Response(shtp, ServicesEnumeration.XML_CONFIG,
									geofenceResult ? ERROR_SUCCESS : ERROR_DEFAULT, reference);

						break;
					} else if (nom.get(i).equals("androidPasswordPolicy")) {
						if (isContainer) {
							throw new Exception("Cannot apply androidPasswordPolicy to container");
						}
						
						isKnown = true;
						// we removed the value in order to clean the arrays
						nom.remove(i);
						// Delegates to whichever provider EMMProviderFactory returns for this
						// context, passing the trimmed lists. Its boolean result becomes success
						// or ERROR_DEFAULT.
						boolean pwdResult = EMMProviderFactory.getEMMType(ctx).setPassword(ctx, null, nom, valeur, logger);
						new Response(shtp, ServicesEnumeration.XML_CONFIG, pwdResult ? ERROR_SUCCESS : ERROR_DEFAULT, reference);
						break;
					} else if (nom.get(i).equals("htcMdmEncryptSdCards")) {

						if (isContainer) {
							throw new Exception("Cannot apply htcMdmEncryptSdCards to container");
						}
						
						isKnown = true;
						// we removed the value in order to clean the arrays
						nom.remove(i);
						// The boolean from AdminUtil becomes success or ERROR_DEFAULT. The
						// container check above runs before isKnown is set.
						boolean pwdResult = AdminUtil.htcMdmEncryptSdCards(ctx, nom, valeur, logger);
						new Response(shtp, ServicesEnumeration.XML_CONFIG, pwdResult ? ERROR_SUCCESS : ERROR_DEFAULT, reference);
						break;
					} else if (nom.get(i).equals("sonyEncryption")) {
						if (isContainer) {
							throw new Exception("Cannot apply sonyEncryption to container");
						}

						isKnown = true;
						nom.remove(i);

						// Only an external entry with a non-zero value triggers SecureSD.encrypt.
						// A zero value does nothing, and success is sent either way. A non-numeric
						// value throws NumberFormatException and ends in ERROR_EXCEPTION.
						if (com.tellelin.avenger.sonymdm.Check.haveSonyAPI(ctx)){
							for (int y = 0; y < nom.size(); y++) {
								String n = nom.get(y);
								if (n.equals("external")){
									if (Integer.parseInt(valeur.get( y)) != 0) {
										SecureSD.encrypt(ctx);
									}
								}
							}
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						else {
							logger.w("Sony encryption configuration cannot be set without Sony MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					} else if (nom.get(i).equals("zdmCertificate")) {
						if (isContainer) {
							throw new Exception("Cannot apply zdmCertificate to container");
						}
						Intent intent;

						isKnown = true;
						nom.remove(i);

						String certId = null;
						String certFingerPrint = null;
						String certType  = null;
						String clientCertPwd = "";
						String b64certificate = null;

						byte[] decoded = null;

						// The intent is built before the route is chosen but is used only by the
						// platform fallback at the end.
						if (Util.SDK_VERSION >= 14) {
							intent = new Intent(ctx, InstallCertificate.class);
						} else {
							// Manage only 4.0 or upper
							new Response(shtp, ServicesEnumeration.XML_CONFIG,ERROR_DEFAULT, reference);
							break;
						}

						// Four names feed b64certificate: clientCert, clientContent, certContent
						// and caCertContent. Whichever of them appears last in the list wins. A
						// missing clientCertPwd stays an empty string, and the other fields stay
						// null.
						for (int y = 0; y < nom.size(); y++) {
							String n = nom.get(y);
							if (n.equals("certId")) {
								certId = valeur.get(y);
							} else if (n.equals("clientCertPwd")) {
								clientCertPwd = valeur.get(y);
							} else if (n.equals("certType")) {
								certType = valeur.get(y);
							} else if (n.equals("clientCert")) {
								b64certificate = valeur.get(y);
							} else if (n.equals("clientContent")) {
								b64certificate = valeur.get(y);
							} else if (n.equals("certContent")) {
								b64certificate = valeur.get(y);
							} else if (n.equals("caCertContent")) {
								// Caution in that case the certificate is put in a field other than certContent
								b64certificate = valeur.get(y);
							}else if (n.equals("fingerprint")) {
								certFingerPrint = valeur.get(y);
							}
						}
						if (b64certificate != null) {
							decoded = com.tellelin.avenger.android.util.Base64.decode(b64certificate);
						}
						// Decoded bytes are required on every route, even though the amazonmdm
						// route passes the Base64 text itself. A missing or empty certificate
						// throws and answers ERROR_EXCEPTION.
						if (decoded == null || decoded.length == 0){
							throw new Exception("Could not set user certificate for "+nom+" certifInstallSystem");
						}

						if (Check.haveSamsungAPI(ctx)) {
							// CertificateInventory.checkCertRemove runs with certId before each
							// install. A certType of PKCS12 selects the password-protected
							// install. Any other type, or none, installs the bytes as a CA
							// certificate.
							CertificateInventory.checkCertRemove(ctx, certId);
							if (certType != null && certType.equals("PKCS12"))
								Security.installPkcs12(ctx, certId, decoded, clientCertPwd, CertificateInventoryEntry.CERT_INSTALL);
							else
								Security.installCA(ctx, certId, decoded, CertificateInventoryEntry.CERT_INSTALL);
							new Response(shtp, ServicesEnumeration.XML_CONFIG,ERROR_SUCCESS, reference);
						} else if(com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(ctx)){
							CertificateInventory.checkCertRemove(ctx, certId);
							// The two install calls differ only in their last three flags. PKCS12
							// passes false, true, false; every other type passes true, false,
							// false.
							if (certType != null && certType.equals("PKCS12"))
								CertificateAmazon.install(ctx, certId,
										certId, null,
										b64certificate, b64certificate, null, 
										clientCertPwd, null, CertificateInventoryEntry.CERT_INSTALL, false, true, false);
							else
								CertificateAmazon.install(ctx, certId,
										certId, null,
										b64certificate, b64certificate, null, 
										clientCertPwd, null, CertificateInventoryEntry.CERT_INSTALL, true, false, false);
							new Response(shtp, ServicesEnumeration.XML_CONFIG,ERROR_SUCCESS, reference);
						} else {
							// Platform fallback. The InstallCertificate activity receives the
							// decoded bytes and the reference and answers later; this branch sends
							// no Response. Optional extras are added only when present, and an
							// empty password is left out.
							intent.putExtra(InstallCertificate.CERTIFICATE,decoded);
							intent.putExtra(InstallCertificate.CERTIFICAT_REFERENCE_RESPONSE,reference);
							
							if (certType != null)
								intent.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE, certType);
							if (!TextUtils.isEmpty(clientCertPwd))
								intent.putExtra(InstallCertificate.PASSWORD_CERTIFICAT,clientCertPwd);
							if (certId != null) {
								intent.putExtra(InstallCertificate.ID_CERTIFICAT,certId);
							}
							if (certFingerPrint != null) {
								intent.putExtra(InstallCertificate.CERTIFICAT_FINGERPRINT, certFingerPrint);
							}						

							// One certificate activity runs at a time. When
							// InstallCertificate.intentCerts is empty, the shared activity lock is
							// taken and the activity starts now. Otherwise the intent is queued in
							// that list.
							if (InstallCertificate.intentCerts.size() == 0) {
								// add the intent to be launched
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								TellelinHelper.getSharedActivityLock();
								ctx.startActivity(intent);
							} else {
								// add the intent to the list
								InstallCertificate.intentCerts.add(intent);
							}

						}

						break;
					}
					else if(nom.get(i).equals("samsungRestrictions")) {
						isKnown=true;

						nom.remove(i);

						if(Check.haveSamsungAPI(ctx)){

							// Uses reflection: each remaining name must be a field declared on
							// Restriction. Names starting with allow get a boolean, where any
							// non-zero value means true. Names starting with limit get a Long from
							// Long.decode, which also accepts hex (0x10 becomes 16). Any other
							// matching field keeps its default. Example: allowFoo with value 0
							// sets field allowFoo to false.
							Restriction cfg = new Restriction();
							Class c = cfg.getClass();
							for (int y = 0; y < nom.size(); y++) {
								try {
									String n = nom.get(y);
									// An unknown name is logged and skipped. f.set is used without
									// setAccessible, so a field this class cannot access throws
									// IllegalAccessException, which reaches the outer catch.
									Field f = c.getDeclaredField(n);
									if (n.startsWith("allow")) {
										f.set(cfg, Integer.parseInt(valeur.get(y)) != 0);
									} else if (n.startsWith("limit")) {
										f.set(cfg, Long.decode(valeur.get(y)));
									}
								} catch (NoSuchFieldException e) {
									logger.w("unknown restriction " + nom.get(y));
								}
							}

							// All collected fields are applied in one call, and success is sent as
							// soon as apply returns.
							Restriction.apply(ctx, cfg);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						else{
							logger.w("Samsung restrictions cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("amazonRestrictions")) {
						isKnown=true;

						nom.remove(i);

						if(com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(ctx)){

							com.tellelin.avenger.amazonmdm.Restriction cfg = 
									new com.tellelin.avenger.amazonmdm.Restriction();
							Class c = cfg.getClass();
							for (int y = 0; y < nom.size(); y++) {
								try {
									String n = nom.get(y);
									Field f = c.getDeclaredField(n);
									// Same reflection scheme as the restriction branch above, but
									// only allow names are set. The status is the int that the
									// amazonmdm Restriction.apply returns.
									if (n.startsWith("allow")) {
										f.set(cfg, Integer.parseInt(valeur.get(y)) != 0);
									}									
								} catch (NoSuchFieldException e) {
									logger.w("unknown restriction " + nom.get(y));
								}
							}

							int result = com.tellelin.avenger.amazonmdm.Restriction.apply(ctx, cfg);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, result, reference);
						}
						else{
							logger.w("Amazon restrictions cannot be set without Amazon MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungISL")) {
						isKnown=true;
						nom.remove(i);

						if(Check.haveSamsungAPI(ctx)){
							ArrayList<String> apps = new ArrayList<String>();
							// Collects every packageName value. An empty list answers
							// ERROR_DEFAULT. Otherwise ISL.addApplicationAndWatching gets the
							// reference, and no Response is sent here.
							for (int y = 0; y < nom.size(); y++) {
								String n = nom.get(y);
								if(n.equals("packageName")) apps.add(valeur.get(y));
							}
							if(!apps.isEmpty()){
								ISL.addApplicationAndWatching(apps, ctx, reference, isContainer);
							}
							else{
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);
							}
						}
						else{
							logger.w("Samsung ISL configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungSSO")) {
						isKnown=true;
						nom.remove(i);
						int ret=ERROR_DEFAULT;
						if(Check.haveSamsungAPI(ctx)){
							byte[] ssoKRB5 = null;
							byte[] ssoSAML = null;
							String ssoLOGO = null;
							String ssoNAME = null;

							String customerId = null;
							String type = null;
							List<String> packageName = new ArrayList<String>();



							// Both configuration files arrive as Base64 and are decoded to bytes.
							// The logo and name stay text. Repeated packageName entries accumulate
							// into the whitelist.
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);

								if (n.equals("SSO_KRB5_CONF_FILE")) {
									ssoKRB5 = com.tellelin.avenger.android.util.Base64.decode(valeur.get(y));
								}else if(n.equals("SSO_CUSTOMER_LOGO")){
									ssoLOGO = valeur.get(y);
								}else if(n.equals("SSO_CUSTOMER_NAME")){
									ssoNAME = valeur.get(y);
								}else if(n.equals("SSO_SAML_CONF_FILE")){
									ssoSAML = com.tellelin.avenger.android.util.Base64.decode(valeur.get(y));
								}else if(n.equals("customerId")){
									customerId = valeur.get(y);
								}else if(n.equals("type")){
									type = valeur.get(y);
								}else if(n.equals("packageName")){
									packageName.add(valeur.get(y));
								}

							}

							// install SSO
							if(SSO.installSso(isContainer, ctx)){
								// do SSO push
								ret = SSO.ssoPush(ctx, isContainer, reference, ssoKRB5, ssoSAML, ssoLOGO, ssoNAME);

								// The three steps are chained: install the SSO service, push its
								// configuration, then whitelist packages. Each step runs only if
								// the previous one succeeded: installSso must return true, then
								// ssoPush must return 0. ret starts at ERROR_DEFAULT, so a failed
								// install reports that code.
								if(ret == 0){
									//configure whitelisting
									ret = SSO.ssoWhiteListPackage(ctx, isContainer, type, customerId, packageName);
								}
							}
							if(ret==0)
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
							else
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);

						}
						else{
							logger.w("Samsung SSO configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("containerBarrier")) {
						isKnown=true;
						nom.remove(i);

						if(Check.haveSamsungAPI(ctx)){
							// The container check sits inside the capability test. Without
							// haveSamsungAPI the answer is ERROR_NOT_ALLOWED even on a
							// non-container target.
							if (!isContainer) {
								throw new Exception("Cannot apply containerBarrier outside of container");
							}

							ArrayList<String> appsImport = new ArrayList<String>();
							ArrayList<String> appsExport = new ArrayList<String>();
							ArrayList<String> appsSanitize = new ArrayList<String>();
							boolean result=false;
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								if(n.equals("importPackage")){
									appsImport.add(valeur.get(y));
								}else if(n.equals("exportPackage")){
									appsExport.add(valeur.get(y));
								}else if(n.equals("sanitizePackage")){
									appsSanitize.add(valeur.get(y));
								}
							}
							// Each non-empty list triggers one barrier call with its own action
							// text. The status reflects only the last call that ran. With no
							// package lists at all, result stays false and ERROR_DEFAULT is sent.
							if(!appsImport.isEmpty()){//import

								result = ContainerBarrier.appsBarrier(ctx, appsImport, "knox-import-data");

							}
							if(!appsExport.isEmpty()){//export
								result = ContainerBarrier.appsBarrier(ctx, appsExport, "knox-export-data");
							}
							if(!appsSanitize.isEmpty()){//sanitize
								result = ContainerBarrier.appsBarrier(ctx, appsSanitize, "knox-sanitize-data");
							}
							if(result)
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
							else
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);
						}
						else{
							logger.w("Samsung container Barrier configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("authenticationCACEmail")) {
						isKnown=true;
						nom.remove(i);

						if(Check.haveSamsungAPI(ctx)){
							boolean result;
							boolean enableCacEmail = false;
							String email= "";

							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								// enableCacEmail is true for any non-zero value. The e-mail
								// address defaults to empty, and the container flag decides where
								// the setting applies.
								if(n.equals("enableCacEmail")){
									enableCacEmail = Integer.parseInt(valeur.get(y)) != 0;
								}else if(n.equals("email")){
									email= valeur.get(y);
								}
							}

							//set CAC Email
							result = AuthenticationCAC.cacEmail(ctx, email, enableCacEmail, isContainer);

							if(result)
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
							else
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);
						}
						else{
							logger.w("Samsung authentication CACE mail configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungOscp")) {
						isKnown=true;
						nom.remove(i);
						boolean result = false;
						if(Check.haveSamsungAPI(ctx)){
							boolean enableOscp = false;
							String packageName = "";

							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								// If a name repeats, the last packageName seen is the one passed.
								// The flag is true for any non-zero value.
								if(n.equals("enableOscp")){
									enableOscp = Integer.parseInt(valeur.get(y)) != 0;
								}else if(n.equals("packageName")){
									packageName=valeur.get(y);
								}
							}
							//set OSCP
							result = OSCP.enableOcsp(ctx, enableOscp, packageName, isContainer);

							if(result)
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
							else
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);
						}
						else{
							logger.w("Samsung OSCP configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungFirewall")) {
						isKnown=true;
						nom.remove(i);

						if(Check.haveSamsungAPI(ctx)){
							List<String> allow = new ArrayList<String>();
							List<String> deny = new ArrayList<String>();
							List<String> reroute = new ArrayList<String>();
							List<String> url = new ArrayList<String>();
							String proxy = null;

							// allow, deny, reroute and url entries each accumulate in order. The
							// proxy keeps the last value seen, or null when none is given.
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								
								if(n.equals("allow")){
									allow.add(valeur.get(y));
								}else if(n.equals("deny")){
									deny.add(valeur.get(y));
								}else if(n.equals("reroute")){
									reroute.add(valeur.get(y));
								}else if(n.equals("url")){
									url.add(valeur.get(y));
								}else if(n.equals("proxy")){
									proxy=valeur.get(y);
								}
							}
							
							//Set All Firewall 
							Firewall.setAllowRules(ctx, allow, isContainer);
							// All five setters run every time, even with empty lists or a null
							// proxy. Their results are not checked, and success is sent once they
							// return. The URL rules take no container flag.
							Firewall.setDenyRules(ctx, deny, isContainer);
							Firewall.setRerouteRules(ctx, reroute, isContainer);
							Firewall.setProxyRule(ctx, proxy, isContainer);
							Firewall.setUrlRules(ctx, url);

							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						else{
							logger.w("Samsung firewall configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungKnoxPasswordPolicy")) {
						// Only valid on a container target. The check runs before isKnown is set.
						if (!isContainer) {
							throw new Exception("Cannot apply samsungKnoxPasswordPolicy outside of container");
						}

						isKnown=true;
						nom.remove(i);

						if(Check.haveKnoxAPI(ctx)){
							String requiredPasswordPattern = null;
							int minimumLength = 0;
							int maximumCharacterOccurrences = 0;
							int maximumCharacterSequenceLength = 0;
							int maximumFailedPasswordsForDeviceDisable = 0;
							int maximumNumericSequenceLength = 0;
							int maximumTimeToLock = 0;
							int minPasswordComplexChars = 0;
							int minimumCharacterChangeLength = 0;
							int passwordExpires = 0;
							int passwordHistory = 0;
							boolean passwordVisibilityEnabled=false;
							int maximumFailedPasswordsForWipeDevice = 0;


							List<String> forbiddenStrings= new ArrayList<String>();

							// Every setting defaults to 0, false or null when absent, and all of
							// them are passed in one call. Names starting with forbiddenString
							// accumulate in order. A non-numeric value for a numeric setting
							// throws and answers ERROR_EXCEPTION.
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);

								if(n.equals("requiredPasswordPattern")){
									requiredPasswordPattern = valeur.get(y);
								}else if(n.equals("minimumLength")){
									minimumLength = Integer.parseInt(valeur.get(y));
								}else if(n.equals("maximumCharacterOccurrences")){
									maximumCharacterOccurrences = Integer.parseInt(valeur.get(y));
								}else if(n.equals("maximumCharacterSequenceLength")){
									maximumCharacterSequenceLength = Integer.parseInt(valeur.get(y));
								}else if(n.equals("maximumFailedPasswordsForDeviceDisable")){
									maximumFailedPasswordsForDeviceDisable = Integer.parseInt(valeur.get(y));
								}else if(n.equals("maximumNumericSequenceLength")){
									maximumNumericSequenceLength = Integer.parseInt(valeur.get(y));
								}else if(n.equals("maximumTimeToLock")){
									maximumTimeToLock = Integer.parseInt(valeur.get(y));
								}else if(n.equals("minPasswordComplexChars")){
									minPasswordComplexChars = Integer.parseInt(valeur.get(y));
								}else if(n.equals("minimumCharacterChangeLength")){
									minimumCharacterChangeLength = Integer.parseInt(valeur.get(y));
								}else if(n.equals("maximumFailedPasswordsForWipeDevice")){
									maximumFailedPasswordsForWipeDevice = Integer.parseInt(valeur.get(y));
								}else if(n.equals("passwordExpires")){
									passwordExpires = Integer.parseInt(valeur.get(y));
								}else if(n.equals("passwordHistory")){
									passwordHistory = Integer.parseInt(valeur.get(y));
								}else if(n.equals("passwordVisibilityEnabled")){
									passwordVisibilityEnabled = Integer.parseInt(valeur.get(y)) != 0;
								}else if(n.startsWith("forbiddenString")){
									forbiddenStrings.add(valeur.get(y));
								}
							}
							// set Knox password policy
							Container.setPasswordPolicy(ctx, forbiddenStrings, 
									maximumCharacterOccurrences, 
									maximumCharacterSequenceLength, 
									maximumFailedPasswordsForDeviceDisable, 
									maximumNumericSequenceLength, 
									maximumTimeToLock, minPasswordComplexChars, 
									minimumCharacterChangeLength, passwordExpires, 
									passwordHistory, passwordVisibilityEnabled,
									requiredPasswordPattern, minimumLength, 
									maximumFailedPasswordsForWipeDevice);

							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						else{
							logger.w("Samsung firewall configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungEncryption")) {
						if (isContainer) {
							throw new Exception("Cannot apply samsungEncryption to container");
						}
						
						isKnown=true;
						nom.remove(i);

						if(Check.haveSamsungAPI(ctx)){
							// manage encryption
							for (int y = 0 ; y < nom.size() ; y++) {
								// internal passes target 1 and external passes target 2, each with
								// a boolean from a non-zero test. The two names are checked with
								// separate ifs, so each entry is handled on its own.
								String n = nom.get(y);
								if(n.equals("internal")){
									Security.setEncryption(ctx, 1, Integer.parseInt(valeur.get(y)) != 0);
								}
								if(n.equals("external")){
									Security.setEncryption(ctx, 2, Integer.parseInt(valeur.get(y)) != 0);
								}
							}
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						else{
							logger.w("Samsung encryption configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungVPN")) {
						if (isContainer) {
							throw new Exception("Cannot apply samsungVPN to container");
						}
						
						isKnown=true;
						nom.remove(i);

						if(Check.haveSamsungAPI(ctx)){
							String vpnName = "";
							String type = "";
							String host = "";
							String user = "";
							String password = "";
							String psk = "";
							Boolean pptpEncryption = false;

							boolean useCert = false;
							String certId = null;
							String certContent = null;
							String certPassword = "";
							String certCA = null;
							
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								
								if(n.equals("name")){
									vpnName = valeur.get(y);
								}else if(n.equals("type")){
									type = valeur.get(y);
								}else if(n.equals("host")){
									host = valeur.get(y);
								}else if(n.equals("user")){
									user = valeur.get(y);
								}else if(n.equals("password")){
									password = valeur.get(y);
								}else if(n.equals("psk")){
									psk = valeur.get(y);
								}else if(n.equals("pptpEncryption")){
									pptpEncryption = Integer.parseInt(valeur.get(y)) != 0;
								}else if (n.equals("useCert")) {
									useCert = Integer.parseInt(valeur.get(y)) != 0;
								} else if (n.equals("certId")) {
									certId = valeur.get(y);
								} else if (n.equals("clientCert")) {
									certContent = valeur.get(y);
								} else if (n.equals("clientCertPwd")) {
									certPassword = valeur.get(y);
								} else if (n.equals("caCert")) {
									certCA = valeur.get(y);
								} 
							}
							
							// L2TP_IPSEC_CRT is folded into L2TP_IPSEC before configuring.
							// Certificate use is then signalled only by the useCert flag. A
							// missing type stays an empty string.
							if (type.equals("L2TP_IPSEC_CRT"))
								type = "L2TP_IPSEC";
							
							// Success is sent as soon as Vpn.configure returns.
							Vpn.configure(ctx, vpnName, type, host, user, password, pptpEncryption,psk, 
									useCert, certContent, certId, certPassword, certCA);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						else{
							logger.w("Samsung VPN configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("amazonVPN")) {
						isKnown=true;
						nom.remove(i);

						if(com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(ctx)){
							String vpnName = "";
							String type = "";
							String host = "";
							String user = "";
							String password = "";

							String dns = "";
							String searchDomain = "";
							String routes = "";
							String l2tpSecret = "";
							String ipSecIdentifier = "";
							String ipSecPreSharedKey = "";
							
							boolean useClientCert = false;
							boolean useCaCert = false;
							boolean useServCert = false;
							
							String clientCertId = null;
							String clientCertBase64 = null;
							String clientCertPwd = "";
							String caCertBase64 = null;
							String caCertId = null;
							String servCertId = null;
							String servCertBase64 = null;
							String servCertPwd = "";
							
							// mppe stays null when the XML omits it, while the other flags default
							// to false. certContent and clientCert, and likewise caCertContent and
							// caCert, are alternative names for the same value, and the later one
							// wins.
							Boolean mppe = null;
							
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								
								if(n.equals("name")){
									vpnName = valeur.get(y);
								}else if(n.equals("type")){
									type = valeur.get(y);
								}else if(n.equals("host")){
									host = valeur.get(y);
								}else if(n.equals("user")){
									user = valeur.get(y);
								}else if(n.equals("password")){
									password = valeur.get(y);
								}
								else if(n.equals("dns")){
									dns = valeur.get(y);
								}else if(n.equals("searchDomain")){
									searchDomain = valeur.get(y);
								}
								else if(n.equals("routes")){
									routes = valeur.get(y);
								}else if(n.equals("l2tpSecret")){
									l2tpSecret = valeur.get(y);
								}else if(n.equals("ipSecIdentifier")){
									ipSecIdentifier = valeur.get(y);
								}else if(n.equals("ipSecPreSharedKey")){
									ipSecPreSharedKey = valeur.get(y);
								}else if(n.equals("mppe")){
									mppe = Integer.parseInt(valeur.get(y)) != 0;
								}else if (n.equals("useCert")) {
									useClientCert = Integer.parseInt(valeur.get(y)) != 0;
								}else if (n.equals("useCaCert")) {
									useCaCert = Integer.parseInt(valeur.get(y)) != 0;
								}else if (n.equals("useServCert")) {
									useServCert = Integer.parseInt(valeur.get(y)) != 0;
								}else if(n.equals("certId")) {
									clientCertId = valeur.get(y);
								} else if(n.equals("servCertId")) {
									servCertId = valeur.get(y);
								} else if(n.equals("servCertContent")) {
									servCertBase64 = valeur.get(y);
								} else if(n.equals("servCertPwd")) {
									servCertPwd = valeur.get(y);
								} else if (n.equals("certContent")) {
									clientCertBase64 = valeur.get(y);
								} else if(n.equals("clientCert")) {
									clientCertBase64 = valeur.get(y);
								} else if (n.equals("clientCertPwd")) {
									clientCertPwd = valeur.get(y);
								} else if (n.equals("caCertContent")) {
									caCertBase64 = valeur.get(y);
								} else if (n.equals("caCert")) {
									caCertBase64 = valeur.get(y);
								} else if (n.equals("caCertId")) {
									caCertId = valeur.get(y);
								}

							}
							
							// The reference is passed along to the helper, and this branch also
							// sends success as soon as the call returns.
							com.tellelin.avenger.amazonmdm.Vpn.configure(ctx, vpnName, type, host, user, 
									password, dns, searchDomain, routes,
									l2tpSecret, ipSecIdentifier, ipSecPreSharedKey, mppe,
									useClientCert, useCaCert, useServCert,
									clientCertId, caCertId, servCertId, 
									clientCertBase64, clientCertPwd, servCertPwd, 
									caCertBase64, servCertBase64, reference);							
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						else{
							logger.w("Amazon VPN configuration cannot be set without Amazon MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("shortcut")) {
						if (isContainer) {
							throw new Exception("Cannot apply shortcut to container");
						}
						
						isKnown=true;
						nom.remove(i);

						String label = "";
						String url = "";
						boolean delete = false;
						String icon = null;
						for (int y = 0 ; y < nom.size() ; y++) {
							String n = nom.get(y);
							if(n.equals("label")){
								label = valeur.get(y);
							}else if(n.equals("url")){
								url = valeur.get(y);
							}else if(n.equals("delete")){
								delete = Integer.parseInt(valeur.get(y)) != 0;
							}else if(n.equals("iconName")){
								icon = valeur.get(y);
							}
						}
						// A non-zero delete value removes shortcuts through Shortcut.deleteAll by
						// label and url. Otherwise a shortcut is created, with a null icon when
						// iconName is absent.
						if(delete){
							Shortcut.deleteAll(ctx, label, url);
						}
						else{
							Shortcut.create(ctx, label, url, icon);
						}
						new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						break;
					}
					
					else if (nom.get(i).equals("samsungGenericVPN")) {
						// container generic VPN
						if (!isContainer){
							// Thrown before isKnown is set. A non-container target therefore
							// answers ERROR_EXCEPTION.
							throw new Exception("Cannot apply samsungGenericVPN, container not create");
						}

						boolean useClientCert = false;
						String clientCertBase64 = "";
						String clientCertId = "";
						String clientCertPwd = "";

						boolean useCaCert = false;
						String caCertBase64 = "";
						String caCertId = "";

						String profile = null;

						// container per app VPN
						String packageAppVpn = null;

						isKnown=true;
						nom.remove(i);
						ArrayList<String> packageNamesPerVpn=new ArrayList<String>();

						// Names are matched exactly. Repeated packageNamesPerVpn entries
						// accumulate, and the list is bound to the same profile in the per-app
						// call below.
						for (int y = 0 ; y < nom.size() ; y++) {
							String n = nom.get(y);
							if(n.equals("profile")){
								profile = valeur.get(y);
							}else if (n.equals("useCert")) {
								useClientCert = Integer.parseInt(valeur.get(y)) != 0;
							}else if (n.equals("useCaCert")) {
								useCaCert = Integer.parseInt(valeur.get(y)) != 0;
							}else if (n.equals("certId")) {
								clientCertId = valeur.get(y);
							} else  if (n.equals("clientCert")) {
								clientCertBase64 = valeur.get(y);
							} else if (n.equals("clientCertPwd")) {
								clientCertPwd = valeur.get(y);
							} else if (n.equals("caCertId")) {
								caCertId = valeur.get(y);
							}else if (n.equals("caCert")) {
								caCertBase64 = valeur.get(y);
							}else if (n.equals("packageNamesPerVpn")) {
								packageNamesPerVpn.add(valeur.get(y));
							}
						}
						// Two calls share the profile and the reference: the container VPN profile
						// first, then the per-app binding. No Response is sent here, and there is
						// no break, so the scan continues.
						Vpn.configureVpnContainer(  ctx,
								profile, packageAppVpn,
								clientCertBase64, clientCertPwd, clientCertId, 
								caCertBase64, caCertId,
								reference);
						// container per app VPN
						Vpn.configureVpnPerAppContainer(  ctx,
								packageNamesPerVpn, profile,
								reference);
					}					
					else if (nom.get(i).equals("samsungEnterpriseVPN")) {

						isKnown=true;
						nom.remove(i);

						// Needs both haveSamsungAPI and isKnoxAPIOnDevice. If either is false, the
						// answer is ERROR_NOT_ALLOWED.
						if(Check.haveSamsungAPI(ctx) && Check.isKnoxAPIOnDevice(ctx)){
							EnterpriseVpn ev = new EnterpriseVpn();
							
							boolean useClientCert = false;
							String clientCertBase64 = null;
							String clientCertId = null;
							String clientCertPwd = "";

							boolean useCaCert = false;
							String caCertBase64 = null;
							String caCertId = null;
							
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								
								if (n.equals("name")) {
									ev.name = valeur.get(y);
								} else if(n.equals("type")){
									// String fields go through getWithNull, so empty values become
									// null. The name field is the exception and keeps an empty
									// string. Names starting with forwardRoute accumulate, and
									// integer fields throw on non-numeric text.
									ev.type = getWithNull(valeur, y);
								}else if(n.equals("host")){
									ev.host = getWithNull(valeur, y);
								}else if(n.equals("username")){
									ev.username = getWithNull(valeur, y);
								}else if(n.equals("password")){
									ev.password = getWithNull(valeur, y);
								}else if(n.equals("psk")){
									ev.psk = getWithNull(valeur, y);
								}else if(n.equals("groupname")){
									ev.groupname = getWithNull(valeur, y);
								}else if(n.equals("mobikeEnabled")){
									ev.mobikeEnabled = Integer.parseInt(valeur.get(y)) != 0;
								}else if(n.equals("pfs")){
									ev.pfs = Integer.parseInt(valeur.get(y)) != 0;
								}else if(n.equals("deadPeerDetect")){
									ev.deadPeerDetect = Integer.parseInt(valeur.get(y)) != 0;
								}else if(n.equals("isUserAuthEnabled")) {
									ev.isUserAuthEnabled = Integer.parseInt(valeur.get(y)) != 0;
								}else if (n.equals("iPSecIDType")) {
									ev.iPSecIDType = Integer.parseInt(valeur.get(y));
								}else if (n.equals("p1DHGroup")) {
									ev.p1DHGroup = Integer.parseInt(valeur.get(y));
								}else if (n.equals("p1Mode")) {
									ev.p1Mode = Integer.parseInt(valeur.get(y));
								}else if (n.equals("splitTunnelType")) {
									ev.splitTunnelType = Integer.parseInt(valeur.get(y));
								}else if (n.equals("suiteBType")) {
									ev.suiteBType = Integer.parseInt(valeur.get(y));
								}else if (n.equals("authMethod")) {
									ev.authMethod = Integer.parseInt(valeur.get(y));
								}else if (n.equals("ikeVersion")) {
									ev.ikeVersion = Integer.parseInt(valeur.get(y));
								}else if (n.startsWith("forwardRoute")) {
									ev.forwardRoutes.add(valeur.get(y));
								}else if (n.equals("useCert")) {
									useClientCert = Integer.parseInt(valeur.get(y)) != 0;
								}else if (n.equals("useCaCert")) {
									useCaCert = Integer.parseInt(valeur.get(y)) != 0;
								}else if (n.equals("certId")) {
									clientCertId = valeur.get(y);
								} else if (n.equals("clientCert")) {
									clientCertBase64 = valeur.get(y);
								} else if (n.equals("clientCertPwd")) {
									clientCertPwd = valeur.get(y);
								} else if (n.equals("caCertId")) {
									caCertId = valeur.get(y);
								} else if (n.equals("caCert")) {
									caCertBase64 = valeur.get(y);
								} else if (n.equals("backupServerEnabled")) {
									ev.backupServerEnabled = Integer.parseInt(valeur.get(y)) != 0;
								} else if (n.equals("backupVPNServer")) {
									ev.backupVPNServer = valeur.get(y);
								} else if (n.equals("isDefaultrouteEnabled")) {
									ev.isDefaultrouteEnabled = Integer.parseInt(valeur.get(y)) != 0;
								}
								else {
									// Unknown names are logged and ignored rather than rejected,
									// so a misspelt field silently keeps its default.
									logger.w("samsungEnterpriseVPN unknown field " + n);
								}
							}
							
							// The container flag is passed through, so the same branch serves both
							// targets. Success is sent once configure returns.
							EnterpriseVpn.configure(ctx, ev, 
									useClientCert, clientCertBase64, clientCertId, clientCertPwd,
									useCaCert, caCertBase64, caCertId,
									isContainer);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						else{
							logger.w("Samsung Enterprise VPN configuration cannot be set without Samsung Knox access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungEmailConfig")){
						isKnown=true;
						nom.remove(i);

						if(Check.haveSamsungAPI(ctx)){
							String email = "";
							String userId = "";
							String password = "";
							String domain = "";
							String server = "";
							// Most flags default to true. useCert and allowEmailSettings default
							// to false, and accid stays null unless given. The domain field is
							// read under the name domaine. accid uses Long.decode, so hex is
							// accepted.
							boolean useSSL = true;
							boolean acceptAllCertificates = true;
							boolean isDefault = true;
							boolean syncContacts = true;
							boolean syncCalendar = true;
							boolean useCert = false;
							boolean allowEmailSettings = false;
							Long accid = null;

							String clientCertBase64 = null;
							String clientCertId = null;
							String clientCertPwd = "";

							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								
								if(n.equals("email")){
									email = valeur.get(y);
								}else if(n.equals("userId")){
									userId = valeur.get(y);
								}else if(n.equals("password")){
									password = valeur.get(y);
								}else if(n.equals("domaine")){
									domain = valeur.get(y);
								}else if(n.equals("server")){
									server = valeur.get(y);
								}
								else if(n.equals("useSSL")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										useSSL = true;
									else
										useSSL = false;
								}
								else if(n.equals("acceptAllCertificates")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										acceptAllCertificates = true;
									else
										acceptAllCertificates = false;
								}
								else if(n.equals("isDefault")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										isDefault = true;
									else
										isDefault = false;
								}
								else if(n.equals("syncContacts")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										syncContacts = true;
									else
										syncContacts = false;
								}
								else if(n.equals("syncCalendar")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										syncCalendar = true;
									else
										syncCalendar = false;
								}
								else if( n.equals("useCert")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										useCert = true;
									else
										useCert = false;
								}
								else if (n.equals("certId")) {
									clientCertId = valeur.get(y);
								} else if (n.equals("clientCert")) {
									clientCertBase64 = valeur.get(y);
								} else if (n.equals("clientCertPwd")) {
									clientCertPwd = valeur.get(y);
								}								
								else if(n.equals("allowEmailSettings")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										allowEmailSettings = true;
									else
										allowEmailSettings = false;
								}
								else if(n.equals("accid")){
									accid = Long.decode(valeur.get(y));
								}

							}

							// The final false is passed as it stands. Success is sent once
							// configure returns, with no check of its outcome.
							ExchangeActiveSync.configure(ctx, email,
									userId, domain, server, password, 
									useSSL, acceptAllCertificates, 
									isDefault, syncContacts, 
									syncCalendar, useCert, 
									clientCertBase64, clientCertId, clientCertPwd,
									isContainer, allowEmailSettings, accid, false);

							new Response(shtp, ServicesEnumeration.XML_CONFIG,ERROR_SUCCESS, reference);
						}
						else{
							logger.w("Samsung e-mail configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungBrowser")){
						isKnown=true;
						nom.remove(i);

						if(Check.haveSamsungAPI(ctx)){
							// All disable flags default to false, and proxy, port and url default
							// to empty strings. Each flag is true for any non-zero value.
							boolean disableBrowser = false;
							boolean disablePopup = false;
							boolean disableJavascript = false;
							boolean disableCookies = false;
							boolean disableAutofill = false;
							boolean forceFraudWarning = false;
							String proxy = "";
							String port = "";
							String url = "";
							
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								
								if(n.equals("disableBrowser")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										disableBrowser = true;
									else
										disableBrowser = false;
								}else if(n.equals("disablePopup")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										disablePopup = true;
									else
										disablePopup = false;
								}else if(n.equals("disableJavascript")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										disableJavascript = true;
									else
										disableJavascript = false;
								}else if(n.equals("disableCookies")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										disableCookies = true;
									else
										disableCookies = false;
								}else if(n.equals("disableAutofill")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										disableAutofill = true;
									else
										disableAutofill = false;
								}else if(n.equals("forceFraudWarning")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										forceFraudWarning = true;
									else
										forceFraudWarning = false;
								}else if(n.equals("port")){
									port = valeur.get(y);
								}else if(n.equals("url")){
									url = valeur.get(y);
								}else if(n.equals("proxy")){
									proxy = valeur.get(y);
								}
							}
							
							Browser.configure(ctx, isContainer, disableBrowser, disablePopup, disableJavascript, disableCookies,
									disableAutofill, forceFraudWarning, url, port, proxy);
							
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
						}
						else{
							logger.w("Samsung browser configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("samsungBlackWithList")){
						isKnown=true;
						nom.remove(i);
						ArrayList <String> addUuidsBlackList = new ArrayList <String>();
						ArrayList <String> addUuidsWhiteList = new ArrayList <String>();
						ArrayList <String> removeUuidsWhiteList = new ArrayList <String>();
						ArrayList <String> removeUuidsBlackList = new ArrayList <String>();

						ArrayList <String> addDevicesBlackList = new ArrayList <String>();
						ArrayList <String> addDevicesWhiteList = new ArrayList <String>();
						ArrayList <String> removeDevicesWhiteList = new ArrayList <String>();
						ArrayList <String> removeDevicesBlackList = new ArrayList <String>();

						ArrayList <String> addAccountsAddBlackList = new ArrayList <String>();
						ArrayList <String> addAccountsAddWhiteList = new ArrayList <String>();
						ArrayList <String> addAccountsRemoveBlackList = new ArrayList <String>();
						ArrayList <String> addAccountsRemoveWhiteList = new ArrayList <String>();

						ArrayList <String> removeAccountsAddWhiteList = new ArrayList <String>();
						ArrayList <String> removeAccountsAddBlackList = new ArrayList <String>();
						ArrayList <String> removeAccountsRemoveWhiteList = new ArrayList <String>();
						ArrayList <String> removeAccountsRemoveBlackList = new ArrayList <String>();

						ArrayList <String> addAppPackageNameToBlackList = new ArrayList <String>();
						ArrayList <String> addAppPackageNameToWhiteList = new ArrayList <String>();
						ArrayList <String> removeAppPackageNameFromBlackList = new ArrayList <String>();
						ArrayList <String> removeAppPackageNameFromWhiteList = new ArrayList <String>();

						ArrayList <String> addAppNotifPackageNameToBlackList = new ArrayList <String>();
						ArrayList <String> addAppNotifPackageNameToWhiteList = new ArrayList <String>();
						ArrayList <String> removeAppNotifPackageNameFromBlackList = new ArrayList <String>();
						ArrayList <String> removeAppNotifPackageNameFromWhiteList = new ArrayList <String>();

						String typeAddAccountsAddBlackList = null;
						String typeAddAccountsAddWhiteList = null;
						String typeAddAccountsRemoveBlackList = null;
						String typeAddAccountsRemoveWhiteList = null;


						String typeRemoveAccountsAddWhiteList = null;
						String typeRemoveAccountsAddBlackList = null;
						String typeRemoveAccountsRemoveWhiteList = null;
						String typeRemoveAccountsRemoveBlackList = null;

						// The lists are filled only when the capability test passes. Without it,
						// the answer is ERROR_NOT_ALLOWED.
						if(Check.haveSamsungAPI(ctx)){

							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);

								if(n.equals("typeAddAccountsAddBlackList")){
									typeAddAccountsAddBlackList = valeur.get(y);
								}else if(n.equals("typeAddAccountsAddWhiteList")){
									typeAddAccountsAddWhiteList = valeur.get(y);
								}
								else if(n.equals("typeAddAccountsRemoveBlackList")){
									typeAddAccountsRemoveBlackList = valeur.get(y);
								}
								else if(n.equals("typeAddAccountsRemoveWhiteList")){
									typeAddAccountsRemoveWhiteList = valeur.get(y);
								}
								else if(n.equals("typeRemoveAccountsAddWhiteList")){
									typeRemoveAccountsAddWhiteList = valeur.get(y);
								}
								else if(n.equals("typeRemoveAccountsAddBlackList")){
									typeRemoveAccountsAddBlackList = valeur.get(y);
								}
								else if(n.equals("typeRemoveAccountsRemoveWhiteList")){
									typeRemoveAccountsRemoveWhiteList = valeur.get(y);
								}
								else if(n.equals("typeRemoveAccountsRemoveBlackList")){
									typeRemoveAccountsRemoveBlackList = valeur.get(y);
								}
								else if(n.equals("addUuidsBlackList")){
									addUuidsBlackList.add(valeur.get(y));
								}
								else if(n.equals("addUuidsWhiteList")){
									addUuidsWhiteList.add(valeur.get(y));
								}
								else if(n.equals("removeUuidsWhiteList")){
									removeUuidsWhiteList.add(valeur.get(y));
								}
								else if(n.equals("removeUuidsBlackList")){
									removeUuidsBlackList.add(valeur.get(y));
								}
								else if(n.equals("addDevicesBlackList")){
									addDevicesBlackList.add(valeur.get(y));
								}
								else if(n.equals("addDevicesWhiteList")){
									addDevicesWhiteList.add(valeur.get(y));
								}
								else if(n.equals("removeDevicesWhiteList")){
									removeDevicesWhiteList.add(valeur.get(y));
								}
								else if(n.equals("removeDevicesBlackList")){
									removeDevicesBlackList.add(valeur.get(y));
								}
								else if(n.equals("addAccountsAddBlackList")){
									addAccountsAddBlackList.add(valeur.get(y));
								}
								else if(n.equals("addAccountsAddWhiteList")){
									addAccountsAddWhiteList.add(valeur.get(y));
								}
								else if(n.equals("addAccountsRemoveBlackList")){
									addAccountsRemoveBlackList.add(valeur.get(y));
								}
								else if(n.equals("addAccountsRemoveWhiteList")){
									addAccountsRemoveWhiteList.add(valeur.get(y));
								}
								else if(n.equals("removeAccountsAddWhiteList")){
									removeAccountsAddWhiteList.add(valeur.get(y));
								}
								else if(n.equals("removeAccountsAddBlackList")){
									removeAccountsAddBlackList.add(valeur.get(y));
								}
								else if(n.equals("removeAccountsRemoveWhiteList")){
									removeAccountsRemoveWhiteList.add(valeur.get(y));
								}
								else if(n.equals("removeAccountsRemoveBlackList")){
									removeAccountsRemoveBlackList.add(valeur.get(y));
								}
								else if(n.equals("addAppPackageNameToBlackList")){
									addAppPackageNameToBlackList.add(valeur.get(y));
								}
								else if(n.equals("addAppPackageNameToWhiteList")){
									addAppPackageNameToWhiteList.add(valeur.get(y));
								}
								else if(n.equals("removeAppPackageNameFromBlackList")){
									removeAppPackageNameFromBlackList.add(valeur.get(y));
								}
								else if(n.equals("removeAppPackageNameFromWhiteList")){
									removeAppPackageNameFromWhiteList.add(valeur.get(y));
								}
								else if(n.equals("addAppNotifPackageNameToBlackList")){
									addAppNotifPackageNameToBlackList.add(valeur.get(y));
								}
								else if(n.equals("addAppNotifPackageNameToWhiteList")){
									addAppNotifPackageNameToWhiteList.add(valeur.get(y));
								}
								else if(n.equals("removeAppNotifPackageNameFromBlackList")){
									removeAppNotifPackageNameFromBlackList.add(valeur.get(y));
								}
								else if(n.equals("removeAppNotifPackageNameFromWhiteList")){
									removeAppNotifPackageNameFromWhiteList.add(valeur.get(y));
								}
							}
							
							// A version below 7 throws before any step runs. The later version
							// checks come after steps have already been applied.
							if(Version.getSdkVersionInt(ctx)<7){
								throw new Exception("samsungBlackWithList bluetouth needs Samsung MDM 5");
							}
							// configure Blue touth profil
							boolean result = BlackWithList.configureBluetooth(ctx, addUuidsBlackList, addUuidsWhiteList, removeUuidsWhiteList, removeUuidsBlackList, addDevicesBlackList, addDevicesWhiteList, removeDevicesWhiteList, removeDevicesBlackList);
							// The Bluetooth and account results are only logged. result is
							// overwritten by each step, so the status depends on
							// configureApplication alone. There is no break after this branch.
							logger.d("Result configureBlueTouth "+result);

							//	configure Accounts profile
							if(Version.getSdkVersionInt(ctx)<5){
								throw new Exception("samsungBlackWithList Account needs knox 2.0");
							}
							if(Version.getSdkVersionInt(ctx)<7){
								throw new Exception("samsungBlackWithList bluetouth needs Samsung MDM 5");
							}
							result =BlackWithList.configureAccount(ctx, typeAddAccountsAddBlackList, addAccountsAddBlackList, typeAddAccountsAddWhiteList,
									addAccountsAddWhiteList, typeAddAccountsRemoveBlackList, addAccountsRemoveBlackList, 
									typeAddAccountsRemoveWhiteList, addAccountsRemoveWhiteList, typeRemoveAccountsAddWhiteList, 
									removeAccountsAddWhiteList, typeRemoveAccountsAddBlackList, removeAccountsAddBlackList, 
									typeRemoveAccountsRemoveWhiteList, removeAccountsRemoveWhiteList, typeRemoveAccountsRemoveBlackList, 
									removeAccountsRemoveBlackList, isContainer);
							logger.d("Result configueAccount "+result);
							
							//	configure Application profile
							if(Version.getSdkVersionInt(ctx)<5){
								throw new Exception("samsungBlackWithList Account needs knox 2.0");
							}
							result = BlackWithList.configureApplication(ctx, addAppPackageNameToBlackList, addAppPackageNameToWhiteList, removeAppPackageNameFromBlackList, removeAppPackageNameFromWhiteList, addAppNotifPackageNameToBlackList, addAppNotifPackageNameToWhiteList, removeAppNotifPackageNameFromBlackList, removeAppNotifPackageNameFromWhiteList, isContainer);
							logger.d("Result configureApplication "+result);

							if(result){
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_SUCCESS, reference);
							}
							else{
								new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_DEFAULT, reference);
							}
						}
						else{
							logger.w("Samsung Black White List configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
					}
					else if(nom.get(i).equals("samsungKioskMod")){
						// Not allowed on a container target. The check runs before isKnown is set,
						// so this throw answers ERROR_EXCEPTION.
						if (isContainer){
							throw new Exception("Cannot apply samsungKioskMod to container");
						}
						isKnown=true;
						nom.remove(i);

	
						if(Check.haveSamsungAPI(ctx)){ 
							// Versions below 3 throw and answer ERROR_EXCEPTION. Names starting
							// with shortcut collect application entries in order, and the three
							// bar flags plus multi-window default to allowed.
							if(Version.getSdkVersionInt(ctx)<3){
								throw new Exception("samsungKioskMod needs MDM v3.0");
							}
							boolean enable = false;
							String launcherPackage= null;
							boolean allowNavigationBar=true;
							boolean allowStatusBar=true;
							boolean allowSystemBar=true;
							boolean allowTaskManager=true;
							String password="";
							ArrayList <String> apps=new ArrayList<String>();
							String phone = "";
							boolean useHomeWallpaper = false;
							boolean useLockWallpaper = false;
							String homeWallpaper = null;
							String lockWallpaper = null;
							boolean allowMultiWindowMode = true;
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								if(n.equals("enable")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										enable = true;
									else
										enable = false;
								}else if(n.equals("allowNavigationBar")){		
									if (Integer.parseInt(valeur.get(y)) != 0)
										allowNavigationBar = true;
									else
										allowNavigationBar = false;										
								}else if(n.equals("allowStatusBar")){	
									if (Integer.parseInt(valeur.get(y)) != 0)
										allowStatusBar = true;
									else
										allowStatusBar = false;										
								}else if(n.equals("allowSystemBar")){	
									if (Integer.parseInt(valeur.get(y)) != 0)
										allowSystemBar = true;
									else
										allowSystemBar = false;										
								}else if(n.equals("allowTaskManager")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										allowTaskManager = true;
									else
										allowTaskManager = false;										
								}else if(n.equals("password")){
									password=valeur.get(y);
								}else if(n.equals("launcherPackage")){
									launcherPackage=valeur.get(y);
								}
								else if(n.startsWith("shortcut")){
									apps.add(valeur.get(y));
								}									
								else if (n.equals("useHomeWallpaper")) {
									useHomeWallpaper = Integer.parseInt(valeur.get(y)) != 0;
								}
								else if (n.equals("useLockWallpaper")) {
									useLockWallpaper = Integer.parseInt(valeur.get(y)) != 0;
								}
								else if (n.equals("homeImgFileName")) {
									homeWallpaper = valeur.get(y);
								}									
								else if (n.equals("lockImgFileName")) {
									lockWallpaper = valeur.get(y);
								}
								else if (n.equals("emergencyPhoneNumber")) {
									phone = valeur.get(y);
								}
								else if (n.equals("allowMultiWindowMode")) {
									if (Integer.parseInt(valeur.get(y)) != 0)										
										allowMultiWindowMode = true;
									else
										allowMultiWindowMode = false;
								}
							}

							// A wallpaper file name is kept only when its matching use flag is
							// non-zero. A file name on its own is ignored.
							if(!useHomeWallpaper) homeWallpaper=null;
							if(!useLockWallpaper) lockWallpaper=null;

							
							// The int returned by Kiosk.configure is sent as the status without
							// being mapped to an ERROR_ code.
							int rc = Kiosk.configure(ctx,enable,launcherPackage,allowNavigationBar,allowStatusBar,allowSystemBar,allowTaskManager,apps,password,phone, 
									homeWallpaper, lockWallpaper, allowMultiWindowMode);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, rc, reference);
						}
						else{
							logger.w("Samsung kiosk mode cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}
					else if (nom.get(i).equals("htcMdmEmailConfig")){

						if (isContainer){
							throw new Exception("Cannot apply htcMdmEmailConfig to container");
						}
						isKnown=true;

						nom.remove(i);

						IZpHtcMdmExecutor htcExec = null;
						// The executor is loaded only after checkForHtcAPI passes. A null
						// executor, from either step, leads to ERROR_NOT_ALLOWED.
						if (HtcMdmAvailabilityCheck.checkForHtcAPI()){
							htcExec = HtcMdmExecutorLoader.load(ctx);
						}
						if (htcExec != null) {
							// The remembered accounts are logged before and after the attempt, so
							// the log shows whether this e-mail was added.
							htcExec.logRememberedEasAccounts(ctx);
							String htcMdmConfigDisplayName = "";
							String email= "";
							String userId = "";
							String password = "";
							String domain = "";
							String server = "";
							boolean useSSL = true;
							for (int y = 0 ; y < nom.size() ; y++) {
								String n = nom.get(y);
								if(n.equals("email")){
									email = valeur.get(y);
								}else if(n.equals("userId")){
									userId = valeur.get(y);
								}else if(n.equals("password")){
									password = valeur.get(y);
								}else if(n.equals("domaine")){
									domain = valeur.get(y);
								}else if(n.equals("server")){
									server = valeur.get(y);
								}else if(n.equals("useSSL")){
									if (Integer.parseInt(valeur.get(y)) != 0)
										useSSL = true;
									else
										useSSL = false;	
								}else if(n.equals("htcMdmConfigDisplayName")) {
									htcMdmConfigDisplayName=valeur.get(y);
								}
							}
							
							// The operation is filled with all parsed fields; absent fields stay
							// empty strings and useSSL stays true. It then runs synchronously
							// through perform().
							Op_EasAccountAdd op = htcExec.createOp_EasAccountAdd(); 
							op.setParm_DisplayName(htcMdmConfigDisplayName);
							op.setParm_UserName(userId);
							op.setParm_DomainName(domain);
							op.setParm_Password(password);
							op.setParm_EmailAddress(email);
							op.setParm_ServerAddress(server);
							op.setParm_UseSsl(useSSL);
							
							OpResult_EasAccountAdd result = op.perform();

							logger.i("Done with attempt to configure e-mail with HTC MDM, result, timed-out: " + result.opFailedDueToTimeout() + ", success: " + result.opWasSuccessful() + ", failure: " + result.opWasFailure() + ", inited: " + result.opWasInitiated() + ", error: " + result.getResult_ErrorCondition() + ", added: " + result.getResult_AccountAdded());
							// The account is remembered only when opWasSuccessful is true. The
							// status sent to the server uses getResult_AccountAdded instead.
							if (result.opWasSuccessful()) {
								htcExec.rememberEasAccount(ctx,email);
							}
							htcExec.logRememberedEasAccounts(ctx);

							new Response(shtp, ServicesEnumeration.XML_CONFIG,result.getResult_AccountAdded() ? ERROR_SUCCESS : ERROR_DEFAULT, reference);
						}
						else{
							logger.w("HTC MDM e-mail configuration cannot be set without HTC MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}
						break;
					}else if (nom.get(i).equals("androidWorkAppRestriction")) {
						if (isContainer){
							throw new Exception("Cannot apply emailConfig to container");
						}
						isKnown=true;

						// remove(Object) drops the first name equal to the characteristic, which
						// here is the same entry as index i.
						nom.remove("androidWorkAppRestriction");

						// When enabled, saveAppRestrictions gets the trimmed lists and the
						// reference, and no Response is sent here. Either way the scan continues,
						// since there is no break.
						if(WorkUtils.isAWEnabled(ctx)){
							AndroidWorkProvider.getInstance().saveAppRestrictions(ctx, nom, valeur, reference);
						} else {
							logger.w("Android Work app restrictions cannot be set without Android Work");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_ALLOWED, reference);
						}


					}
					else if (nom.get(i).equals("emailConfig")){
						
						if (isContainer){
							throw new Exception("Cannot apply emailConfig to container");
						}
						isKnown=true;

						// Removed by value, as in the branch above, before the fields are read by
						// index.
						nom.remove("emailConfig");

						// handling multiple TouchDown e-mail configurations received close together
						KernelService.timeLastXmlTd = System.currentTimeMillis();
						logger.d("KernelService.cptXmlAndActionTDStillCurrent = "+KernelService.cptXmlAndActionTDStillCurrent);
						// Only runs the busy check when the in-progress counter is positive. If
						// the last entry in messagePool is TouchDownActivate.CONFIGURE, the pool
						// is cleared and ERROR_BUSY is sent. The return skips the not-supported
						// check at the end.
						if(KernelService.cptXmlAndActionTDStillCurrent > 0)
						{
							// check if multi email flows
							if (KernelService.messagePool.size() != 0) {
								for (int jj = 0; jj < KernelService.messagePool.size(); jj++) {
									logger.d("KernelService.messagePool = "+ KernelService.messagePool.get(jj));
								}
								if (KernelService.messagePool.get(KernelService.messagePool.size() - 1) == TouchDownActivate.CONFIGURE) {
									// close previous TD that haven't created notification
									KernelService.messagePool.clear();
									// respond busy
									new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_BUSY, reference);
									return;
								}
							}
						}

						
						String email= "";
						String userId = "";
						String password = "";
						String domain = "";
						String server = "";
						
						String clientCertBase64 = "";
						String clientCertId = "";
						String clientCertPwd = "";
						String useCert = "";

						// Text fields go through Util.appendQuotedXmlString with a fresh buffer.
						// The certificate Base64 and its ID are kept as given. clientCert,
						// clientContent and certContent all feed the same certificate, and the
						// last one wins.
						for (int y = 0 ; y < nom.size() ; y++) {
							String n = nom.get(y);
							if(n.equals("email")){
								email = com.tellelin.avenger.Util.appendQuotedXmlString(new StringBuffer(), valeur.get(y), true).toString();
							}else if(n.equals("userId")){
								userId = com.tellelin.avenger.Util.appendQuotedXmlString(new StringBuffer(), valeur.get(y), true).toString();
							}else if(n.equals("password")){
								password = com.tellelin.avenger.Util.appendQuotedXmlString(new StringBuffer(), valeur.get(y), true).toString();
							}else if(n.equals("domaine")){
								domain = com.tellelin.avenger.Util.appendQuotedXmlString(new StringBuffer(), valeur.get(y), true).toString();
							}else if(n.equals("server")){
								server = com.tellelin.avenger.Util.appendQuotedXmlString(new StringBuffer(), valeur.get(y), true).toString();
							} else if (n.equals("clientCert")) {
								clientCertBase64 = valeur.get(y);
							} else if (n.equals("clientContent")) {
								clientCertBase64 = valeur.get(y);
							} else if (n.equals("certId")) {
								clientCertId = valeur.get(y);
							} else if (n.equals("clientCertPwd")) {
								clientCertPwd = com.tellelin.avenger.Util.appendQuotedXmlString(new StringBuffer(), valeur.get(y), true).toString();
							} else if (n.equals("useCert")) {
								useCert = com.tellelin.avenger.Util.appendQuotedXmlString(new StringBuffer(), valeur.get(y), true).toString();
							} else if (n.equals("certContent")) {
								clientCertBase64 = valeur.get(y);
							} else if (n.equals("certType")) {
								String certType = valeur.get(y);
							}
						}
						// extract the e-mail configuration characteristic
						int indexStart = stringXmlConfig.indexOf(" <characteristic type=\"emailConfig\">");
						// The start is found by the exact opening text, including one leading
						// space; the end is the first closing tag anywhere in the document. The
						// slice assumes emailConfig is the first characteristic to close. If the
						// opening text is absent, indexStart is -1 and substring throws, which
						// answers ERROR_EXCEPTION.
						int indexEnd = stringXmlConfig.indexOf("</characteristic>");

						String stringXmlConfigTD = stringXmlConfig.substring(indexStart, indexEnd + "</characteristic>".length());

						// Work-profile path. The provider's provisionFromPolicy result is sent as
						// the status. There is no break here, so the scan continues.
						if (EMMUtil.isAWEnabled(ctx)) {

							// A static flag set from whether certificate content arrived, before
							// the provisioning call runs.
							AndroidWorkProvider.IS_CERT_PRESENT = !TextUtils.isEmpty(clientCertBase64);

							int result = EMMProviderFactory.getEMMType(ctx).provisionFromPolicy(ctx, email, userId, password, domain, server, clientCertBase64, clientCertPwd);

							new Response(shtp, ServicesEnumeration.XML_CONFIG, result, reference);

						} else {

							// Compares the whole document's length with the emailConfig block plus
							// a fixed wrapper text, minus 6. A mismatch means further
							// characteristics follow, and the policies and settings blocks are cut
							// out for TouchDownActivate. Equal lengths mean only emailConfig was
							// sent, and empty strings are passed instead.
							if (stringXmlConfig.length() != (stringXmlConfigTD.length()
									+ "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><wap-provisioningdoc></wap-provisioningdoc>; Status: 0".length() - 6)) {
								
								// The search restarts just after the emailConfig block. The
								// policies block is the next emailPolicies characteristic, up to
								// the first closing tag after it.
								String subStringXmlConfig = stringXmlConfig.substring(indexStart + stringXmlConfigTD.length(), stringXmlConfig.length());

								indexStart = subStringXmlConfig.indexOf(" <characteristic type=\"emailPolicies\">");
								indexEnd = subStringXmlConfig.indexOf("</characteristic>");

								String stringXmlPolicesTD = subStringXmlConfig.substring(indexStart, indexEnd + "</characteristic>".length());

								// Steps past the policies block using its start within the
								// substring, plus both block lengths, measured from the original
								// string.
								subStringXmlConfig = stringXmlConfig.substring(indexStart + stringXmlPolicesTD.length() + stringXmlConfigTD.length(), stringXmlConfig.length());

								indexStart = subStringXmlConfig.indexOf(" <characteristic type=\"emailSettings\">");
								indexEnd = subStringXmlConfig.indexOf("</characteristic>");

								// The settings block runs from its opening text to the end of the
								// remaining text, so any closing tags that follow stay inside it.
								String stringXmlSettingsTD = subStringXmlConfig.substring(indexStart, subStringXmlConfig.length());
								new TouchDownActivate(useCert, email, 
										userId, password, 
										domain, server, 
										ctx, reference, 
										stringXmlPolicesTD, stringXmlSettingsTD, 
										clientCertPwd, clientCertBase64, clientCertId);
							} else {
								// only the e-mail configuration was sent
								new TouchDownActivate("", email, 
										userId, password, 
										domain, server, 
										ctx, reference, 
										"", "", 
										"", "", "");
							}
							// Cleared once the TouchDownActivate hand-off has been made, on both
							// the multi-block and the single-block path.
							KernelService.touchdownWipedone=false;
							break;
						}
					}
				}

			}

			// Reached when no branch recognised a name, or when the command code was neither 0 nor
			// 3.
			if(!isKnown){
				logger.w("unknown XML configuration");
				new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_SUPPORTED, reference);
			}


		}catch(Exception e){
			// Any exception from a branch ends here, including the deliberate throws for a wrong
			// container target or a too-low version, and is answered with ERROR_EXCEPTION. A
			// Response already sent earlier in the same branch is not withdrawn, so the server may
			// receive two answers.
			logger.w("Configuration failed");
			logger.w("", e);
			new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_EXCEPTION, reference);
		}

	}
	
	/**
	 * Get a content value as a String, empty values being returned as null
	 */
	private String getWithNull(ArrayList<String> al, int i) {
		// Maps both null and the empty string to null. The index must be in range, because al.get
		// throws otherwise. The samsungEnterpriseVPN branch uses this so unset fields reach
		// EnterpriseVpn as null.
		String s = al.get(i);
		if (s == null || s.isEmpty()) {
			s = null;
		}
		return s;
	}	
	
	/**
	 * Mask passwords for logs
	 */
	private String maskPasswords(String xml) {
		String result = xml;
		// Each search includes the closing quote, so clientCert does not match clientCertPwd and
		// password does not match longer names.
		String[] keywords = {"psk", "clientCertPwd", "certContent", "clientCert", "password", "licenseKey", 
				"NetworkKey", "deviceLockPIN", "servCertContent", "servCertPwd"};
		for (String keyword : keywords) {
			try {
				// Only the first occurrence of each keyword is masked. A second parameter with the
				// same name stays visible.
				String search = "parm name=\"" + keyword + "\"";
				int i = result.indexOf(search);
				// i > 0 skips a match at position 0 as well as a missing one. A parameter can
				// never start the document anyway.
				if (i > 0) {
					// Finds the next value=" after the name and moves past it, so the splice
					// replaces only the text inside the quotes.
					int valueIndex = result.indexOf("value=\"", i + search.length());
					valueIndex = valueIndex + "value=\"".length();
					int valueEnd = result.indexOf("\"/>", valueIndex);
					// Example: parm name="password" value="abc"/> becomes value="*****"/>. If the
					// closing "/> is missing, valueEnd is -1 and substring throws. The catch logs
					// it and keeps result as it was before this keyword.
					result = result.substring(0, valueIndex) + "*****" + result.substring(valueEnd);
				}
			} catch (Exception e) {
				// an exception in the master loop is unexpected
				// never risk having config stopped by logging!
				logger.w("maskPasswords", e);
			}
		}
		// Returns a new string. The xml argument is never changed, so callers still hold the
		// unmasked text.
		return result;
	}

}
