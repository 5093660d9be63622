package com.pelvaro.work.certificatehandling.pinning;

import static org.junit.Assert.fail;

import com.pelvaro.MAM.Android.AuthSSO.MITM.TestCerts;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.certificate.Cert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/** First-seen pinning of a server's key, through the trust manager the app hands to its SSL sockets. */
@RunWith(RobolectricTestRunner.class)
public class CertificatePinningTest {

    /** Connects to a loopback TLS server showing the given certificate and lets the trust manager check it with the socket. */
    private static void connect(TestCerts server, X509TrustManager tm) throws Exception {
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(server.keyManagers(), null, null);
        final SSLServerSocket ss = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    SSLSocket s = (SSLSocket) ss.accept();
                    s.startHandshake();
                    s.getInputStream().read();
                    s.close();
                } catch (Exception e) {
                }
            }
        });
        t.start();
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, server.trustManagers(), null);
        SSLSocket socket = (SSLSocket) clientContext.getSocketFactory().createSocket("localhost", ss.getLocalPort());
        try {
            socket.startHandshake();
            X509Certificate[] chain = (X509Certificate[]) socket.getSession().getPeerCertificates();
            ((PinnedCertificateCheckTrustManager) tm).checkServerTrusted(chain, "RSA", socket);
        } finally {
            socket.close();
            ss.close();
            t.join(5000);
        }
    }

    @Test
    public void firstSeenKeyIsPinnedAndAnotherKeyRefused() throws Exception {
        DiscoveryManager.setCertificatePinned(RuntimeEnvironment.getApplication(), true);
        X509TrustManager tm = Cert.getTrustManager()[0];
        TestCerts first = new TestCerts("CN=localhost", 1);
        connect(first, tm);
        connect(first, tm);
        try {
            connect(new TestCerts("CN=localhost", 2), tm);
            fail("a new key for a pinned host was accepted");
        } catch (CertificateMismatchException expected) {
        }
    }
}
