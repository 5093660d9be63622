/*
 * Creates, updates and removes key_vpn enterprise VPN profiles through the Knox premium VPN
 * policy, and records their certificates in the certificate inventory. The caller fills the public
 * setting fields. configure decodes any Base64 client and CA certificate first, so bad certificate
 * text fails before a profile is touched. It then copies the settings onto an existing or new
 * connection, saves it, and only afterwards attaches the certificates by type and name.
 * selectiveWipe removes the listed key_vpn profiles and clears the inventory category that
 * configure fills.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;
import com.sec.enterprise.knox.EnterpriseVpnStatusCallback;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder of profile settings; copy transfers them field by field, and configure may rewrite
 * type in place on the caller's object.
 */
public class EnterpriseVpn {
  static Logger logger = Logger.getLogger("samsungmdm.EnterpriseVpn");

  public String name;
  public String type;
  public String host;
  public String username;
  public String password;
  public String psk;
  public boolean mobikeEnabled;
  public int iPSecIDType;
  public int p1DHGroup;
  public int p1Mode;
  public boolean pfs;
  public int authMethod;
	public int splitTunnelType;
	public int suiteBType;
	public int ikeVersion;
	public String groupname;
	public boolean deadPeerDetect;
	public boolean isUserAuthEnabled;
	/**
	 * Starts as an empty list rather than null; copy assigns this same list reference to the
	 * connection.
	 */
	public List<String> forwardRoutes = new ArrayList<String>();
	public boolean backupServerEnabled;
    public String backupVPNServer;
	public boolean isDefaultrouteEnabled;
 
	  
  /**
   * Overwrites each setting on the target, including with null values, so an update replaces every
   * field except as noted below.
   */
  private static void copy(EnterpriseVpn from, EnterprisePremiumVpnConnection to) {
    to.name = from.name;
    to.type = from.type;
    to.host = from.host;
    to.username = from.username;
    // A null or empty password leaves the target's password untouched, so updating an existing
    // profile without a password keeps the one it already has.
    if (from.password != null && from.password.length() > 0)
      to.password = from.password;
    to.psk = from.psk;
    to.mobikeEnabled = from.mobikeEnabled;
    to.iPSecIDType = from.iPSecIDType;
    to.p1DHGroup = from.p1DHGroup;
    to.p1Mode = from.p1Mode;
    to.pfs = from.pfs;
    to.splitTunnelType = from.splitTunnelType;
    to.suiteBType = from.suiteBType;
    to.authMethod = from.authMethod;
    to.deadPeerDetect = from.deadPeerDetect;
    to.isUserAuthEnabled = from.isUserAuthEnabled;
    to.ikeVersion = from.ikeVersion;
    to.groupname=from.groupname;
    to.forwardRoutes = from.forwardRoutes;
    to.backupServerEnabled = from.backupServerEnabled;
    to.backupVPNServer = from.backupVPNServer;
    to.isDefaultrouteEnabled = from.isDefaultrouteEnabled;
  }

  public static void selectiveWipe(Context ctx) throws Exception {
    EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
    EnterprisePremiumVpnPolicy vp = ekm.getEnterpriseVpnPolicy();
    // Each removal reports its outcome through this callback, which only logs the profile name and
    // status.
    EnterpriseVpnStatusCallback cb = new EnterpriseVpnStatusCallback(){
      @Override
      public void updateStatus(String profileName, int statusCode,
          String statusString) {
        logger.d("Removed " + profileName + ", returned " + statusCode + " " + statusString);
      }};
    // Only key_vpn profiles are listed, the one type configure accepts.
    List<EnterprisePremiumVpnConnection> list = vp.getAllEnterpriseVpnConnections("key_vpn");
    if (list != null) {
      for(EnterprisePremiumVpnConnection vpn : list) {
        logger.d("removing " + vpn.name + " enterprise VPN");
        vp.removeEnterpriseVpnConnection(vpn.type, vpn.name, cb);
      }
      // The inventory is cleared only when the policy returned a list; a null list leaves recorded
      // certificates in place.
      CertificateInventory.clear(ctx, CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN);
    }
  }
  public static void configure(Context ctx, EnterpriseVpn config, 
      boolean useClientCert, String clientCertBase64, String clientCertId, String clientCertPwd,
      boolean useCaCert, String caCertBase64, String caCertId, boolean isContainer) throws Exception {
    logger.d("configuring " + config.name + " enterprise VPN");
    byte[] clientCert = null;
    byte[] caCert = null;
    if (!Check.haveKnoxAPI(ctx))
      throw new Exception("Knox API not available");
    // The "VPN_TYPE_KEYVPN" spelling is normalised to "key_vpn", so the lookup, save and
    // certificate calls below all use that value; any other type fails before the policy is used.
    if (config.type.equals("VPN_TYPE_KEYVPN"))
      config.type = "key_vpn";
    if (!config.type.equals("key_vpn"))
      throw new Exception("Unsupported enterprise VPN type: " + config.type);
    EnterprisePremiumVpnPolicy vp = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
    // A null or empty string skips the certificate and leaves clientCert null, so no certificate
    // is set later; text that decodes to null or zero bytes throws before any profile change.
    if (useClientCert && clientCertBase64 != null && clientCertBase64.length() > 0) {
      if (clientCertBase64 != null) 
        clientCert = Base64.decode(clientCertBase64);
      else
        clientCert = new byte[0];
      if (clientCert == null || clientCert.length == 0) {
        logger.e(clientCertBase64);
        throw new Exception("Could not set user certificate for " + config.name + " enterprise VPN");
      }
    }
    if (useCaCert && caCertBase64 != null && caCertBase64.length() > 0) {
      if (caCertBase64 != null)
        caCert = Base64.decode(caCertBase64);
      else
        caCert = new byte[0];
      if (caCert == null || caCert.length == 0) {
        logger.e(caCertBase64);
        throw new Exception("Could not set CA certificate for " + config.name + " enterprise VPN");
      }
    }
    EnterprisePremiumVpnConnection evpnc = vp.getEnterprisePremiumVpnConnection(config.type, config.name);
    if (evpnc == null) {
      // Reached when a client certificate is requested with an id but no Base64 text was given, so
      // clientCert stayed null; the inventory entry for that id is dropped before failing.
      if (useClientCert && clientCertId != null && clientCert == null) {
        // A new connection cannot be created without the certificate content
        CertificateInventoryEntry cie = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN, clientCertId, null);
        CertificateInventory.remove(ctx, cie);
        throw new Exception("Could not create " +  config.name + " enterprise VPN. Need certificate content.");
      }
      evpnc = new EnterprisePremiumVpnConnection();
      copy(config, evpnc);
      // Creation passes null as the second argument, while the update branch passes the existing
      // profile's name.
      if (!vp.setEnterpriseVpnConnection(evpnc, null))
        throw new Exception("Could not create " + config.name + " enterprise VPN");
    } else {
      copy(config, evpnc);
      if (!vp.setEnterpriseVpnConnection(evpnc, config.name))
        throw new Exception("Could not update " + config.name + " enterprise VPN");
    }
    // Certificates are set only after the profile is saved because they are addressed by type and
    // name; a failure here throws but leaves the saved profile in place.
    if (clientCert != null) {
      if (!vp.setUserCertificate(config.type, config.name, clientCert, clientCertPwd))
        throw new Exception("Could not set user certificate for " + config.name + " enterprise VPN");
      Security.addCertToInventory(ctx, CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN, clientCertId, clientCert, clientCertPwd);
    }
    if (caCert != null) {
      // The CA certificate is set with an empty password and is recorded in the inventory only
      // when an id was supplied.
      if (!vp.setCACertificate(config.type, config.name, caCert, ""))
        throw new Exception("Could not set CA certificate for " + config.name + " enterprise VPN");
      if (caCertId != null)
        Security.addCertToInventory(ctx, CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN, caCertId, caCert, null);
    }
    // Container assignment runs last, after the profile and its certificates are in place.
    if (isContainer) 
      Container.setVPN(ctx, config.name);
  }
	 }
