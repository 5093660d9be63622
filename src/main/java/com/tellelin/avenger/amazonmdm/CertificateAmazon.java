/*
 * Installs up to three certificates through the Amazon policy manager: a CA certificate, plus
 * client and server certificates that carry passwords. Each one is also recorded in the local
 * certificate inventory. install picks which to handle from three flags, and for each selected
 * certificate with a non-null Base64 string it decodes the string, writes the bytes to a fixed
 * file in the app's data directory with certFileCreate, then passes that path to
 * addPolicyCertAmazon. addPolicyCertAmazon submits an INSTALL_CERT policy, deletes the file and
 * calls addCertToInventory, which stores a SHA-1 fingerprint keyed by service and alias.
 */
package com.tellelin.avenger.amazonmdm;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyMetadata;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.AdminFunction;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CertificateAmazon {

	static Logger logger = Logger.getLogger("amazonmdm.Certificate");

    /**
     * install the certificates selected by the flags with Amazon MDM API
     *
     * @param context Context of the application
     * @param clientCertAlias
     *            id of the client certificate
     * @param caCertAlias
     *            id of the ca certificate
     * @param servCertAlias
     *            id of the serv certificate
     * @param clientCertB64
     * @param caCertB64
     * @param servCertB64
     * @param clientCertPwd
     *            the client certificate password, used to unwrap the client
     *            certificate
     * @param servCertPwd
     *            the serv certificate password, used to unwrap the certificate
     * @param service
     * @param okCertCA
     * @param okCertCertif
     * @param okCertServ
     * @throws Exception
     */
    public static void install(Context context, String clientCertAlias, String caCertAlias, String servCertAlias,
            String clientCertB64, String caCertB64, String servCertB64, String clientCertPwd, String servCertPwd,
            String service, boolean okCertCA, boolean okCertCertif, boolean okCertServ) throws Exception {

        // Reused for each certificate the chosen branch handles, so it holds the bytes of the most
        // recently decoded one.
        byte[] cert;
        logger.d("useCa " + okCertCA + " useCert " + okCertCertif + " useServ " + okCertServ);

        // The seven branches cover every combination in which at least one flag is true; with all
        // three false none matches and nothing is installed or recorded. Within a branch a null
        // Base64 string skips that certificate without error while the others still go ahead.
        if (okCertCA && !okCertCertif && !okCertServ) {
            if (caCertB64 != null) {
                logger.d("cert CA");
                // The CA certificate is written to caCert.crt and submitted with a null password,
                // so its bundle carries no scepPassword and its inventory fingerprint is taken
                // over the raw decoded bytes.
                cert = Base64.decode(caCertB64);
                // With a data directory of /data and a package named com.example.app, the target
                // is /data/data/com.example.app/caCert.crt; the file is overwritten on each call
                // because certFileCreate opens it without append.
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/caCert.crt", cert);
                // SHTP.Sleep(5000L) is called before each submission, once per certificate
                // installed, so the branch handling all three calls it three times.
                SHTP.Sleep(5000L);
                // The policy alias is built as service + "_caInstall_" + alias, so service vpn and
                // alias root give vpn_caInstall_root, while the inventory entry keeps the bare
                // alias root.
                addPolicyCertAmazon(context, service + "_caInstall_" + caCertAlias, caCertAlias, null, Environment
                        .getDataDirectory().getAbsolutePath()
                        + "/data/" + Util.getPackageName(context) + "/caCert.crt", service, cert);
            }

        } else if (okCertCertif && !okCertCA && !okCertServ) {
            if (clientCertB64 != null) {
                logger.d("cert User");
                // The client certificate uses userCert.p12 and passes clientCertPwd, which becomes
                // the scepPassword entry when non-null and switches the inventory fingerprint to
                // the bytes returned by Cert.getCertSignEncod.
                cert = Base64.decode(clientCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/userCert.p12", cert);
                SHTP.Sleep(5000L);
                // Client aliases get the _certInstall_ infix, so service vpn and alias user1 give
                // vpn_certInstall_user1.
                addPolicyCertAmazon(context, service + "_certInstall_" + clientCertAlias, clientCertAlias,
                        clientCertPwd, Environment.getDataDirectory().getAbsolutePath() + "/data/"
                                + Util.getPackageName(context) + "/userCert.p12", service, cert);
            }

        } else if (okCertCA && okCertCertif && !okCertServ) {
            // Here the CA certificate is processed before the client certificate, whereas the
            // three-flag branch handles client, then server, then CA.
            logger.d("cert User and CA");
            if (caCertB64 != null) {
                cert = Base64.decode(caCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/caCert.crt", cert);
                SHTP.Sleep(5000L);
                addPolicyCertAmazon(context, service + "_caInstall_" + caCertAlias, caCertAlias, null, Environment
                        .getDataDirectory().getAbsolutePath()
                        + "/data/" + Util.getPackageName(context) + "/caCert.crt", service, cert);
            }
            if (clientCertB64 != null) {
                cert = Base64.decode(clientCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/userCert.p12", cert);
                SHTP.Sleep(5000L);
                addPolicyCertAmazon(context, service + "_certInstall_" + clientCertAlias, clientCertAlias,
                        clientCertPwd, Environment.getDataDirectory().getAbsolutePath() + "/data/"
                                + Util.getPackageName(context) + "/userCert.p12", service, cert);
            }

        } else if (!okCertCA && !okCertCertif && okCertServ) {
            if (servCertB64 != null) {
                logger.d("cert serv");
                // The server certificate is written to servCert.p12 and uses servCertPwd the same
                // way the client certificate uses clientCertPwd.
                cert = Base64.decode(servCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/servCert.p12", cert);
                SHTP.Sleep(5000L);
                // Server aliases get the _servInstall_ infix.
                addPolicyCertAmazon(context, service + "_servInstall_" + servCertAlias, servCertAlias, servCertPwd,
                        Environment.getDataDirectory().getAbsolutePath() + "/data/" + Util.getPackageName(context)
                                + "/servCert.p12", service, cert);
            }
        } else if (okCertCA && !okCertCertif && okCertServ) {
            logger.d("cert serv and cert ca");
            if (caCertB64 != null) {
                cert = Base64.decode(caCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/caCert.crt", cert);
                SHTP.Sleep(5000L);
                addPolicyCertAmazon(context, service + "_caInstall_" + caCertAlias, caCertAlias, null, Environment
                        .getDataDirectory().getAbsolutePath()
                        + "/data/" + Util.getPackageName(context) + "/caCert.crt", service, cert);
            }
            if (servCertB64 != null) {
                cert = Base64.decode(servCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/servCert.p12", cert);
                SHTP.Sleep(5000L);
                addPolicyCertAmazon(context, service + "_servInstall_" + servCertAlias, servCertAlias, servCertPwd,
                        Environment.getDataDirectory().getAbsolutePath() + "/data/" + Util.getPackageName(context)
                                + "/servCert.p12", service, cert);
            }
        } else if (!okCertCA && okCertCertif && okCertServ) {
            logger.d("cert serv and cert user");
            if (clientCertB64 != null) {
                cert = Base64.decode(clientCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/userCert.p12", cert);
                SHTP.Sleep(5000L);
                addPolicyCertAmazon(context, service + "_certInstall_" + clientCertAlias, clientCertAlias,
                        clientCertPwd, Environment.getDataDirectory().getAbsolutePath() + "/data/"
                                + Util.getPackageName(context) + "/userCert.p12", service, cert);
            }
            if (servCertB64 != null) {
                cert = Base64.decode(servCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/servCert.p12", cert);
                SHTP.Sleep(5000L);
                addPolicyCertAmazon(context, service + "_servInstall_" + servCertAlias, servCertAlias, servCertPwd,
                        Environment.getDataDirectory().getAbsolutePath() + "/data/" + Util.getPackageName(context)
                                + "/servCert.p12", service, cert);
            }
        } else if (okCertCA && okCertCertif && okCertServ) {
            logger.d("cert serv and cert user and cert serv");
            if (clientCertB64 != null) {
                cert = Base64.decode(clientCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/userCert.p12", cert);
                SHTP.Sleep(5000L);
                addPolicyCertAmazon(context, service + "_certInstall_" + clientCertAlias, clientCertAlias,
                        clientCertPwd, Environment.getDataDirectory().getAbsolutePath() + "/data/"
                                + Util.getPackageName(context) + "/userCert.p12", service, cert);
            }
            if (servCertB64 != null) {
                cert = Base64.decode(servCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/servCert.p12", cert);
                SHTP.Sleep(5000L);
                addPolicyCertAmazon(context, service + "_servInstall_" + servCertAlias, servCertAlias, servCertPwd,
                        Environment.getDataDirectory().getAbsolutePath() + "/data/" + Util.getPackageName(context)
                                + "/servCert.p12", service, cert);
            }
            if (caCertB64 != null) {
                cert = Base64.decode(caCertB64);
                certFileCreate(Environment.getDataDirectory().getAbsolutePath() + "/data/"
                        + Util.getPackageName(context) + "/caCert.crt", cert);
                SHTP.Sleep(5000L);
                addPolicyCertAmazon(context, service + "_caInstall_" + caCertAlias, caCertAlias, null, Environment
                        .getDataDirectory().getAbsolutePath()
                        + "/data/" + Util.getPackageName(context) + "/caCert.crt", service, cert);
            }
        }
	}

	/**
	 * Writes the bytes one at a time into a buffer sized to the whole array, so the data reaches
	 * the file only at flush. An empty array makes the BufferedOutputStream constructor throw
	 * IllegalArgumentException after the FileOutputStream has already created or truncated the
	 * file.
	 */
	private static void certFileCreate(String url, byte[] caCert) throws Exception {
        File fileCert = new File(url);
        FileOutputStream fileWriterCert = new FileOutputStream(fileCert, false);
        BufferedOutputStream writerCert = new BufferedOutputStream(fileWriterCert, caCert.length);
        for (int j = 0; j < caCert.length; j++) {
            writerCert.write(caCert[j]);
        }
        writerCert.flush();
        writerCert.close();
        // setReadable(true, false) drops the owner-only restriction, so the file becomes readable
        // by every user on the device, not only by this app.
        fileCert.setReadable(true, false);
        logger.d("Cert create ? " + fileCert.exists());
    }

    /**
     * caAlias is the bare alias stored in the inventory, while certName is the composed policy
     * alias; certPassword may be null, as it is for CA certificates.
     */
    private static void addPolicyCertAmazon(Context ctx, String certName, String caAlias, String certPassword,
            String certURL, String service, byte[] cert) {

        logger.d("Cert name " + certName);
        logger.d("Cert url " + certURL);
        logger.d("Cert read service " + service);

        ComponentName mPolicyAdmin = new ComponentName(ctx, AdminFunction.class);
        AmazonPolicyManager amznPolicyMgr = AmazonPolicyManager.newInstance(ctx);

        Bundle bundle = new Bundle();
        // For a null password the scepPassword key is left out entirely rather than stored as
        // null.
        if (certPassword != null) {
            bundle.putString("scepPassword", certPassword);
        }
        bundle.putString("cert.alias", certName);
        bundle.putString("cert.path", certURL);

        amznPolicyMgr.setPolicy(mPolicyAdmin,
                Policy.newPolicy("POLICY_CERTIFICATE").addMetadata(
                        PolicyMetadata.newMetadata().addValue("INSTALL_CERT", bundle)));
        // The file is deleted right after setPolicy returns, so a later certificate of the same
        // type writes a fresh file at the same path.
        new File(certURL).delete();

        // If setPolicy throws, the exception propagates out of install and neither the file
        // deletion nor this inventory entry happens.
        addCertToInventory(ctx, service, caAlias, cert, certPassword);
        // This loop and the size log only read back CERT_AMAZON_VPN entries for logging, calling
        // readAll twice; they change nothing.
        for (CertificateInventoryEntry viv : CertificateInventory.readAll(ctx,
                CertificateInventoryEntry.CERT_AMAZON_VPN)) {
            logger.d("signature " + viv.getCertSignature());
            logger.d("id " + viv.getCertName());
            logger.d("service " + viv.getServiceName());
        }
        logger.d("size certificate CERT_AMAZON_VPN "
                + CertificateInventory.readAll(ctx, CertificateInventoryEntry.CERT_AMAZON_VPN).size());
    }

    /**
     * Stores a fingerprint of the certificate under serviceName and certName: Base64 of the
     * 20-byte SHA-1 digest, taken over Cert.getCertSignEncod(cert, certPass) when a password is
     * given and over the raw bytes otherwise.
     */
    private static void addCertToInventory(Context context, String serviceName, String certName, byte[] cert,
            String certPass) {
		logger.d("addCertToInventory");
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");

            if (certPass != null) {
                logger.d("pwd != null");
                byte[] signCert = Cert.getCertSignEncod(cert, certPass);
                logger.d("signCert" + signCert.length);
                logger.d("serviceName : " + serviceName + " certName : " + certName);
                CertificateInventory.add(context, new CertificateInventoryEntry(serviceName, certName, Base64
                        .encodeBytes(md.digest(signCert))));

            } else {
                logger.d("pwd == null");
                CertificateInventory.add(context, new CertificateInventoryEntry(serviceName, certName, Base64
                        .encodeBytes(md.digest(cert))));
            }

        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is unavailable, the failure is only logged and no inventory entry is
            // written, while the policy install that came before it stands.
            logger.e("NoSuchAlgorithmException", e);
        }
    }

}
