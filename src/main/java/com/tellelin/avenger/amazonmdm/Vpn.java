/*
 * Installs and removes VPN profiles through the POLICY_VPN metadata of AmazonPolicyManager and
 * remembers, in a private SharedPreferences file, which profile names it has configured. configure
 * first installs the requested certificates, then builds a Bundle of vpn.* settings, checks that a
 * device password policy is set and met, sends CONFIGURE_PROFILE and records the name.
 * selectiveWipe reads the recorded names, sends REMOVE_PROFILE for each, then empties the record,
 * so only profiles configured here are removed.
 */
package com.tellelin.avenger.amazonmdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyMetadata;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.configuration.AdminFunction;

import java.io.IOException;
import java.util.Set;

/**
 * Implements Amazon VPN configuration
 */
public class Vpn {

    /**
     * Preferences file whose keys are the managed VPN names, each stored with value true; only the
     * keys are read back.
     */
    public static final String PREFS_MANAGED = "amazonVpns";

    static Logger logger = Logger.getLogger("amazonmdm.Vpn");


    // remove all remotely managed VPNs
    public static void selectiveWipe(Context ctx) {
        ComponentName mPolicyAdmin = new ComponentName(ctx, AdminFunction.class);
        AmazonPolicyManager amznPolicyMgr = AmazonPolicyManager.newInstance(ctx);
        // Read before any removal; the record is cleared only after the loop.
        Set<String> list = getManaged(ctx);

        // A failure for one name is logged and the loop moves on to the next.
        for (String vpnName : list) {
            Bundle bundle = new Bundle();
            // Removal identifies the profile by vpn.key alone, the same value configure stored
            // under vpn.key.
            bundle.putString("vpn.key", vpnName);
            try {
                logger.d("removing " + vpnName + " VPN");
                amznPolicyMgr.setPolicy(mPolicyAdmin, Policy.newPolicy("POLICY_VPN").addMetadata(PolicyMetadata.newMetadata().addValue("REMOVE_PROFILE", bundle)));
            } catch (Exception e) {
                logger.w(vpnName, e);
            }
        }

        // Clears every record even when some removals failed, so those profiles are no longer
        // tracked.
        clearManaged(ctx);
    }

    /**
     * Each String setting below must be non-null, because isEmpty is called on it; an empty string
     * leaves that setting out of the bundle.
     */
    public static void configure(Context ctx, String vpnName,
                                 String type,
                                 String host, String user, String password,
                                 String dns, String searchDomain, String routes,
                                 String l2tpSecret,
                                 String ipSecIdentifier, String ipSecPreSharedKey,
                                 Boolean mppe,
                                 boolean useClientCert, boolean useCaCert, boolean useServCert,  // what certs to install
                                 String clientCertId, String caCertId, String servCertId, String clientCertBase64, String clientCertPwd, String servCertPwd,
                                 String caCertBase64, String servCertBase64,
                                 Long ref)
            throws IOException, Exception {

        logger.d("configuring " + vpnName + " VPN");

        String correctName;
        logger.d("useClientCert " + useClientCert + " useCaCert " + useCaCert + " useServCert " + useServCert);
        // The seven branches cover each combination of the three flags except all false, which
        // installs no certificate. Each passes only the ids, Base64 data and passwords of the
        // selected certificates, with null elsewhere, and the last three booleans are in the order
        // CA, client, server; for example CA only gives true, false, false.
        if (useClientCert==true && useCaCert==false && useServCert==false) {
            CertificateAmazon.install(ctx, clientCertId, null, null, clientCertBase64, null, null,
                clientCertPwd, null, CertificateInventoryEntry.CERT_AMAZON_VPN, false, true, false);
        } else
        if (useCaCert==true && useClientCert==false && useServCert==false) {
            CertificateAmazon.install(ctx, null, caCertId, null, null, caCertBase64,null,
                null, null, CertificateInventoryEntry.CERT_AMAZON_VPN, true, false, false);
        } else
        if (useClientCert==true && useCaCert==true && useServCert==false) {
           CertificateAmazon.install(ctx, clientCertId, caCertId, null, clientCertBase64, caCertBase64, null,
               clientCertPwd, null, CertificateInventoryEntry.CERT_AMAZON_VPN, true, true, false);
        }
            else
        if (useCaCert==false && useClientCert==false && useServCert==true) {
            CertificateAmazon.install(ctx, null, null, servCertId, null, null, servCertBase64,
                null, servCertPwd, CertificateInventoryEntry.CERT_AMAZON_VPN, false, false, true);
        } else
        if (useClientCert==false && useCaCert==true && useServCert==true)
        {
            CertificateAmazon.install(ctx, null, caCertId, servCertId, null, caCertBase64, servCertBase64,
                null, servCertPwd, CertificateInventoryEntry.CERT_AMAZON_VPN,true, false,true);
        } else
        if (useClientCert==true && useCaCert==false && useServCert==true)
        {
            CertificateAmazon.install(ctx, clientCertId, null, servCertId, clientCertBase64, null, servCertBase64,
                clientCertPwd, servCertPwd, CertificateInventoryEntry.CERT_AMAZON_VPN, false, true, true);
        } else
        if (useClientCert==true && useCaCert==true && useServCert==true)
        {
            CertificateAmazon.install(ctx, clientCertId, caCertId, servCertId, clientCertBase64, caCertBase64, servCertBase64,
                clientCertPwd, servCertPwd, CertificateInventoryEntry.CERT_AMAZON_VPN, true, true, true);
        }

        // Certificates are already installed here, even if the password check below later throws.
        ComponentName mPolicyAdmin = new ComponentName(ctx, AdminFunction.class);
        AmazonPolicyManager amznPolicyMgr = AmazonPolicyManager.newInstance(ctx);
        Bundle bundle = new Bundle();

        logger.d("name : " + vpnName);
        // vpn.key is the identifier selectiveWipe later passes to REMOVE_PROFILE; the display name
        // is the same string.
        bundle.putString("vpn.key", vpnName);
        bundle.putString("vpn.name", vpnName);
        //TODO: verify VPN security
        if (!type.isEmpty()) {
            // Matching is exact and case-sensitive, so an unrecognised value such as "pptp" leaves
            // vpn.type unset.
            if (type.equals("PPTP")) {
                bundle.putInt("vpn.type", 0);
            } else if (type.equals("L2TP_IPSEC_PSK")) {
                bundle.putInt("vpn.type", 1);
            } else if (type.equals("L2TP_IPSEC_RSA")) {
                bundle.putInt("vpn.type", 2);
            } else if (type.equals("IPSEC_XAUTH_PSK")) {
                bundle.putInt("vpn.type", 3);
            } else if (type.equals("IPSEC_XAUTH_RSA")) {
                bundle.putInt("vpn.type", 4);
            } else if (type.equals("IPSEC_HYBRID_RSA")) {
                bundle.putInt("vpn.type", 5);
            }
        }
        if (!host.isEmpty()) {
            bundle.putString("vpn.server", host);
        }
        if (!user.isEmpty()) {
            bundle.putString("vpn.username", user);
        }
        if (!password.isEmpty()) {
            bundle.putString("vpn.password", password);
        }
        if (!dns.isEmpty()) {
            bundle.putString("vpn.dns", dns);
        }
        if (!searchDomain.isEmpty()) {
            bundle.putString("vpn.searchdomain", searchDomain);
        }
        if (!routes.isEmpty()) {
            bundle.putString("vpn.routes", routes);
        }
        if (!l2tpSecret.isEmpty()) {
            bundle.putString("vpn.l2tp.secret", l2tpSecret);
        }
        if (!ipSecPreSharedKey.isEmpty()) {
            bundle.putString("vpn.ipsec.secret", ipSecPreSharedKey);
        }
        if (!ipSecIdentifier.isEmpty()) {
            bundle.putString("vpn.ipsec.identifier", ipSecIdentifier);
        }
        // install certs
        //ipsec.usercert
        if (useClientCert == true) {
            // The alias is the inventory prefix, a fixed infix and the id, e.g. client id 7 gives
            // CERT_AMAZON_VPN followed by _certInstall_7; the CA and server aliases use
            // _caInstall_ and _servInstall_.
            correctName = CertificateInventoryEntry.CERT_AMAZON_VPN + "_certInstall_" + clientCertId;
            logger.d("install cert user "+correctName);
            bundle.putString("vpn.ipsec.usercert", correctName);
        }

        //ipsec.cacert
        if (useCaCert == true) {
            correctName = CertificateInventoryEntry.CERT_AMAZON_VPN + "_caInstall_" + caCertId;
            logger.d("install cert ca "+correctName);
            bundle.putString("vpn.ipsec.cacert", correctName);
        }

        //ipsec.servercert
        if (useServCert == true) {
            correctName = CertificateInventoryEntry.CERT_AMAZON_VPN + "_servInstall_" + servCertId;
            logger.d("install cert serv "+correctName);
            bundle.putString("vpn.ipsec.servercert", correctName);
        }

        // null leaves vpn.mppe out, and the check keeps a null from being unboxed.
        if (mppe != null) {
            bundle.putBoolean("vpn.mppe", mppe);
        }

        //TODO: should we use fixed or allow users select?
        bundle.putBoolean("vpn.save_login", true);

        // Throws unless this admin has set a password quality and the current password meets it;
        // the VPN policy is not sent otherwise.
        DevicePolicyManager mDPM = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mDPM.getPasswordQuality(mPolicyAdmin) == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED || !mDPM.isActivePasswordSufficient())
            throw new Exception("Password policy must be installed and enforced before configuring VPN");
        amznPolicyMgr.setPolicy(mPolicyAdmin, Policy.newPolicy("POLICY_VPN").addMetadata(PolicyMetadata.newMetadata().addValue("CONFIGURE_PROFILE", bundle)));

        // if the Amazon API call throws, the VPN is not recorded as managed
        setManaged(ctx, vpnName);
    }

    /**
     * commit writes synchronously, so the name is stored before configure returns.
     */
    private static void setManaged(Context ctx, String key) {
        SharedPreferences preference = ctx.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.putBoolean(key, true);
        edit.commit();
    }

    /**
     * Returns the names of all entries in the file, whatever their values.
     */
    private static Set<String> getManaged(Context ctx) {
        SharedPreferences preference = ctx.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        return preference.getAll().keySet();
    }

    /**
     * Removes every entry in the file.
     */
    private static void clearManaged(Context ctx) {
        SharedPreferences preference = ctx.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.clear();
        edit.commit();
    }
}
