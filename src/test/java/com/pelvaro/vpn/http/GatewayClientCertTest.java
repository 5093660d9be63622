package com.pelvaro.vpn.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelvaro.vpn.config.ConfigBytes;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** The config fetch over TLS: the installed client certificate is presented, the gateway's is checked. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on every machine kind
public class GatewayClientCertTest {
    private final List<String> clientsSeen = new CopyOnWriteArrayList<>();
    private final List<Provider> leaked = new ArrayList<>();

    /** TLS providers the app's start or other tests put first would stand in for the platform's here. */
    @Before
    public void platformTls() {
        for (Provider p : Security.getProviders()) {
            if (p.getClass().getName().startsWith("com.pelvaro.")) {
                leaked.add(p);
                Security.removeProvider(p.getName());
            }
        }
    }

    @After
    public void restoreTls() {
        for (int i = leaked.size() - 1; i >= 0; i--) {
            Security.insertProviderAt(leaked.get(i), 1);
        }
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    private static X509Certificate cert(String cn, KeyPair kp) throws Exception {
        X500Name dn = new X500Name("CN=" + cn);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now - 60000),
                new Date(now + 3600000), dn, kp.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    private static TrustManager[] trusting(X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("c", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        return tmf.getTrustManagers();
    }

    /** A TLS gateway on loopback that asks for a client certificate and serves /cfg. */
    private SSLServerSocket gateway(KeyPair kp, X509Certificate cert, X509Certificate client, final byte[] cfg) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("gw", kp.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pw".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), trusting(client), null);
        final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setWantClientAuth(true);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.setSoTimeout(5000);
                    s.startHandshake();
                    Certificate[] peer = s.getSession().getPeerCertificates();
                    clientsSeen.add(((X509Certificate) peer[0]).getSubjectX500Principal().getName());
                    InputStream in = s.getInputStream();
                    int last = 0;
                    for (int c; (c = in.read()) >= 0 && !(last == '\n' && c == '\r'); last = c) {
                        // up to the empty line
                    }
                    in.read();
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + cfg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(cfg);
                    out.flush();
                } catch (Exception e) {
                    // refused handshakes, and the close at the end
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    public void presentsTheClientCertificateAndChecksTheGateway() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        KeyPair gwKeys = keys();
        KeyPair userKeys = keys();
        X509Certificate gwCert = cert("gateway", gwKeys);
        X509Certificate userCert = cert("user", userKeys);
        byte[] cfg = ConfigBytes.build(0, 1, 0, new int[0][]);
        try (SSLServerSocket gw = gateway(gwKeys, gwCert, userCert, cfg)) {
            String port = String.valueOf(gw.getLocalPort());
            CtxKeyManager user = new CtxKeyManager(userKeys.getPrivate(), new X509Certificate[] {userCert}, "user");

            // a gateway certificate nobody accepted is refused
            CitrixVpnServiceWrapper.initializeKeyManagerAndTrustManager(ctx, user, null);
            try {
                CitrixVpnServiceWrapper.getConfigurationFile(ctx, "127.0.0.1", port, "https", "NSC_AAAC=abc", "agent", "1");
                fail("untrusted gateway");
            } catch (SSLException expected) {
            }

            // accepted by the user: the fetch goes through, with the user's certificate
            CitrixVpnServiceWrapper.initializeKeyManagerAndTrustManager(ctx, user, new CtxTrustManager(trusting(gwCert)));
            assertNotNull(CitrixVpnServiceWrapper.getConfigurationFile(ctx, "127.0.0.1", port, "https", "NSC_AAAC=abc", "agent", "1"));
            assertEquals("CN=user", clientsSeen.get(clientsSeen.size() - 1));
        }
    }
}
