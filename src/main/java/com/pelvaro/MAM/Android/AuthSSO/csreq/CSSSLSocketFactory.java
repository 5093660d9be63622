/*
 * Adapts a TLS SSLContext built from the supplied key and trust managers to Apache HttpClient's
 * plain and layered socket factory interfaces. The context is created on first use and then
 * reused. Every socket it yields, whether freshly connected or layered over an existing
 * connection, passes a browser-compatible host name check before it is returned, and a socket that
 * fails the check is closed.
 */
package com.pelvaro.MAM.Android.AuthSSO.csreq;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CSSSLSocketFactory  implements SocketFactory, LayeredSocketFactory {
    private SSLContext sslcontext = null;
    private static final String TLS = "TLS";
    private KeyManager[] mKeyManager;
    private TrustManager[] mTrustManager;

    public CSSSLSocketFactory(KeyManager[] keyManager, TrustManager[] trustManager) {
        mKeyManager = keyManager;
        mTrustManager = trustManager;
    }

    /**
     * Builds the context once; any failure from getInstance or init is rethrown as an IOException
     * carrying only the original message.
     */
    private SSLContext getSSLContext() throws IOException {
        if (this.sslcontext == null) {
            try {
                this.sslcontext = SSLContext.getInstance(TLS);
                this.sslcontext.init(mKeyManager, mTrustManager, null);
                return this.sslcontext;
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }else{
            return this.sslcontext;
        }
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A caller-supplied socket must already be an SSLSocket, or this cast throws
        // ClassCastException.
        SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

        // Binding happens only when a local address or a positive port is given; a negative port
        // paired with an address is clamped to 0, letting the system pick a port.
        if ((localAddress != null) || (localPort > 0)) {
            if (localPort < 0)
                localPort = 0;
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        // connTimeout bounds the connect and soTimeout then bounds each read; for both, 0 means
        // waiting without limit.
        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        // The check runs after connecting because it needs the server certificate from the
        // handshake.
        verifyHost(host, sslsock);
        return sslsock;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(s, host, port, autoClose);
        verifyHost(host, sslSocket);
        return sslSocket;
    }

    private static void verifyHost(String host, SSLSocket sslSocket) throws IOException {
        try {
            new BrowserCompatHostnameVerifier().verify(host, sslSocket);
        } catch (IOException e) {
            try {
                sslSocket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // All instances compare equal and share one hash code, since only the class is compared.
        return ((obj != null) && obj.getClass().equals(CSSSLSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return CSSSLSocketFactory.class.hashCode();
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        return true;
    }
}
