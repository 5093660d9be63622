package com.pelvaro.MAM.Android.AuthSSO.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.pelvaro.MAM.Android.AuthSSO.MITM.ClientCertSSLSocketFactory;
import com.pelvaro.MAM.Android.AuthSSO.MITM.CtxClientCertInterceptor;
import com.pelvaro.MAM.Android.AuthSSO.MITM.HttpConstants;
import com.pelvaro.MAM.Android.AuthSSO.MITM.SplitTunnelRules;
import com.pelvaro.MAM.Android.AuthSSO.MITM.TestCerts;
import com.pelvaro.MAM.Android.AuthSSO.csreq.Utils;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.SecureBrowse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The loopback proxy for managed apps, started as MITMHelper starts it, with HTTP and HTTPS
 * requests sent through it to loopback servers: straight through, and through a gateway stand-in
 * that asks for the client certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private static final String ID = "mitm-7f3a";
    private static TestCerts serverCert;
    private static TestCerts clientCert;

    private HttpServer origin;
    private HttpsServer secureOrigin;
    private int sdk;
    private boolean sdkProvider;

    /** Answers with what arrived: the request line, the Host and Cookie headers and the client certificate. */
    private static final HttpHandler ECHO = new HttpHandler() {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            String who = "";
            if (ex instanceof HttpsExchange)
                who = ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0])
                        .getSubjectX500Principal().getName();
            byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI() + " host=" + ex.getRequestHeaders().getFirst("Host")
                    + " cookie=" + ex.getRequestHeaders().getFirst("Cookie") + " client=" + who).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        }
    };

    @Before
    public void setUp() throws Exception {
        // the platform's keystore types, as on Android: BKS, in the version-1 format of the proxy's own key
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        System.setProperty("org.bouncycastle.bks.enable_v1", "true");
        if (serverCert == null) {
            serverCert = new TestCerts("CN=localhost", 1);
            clientCert = new TestCerts("CN=user1, O=Example", 2);
            // as MITMHelper does with the profile's key and trust managers
            ClientCertSSLSocketFactory.setKeyManager(clientCert.keyManagers());
            ClientCertSSLSocketFactory.setTrustManager(serverCert.trustManagers());
        }
        // In FIPS mode the proxy installs the SSL SDK's provider for the process; the test's own
        // servers and the test app use the JVM's TLS.
        sdkProvider = Security.getProvider("CitrixJSSE") != null;
        // Below API 19 the proxy takes every loopback socket instead of asking the app detector
        // (which, on a JVM running as root, can't tell apps apart), and checks the id in the User-Agent.
        sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);

        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", ECHO);
        origin.start();
        secureOrigin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SSLContext server = TestCerts.platformTls("TLS");
        server.init(serverCert.keyManagers(), clientCert.trustManagers(), null);
        secureOrigin.setHttpsConfigurator(new HttpsConfigurator(server) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        secureOrigin.createContext("/", ECHO);
        // the gateway's one-time logon URL and its rewrite-mode service
        secureOrigin.createContext("/onetime/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().add("Set-Cookie", "NSC_AAAC=g4t3w4y; Path=/");
                ex.getResponseHeaders().add("Location", "/");
                ex.sendResponseHeaders(302, -1);
                ex.close();
            }
        });
        secureOrigin.createContext("/AGServices/rewriteMode", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                boolean session = ("NSC_AAAC=g4t3w4y;").equals(ex.getRequestHeaders().getFirst("Cookie"));
                byte[] body = (session ? "MODE:rewrite\r\nSB:7234d46e\r\n" : "").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(session ? 200 : 403, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        secureOrigin.start();
    }

    @After
    public void tearDown() {
        origin.stop(0);
        secureOrigin.stop(0);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        if (!sdkProvider)
            Security.removeProvider("CitrixJSSE");
        HttpConstants.SB_PREFIX = "SecureBrowse";
        HttpConstants.SB_PREFIX_URL = "/SecureBrowse/";
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static String get(OutputStream out, InputStream in, String target, String host) throws Exception {
        out.write(("GET " + target + " HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: ManagedApp/1.0 " + ID
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return readAll(in);
    }

    /** An HTTP request through the proxy, as a proxied app sends it (absolute URI). */
    private static String httpGet(String url) throws Exception {
        try (Socket s = new Socket("127.0.0.1", Helper.getPort())) {
            s.setSoTimeout(20000);
            URI uri = new URI(url);
            return get(s.getOutputStream(), s.getInputStream(), url, uri.getAuthority());
        }
    }

    /** An HTTPS request through the proxy: CONNECT, then TLS with the proxy, which takes any certificate here. */
    private static String httpsGet(int port, String path) throws Exception {
        try (Socket s = new Socket("127.0.0.1", Helper.getPort())) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nUser-Agent: ManagedApp/1.0 " + ID + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n"))
                head.append((char) s.getInputStream().read());
            assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 200"));
            SSLContext client = TestCerts.platformTls("TLSv1.2");
            client.init(null, new TrustManager[] {new TrustAll()}, null);
            SSLSocket tls = (SSLSocket) client.getSocketFactory().createSocket(s, "127.0.0.1", port, true);
            tls.setEnabledProtocols(new String[] {"TLSv1.2"});
            return get(tls.getOutputStream(), tls.getInputStream(), path, "127.0.0.1:" + port);
        }
    }

    @Test
    public void directModeAsMITMHelperStartsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(Helper.initializeForWH(true, false, new URI("https://localhost:" + secureOrigin.getAddress().getPort()),
                "UA", app, ID, null, true, true, new SplitTunnelRules(null, null), true));
        assertTrue(Helper.getPort() > 0);

        String plain = httpGet("http://127.0.0.1:" + origin.getAddress().getPort() + "/news?page=2");
        assertTrue(plain, plain.startsWith("HTTP/1.1 200"));
        assertTrue(plain, plain.endsWith("GET /news?page=2 host=127.0.0.1:" + origin.getAddress().getPort() + " cookie=null client="));

        // the server asks for a client certificate: the proxy presents the user's
        String secure = httpsGet(secureOrigin.getAddress().getPort(), "/mail/inbox");
        assertTrue(secure, secure.startsWith("HTTP/1.1 200"));
        assertTrue(secure, secure.endsWith("GET /mail/inbox host=127.0.0.1:" + secureOrigin.getAddress().getPort()
                + " cookie=null client=O=Example,CN=user1"));

        // a request without the app's id gets an empty answer and never reaches the server
        try (Socket s = new Socket("127.0.0.1", Helper.getPort())) {
            s.setSoTimeout(20000);
            String host = "127.0.0.1:" + origin.getAddress().getPort();
            s.getOutputStream().write(("GET http://" + host + "/news HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            assertEquals("HTTP/1.1 200 OK\r\n\r\n", readAll(s.getInputStream()));
        }
    }

    @Test
    public void gatewayModeRewritesForTheGatewayExceptExcludedHosts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int gateway = secureOrigin.getAddress().getPort();
        assertTrue(Helper.initializeForWH(false, false, new URI("https://localhost:" + gateway), "Gateway-UA", app, ID,
                "NSC_AAAC=s3ss10n", true, true, new SplitTunnelRules(null, Arrays.asList("127.0.0.1")), false));

        String tunnelled = httpGet("http://intranet.example.com/wiki/Start?rev=3");
        assertTrue(tunnelled, tunnelled.startsWith("HTTP/1.1 200"));
        assertTrue(tunnelled, tunnelled.endsWith("GET /SecureBrowse/http/intranet.example.com/wiki/Start?rev=3 host=localhost"
                + " cookie=NSC_AAAC=s3ss10n client=O=Example,CN=user1"));

        String direct = httpGet("http://127.0.0.1:" + origin.getAddress().getPort() + "/local");
        assertTrue(direct, direct.endsWith("GET /local host=127.0.0.1:" + origin.getAddress().getPort() + " cookie=null client="));
    }

    @Test
    public void secureBrowseLearnsTheSessionAndPrefixFromTheGateway() throws Exception {
        int gateway = secureOrigin.getAddress().getPort();
        assertTrue(new SecureBrowse("https://localhost:" + gateway + "/onetime/ticket=42", "ManagedApp/1.0",
                RuntimeEnvironment.getApplication()).call());
        assertEquals("/7234d46e/", HttpConstants.SB_PREFIX_URL);
        assertEquals("NSC_AAAC=g4t3w4y;", ConnectionParameters.getInstance().getCookie());
        assertEquals("ManagedApp/1.0 CitrixPKOp-capable", ConnectionParameters.getInstance().getUserAgent());
        assertEquals(gateway, ConnectionParameters.getInstance().getHost().getPort());

        // a one-time URL that doesn't redirect leaves secure browse off
        assertEquals(Boolean.FALSE, new SecureBrowse("https://localhost:" + gateway + "/AGServices/rewriteMode", "ManagedApp/1.0",
                RuntimeEnvironment.getApplication()).call());
    }

    @Test
    public void loopbackServerGoesDirectWhenTheGatewayRefusesTheClientCertificate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int gateway = secureOrigin.getAddress().getPort();
        // the gateway answers what it tunnels with its client-certificate error
        final String certError = ReflectionHelpers.getStaticField(CtxClientCertInterceptor.class, "CERT_ERROR_VALUE");
        secureOrigin.createContext("/SecureBrowse/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().add("NS-Error", certError);
                ex.sendResponseHeaders(403, -1);
                ex.close();
            }
        });
        assertTrue(Helper.initializeForWH(false, true, new URI("https://localhost:" + gateway), "Gateway-UA", app, ID,
                "NSC_AAAC=s3ss10n", true, false, new SplitTunnelRules(null, null), false));

        // the app talks TLS to the loopback server, which sends the request to the gateway, then straight to the server
        SSLContext client = TestCerts.platformTls("TLSv1.2");
        client.init(null, new TrustManager[] {new TrustAll()}, null);
        try (SSLSocket tls = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", Utils.getLoopbackProxyPort(app))) {
            tls.setSoTimeout(20000);
            tls.setEnabledProtocols(new String[] {"TLSv1.2"});
            String secure = get(tls.getOutputStream(), tls.getInputStream(), "/mail/inbox", "127.0.0.1:" + gateway);
            assertTrue(secure, secure.startsWith("HTTP/1.1 200"));
            assertTrue(secure, secure.contains("GET /mail/inbox ") && secure.endsWith(" client=O=Example,CN=user1"));
        }
    }

    /** The test app trusts the proxy's own certificate, whatever it is. */
    private static class TrustAll extends X509ExtendedTrustManager {
        public void checkClientTrusted(X509Certificate[] c, String a) {}
        public void checkServerTrusted(X509Certificate[] c, String a) {}
        public void checkClientTrusted(X509Certificate[] c, String a, Socket s) {}
        public void checkServerTrusted(X509Certificate[] c, String a, Socket s) {}
        public void checkClientTrusted(X509Certificate[] c, String a, SSLEngine e) {}
        public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
