package com.pelvaro.MAM.Android.AuthSSO.csreq;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.pelvaro.MAM.Android.AuthSSO.MITM.TestCerts;
import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Client-certificate SSL: the key manager the proxy's socket factory gets presents the gateway or
 * the app certificate that the app's MDX provider hands over.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCertKeyManagerTest {
    private static TestCerts agCert, appCert, serverCert;

    /** The app's MDX provider as the managed-app side sees it: certificates and the gateway list. */
    public static class Provider extends ContentProvider {
        private static int revoked;

        private static byte[] marshall(Bundle b) {
            Parcel p = Parcel.obtain();
            p.writeBundle(b);
            byte[] data = p.marshall();
            p.recycle();
            return data;
        }

        private static byte[] certBundle(TestCerts c, String id) {
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                ks.setKeyEntry("client", c.keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] {c.cert});
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ks.store(out, "pw".toCharArray());
                Bundle b = new Bundle();
                b.putString("CertType", "Blob");
                b.putByteArray("CertBlob", out.toByteArray());
                b.putCharArray("certPassword", "pw".toCharArray());
                b.putString("certID", id);
                return marshall(b);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getLastPathSegment();
            if (path.equals("getAGFQDN")) {
                MatrixCursor c = new MatrixCursor(new String[] {"AG_FQDN"});
                Bundle b = new Bundle();
                b.putStringArrayList("AG_FQDN_LIST", new ArrayList<String>(Arrays.asList("https://localhost:8443")));
                c.addRow(new Object[] {Base64.encodeToString(marshall(b), Base64.NO_WRAP)});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"cert"});
            if (path.equals("getAGCert"))
                c.addRow(new Object[] {certBundle(agCert, "ag-1")});
            else if (path.equals("getAppCert"))
                c.addRow(new Object[] {certBundle(appCert, "app-1")});
            else if (path.equals("revokeAppCert") && "app-1".equals(uri.getQueryParameter("idOfAGCertToRevoke"))) {
                revoked++;
                c.addRow(new Object[] {certBundle(appCert, "app-2")});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String clientOf(HttpsServer server, SSLContext client, String host) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + host + ":" + server.getAddress().getPort() + "/").openConnection();
        c.setSSLSocketFactory(client.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        try {
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void keyManagerPresentsTheGatewayCertificateToTheGatewayAndRevokesAppCertificates() throws Exception {
        agCert = new TestCerts("CN=ag-user", 11);
        appCert = new TestCerts("CN=app-user", 12);
        serverCert = new TestCerts("CN=localhost", 13);
        Robolectric.setupContentProvider(Provider.class, "mdxmdm");

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SSLContext serverCtx = TestCerts.platformTls("TLS");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ag", agCert.cert);
        trusted.setCertificateEntry("app", appCert.cert);
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        tmf.init(trusted);
        serverCtx.init(serverCert.keyManagers(), tmf.getTrustManagers(), null);
        server.setHttpsConfigurator(new HttpsConfigurator(serverCtx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0])
                        .getSubjectX500Principal().getName().getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        try {
            SSLContext client = TestCerts.platformTls("TLS");
            client.init(ClientCertKeyManager.getKeyManager(RuntimeEnvironment.getApplication(), null), serverCert.trustManagers(), null);
            // localhost is in the gateway list, so its certificate is the gateway one
            assertEquals("CN=ag-user", clientOf(server, client, "localhost"));
        } finally {
            server.stop(0);
        }

        ClientCert certs = ClientCert.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("app-1", certs.fetchAppCert(true).getCertificateId());
        // asking for a new one revokes the one held
        assertEquals("app-2", certs.fetchAppCert(false).getCertificateId());
        assertEquals(1, Provider.revoked);
        assertEquals("app-2", certs.getAppCertificate().getCertificateId());
    }
}
