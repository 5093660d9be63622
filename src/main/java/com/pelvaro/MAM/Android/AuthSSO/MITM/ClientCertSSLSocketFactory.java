package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A socket factory creating TLS sockets with the configured key and trust managers.
 */
public class ClientCertSSLSocketFactory extends javax.net.SocketFactory
{
    private static final String TLS = "TLS";
    private static final String TAG = ClientCertSSLSocketFactory.class.getName();
    private static TrustManager[] trustManager = null;
    private static KeyManager[] keyManager = null;

    /**
     * Built once on the first getDefaultFactory call and then shared. Key or trust managers set
     * after that do not reach it. It is null until that call.
     */
    private static SocketFactory sslFactory = null;

    /**
     * Gets the default {@link SocketFactory} to be used for creating
     * {@link Socket}s.
     * 
     * @return the default {@link SocketFactory}.
     */
    public static synchronized SocketFactory getDefaultFactory(Context context)
    {

        // If building the TLS context fails, the platform default SSL factory is used instead, and
        // it presents no client certificate.
        if (sslFactory == null)
        {
	    try {
		sslFactory = getSocketFactory(context);
	    } catch (Exception e) {
		e.printStackTrace();
		CtxLog.Detail(TAG,"Import client cert to keystore failed. Hence client cert during ssl handshake can fail");
		// Use the system cert factory. 
		sslFactory = SSLSocketFactory.getDefault();
	    }
        }
        return sslFactory;
    }

    /**
     * Gets the {@link KeyManager}s for the created SSLSocket instance.
     * 
     * @return {@link KeyManager}[]
     */
    public static KeyManager[] getKeyManager()
    {
        return keyManager;
    }

    /**
     *
     * Creates the {@link SSLSocketFactory} from the configured key and trust managers.
     *
     * @return {@link SSLSocketFactory} is a {@link SocketFactory} for
     *         SSLSockets.
     * @throws Exception
     *             if any error during the creation of the
     *             {@link SSLSocketFactory}.
     */
    private static SSLSocketFactory getSocketFactory(Context context) throws Exception
    {

         SSLContext sslContext = SSLContext.getInstance(TLS);
         // When the key or trust managers are null, SSLContext falls back to the platform
         // defaults. A null SecureRandom selects the default source.
         sslContext.init(keyManager, trustManager, null);

         return sslContext.getSocketFactory();

    }

    /**
     * Gets the {@link TrustManager}s for the created SSLSocket
     * instance.
     *
     * @return {@link TrustManager}[]
     */
    public static TrustManager[] getTrustManager()
    {
        return trustManager;
    }

    /**
     * Sets the client certificate private key as {@link KeyManager}s for the
     * created SSLSocket instance.
     */
    public static void setKeyManager(KeyManager keyManagerX[])
    {
        keyManager = keyManagerX;
    }

    /**
     * Sets the {@link TrustManager}s for the created SSLSocket instance.
     */
    public static void setTrustManager(TrustManager[] tmX)
    {
        trustManager = tmX;
    }

    /**
     * Every instance method delegates to the shared static factory, so getDefaultFactory must have
     * run first.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException
    {
        return sslFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException, UnknownHostException
    {
        return sslFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return sslFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException
    {
        return sslFactory.createSocket(address, port, localAddress, localPort);
    }
}
