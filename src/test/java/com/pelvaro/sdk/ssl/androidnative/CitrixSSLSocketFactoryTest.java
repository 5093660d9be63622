package com.pelvaro.sdk.ssl.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.MAM.Android.AuthSSO.MITM.TestCerts;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * The SSL SDK as SecurityUtil sets it up (its provider over the native SDK, here the stand-in
 * library of stubs/native): a TLS request with a client certificate, and a server its trust
 * managers don't know.
 */
@RunWith(RobolectricTestRunner.class)
public class CitrixSSLSocketFactoryTest {
    private static TestCerts server, client;
    private HttpsServer https;

    @Before
    public void setUp() throws Exception {
        // A native library binds to one class loader per JVM: this test's sandbox gets its own copy.
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File lib = new File(dir, System.mapLibraryName("fullsslsdk"));
            if (lib.isFile()) {
                File copy = File.createTempFile("fullsslsdk", ".so");
                copy.deleteOnExit();
                Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getPath());
            }
        }
        if (server == null) {
            server = new TestCerts("CN=localhost", 1);
            client = new TestCerts("CN=sdk-user, O=Example", 2);
        }
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SSLContext ctx = TestCerts.platformTls("TLS");
        ctx.init(server.keyManagers(), client.trustManagers(), null);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ("hello " + ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0])
                        .getSubjectX500Principal().getName()).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        https.start();
        CitrixSSLSocketFactory.setupSSLSDK(0);
    }

    @After
    public void tearDown() {
        https.stop(0);
    }

    @Test
    public void requestWithClientCertificateThroughTheSdk() throws Exception {
        assertEquals(CitrixSSLSocketFactory.FIPS_MODE_OFF, CitrixSSLSocketFactory.getFIPSMode());
        SSLContext ctx = SSLContext.getInstance("TLS", new CitrixJSSEProvider());
        ctx.init(client.keyManagers(), server.trustManagers(), null);
        Socket s = ctx.getSocketFactory().createSocket("localhost", https.getAddress().getPort());
        // as the socket factories do after connect: the finished handshake stays finished
        ((javax.net.ssl.SSLSocket) s).startHandshake();
        s.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        InputStream in = s.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            for (int n; (n = in.read(buf)) > 0; )
                answer.write(buf, 0, n);
        } catch (IOException closeNotify) {
            // the SDK reports the server's close as an exception
        }
        s.close();
        String text = answer.toString("UTF-8");
        assertTrue(text, text.startsWith("HTTP/1.1 200"));
        assertTrue(text, text.endsWith("hello O=Example,CN=sdk-user"));
    }

    @Test
    public void serverOutsideTheTrustManagersIsRefused() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS", new CitrixJSSEProvider());
        ctx.init(client.keyManagers(), new TestCerts("CN=other", 3).trustManagers(), null);
        try {
            ctx.getSocketFactory().createSocket("localhost", https.getAddress().getPort());
            fail();
        } catch (IOException expected) {
            assertTrue(expected.toString(), expected.getCause() instanceof java.security.cert.CertificateException);
        }
    }
}
