/*
 * Serves client-certificate requests during a TLS handshake by merging answers from wrapped app
 * key managers with the managed certificate from ClientCertKeyManager. For client-side calls the
 * wrapped managers answer first, and the managed certificate, when present for the current server,
 * replaces their answer; server-side calls only delegate. chooseClientAlias records the server
 * host in mServer, and getCertificateChain, getClientAliases and getPrivateKey rely on that value,
 * so they pick the right certificate only after chooseClientAlias has run for the same connection.
 */
package com.pelvaro.MAM.Android.AuthSSO.csreq;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.worx.sdk.CtxLog;

import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

public class CtxX509KeyManager implements X509KeyManager {

    private static final String TAG = CtxX509KeyManager.class.getName();
    /**
     * Class names of the platform's OpenSSL socket wrappers; getServer reads the peer host name
     * only from sockets of these classes.
     */
    private static final String socketClass = "org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImplWrapper";
    private static final String socketClassKitkat = "com.android.org.conscrypt.OpenSSLSocketImplWrapper";
    private X509KeyManager[] mAppKeyManager;
    private Context mAppContext;
    private String mServer;

    /**
     * Each element must be an X509KeyManager, or Arrays.copyOf throws ArrayStoreException; with
     * null, the client-side methods rely on the managed certificate alone.
     */
    public CtxX509KeyManager(KeyManager[] keyManager, Context context){
        if (keyManager != null){
            mAppKeyManager = Arrays.copyOf(keyManager, keyManager.length, X509KeyManager[].class);
        }
        mAppContext = context;
    }

    private String getServer(Socket socket){
            if (socketClass
                    .equals(socket.getClass().getName())
                    || socketClassKitkat.equals(socket.getClass()
                            .getName())) {
                try {
                    // The wrapper's superclass declares getPeerHostName, so the method is looked
                    // up there and made accessible before it is invoked on the wrapper; any
                    // failure is printed and null returned.
                    Class socketImplClass = Class.forName(socket.getClass().getSuperclass().getName());
                    Method method = socketImplClass.getDeclaredMethod("getPeerHostName");
                    method.setAccessible(true);
                    String server = (String) method.invoke(socket);
                    return server;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        return null;
    }

    private boolean matchIssuer(X509Certificate[] certChain,
            Principal[] issuers) {
        // The issuers array isn't consulted; any non-null chain counts as a match.
        boolean matchfound = (certChain!=null);
        CtxLog.Detail(TAG, "issuer : " + matchfound + " " + mServer);
        return matchfound;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
        String alias = null;
        if (mAppKeyManager!=null){
            for (X509KeyManager appKeyMgr : mAppKeyManager) {
                alias = appKeyMgr.chooseClientAlias(keyType, issuers, socket);
                if (!TextUtils.isEmpty(alias))
                    break;
            }
        }
        // The app alias found above is kept unless a managed certificate exists for this server. A
        // null socket or a failing lookup lands in the catch, leaving that app alias as the
        // result.
        try {
            mServer = getServer(socket);
            if (TextUtils.isEmpty(mServer)) {
                // Fallback for other socket classes: the host name of the connected address, which
                // may require a reverse lookup.
                mServer = socket.getInetAddress().getHostName();
            }
            CtxLog.Detail(TAG, "server : " + mServer);
            if (matchIssuer(ClientCertKeyManager.getCert(mAppContext, mServer), issuers)){
                alias = ClientCertKeyManager.getAlias(mAppContext, mServer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CtxLog.Detail(TAG, "alias : " + alias + mServer);
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        String alias = null;
        // Server-side selection never involves the managed certificate; the first non-empty alias
        // wins, else the last manager's answer or null is returned.
        if (mAppKeyManager != null){
            for (X509KeyManager appKeyMgr : mAppKeyManager) {
                alias = appKeyMgr.chooseServerAlias(keyType, issuers, socket);
                if (!TextUtils.isEmpty(alias)) {
                    return alias;
                }
            }
            return alias;
        }
        return alias;
    }

    @Override
    public X509Certificate[] getCertificateChain(String keyAlias) {
        X509Certificate[] certs = null;
        if (mAppKeyManager != null){
            for (X509KeyManager appKeyMgr : mAppKeyManager) {
                certs = appKeyMgr.getCertificateChain(keyAlias);
                if (certs != null && certs.length > 0)
                    break;
            }
        }
        try {
            String alias = ClientCertKeyManager.getAlias(mAppContext, mServer);
            // A managed chain replaces the app chain only for the alias the managed certificate
            // reports for mServer.
            if (!TextUtils.isEmpty(alias) && alias.equals(keyAlias)) {
                certs = ClientCertKeyManager.getCert(mAppContext, mServer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certs;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        String[] alias = null;
        if (mAppKeyManager != null){
            for (X509KeyManager appKeyMgr : mAppKeyManager) {
                alias = appKeyMgr.getClientAliases(keyType, issuers);
                if (alias != null && alias.length > 0)
                    break;
            }
        }
        try {
            // Uses mServer from the last chooseClientAlias; before that it is null, which selects
            // the app certificate.
            if (matchIssuer(ClientCertKeyManager.getCert(mAppContext, mServer), issuers)){
                alias = ClientCertKeyManager.getAliases(mAppContext, mServer);
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        CtxLog.Detail(TAG, "client aliases : " + alias + mServer);
        return alias;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        PrivateKey key = null;
        if (mAppKeyManager != null){
            for (X509KeyManager appKeyMgr : mAppKeyManager) {
                key = appKeyMgr.getPrivateKey(alias);
                if (key != null)
                    break;
            }
        }
        try {
            String managedAlias = ClientCertKeyManager.getAlias(mAppContext, mServer);
            if (!TextUtils.isEmpty(managedAlias) && managedAlias.equals(alias)) {
                // The managed key is cast to PrivateKey, so a key of another type raises
                // ClassCastException; the catch below prints it, and the app manager's key is
                // kept.
                key = (PrivateKey) ClientCertKeyManager.getKey(mAppContext, mServer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        String[] alias = null;
        if (mAppKeyManager != null){
            for (X509KeyManager appKeyMgr : mAppKeyManager) {
                alias = appKeyMgr.getServerAliases(keyType, issuers);
                if (alias != null && alias.length > 0)
                    return alias;
            }
        }
        return alias;
    }
}
