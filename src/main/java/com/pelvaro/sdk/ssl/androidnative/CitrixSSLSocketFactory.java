package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.sdk.ssl.ClientCertificateSelector;
import com.pelvaro.sdk.ssl.X509ExtendedTrustManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpParams;

//
//  Entry point into the Citrix SSLSDK on Android (JNI wrapper).
//
//  The constructor has package scope; instances are obtained through
//  getSocketFactory().
//
public class CitrixSSLSocketFactory extends javax.net.ssl.SSLSocketFactory
        implements org.apache.http.conn.scheme.SocketFactory, org.apache.http.conn.scheme.LayeredSocketFactory
{
    /**
     * Invalid FIPS mode.
     */
    public static final int FIPS_MODE_INVALID = 2;

    /**
     * FIPS mode is off.
     */
    public static final int FIPS_MODE_OFF = 0;

    /**
     * FIPS mode is on.
     */
    public static final int FIPS_MODE_ON = 1;

    private int protocolVersion=0;

    private boolean allowUnsafeRenegotiation = false;
    private boolean allowLegacyHelloMessages = true;

    @Deprecated
    private X509HostnameVerifier hostnameVerifier = null;

    // Initialization state of the native SSLSDK:
    // -2 = not initialized yet (initial value, and after termination),
    //  0 = initialization succeeded,
    // any other value returned by initNative means initialization failed.
    //
    private static volatile int init_status = -2;
    private static volatile CitrixSSLSocketFactory instance = null;
    private static final String TRUST_STORE="javax.net.ssl.trustStore",
        TRUST_STORE_PASSWORD="javax.net.ssl.trustStorePassword",
        TRUST_STORE_TYPE="javax.net.ssl.trustStoreType";
    private static final String TRUSTED_CERTS_LOCATION1 = System.getProperty("java.home")
        + File.separator + "lib" + File.separator + "security"
        + File.separator + "jssecacerts";
    private static final String TRUSTED_CERTS_LOCATION2 = System.getProperty("java.home")
        + File.separator + "lib" + File.separator + "security"
        + File.separator + "cacerts";


    /**
     * MUST be created using getSocketFactory
     * @see #getSocketFactory
     */
    CitrixSSLSocketFactory() {

    }

    /**
     * Sets the revocation policy passed to every connection created by this factory.
     * @param r revocation policy
     */
    public void setRevocation(int r)
    {
        revocation = r;
    }

    /**
     * Enables-disables debugging printouts of the SSLSDK JW
     * @param debugOn true => ON
     */
    public static void enableDebug(boolean debugOn)
    {
        Debug.isON = debugOn;
        nativeEnableDebug(debugOn);
    }


    /**
     * Will create a socket factory if it has not been created so far. Might return null, if the SSLSDK is not initialized properly.
     * Make sure to check the return value!
     *
     * <p>Otherwise returns an instance of a factory that complies to Apache's SocketFactory interface.</p>
     *
     * <br>It will NOT perform revocation checks on the server certs. To enable them, get the factory and call setRevocation.
     *
     * <br><br>The singleton uses TLSv1.0, TLSv1.1 and TLSv1.2 by default; see setProtocolVersion to alter it.
     *
     * @return a Citrix socket factory capable of creating SSL/TLS sockets
     *
     * @see #setupSSLSDK
     * @see #setProtocolVersion
     * @see CitrixSSLSocketFactory#setRevocation
     * @see org.apache.http.conn.scheme.SocketFactory
     */
    public static synchronized CitrixSSLSocketFactory getSocketFactory()
    {
        if (Debug.isON) Debug.logd("calling getSocketFactory with init_status="+init_status);

        if (!isTheSSLSDKready())
        {
            setupSSLSDK ( 0 );
            if (!isTheSSLSDKready())
            {
                Debug.loge("The sslsdk could not be initialized. Cannot provide a socket factory!");
                return null;
            }
        }

        if (instance==null)
        {
            instance = new CitrixSSLSocketFactory();
            try
            {
                if (Debug.isON) Debug.logd("Citrix socket factory singleton uses TLSv1.0, TLSv1.1 and TLSv1.2 by default");
                instance.setProtocolVersion(2 | 4 | 8);
            }
            catch (CitrixSSLException e)
            {
                Debug.loge("Cannot set protocols in socket factory!");
            }
        }

        return instance;
    }


    /**
     * <br><br>Same as getSocketFactory, so the getDefault chain works with the SSLSDK.
     *
     * @return a Citrix socket factory capable of creating SSL/TLS sockets
     *
     */
    public static synchronized javax.net.SocketFactory getDefault()
    {
        return getSocketFactory();
    }


    /** Sets the root directory used by the native keystore.
     * @param  dir  a directory name where this factory can persist its stuff, make sure it exists
     * @return the result of the native call
     */
    public static synchronized boolean setKeystoreRoot(String dir)
    {
        return nativeKeystoreSetRoot(dir);
    }


    /**
     * Set the protocols this factory should use.
     *
     * @param protocol a bitwise-ORed mask of 1=SSL3, 2=TLS10, 4=TLS11, 8=TLS12, 128=ForceSSL3.
     *          SSL3 is only kept if ForceSSL3 is also set.
     *
     * @throws CitrixSSLException if no valid protocol remains in the mask.
     *
     */
    public void setProtocolVersion(int protocol) throws CitrixSSLException
    {
        // keep only the known protocol bits
        int checkProtos = protocol & 0x8f;
        if ((checkProtos & 0x80) == 0)
            checkProtos &= ~1; // not forced: ignore SSLv3

        // Finally, if resulting protos are invalid, don't allow them.
        if ((checkProtos & 0x0f) == 0)
        {
            Debug.loge("Invalid protocols (" + checkProtos + ") passed to setProtocolVersion!");
            throw new CitrixSSLException(
                    "Invalid protocol "+checkProtos+". Valid protos are 1=SSL3, 2=TLS10, 4=TLS11, 8=TLS12, 128=ForceSSL3. They can be ORed.");
        }
        protocolVersion = checkProtos;
        if (Debug.isON) Debug.logd("this SocketFactory is using proto mask "+protocolVersion);
    }


    /**
     * Sets whether the underlying connections accept legacy hello messages or not.
     *
     * Defaults to true.
     * @param allow whether the SSL/TLS code should accept legacy message types
     */
    public void setAllowLegacyHelloMessages(boolean allow)
    {
        allowLegacyHelloMessages = allow;
    }


    /**
     * Sets whether the underlying connections allow unsafe renegotiation or not.
     *
     * Defaults to false.
     * @param allow whether the SSL/TLS code should allow unsafe renegotiation or not
     */
    public void setAllowUnsafeRenegotiation(boolean allow)
    {
        allowUnsafeRenegotiation = allow;
    }


    /**
     * Saves a client cert selector to be used for any handshakes initiated by this factory
     */
    public void setClientCertificateSelector(ClientCertificateSelector selector) throws CitrixSSLException
    {
        savedSelector = selector;
    }


    /**
     * Returns the client cert selector used for handshakes initiated by this factory
     */
    public ClientCertificateSelector getClientCertificateSelector()
    {
        return savedSelector;
    }


    /**
     * Sets the trust-all flag passed to every socket created by this factory.
     */
    public void setTrustAll(boolean trustAll)
    {
        savedTrustAll = trustAll;
    }


    private ConnectionModel getAndInitConnectionModel() throws SSLException
    {
        ConnectionModel cm = new ConnectionModel(protocolVersion);

        cm.setCipherSuites(ConnectionModel.CipherSuites.CIPHER_ALL);
        cm.setRevocationPolicy(revocation);
        cm.setClientCertificateSelector(savedSelector);

        for (byte[] ca:savedAdditionalIssuers)
            cm.policyAddCA(ca);

        cm.setAllowLegacyHelloMessages(allowLegacyHelloMessages);
        cm.setAllowUnsafeRenegotiation(allowUnsafeRenegotiation);

        return cm;
    }


    /**
     * Initializes the native SSLSDK. If it was already initialized, it is terminated first.
     *
     * <p>Methods that require the SSLSDK to have been initialized will call this to auto-init with 0.
     *
     * @param pkcs11FunctionTable value passed to the native initialization
     * @see #getFIPSMode
     * @see #setFIPSMode
     */
    public static synchronized void setupSSLSDK(int pkcs11FunctionTable)
    {
        if (Debug.isON) Debug.logd("calling CitrixSSLSocketFactory.setupSSLSDK2 with table "+pkcs11FunctionTable);

        if (init_status == 0) // sslsdk was already initialized
        {
            if (Debug.isON) Debug.logd("SSLSDK was already initialized so terminating first...");
            terminate();
            init_status = -2;
        }

        try
        {
            Debug.logw(Debug.SSLSDK_BUILD_NUMBER);
            init_status = initNative(pkcs11FunctionTable);
        }
        catch (Throwable e)
        {
            Debug.loge("SSLSDK could not initialize due to unexpected exception! Rethrowing RT from "+e);
            e.printStackTrace(System.err);
            throw new RuntimeException(e);
        }

        if (isTheSSLSDKready())
        {
            Debug.logw("Current FIPS status is "+((getFIPSMode()==FIPS_MODE_ON) ?  "ENABLED" : "DISABLED"));
        }
    }


    static synchronized boolean isTheSSLSDKready()
    {
        return init_status == 0;
    }


    /**
     * Adds to this socket factory an X509 Key Manager.
     *
     * <br><br>As a side-effect, this method injects the identities of the given key manager's
     * RSA client aliases into the SSLSDK.
     *
     * @param kmgr an X509 key manager for use with the SSLSDK
     *
     */
    public synchronized void addKeyManager(KeyManager kmgr)
    {
        X509KeyManager mgr = (X509KeyManager)kmgr;
        if (mgr == null) { Debug.loge("Trying to add a null key manager!"); return;}

        savedKMs.add(mgr);

        String[] aliases = mgr.getClientAliases("RSA", null);
        if (aliases!=null)
        {
            for (String alias: aliases)
            {
                try
                {
                    if (alias==null) { Debug.loge("You are passing a null alias!"); continue; }
                    if (!nativeAddIdentity(alias, mgr.getCertificateChain(alias)[0].getEncoded(), mgr.getPrivateKey(alias).getEncoded()))
                        Debug.loge("identity with alias "+alias+" could not be added to the SSLSDK!");
                    else if (Debug.isON) Debug.logd("addKeyManager: alias ("+alias+") saved");
                }
                catch (CertificateEncodingException e)
                {
                    Debug.loge("Encoding exception on identity with alias "+alias+": "+e);
                }
            }
        }
        else Debug.loge("key manager did not return aliases!");
    }


    /**
     * Removes ALL key managers (=all client certificates) from this SSLSDK wrapper.
     */
    public void clearKeyManagers()
    {
        savedKMs.clear();
        nativeClearIdentities();
    }


    /**
     * Puts a trust manager into the socket factory, thus into the resulting
     * socket.
     *
     * <br><br>If you do not add a trust manager, the SSLSDK's own verification
     * result is used.
     *
     * <br><br>If you add one, it will be called to check the server certificate
     * chain, and its accepted issuers are added as additional CAs.
     *
     * @param manager an X509 trust manager
     *
     * @see javax.net.ssl.HttpsURLConnection#setSSLSocketFactory(javax.net.ssl.SSLSocketFactory)
     */
    public void addTrustManager(X509TrustManager manager)
    {
        savedTMs.add(manager);

        // The accepted issuers are passed to every ConnectionModel as additional CAs
        // (policyAddCA); the manager itself is consulted in checkChainAgainstTrustManagers.
        X509Certificate[] certs = manager.getAcceptedIssuers();
        if (certs != null)
        {
            for (int i=0; i<certs.length; i++)
            {
                try
                {
                    byte[] der = certs[i].getEncoded();
                    if (der == null)
                    {
                        Debug.loge("addTrustManager: You are passing a null cert!");
                        continue;
                    }

                    savedAdditionalIssuers.add(der);
                }
                catch (Exception e)
                {
                    Debug.loge("addTrustManager: Cert passed cannot be encoded!");
                }
            }
        }
    }


    /**
     * Accept or reject the server certificate chain using the trust managers added to this factory.
     *
     * <p>If one of the custom trust managers throws a CertificateException, it is stored in the
     * CitrixSSLSocket instance so it can be propagated to the current handshake.
     *
     * @param chain the ASN1DERs of the peer's cert chain
     * @return 1 if all trust managers accept the chain, 0 if it is rejected, -1 if there are no
     *         trust managers and the SSLSDK result should be used
     * @see com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocket
     */
    private int checkChainAgainstTrustManagers(Object[] chain, Object osocket)
    {
        if (Debug.isON) Debug.logd("Checking a chain of "+((chain!=null) ? chain.length : 0)+" certs");

        if ((chain==null) || (chain.length==0))
        {
            Debug.logw("checkChainAgainstTrustManagers: Chain sent by server is empty! Rejecting...");
            return 0;
        }

        if (savedTMs.size() == 0)
        {
            // There are no custom trust managers. Let the SSLSDK decide.
            if (Debug.isON) Debug.logd("There are no app trust managers defined. Using SSLSDK result");
            return -1;
        }

        X509Certificate certs[];
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            certs = new X509Certificate[chain.length];
            ByteArrayInputStream bi;
            for (int i=0; i<chain.length; i++)
            {
                bi = new ByteArrayInputStream((byte[])chain[i]);
                certs[i] = (X509Certificate)cf.generateCertificate(bi);
            }
            ((CitrixSSLSocket) osocket).peerCertificates = certs;

            try
            {
                for (X509TrustManager tm: savedTMs)
                {
                    // An extended trust manager also gets the socket, so it can check the peer host & port.
                    if (tm instanceof X509ExtendedTrustManager)
                        ((X509ExtendedTrustManager) tm).checkServerTrusted(certs, "RSA", (Socket) osocket);
                    else
                        tm.checkServerTrusted(certs, "RSA");
                }
            }
            catch (CertificateException e)
            {
                // keep the thrown object in the socket so the handshake can report it.
                Debug.logw("checkChainAgainstTrustManagers: Chain rejected by custom trust manager!");
                CitrixSSLSocket socket = ((CitrixSSLSocket)osocket);
                socket.thrownInHandshake = e;
                return 0;
            }
        }
        catch (Throwable x)
        {
            Debug.logw("checkChainAgainstTrustManagers: Could not parse certs! Rejecting...");
            return 0;
        }
        if (Debug.isON) Debug.logd(savedTMs.size()+" trust manager(s) agreed to trust this chain");

        return 1;
    }


    /**
     * Removes all trust managers and the additional issuers taken from them.
     */
    public void clearTrustManagers()
    {
        savedTMs.clear();
        savedAdditionalIssuers.clear();
    }


    /**
     * Sets the FIPS mode of the SDK, initializing the SSLSDK first if needed.
     *
     * @param mode FIPS mode which should be set for the SDK
     * @see #FIPS_MODE_OFF
     * @see #FIPS_MODE_ON
     * @see #getFIPSMode
     *
     * @return the result of the native call
     */
    public static synchronized boolean setFIPSMode(int mode)
    {
        if (init_status!=0)
        {
            // the sslsdk has not been initialized yet.
            if (Debug.isON) Debug.logd("calling setFIPSMode without initializing. Auto-init");

            setupSSLSDK( /* table of functions: 0 */ 0);

            if (init_status!=0)
            {
                Debug.loge("The sslsdk could not be initialized before setting FIPS mode!");
                throw new RuntimeException("The sslsdk could not be initialized before setting FIPS mode");
            }
        }

        return nativeSetFIPSMode(mode);
    }


    /**
     * Returns the FIPS mode that the SDK is in, initializing the SSLSDK first if needed.
     *
     * @return the FIPS mode reported by the native library
     * @see #FIPS_MODE_OFF
     * @see #FIPS_MODE_ON
     * @see #setFIPSMode
     */
    public static synchronized int getFIPSMode()
    {
        if (init_status!=0)
        {
            // the sslsdk has not been initialized yet.
            if (Debug.isON) Debug.logd("calling getFIPSMode without initializing. Auto-init");

            setupSSLSDK( /* table of functions: 0 */ 0);

            if (init_status!=0)
            {
                Debug.loge("The sslsdk could not be initialized before getting FIPS mode!");
                throw new RuntimeException("The sslsdk could not be initialized before getting FIPS mode");
            }
        }

        return nativeGetFIPSMode();
    }


    static synchronized public void terminateSSLSDK()
    {
        if (Debug.isON) Debug.logd("calling terminateSSLSDK when init_status="+init_status);

        terminate();
        init_status = -2;
    }


    private Socket createSslSocket(Socket lower, ConnectionModel model) throws IOException
    {
        return createSslSocket(lower, model, true);
    }


    private Socket createSslSocket(Socket lower, ConnectionModel model, boolean startHandshake) throws IOException
    {
        if (init_status != 0)
            throw new CitrixSSLException("SSLSDK is not initialized");

        CitrixSSLSocket socket = new CitrixSSLSocket(lower, model);

        socket.setParams(savedTrustAll, this);

        if (startHandshake)
            socket.startHandshake();

        return socket;
    }



    /**
     * Returns an SSL socket layered over the given socket, connected to the named host at the given port.
     * If the given socket is null it is created; if it is not connected yet, it is connected first.
     *
     * s - the existing socket
     * host - the server host
     * port - the server port
     * autoClose - not used
     *
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        if (Debug.isON) Debug.logd("createSocket 5 (lower "+((socket!=null && socket.isConnected()) ? "already" : "NOT")+" connected) to host ["+host+":"+port+"]");

        if (socket == null)
            socket = new Socket(host, port);
        else
        {
            if (!socket.isConnected())
                socket.connect(new InetSocketAddress(host, port));
        }

        ConnectionModel cm = getAndInitConnectionModel();
        cm.setCommonName(host);

        return createSslSocket(socket, cm);
    }


    @Override
    public Socket createSocket() throws IOException
    {
        if (Debug.isON) Debug.logd("createSocket 0 [not connected]");

        ConnectionModel cm = getAndInitConnectionModel();

        return createSslSocket(new Socket(), cm, /* startHandshake */ false);
    }


    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        if (Debug.isON) Debug.logd("createSocket 1 to host ["+host+":"+port+"]");

        Socket s = new Socket(host, port);

        ConnectionModel cm = getAndInitConnectionModel();
        cm.setCommonName(host);

        return createSslSocket(s, cm);
    }


    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
    {
        if (Debug.isON) Debug.logd("createSocket 2 to host ["+host+"]");

        Socket s = new Socket(host, port, localHost, localPort);

        ConnectionModel cm = getAndInitConnectionModel();
        cm.setCommonName(host);

        return createSslSocket(s, cm);
    }


    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        if (Debug.isON) Debug.logd("createSocket 3");

        Socket s = new Socket(host, port);

        ConnectionModel cm = getAndInitConnectionModel();

        return createSslSocket(s, cm);
    }


    /**
     * @inheritDoc
     */
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        if (Debug.isON) Debug.logd("createSocket 4");

        Socket s = new Socket(address, port, localAddress, localPort);

        ConnectionModel cm = getAndInitConnectionModel();

        return createSslSocket(s, cm);
    }


    /**
     * @inheritDoc
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        // no cipher suite names are exposed
        return new String[0];
    }


    /**
     * @inheritDoc
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        // no cipher suite names are exposed
        return new String[0];
    }


    /**
     * @inheritDoc
     */
    @Override
    public Socket connectSocket(Socket sock, String hostName, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException
    {
        if (Debug.isON) Debug.logd("connectSocket (lower "+((sock!=null && sock.isConnected()) ? "already" : "NOT")+" connected) to host ["+hostName+":"+port+"]");

        if (sock == null || !sock.isConnected())
            sock = PlainSocketFactory.getSocketFactory().connectSocket(sock, hostName, port, localAddress, localPort, params);

        ConnectionModel cm = getAndInitConnectionModel();
        cm.setCommonName(hostName);

        return createSslSocket(sock, cm);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException
    {
        return socket instanceof CitrixSSLSocket;
    }

    /**
     * @deprecated the verifier is only stored; this factory does not use it.
     */
    @Deprecated
    public void setHostnameVerifier(X509HostnameVerifier hVerifier)
    {
        hostnameVerifier = hVerifier;
    }

    @Deprecated
    public X509HostnameVerifier getHostnameVerifier()
    {
        return hostnameVerifier;
    }

    /*
        PRIVATE STUFF.
     */

    private int revocation = 0;

    private ClientCertificateSelector savedSelector = new ClientCertificateSelector()
    {
        @Override
        public int selectCertificateByHandle(String aliases[], Socket socket)
        {
            if (socket == null)
                Debug.loge("Received null socket from native!");

            // Starting from the oldest keymanager, let each one choose an
            // alias, refresh its identity in the SSLSDK and return its index
            // among the handles passed in.
            int i = 0;
            String alias;
            for (X509KeyManager xm: savedKMs)
            {
                alias = xm.chooseClientAlias(/* key type */new String[] {"RSA"}, new Principal[0], socket);
                if (alias != null)
                {
                    try
                    {
                        // add or refresh the chosen identity in the SSLSDK
                        if (!nativeAddIdentity(alias, xm.getCertificateChain(alias)[0].getEncoded(), xm.getPrivateKey(alias).getEncoded()))
                        {
                            Debug.loge("identity with alias "+alias+" could not be added/refreshed to the SSLSDK!");
                            return -1;
                        }
                        else if (Debug.isON) Debug.logd("addKeyManager: alias ("+alias+") saved/refreshed");
                    }
                    catch (CertificateEncodingException e)
                    {
                        Debug.loge("Encoding exception on identity with alias "+alias+": "+e);
                        return -1;
                    }

                    // check if this key is listed in the handles set as an
                    // acceptable alias.
                    for (i=0; i<aliases.length; i++)
                    {
                        if (alias.equalsIgnoreCase(aliases[i]))
                        {
                            if (Debug.isON) Debug.logd("default cert selector: stored km chooses: "+aliases[i]);
                            return i;
                        }
                    }

                    // The chosen alias is not among the handles; try the next key manager.
                    Debug.logw("default cert selector: alias ("+alias+") was not defined earlier in getClientAliases()!");
                }
            }
            Debug.logw("default cert selector: "+((savedKMs.size()>0) ? "none of "+savedKMs.size()+" manager(s) chose from the handles!" : "there are no key managers in this factory, no cert will be used!"));
            return -1;
        }

        @Override
        public String getPasswordForSmartcard() { return null; }
    };


    private boolean savedTrustAll = false;


    //
    // Key managers, additional CAs (from the trust managers' accepted issuers) and trust managers
    // set by the caller. See checkChainAgainstTrustManagers() for the accept-reject logic.
    //
    private ArrayList<X509KeyManager> savedKMs = new ArrayList<X509KeyManager>();
    private ArrayList<byte[]> savedAdditionalIssuers = new ArrayList<byte[]>();
    private ArrayList<X509TrustManager> savedTMs = new ArrayList<X509TrustManager>();


    // Loads a keystore of the given type from a file.
    // Returns null if the file does not exist or cannot be loaded.
    //
    private static KeyStore loadFromOneLocation(String keystorePath, String ksType, String passwd)
    {
        try
        {
            File trustedCertsLocation = new File(keystorePath);
            if (trustedCertsLocation.exists())
            {
                KeyStore rv = KeyStore.getInstance(ksType);
                FileInputStream fileInputStream = new FileInputStream(trustedCertsLocation);
                try
                {
                    rv.load(fileInputStream, (passwd != null ? passwd.toCharArray() : null));
                }
                finally
                {
                    fileInputStream.close();
                }
                if (Debug.isON) Debug.logd("Loaded old-style keystore (" + rv.size() + " entries) at: " + keystorePath);

                return rv;
            }
            else
                Debug.logw("CA keystore at [" + keystorePath + "] does NOT exist!");
        }
        catch (Throwable e)
        {
            Debug.loge("Exception while opening Android CA store [" + keystorePath + "] Returning empty");
        }
        return null;
    }


    //
    // Performs a very basic download of a CRL. Returns null on error or on a non-200 response.
    //
    public static byte[] crlDownload(String dp)
    {
        try
        {
            URL url = new URL(dp);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try
            {
                connection.connect();

                if (connection.getResponseCode()==HttpURLConnection.HTTP_OK)
                {
                    InputStream is = connection.getInputStream();
                    try
                    {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        byte by[] = new byte[2048];
                        int len = 0;
                        while (true)
                        {
                            len = is.read(by);
                            if (len==-1)
                                break;
                            os.write(by, 0, len);
                        }
                        return os.toByteArray();
                    }
                    finally
                    {
                        is.close();
                    }
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            Debug.logw("CRL download error.");
        }
        return null;
    }


    //
    // Returns the DER encodings of the Android CA certificates, or null if no keystore could be loaded.
    //
    public static Object[] getKeyStore()
    {
        Object[] rv = null;
        KeyStore keystore;

        try
        {
            keystore = KeyStore.getInstance("AndroidCAStore");
            keystore.load(null, null);

            Debug.logw("Loaded Android ICS+ keystore. Implementation provided by "+keystore.getProvider().getName());
        }
        catch (Throwable e)
        {
            // fall back to the BKS store and then to the Java keystore locations.
            Debug.logw("Loading Android ICS+ keystore fails with: "+e);

            String l, t, p;

            keystore = loadFromOneLocation("/data/system/security/cacerts.bks", "BKS", /* password */ null);
            if (keystore == null)
            {
                // location 1
                l = System.getProperty(TRUST_STORE, TRUSTED_CERTS_LOCATION1);
                t = System.getProperty(TRUST_STORE_TYPE, KeyStore.getDefaultType());
                p = System.getProperty(TRUST_STORE_PASSWORD, /* password */ null);

                keystore = loadFromOneLocation(l, t, p);
            }
            if (keystore == null)
            {
                // location 2
                l = System.getProperty(TRUST_STORE, TRUSTED_CERTS_LOCATION2);
                t = System.getProperty(TRUST_STORE_TYPE, KeyStore.getDefaultType());
                p = System.getProperty(TRUST_STORE_PASSWORD, /* password */ null);

                keystore = loadFromOneLocation(l, t, p);
            }
        }

        if (keystore != null)
        {
            try
            {
                // now get the list of CAs.
                if (Debug.isON) Debug.logd("Adding certs from keystore...");

                Enumeration<String> entries = keystore.aliases();
                ArrayList<Object> caList = new ArrayList<Object>();

                while (entries.hasMoreElements())
                {
                    String alias = entries.nextElement();
                    if (keystore.isCertificateEntry(alias))
                    {
                        try
                        {
                            Certificate c = keystore.getCertificate(alias);
                            byte[] certificate = c.getEncoded();

                            caList.add(certificate);
                        }
                        catch (CertificateEncodingException e)
                        {
                            Debug.loge("*** could not add certificate with alias: " + alias);
                            Debug.loge("because of exception: " + e.getMessage());
                        }
                    }
                }

                if (Debug.isON) Debug.logd("Added " + caList.size() + " certificates.");

                rv = caList.toArray();
            }
            catch (Throwable ex)
            {
                Debug.loge("Problem getting CAs: " + ex);
                ex.printStackTrace(System.err);
            }
        }
        else
            Debug.loge("a keystore with Android CAs could not be loaded!");

        return rv;
    }



    //
    // JNI glue, static
    //
    private static native int initNative(int pkcs11FunctionTable);
    private static native int terminate();

    private static native boolean nativeSetFIPSMode(int mode);
    private static native int nativeGetFIPSMode();
    private static native void nativeEnableDebug(boolean debugOn);

    private static native void nativeClearIdentities();
    private static native boolean nativeAddIdentity(String nickname, byte[] certificate, byte[] key);

    private static native boolean nativeKeystoreSetRoot(String root);
}
