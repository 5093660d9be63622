/*
 * Picks the managed client certificate for a server and exposes its alias, chain and private key.
 * A server whose name appears as a host in the gateway FQDN list gets the gateway certificate; any
 * other server, including an empty or null name, gets the app certificate. Each getter first makes
 * sure that certificate exists, fetching it when the cached one is missing, and returns null when
 * it still can't be had. getKeyManager wraps other key managers in a CtxX509KeyManager, which
 * calls these getters during the TLS handshake.
 */
package com.pelvaro.MAM.Android.AuthSSO.csreq;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MDXCertificate;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MDXProvider;
import com.pelvaro.worx.sdk.CtxLog;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

public class ClientCertKeyManager {
    private static final String TAG = ClientCertKeyManager.class.getName();

    /**
     * Gateway host list shared by all callers, loaded lazily and loaded again whenever it is null
     * or empty.
     */
    private static ArrayList<String> sAGList;

    /**
     * Returns null when no certificate is available; it declares Exception and catches nothing.
     */
    static String getAlias(Context context, String server) throws Exception{
        String alias = null;
        boolean isAGURL = isAGURL(server, context);
        if (isCertificatePresent(context, isAGURL)){
            MDXCertificate cert;
            ClientCert clientCert = ClientCert.getInstance(context);
            if (isAGURL) {
                cert = clientCert.getAGCertificate();
            }
            else{
                cert = clientCert.getAppCertificate();
            }
            if (cert != null) {
                alias = cert.getAlias();
            }
        }
        return alias;
    }

    /**
     * Makes the same choice as getAlias, but wraps the alias in a one-element array and declares
     * no checked exception.
     */
    public static String[] getAliases(Context context, String server) {
        String[] alias = null;
        boolean isAGURL = isAGURL(server, context);
        if (isCertificatePresent(context, isAGURL)){
            MDXCertificate cert;
            ClientCert clientCert = ClientCert.getInstance(context);
            if (isAGURL) {
                cert = clientCert.getAGCertificate();
            }
            else{
                cert = clientCert.getAppCertificate();
            }
            if (cert != null) {
                alias = new String[1];
                alias[0] = cert.getAlias();
            }
        }
        return alias;
    }

    /**
     * Returns the whole chain of the chosen certificate, or null when none is available.
     */
    public static X509Certificate[] getCert(Context context, String server) throws Exception {
        X509Certificate[] certs = null;
        boolean isAGURL = isAGURL(server, context);
        if (isCertificatePresent(context, isAGURL)){
            MDXCertificate cert;
            ClientCert clientCert = ClientCert.getInstance(context);
            if (isAGURL){
                cert = clientCert.getAGCertificate();
            }
            else{
                cert = clientCert.getAppCertificate();
            }
            if (cert != null) {
                certs = cert.getCertChain();
            }
        }
        return certs;
    }

    public static Key getKey(Context context, String server)  throws Exception {
        Key key = null;
        boolean isAGURL = isAGURL(server, context);
        if (isCertificatePresent(context, isAGURL)){
            MDXCertificate cert;
            ClientCert clientCert = ClientCert.getInstance(context);
            if (isAGURL){
                cert = clientCert.getAGCertificate();
            }
            else{
                cert = clientCert.getAppCertificate();
            }
            if (cert != null) {
                key = cert.getPrivateKey();
            }
        }
        return key;
    }

    /**
     * The passed managers become the first source CtxX509KeyManager asks before the managed
     * certificate is considered; null is allowed.
     */
    public static KeyManager[] getKeyManager(Context context, KeyManager[] keyManagers){
        return (new X509KeyManager[]{new CtxX509KeyManager(keyManagers ,context)});
    }

    private static boolean isAGURL(String server, Context context) {
        if (!TextUtils.isEmpty(server)){
            if (sAGList == null || sAGList.size() == 0) {
                sAGList = MDXProvider.getAGFQDNList(context);
            }
            if (sAGList != null){
                Iterator<String> iterator = sAGList.iterator();
                while (iterator.hasNext()) {
                    // An entry matches when it contains the server name as a whole host name, so
                    // an entry holding a full URL matches its bare host name.
                    if (containsHost(iterator.next(), server)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean containsHost(String entry, String server) {
        int i = entry.indexOf(server);
        while (i >= 0) {
            int end = i + server.length();
            boolean startOk = i == 0 || "/@".indexOf(entry.charAt(i - 1)) >= 0;
            boolean endOk = end == entry.length() || ":/".indexOf(entry.charAt(end)) >= 0;
            if (startOk && endOk) {
                return true;
            }
            i = entry.indexOf(server, i + 1);
        }
        return false;
    }

    /**
     * Checks the cached certificate first and falls back to fetchAGCert or fetchAppCert with
     * false; returns true only when one of them yields a certificate.
     */
    public static boolean isCertificatePresent(Context context, boolean isAGURL){
        MDXCertificate cert = null;
        ClientCert clientCert;

        if (isAGURL) {
            cert = (clientCert = ClientCert.getInstance(context)).getAGCertificate();
        }
        else
            cert = (clientCert = ClientCert.getInstance(context)).getAppCertificate();

        if (cert == null){
            if (isAGURL)
                cert = clientCert.fetchAGCert(false);
            else
                cert = clientCert.fetchAppCert(false);

            if (cert == null) {
                CtxLog.Detail(TAG, "Fetching client cert failed");
                return false;
            } else
                return true;
        }
        return true;
    }
}
