package com.pelvaro.work.authmanager.accessgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.MAM.Android.AuthSSO.MITM.TestCerts;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import gateway.Gateway;

/** Gateway (enterprise edition) sign-in: login page, form post, the redirect to set-client, and logout, on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySignInTest {
    private HttpServer server;
    private URL address;
    private final List<String> requests = new ArrayList<String>();
    /** Where the login is sent, with no session, when set: another gateway. */
    private volatile String otherGateway;
    private final DSClientExecutionContext context = new DSClientExecutionContext(null, RuntimeEnvironment.getApplication());
    private final HttpClient httpClient = HttpClientHelper.createHttpClientWhichAcceptsAllCerts(5000, 5000, "test");

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String body = IOUtils.toString(ex.getRequestBody(), "UTF-8");
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + cookie);
                String path = ex.getRequestURI().getPath();
                if (path.equals("/vpn/index.html")) {
                    ex.getResponseHeaders().add("Set-Cookie", "NSC_TEMP=t1; path=/");
                    ex.sendResponseHeaders(200, -1);
                } else if (path.equals("/cgi/login")) {
                    if (otherGateway != null) {
                        ex.getResponseHeaders().add("Location", otherGateway);
                    } else if (body.equals("login=CORP%5Calice&passwd=s3cret")) {
                        ex.getResponseHeaders().add("Set-Cookie", "NSC_AAAC=session42; path=/");
                        ex.getResponseHeaders().add("Location", "/cgi/setclient?wica");
                    } else {
                        ex.getResponseHeaders().add("Set-Cookie", "NSC_VPNERR=4001; path=/");
                        ex.getResponseHeaders().add("Location", "/vpn/index.html");
                    }
                    ex.sendResponseHeaders(302, -1);
                } else if (path.equals("/cgi/setclient") || path.equals("/cgi/logout") || path.equals("/Citrix/PNAgent/logout.aspx")) {
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
                ex.close();
            }
        });
        server.start();
        address = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void signInGivesSessionCookieAndLogoutClearsIt() throws Exception {
        AgAuthResultEntEdition result = AGEnterpriseEdition.authenticate(context, httpClient, address,
                new AgDomainOnlyAuthnData("alice", "s3cret".toCharArray(), "CORP"));
        assertEquals("NSC_AAAC=session42", result.get_NSC_AAAC_Cookie());
        assertEquals(UrlRewriter.UrlRewriteMode.SG, result.getUrlRewriter().getUrlRewriteMode());
        assertTrue(requests.toString(), requests.get(2).startsWith("GET /cgi/setclient?wica") && requests.get(2).contains("NSC_AAAC=session42"));

        AGEnterpriseEdition.clearSessionState(httpClient, address, result);
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("GET /cgi/logout"));
        assertNull(result.get_NSC_AAAC_Cookie());
    }

    @Test
    public void loginSentToAnotherGatewaySignsInThere() throws Exception {
        TestCerts cert = new TestCerts("CN=localhost", 7);
        SSLContext tls = TestCerts.platformTls("TLS");
        tls.init(cert.keyManagers(), null, null);
        try (Gateway other = new Gateway(0, new byte[0], "CORP\\alice", "s3cret", tls)) {
            otherGateway = "https://localhost:" + other.getPort() + "/vpn/index.html";
            AgAuthResultEntEdition result = AGEnterpriseEdition.authenticate(context, httpClient, address,
                    new AgDomainOnlyAuthnData("alice", "s3cret".toCharArray(), "CORP"));
            assertNotNull(result.get_NSC_AAAC_Cookie());
            assertTrue(other.sessions.containsKey(result.get_NSC_AAAC_Cookie().substring("NSC_AAAC=".length())));
            assertEquals(UrlRewriter.UrlRewriteMode.SG, result.getUrlRewriter().getUrlRewriteMode());
            assertEquals(new URL("https://localhost:" + other.getPort()), result.getUrlRewriter().getGatewayAddress());
        }
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        try {
            AGEnterpriseEdition.authenticate(context, httpClient, address, new AgDomainOnlyAuthnData("alice", "wrong".toCharArray(), "CORP"));
            fail();
        } catch (DeliveryServicesException e) {
            assertEquals(AsyncTaskStatus.StatusAGAuthenticationFailed, e.getErrorCode());
        }
    }
}
