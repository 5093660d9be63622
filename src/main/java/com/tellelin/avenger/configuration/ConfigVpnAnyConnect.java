/*
 * Runs a short-lived Activity that installs a Cisco AnyConnect VPN profile sent in its launch
 * Intent and reports the outcome back over the kernel's SHTP link. onCreate copies the XML, the
 * request reference and the optional client certificate extras into fields, then configVpn binds
 * to the AnyConnect service. Once the service connects, the callback registers the connection
 * listener, imports the profile and, if a certificate was supplied, imports it and records it in
 * the certificate inventory. Each outcome sends exactly one XML_CONFIG Response, with code 0 on
 * success and 1 on failure, tagged with the same ref, and then calls finish().
 */
package com.tellelin.avenger.configuration;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.service.IConnectionListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;

import java.security.MessageDigest;

/***
 * Configure the VPN CISCO ANYCONNECT.<br/><br/>
 * 
 * Configure the VPN by using the API VPN (Class {@link ServiceConnectionManager} and Interface {@link ServiceConnectionCB})
 * 
 */
public class ConfigVpnAnyConnect extends Activity {

    /** Instance of the Logger */
    static final Logger logger = Logger.getLogger("ConfigVpnAnyConnect");

    /** XML of the CISCO VPN configuration */
    private String xmlConfigVpn;

    /** Request Reference */
    private Long ref;

    /**
     * Channel taken from KernelService in onCreate and passed to every Response this Activity
     * builds, so it must be set before any callback can reply.
     */
    private SHTP shtp;

    /** Application context */
    private Context ctx;

    /** Instance of the VPN API ServiceConnectionManager */
    private ServiceConnectionManager mServiceConnMgr;

    /** Instance of the IConnectionListener VPN API */
    private IConnectionListener mConnectionListener = new IConnectionListener.Stub() {
        // Only logs the names in each connection list update, but a RemoteException while reading
        // them ends the request with an error reply.
        public void ConnectionUpdateCB(final IVpnConnectionList c) throws RemoteException {

            // The update can arrive off the UI thread, so the work is posted to it before the
            // Activity calls finish().
            ConfigVpnAnyConnect.this.runOnUiThread(new Runnable() {

                public void run() {
                    try {

                        for (String connectName : c.GetAllNames()) {
                            logger.d(connectName);
                        }
                    } catch (RemoteException e) {
                        logger.d("RemoteException " + e);

                        // Get Response to the command of the Kernel
                        new Response(shtp, ServicesEnumeration.XML_CONFIG,
                            1, ref, true);
                        // At this point an error reply has already been sent for ref, so the
                        // Activity closes without waiting for the profile import.
                        finish();

                    }
                }
            });

        }
    };

    /***
     * Get the request context
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        xmlConfigVpn = getIntent().getStringExtra("xml");
        // A missing "ref" extra becomes 0, and replies are then sent under reference 0.
        ref = getIntent().getLongExtra("ref", 0);

        // Both values are read from KernelService statics, which must already be set when this
        // Activity starts.
        shtp = KernelService.shtp;
        ctx = KernelService.getContext();

        // getStringExtra returns null for an absent extra, and clientCertBase64 is later compared
        // with equals, so a missing value ends in the generic exception branch with code 1.
        this.clientCertBase64 = getIntent().getStringExtra("clientCertBase64");
        this.clientCertId = getIntent().getStringExtra("clientCertId");
        this.clientCertPwd = getIntent().getStringExtra("clientCertPwd");
        this.useCert = getIntent().getStringExtra("useCert");

        // Called last because the service callbacks read every field filled in above.
        configVpn();

    }

    // The certificate of the request
    private String clientCertBase64 = null;

    // The AllSupport Id of the request certificate
    private String clientCertId = null;

    // The password of certificate of the request
    private String clientCertPwd = null;

    // Value True if the user want to use of certificate with AllSupport
    @SuppressWarnings("unused")
    private String useCert = null;

    /***
     * Install of the configuration of the VPN in the mobile thanks to the API VPN<br\>
     * The VPN is installed and the active by {@link ServiceConnectionManager}.
     */
    private void configVpn() {

        // Activation only starts the binding, and the real work happens later in
        // OnServiceConnected.
        mServiceConnMgr =
            new ServiceConnectionManager(
                new ServiceConnectionCB(this.ctx) {
                    @Override
                    public void OnServiceConnected(final IVpnService vpnService) {

                        ConfigVpnAnyConnect.this.runOnUiThread(new Runnable() {

                            public void run() {
                                try {
                                    boolean stat = true;

                                    logger.d("OnServiceConnected");

                                    // Start watching for connection updates
                                    stat = vpnService.RegisterConnectionListener(mConnectionListener);

                                    // If registration fails, the profile is never imported and the
                                    // request ends with code 1.
                                    if (!stat) {
                                        logger.d("RegisterConnectionListener failed");
                                        logger.d("Failed to Register with VpnService");

                                        new Response(shtp,
                                            ServicesEnumeration.XML_CONFIG,
                                            1, ref, true);
                                        finish();
                                        return;
                                    }

                                    // Configuration of the VPN connection by
                                    // AllSupport
                                    boolean res =
                                        vpnService.ImportProfile(
                                            "ConfigCitrix", xmlConfigVpn);

                                    // Stock certificate if specified in the XML
                                    // configuration

                                    VpnServiceResult vsr = null;

                                    // The certificate import runs even when ImportProfile returned
                                    // false, but that failure still decides the reply below.
                                    if (!clientCertBase64.equals("")) {

                                        // The decoded PKCS12 bytes and the password from the
                                        // Intent are passed together, and the returned status is
                                        // checked only after the profile result.
                                        vsr =
                                            vpnService.ImportPKCS12WithPassword(
                                                Base64.decode(clientCertBase64),
                                                clientCertPwd);

                                        logger.d("VpnServiceResult " + vsr.name());

                                    }

                                    logger.d("importProfile " + res);

                                    // OK
                                    if (res) {

                                        // Check if the VPN certificate download
                                        // was OK
                                        if (!clientCertBase64.equals("")) {

                                            // vsr is non-null here because this branch has the
                                            // same non-empty test that assigned it. Only the first
                                            // VpnServiceResult constant counts as a successful
                                            // import, and any other value sends code 1.
                                            if (0 == vsr.ordinal()) {

                                                // The SHA-1 digest is Base64-encoded and used as the
                                                // certificate's fingerprint in the inventory entry.
                                                MessageDigest digest =
                                                    MessageDigest.getInstance("SHA-1");
                                                byte[] signCert = Cert.getCertSignEncod(
                                                    Base64.decode(clientCertBase64),
                                                    clientCertPwd);

                                                CertificateInventoryEntry cie = null;

                                                // When no signed encoding can be extracted from the
                                                // PKCS12, the fingerprint falls back to hashing the
                                                // whole decoded PKCS12 blob.
                                                if (signCert != null) {
                                                    cie = new CertificateInventoryEntry(
                                                        CertificateInventoryEntry.CERT_ANYCONNECT,
                                                        clientCertId,
                                                        Base64.encodeBytes(digest.digest(signCert)));
                                                } else {
                                                    cie = new CertificateInventoryEntry(
                                                        CertificateInventoryEntry.CERT_ANYCONNECT,
                                                        clientCertId,
                                                        Base64.encodeBytes(digest.digest(
                                                            Base64.decode(clientCertBase64))));
                                                }

                                                // Called with the same clientCertId before the add,
                                                // so each request's certificate is handled against
                                                // any existing entry for that id first.
                                                CertificateInventory.checkCertRemove(ctx,
                                                    clientCertId);

                                                CertificateInventory.add(ctx, cie);

                                                // Get Response to the command of
                                                // the Kernel
                                                new Response(
                                                    shtp,
                                                    ServicesEnumeration.XML_CONFIG,
                                                    0, ref, true);

                                                // Error
                                            } else {

                                                // Get Response to the command of
                                                // the Kernel
                                                new Response(
                                                    shtp,
                                                    ServicesEnumeration.XML_CONFIG,
                                                    1, ref, true);

                                            }

                                            // Else OK
                                        } else {

                                            // Get Response to the command of the
                                            // Kernel
                                            new Response(
                                                shtp,
                                                ServicesEnumeration.XML_CONFIG,
                                                0, ref, true);

                                        }

                                        // Error
                                    } else {

                                        // Get Response to the command of the
                                        // Kernel
                                        new Response(shtp,
                                            ServicesEnumeration.XML_CONFIG,
                                            1, ref, true);

                                    }

                                    // Reached after exactly one reply on every non-exception path,
                                    // so the Activity never outlives its request.
                                    finish();

                                } catch (Exception e) {

                                    // Any failure inside the callback, including hashing, decoding
                                    // or a null certificate string, is turned into an error reply.
                                    new Response(shtp,
                                        ServicesEnumeration.XML_CONFIG,
                                        1, ref, true);
                                    logger.d("Exception " + e);

                                    finish();

                                }
                            }
                        });
                    }
                });

        // On false the service never connects, so no other path will answer the request; the reply
        // and finish() must happen here.
        boolean stat = mServiceConnMgr.Activate();
        if (!stat) {

            new Response(shtp, ServicesEnumeration.XML_CONFIG, 1,
                ref, true);

            final String s = "ServiceConnMgr.Activate failed. Please make sure that the main AnyConnect APK has been installed.";
            logger.d(s);

            logger.d("Please make sure" + " that the main AnyConnect APK has"
                + " been installed.");

            finish();
        }
    }
}
