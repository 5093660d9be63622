package com.pelvaro.work.deliveryservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.work.accessgateway.AGHttpClient;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.networklocation.Beacon;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.deliveryservices.discoveryservice.DiscoveryServiceClient;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.SubscriptionUpdateDto;
import com.pelvaro.work.deliveryservices.storeservice.SubscriptionData;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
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

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

/** The store's discovery document and a subscription conflict, read by the delivery-service clients from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class StoreServicesTest {
    private HttpServer server;
    private String base;
    private String lastSubscriptionBody;
    private final DSClientExecutionContext context = new DSClientExecutionContext(null, RuntimeEnvironment.getApplication());

    private void serve(String path, final String contentType, final String body) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                lastSubscriptionBody = IOUtils.toString(ex.getRequestBody(), "UTF-8");
                byte[] b = body.getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", contentType);
                ex.sendResponseHeaders(200, b.length);
                OutputStream os = ex.getResponseBody();
                os.write(b);
                os.close();
            }
        });
    }

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private DeliveryServiceClient.ISFAuthHandler handler() {
        final HttpClient httpClient = HttpClientHelper.createHttpClientWhichAcceptsAllCerts(5000, 5000, "test");
        final DSHttpClient dsHttpClient = new DSHttpClient(null, httpClient, null);
        return new DeliveryServiceClient.ISFAuthHandler() {
            public void clearTokensChallengesAndProtocolList(DSClientExecutionContext c) { }
            public boolean doNetworkRecaliberation(DSClientExecutionContext c) { return false; }
            public AGHttpClient getAGHttpClient(DSClientExecutionContext c) { return new AGHttpClient(httpClient, null); }
            public DSHttpClient getDSHttpClient(DSClientExecutionContext c) { return dsHttpClient; }
            public HttpClient getHttpClient(DSClientExecutionContext c) { return httpClient; }
            public RequestTokenResponse handleStoreFrontChallenge(DSClientExecutionContext c, CitrixAuthChallenge challenge,
                    SignInActivity.UserInputData data) throws DeliveryServicesException {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusDSAuthFailed);
            }
            public void reAuthenticateWithAG(DSClientExecutionContext c) { }
            public void refetchCertificate(DSClientExecutionContext c) { }
        };
    }

    @Test
    public void discoveryDocumentGivesStoreGatewayBeaconsAndAuthEndpoint() throws Exception {
        serve("/Citrix/Store/discovery", "application/vnd.citrix.discovery+xml; charset=utf-8",
                "<?xml version=\"1.0\"?><discovery xmlns=\"http://pelvaro.com/delivery-services/2-0/discovery\">"
                + "<Services><Service type=\"store\"><SRID>7f3a</SRID><Name>Store</Name>"
                + "<Address>" + base + "/Citrix/Store/discovery</Address>"
                + "<Gateways><Gateway Name=\"gw1\" Auth=\"Domain\" Edition=\"Enterprise\" RewriteMode=\"NONE\">"
                + "<Location>https://gateway.test:443</Location></Gateway></Gateways>"
                + "<Beacons><Internal><Beacon>http://store.internal.test/</Beacon></Internal>"
                + "<External><Beacon>http://example.test/</Beacon></External></Beacons></Service></Services>"
                + "<AuthEnd-point>" + base + "/Citrix/Auth/endpoints</AuthEnd-point></discovery>");

        ServiceRecord record = new DiscoveryServiceClient(base + "/Citrix/Store/", handler()).getServiceRecord(context);

        assertEquals(base + "/Citrix/Auth/endpoints", record.m_authEndPointServiceUrl);
        StoreInfo store = record.m_stores.get(0);
        assertEquals("Store", store.name);
        assertEquals("gw1", store.getDefaultGateway().name);
        assertTrue(store.getDefaultGateway().bDefault);
        assertEquals(2, store.beacons.size());
        assertEquals(Beacon.BeaconType.Internal, store.beacons.get(0).beaconType);
        assertEquals("example.test", store.beacons.get(1).url.getHost());
    }

    @Test
    public void discoveryWithWrongContentTypeIsRefused() throws Exception {
        serve("/Citrix/Store/discovery", "text/html", "<html/>");
        try {
            new DiscoveryServiceClient(base + "/Citrix/Store", handler()).getServiceRecord(context);
            fail();
        } catch (DeliveryServicesException e) {
            assertEquals(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse, e.getErrorCode());
        }
    }

    @Test
    public void subscriptionConflictIsRead() throws Exception {
        serve("/Citrix/Store/resources/app2/subscription", "application/vnd.citrix.subscriptionconflict+xml",
                "<subscriptionConflict><subscriptionid>s-0</subscriptionid><resourceid>app2</resourceid><status>unsubscribed</status></subscriptionConflict>");
        StoreServiceClient client = new StoreServiceClient(base + "/Citrix/Store", handler());
        SubscriptionData data = new SubscriptionData();
        data.m_propertyHashMap.put("Comments", new ArrayList<String>(Arrays.asList("from the test")));

        DSSubscriptionResult result = client.Subscribe(context, base + "/Citrix/Store/resources/app2/subscription",
                new SubscriptionUpdateDto(SubscriptionUpdateDto.UpdateTypeUnsubscribe, SubscriptionUpdateDto.UpdateModeMerge, data));
        assertTrue(lastSubscriptionBody, lastSubscriptionBody.contains("updateType=\"unsubscribe\"")
                && lastSubscriptionBody.contains("<value>from the test</value>"));
        assertNull(result.subscriptionResponse);
        assertEquals("app2", result.conflictResponse.resourceId);
        assertEquals("unsubscribed", result.conflictResponse.status);
    }
}
