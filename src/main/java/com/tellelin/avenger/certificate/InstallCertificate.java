/*
 * Activity that installs queued certificates one at a time through the system credential installer
 * and records the outcome. The static intentCerts queue outlives each activity instance: onCreate
 * enqueues an incoming request, then installs the head at once or first shows a dialog when the
 * head carries a password. installCertProcessus prepares the head's bytes and starts the
 * installer, using request code ref for wifi certificates, whose value is the index plus one of
 * the config appended to the static cwcfs list, and REQUEST_CODE_CERTIF_INSTALL otherwise.
 * onActivityResult records success in CertificateInventory, sends a Response or passes the wifi
 * config to ConfigWifi, drops the queue head, finishes, and after a delay releases the shared lock
 * and launches a new instance for the next head. The static certType and alias carry values from
 * the instance methods to the static getAlias(byte[]).
 */
package com.tellelin.avenger.certificate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.compatibility.Ics;
import com.tellelin.avenger.configuration.ConfigWifi;
import com.tellelin.avenger.configuration.ConfigWifiCertForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * InstallCertificate : Activity for installing certificate on the device.
 * 
 */
public class InstallCertificate extends Activity {

    static Logger logger = Logger.getLogger("InstallCertificate");

    /**
     * Wifi configs awaiting their installer result; an entry at index i is matched by request code
     * i + 1.
     */
    public static ArrayList<ConfigWifiCertForm> cwcfs = new ArrayList<ConfigWifiCertForm>();

    /**
     * Pending install requests; the head is always the one being processed and is removed once its
     * result is handled.
     */
    public static ArrayList<Intent> intentCerts = new ArrayList<Intent>();

    /**
     * Intent extra key holding the certificate bytes; only intents carrying it are added to the
     * queue.
     */
    public static String CERTIFICATE = "certificate";

    public static String ID_CERTIFICAT = "alias";

    /**
     * Intent extra keys through which one instance hands the previous certificate's id and type to
     * the next.
     */
    public static String ID_CERTIFICAT_SAVE = "aliasSave";

    public static String TYPE_CERTIFICAT_SAVE = "typeSave";

    public static String PASSWORD_CERTIFICAT = "pass";

    public static String WIFI_CERTIFICAT = "wifi";

    public static String WIFI_CERTIFICAT_TYPE = "typeCert";

    public static String CERTIFICAT_REFERENCE_RESPONSE = "ref";

    public static String CERTIFICAT_FINGERPRINT = "fingerprint";

    /**
     * Request code for non-wifi installs, separate from the small wifi codes taken from cwcfs
     * sizes.
     */
    private static int REQUEST_CODE_CERTIF_INSTALL = 5000;

    /**
     * Delay in milliseconds before the lock is released and the next install is launched.
     */
    private static int RELEASE_LOCK_TIMEOUT = 1000;

    /**
     * First alias of the last PKCS12 store read by getAlias(KeyStore); static, so it keeps its
     * value across instances and is the fallback of getAlias(byte[]).
     */
    private static String alias = "";

    /**
     * Type of the queue head, set in installCertProcessus and compared with "PKCS12" in several
     * places.
     */
    public static String certType = null;

    private final int PROMPT_CERTIF = 2;

    /**
     * Bytes handed to the installer: a re-encoded PKCS12 store or the raw certificate.
     */
    private byte[] cert = null;

    /**
     * Base64 SHA-1 of the PKCS12 certificate, or the fingerprint extra, stored as the inventory
     * signature.
     */
    private String signCert = null;

    /**
     * Reference echoed in the Response for non-wifi installs.
     */
    private Long ref_res_xml = null;

    private String certId = "";

    private Intent intentCredential;

    private String certIdSave = null;

    private String typeSave = null;

    private String certIdCurrent = "";

    private String pass = "";

    /**
     * Request code of this instance's wifi install; stays 0 when none was started.
     */
    private int ref = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intents built to resume the queue carry no certificate, so they add nothing and just
        // resume the current head.
        if (getIntent().hasExtra(CERTIFICATE))
            intentCerts.add(getIntent());
        if (getIntent().hasExtra(ID_CERTIFICAT_SAVE))
            certIdSave = getIntent().getStringExtra(ID_CERTIFICAT_SAVE);
        if (getIntent().hasExtra(TYPE_CERTIFICAT_SAVE))
            typeSave = getIntent().getStringExtra(TYPE_CERTIFICAT_SAVE);
        logger.d("onCreate " + intentCerts.size());
        boolean exist = false;
        for (Intent ic : intentCerts) {
            logger.d("onCreate ID_CERTIFICAT " + ic.getStringExtra(ID_CERTIFICAT));
            logger.d("onCreate certIdCurrent " + certIdCurrent);
            if (ic.getStringExtra(ID_CERTIFICAT).equals(certIdCurrent)) {
                exist = true;
            }
        }
        if (!exist) {
            logger.d("showDialog " + exist);
            // A head without a password is installed at once; otherwise the dialog's OK button
            // starts the install.
            if (!intentCerts.isEmpty() && !intentCerts.get(0).hasExtra(PASSWORD_CERTIFICAT)) {
                installCertProcessus();
            } else if (!intentCerts.isEmpty()) {
                showDialog(PROMPT_CERTIF);
            }
        }
        // Set on every creation and cleared in onActivityResult once the queue is empty.
        KernelService.responseCertifInstall = true;
    }

    private synchronized void installCertProcessus() {
        logger.d("installCertProcessus ");
        if (intentCerts == null || intentCerts.isEmpty()) {
            finish();
            return;
        }

        // Prompt user to unlock and install credentials
        intentCredential = Ics.getKeyChainCreateInstallIntent();

        certType = intentCerts.get(0).getStringExtra(WIFI_CERTIFICAT_TYPE);

        pass = intentCerts.get(0).getStringExtra(PASSWORD_CERTIFICAT);
        // PKCS12 path: load with the supplied password, then re-encode; this also sets alias and
        // signCert through getAlias(KeyStore).
        if (intentCerts.get(0).hasExtra(PASSWORD_CERTIFICAT)) {
            cert = p12CertChangePassword(getStore(intentCerts.get(0).getByteArrayExtra(CERTIFICATE),
                    intentCerts.get(0).getStringExtra(PASSWORD_CERTIFICAT)));
            // An error Response was already sent by getStore or p12CertChangePassword. Reference
            // -1 matches neither request code, so only the queue-advance part of onActivityResult
            // runs, after this call has returned.
            if (cert == null) {
                // Failure was already reported; drop the head and hand off to the next install.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onActivityResult(-1, RESULT_CANCELED, null);
                    }
                });
                return;
            }
            intentCredential.putExtra(Ics.getKeyChainPkcs12(), cert);
        } else {
            // Non-password path: the bytes go to the installer as a plain certificate and the
            // fingerprint extra becomes the signature.
            cert = intentCerts.get(0).getByteArrayExtra(CERTIFICATE);
            intentCredential.putExtra(Ics.getKeyChainCert(), cert);
            signCert = intentCerts.get(0).getStringExtra(CERTIFICAT_FINGERPRINT);
            logger.d("cert " + cert.length);
            logger.d(Ics.getKeyChainCert());
        }
        certId = intentCerts.get(0).getStringExtra(ID_CERTIFICAT);
        logger.d("certId " + certId);
        if (intentCerts.get(0).hasExtra(WIFI_CERTIFICAT)) {
            logger.d("wifi certificat ");
            intentCredential.putExtra(Ics.getKeyChainName(), CertificateInventoryEntry.CERT_WIFI + "_" + certId);
            ConfigWifiCertForm confw = (ConfigWifiCertForm) intentCerts.get(0).getSerializableExtra(WIFI_CERTIFICAT);
            confw.setTypeCert(certType);
            cwcfs.add(confw);
            // ref becomes the new list size, i.e. index plus one: with two configs pending, the
            // third is stored at index 2 and installed with request code 3.
            ref = cwcfs.size();
            // Start the activity for result
            startActivityForResult(intentCredential, ref);
        } else {
            logger.d("certificat without pload");
            intentCredential.putExtra(Ics.getKeyChainName(), CertificateInventoryEntry.CERT_INSTALL + "_" + certId);
            // Start the activity for result
            ref_res_xml = intentCerts.get(0).getLongExtra(CERTIFICAT_REFERENCE_RESPONSE, 0);
            startActivityForResult(intentCredential, REQUEST_CODE_CERTIF_INSTALL);
        }
    }

    /**
     * Interface response to install a certificate
     */
    @Override
    protected void onActivityResult(final int reference, int resultCode, Intent data) {
        logger.d("onActivityResult for " + reference);

        // Read before any removal from cwcfs, so it still describes this instance's config; true
        // marks a CA and PKCS12 pair.
        boolean test = false;
        if (!cwcfs.isEmpty() && (cwcfs.size() > (ref - 1)) && (ref > 0)) {
            test = cwcfs.get(ref - 1).isCAandPKCS12();
        }
        // Non-wifi result: on success the record is stored under CERT_INSTALL after any same-named
        // record is removed, and the Response status is 0 for success or 1 for failure.
        if (reference == REQUEST_CODE_CERTIF_INSTALL) {
            if (resultCode == RESULT_OK) {
                logger.d("certificat without pload response ok");

                CertificateInventoryEntry cie = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_INSTALL, certId,
                        signCert);
                CertificateInventory.checkCertRemove(this, certId);
                CertificateInventory.add(this, cie);
                new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, ref_res_xml, true);
            } else {
                logger.d("certificat without pload response echec");
                new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, ref_res_xml, true);
            }
        }

        // Wifi result; never true for the -1 post or when ref is still 0.
        if (reference == ref) {
            if (resultCode == RESULT_OK) {

                logger.d("certificat wifi response ok for " + reference);
                CertificateInventoryEntry cie = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_WIFI, certId,
                        signCert);
                CertificateInventory.checkCertRemove(this, certId);
                CertificateInventory.add(this, cie);
                if (((ref - 1) >= 0) && ((ref - 1) < cwcfs.size())) {
                    if (!test) {
                        // For PKCS12 the certificate id goes in the ninth argument and an empty
                        // string in the last; for other types the two are swapped.
                        if (certType.equals("PKCS12")) {
                            ConfigWifi.authentificationEncryption(cwcfs.get(ref - 1).getSsid(), cwcfs.get(ref - 1).getClesWifi(), cwcfs
                                    .get(ref - 1).getValeurWifi(), true, cwcfs.get(ref - 1).isUpdate(), cwcfs.get(ref - 1).isDesactiveWifi(),
                                    cwcfs.get(ref - 1).getHashXmlWifi(), cwcfs.get(ref - 1).getRef(), certId, cwcfs.get(ref - 1)
                                            .getTypeCert(), this.alias, "");
                        } else {
                            ConfigWifi.authentificationEncryption(cwcfs.get(ref - 1).getSsid(), cwcfs.get(ref - 1).getClesWifi(), cwcfs
                                    .get(ref - 1).getValeurWifi(), true, cwcfs.get(ref - 1).isUpdate(), cwcfs.get(ref - 1).isDesactiveWifi(),
                                    cwcfs.get(ref - 1).getHashXmlWifi(), cwcfs.get(ref - 1).getRef(), "", cwcfs.get(ref - 1).getTypeCert(),
                                    this.alias, certId);
                        }
                        cwcfs.remove(ref - 1);
                    } else {
                        // For a pair, wifi is configured only when the previous instance handed
                        // over its id; whichever of the two was PKCS12 goes in the ninth argument
                        // and the other in the last.
                        if (certIdSave != null) {
                            if (typeSave.equals("PKCS12")) {

                                ConfigWifi.authentificationEncryption(cwcfs.get(ref - 1).getSsid(), cwcfs.get(ref - 1).getClesWifi(), cwcfs
                                        .get(ref - 1).getValeurWifi(), true, cwcfs.get(ref - 1).isUpdate(), cwcfs.get(ref - 1)
                                        .isDesactiveWifi(), cwcfs.get(ref - 1).getHashXmlWifi(), cwcfs.get(ref - 1).getRef(), certIdSave,
                                        cwcfs.get(ref - 1).getTypeCert(), this.alias, certId);
                            } else {
                                ConfigWifi.authentificationEncryption(cwcfs.get(ref - 1).getSsid(), cwcfs.get(ref - 1).getClesWifi(), cwcfs
                                        .get(ref - 1).getValeurWifi(), true, cwcfs.get(ref - 1).isUpdate(), cwcfs.get(ref - 1)
                                        .isDesactiveWifi(), cwcfs.get(ref - 1).getHashXmlWifi(), cwcfs.get(ref - 1).getRef(), certId,
                                        cwcfs.get(ref - 1).getTypeCert(), this.alias, certIdSave);
                            }
                        }
                        cwcfs.remove(ref - 1);
                    }
                }
            } else {
                logger.d("certificat wifi response failed");
                // On failure an error Response is sent with the config's own reference and the
                // config is dropped.
                if (((ref - 1) >= 0) && ((ref - 1) < cwcfs.size())) {
                    new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, cwcfs.get(ref - 1).getRef(), true);
                    cwcfs.remove(ref - 1);
                }

            }
        }

        // The head is dropped on every path: success, failure or the -1 post.
        if (!intentCerts.isEmpty())
            intentCerts.remove(0);
        logger.d("intentCerts.remove size " + intentCerts.size());
        Intent nextIntent = null;
        if (!intentCerts.isEmpty()) {
            nextIntent = new Intent(this, InstallCertificate.class);
            // When this install was part of a pair, its id and type go to the next instance so
            // both can be used when that one completes.
            if (test) {

                nextIntent.putExtra(ID_CERTIFICAT_SAVE, certId);
                nextIntent.putExtra(TYPE_CERTIFICAT_SAVE, certType);

            }
        } else {
            KernelService.responseCertifInstall = false;
        }

        // The activity finishes first; the next instance is launched only after the delay below.
        this.finish();
        final Handler handler = new Handler();
        final Intent finalIntent = nextIntent;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Release the activity lock and start the next pending installation
                TellelinHelper.returnSharedActivityLock();
                // The queue is checked again because it may have changed during the delay;
                // finalIntent is non-null whenever it was non-empty above.
                if (!intentCerts.isEmpty()) {
                    startActivity(finalIntent);
                }
            }
        }, RELEASE_LOCK_TIMEOUT);

    }

    /**
     * Stores the store's first alias in the static alias, leaving the old value when there are
     * none, and the Base64 SHA-1 of that alias's certificate in signCert; any failure sends an
     * error Response.
     */
    private void getAlias(KeyStore ks) {
        Enumeration<String> aliases;
        try {
            aliases = ks.aliases();
            if (aliases != null) {
                List<String> aliasesList = Collections.list(aliases);
                if (!aliasesList.isEmpty())
                    alias = aliasesList.get(0);
            }
            MessageDigest md = null;
            md = MessageDigest.getInstance("SHA-1");
            signCert = Base64.encodeBytes(md.digest(ks.getCertificate(alias).getEncoded()));
        } catch (Exception e) {
            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, ref_res_xml, true);
            logger.e("getAlias", e);
        }
    }

    /**
     * Looks in the system CA store for an entry equal to the given certificate, or for PKCS12 to
     * any certificate of a chain in it, and returns that alias. On no match or an exception, such
     * as a null certType, it falls back to the static alias, or to a fixed default name when alias
     * is empty.
     */
    public static String getAlias(byte[] cert) {
        try {
            // Trying to get the supplied certificate from our Android certificate store
            String certificateAlias = null;
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            boolean ret = false;
            Certificate[] certs = null;
            if (certType.equals("PKCS12")) {
                KeyStore ksP12 = KeyStore.getInstance("PKCS12");

                ByteArrayInputStream bais = new ByteArrayInputStream(cert);
                // The PKCS12 bytes here are opened with an empty password.
                ksP12.load(bais, "".toCharArray());
                Enumeration<String> p12Aliases = ksP12.aliases();
                while (p12Aliases.hasMoreElements()) {
                    // When several entries have chains, the last one read is used.
                    String alias = p12Aliases.nextElement();
                    if (ksP12.getCertificateChain(alias) != null)
                        certs = ksP12.getCertificateChain(alias);
                }
                bais.close();
            }
            while (aliases.hasMoreElements()) {
                String name = aliases.nextElement();
                if (certType.equals("PKCS12")) {
                    for (int i = 0; i < certs.length; i++) {
                        if (Arrays.equals(ks.getCertificate(name).getEncoded(), certs[i].getEncoded())) {
                            logger.d("true " + name);
                            ret = true;
                            return name;
                        } else
                            logger.d("false");
                    }
                } else
                    ret = Arrays.equals(ks.getCertificate(name).getEncoded(), cert);
                logger.d("return value " + ret);

                if (ret) {
                    certificateAlias = name;
                    return certificateAlias;
                }
            }
        } catch (Exception e) {
            logger.e("getAlias", e);
        }
        if (!alias.equals(""))
            return alias;
        return "CertifTellelinDefautName";
    }

    /**
     * Returns null and sends an error Response when loading fails, for example with a wrong or
     * null password.
     */
    private KeyStore getStore(byte[] cert, String pass) {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("PKCS12");

            ByteArrayInputStream bais = new ByteArrayInputStream(cert);
            ks.load(bais, pass.toCharArray());
            bais.close();
        } catch (Exception e) {
            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, ref_res_xml, true);
            logger.d("getStore", e);
            ks = null;
        }
        return ks;
    }

    /**
     * Returns null without a Response for a null store, since getStore already sent one.
     */
    private byte[] p12CertChangePassword(KeyStore ks) {
        byte[] certResult = null;
        if (ks == null)
            return null;
        try {
            // The output bytes are protected by this fixed password instead of the one from the
            // intent.
            String pwd = "1234";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            this.getAlias(ks);
            ks.store(baos, pwd.toCharArray());
            baos.flush();
            baos.close();
            certResult = baos.toByteArray();
        } catch (Exception e) {
            // Failure returns null, which installCertProcessus handles like a failed load.
            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, ref_res_xml, true);
            logger.d("p12CertChangePassword", e);
        }
        return certResult;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

        case PROMPT_CERTIF:

            // Remembers the head's id while building the dialog for it.
            certIdCurrent = intentCerts.get(0).getStringExtra(ID_CERTIFICAT);
            logger.d("Dialog " + certIdCurrent);
            LayoutInflater factoryEnable = LayoutInflater.from(this);
            View textEntryViewEnable = factoryEnable.inflate(R.layout.alert_dialog_certif_password, null);

            AlertDialog.Builder builderDisable = new AlertDialog.Builder(this).setIcon(R.drawable.list_melveren_authentication);
            builderDisable.setTitle(R.string.security);
            builderDisable.setView(textEntryViewEnable);
            builderDisable.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The install uses the password from the intent extras.
                    installCertProcessus();
                }
            });

            dialog = builderDisable.create();
            break;
        }

        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            logger.d("DIALOGUE BACK CERTIFICATE");
            // Back drops every pending wifi config and then still processes the queue head.
            if (!cwcfs.isEmpty())
                cwcfs.clear();
            installCertProcessus();
        }

        return false;
    }

}
